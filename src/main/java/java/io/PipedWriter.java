/*
 * Sends chars one at a time into a connected PipedReader, whose receive blocks while the reader's
 * buffer is full. Closing clears the connected flag and wakes the reader so it can see end of
 * stream.
 */
package java.io;

/**
 * Piped character-output stream, feeding a connected PipedReader.
 */
public class PipedWriter extends Writer
{
    boolean connected;
    PipedReader inPipe;
    
    public PipedWriter()
    {
    }

    /**
     * Sets the flags and links on both ends at once; a reader already linked elsewhere is refused.
     */
    public PipedWriter(PipedReader in)
        throws IOException
    {
        if (in.connected)
        {
            throw new IOException("Already Connected");
        }
        
        connected = true;
        in.connected = true;
        inPipe = in;
        in.outPipe = this;
    }

    public void close() throws IOException
    {
        synchronized (lock)
        {
            // A reader waiting for chars is woken; it returns -1 once its buffered chars are read.
            connected = false;
            if (inPipe != null)
                flush();
        }
    }

    public void connect(PipedReader in)
        throws IOException
    {
        synchronized (lock)
        {
            if (connected || in.connected)
            {
                throw new IOException("Already Connected");
            }
            
            connected = true;
            in.connected = true;
            
            inPipe = in;
            in.outPipe = this;
        }
    }

    public void flush() throws IOException
    {
        synchronized (lock)
        {
            // notifyAll needs the reader's monitor
            synchronized (inPipe)
            {
                inPipe.notifyAll();
            }
        }
    }

    /**
     * Each char goes separately to the reader, so a long write can block several times while the
     * reader drains the buffer.
     */
    public void write(char[] cbuf, int offset, int length)
        throws IOException
    {
        synchronized (lock)
        {
            for (int i = 0; i < length; i++)
            {
                writeChar(cbuf[offset + i]);
            }
        }
    }


    private void writeChar(int b)
        throws IOException
    {
        // After close, further writes throw rather than reach the reader.
        if (connected)
        {
            inPipe.receive(b);
        }
        else
        {
            throw new IOException("Stream Closed");
        }
    }

}
