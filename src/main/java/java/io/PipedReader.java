/*
 * Passes chars from a PipedWriter to this reader through a 1024-char circular buffer that both
 * sides guard with synchronized blocks and wait/notifyAll. The writer's receive stores chars at
 * in, readChar takes them from out, and each side wakes the other after every char. An in of -1
 * marks the buffer empty, while in equal to out marks it full. Reads block until data arrives,
 * then return -1 once the writer has closed and the buffer is drained.
 */
package java.io;

/**
 * Piped character-input stream, fed by a connected PipedWriter.
 */
public class PipedReader extends Reader
{
    protected static final int PIPE_SIZE = 1024;

    protected char[] buffer;

    /**
     * Next slot to fill, or -1 when no chars are buffered; out is the next slot to read.
     */
    protected int in;
    protected int out;
    
    PipedWriter outPipe;
    boolean connected;

    
    public PipedReader()
    {
        buffer = new char[PIPE_SIZE];
        in = -1;
    }

    /**
     * Links both ends in one step, so neither connect method needs to be called afterwards.
     */
    public PipedReader(PipedWriter src)
        throws IOException
    {
        if (src.connected)
        {
            throw new IOException("Already Connected");
        }
        
        buffer = new char[PIPE_SIZE];
        in = -1;
        
        connected = true;
        src.connected = true;
        outPipe = src;
        src.inPipe = this;
    }

    public void close()
        throws IOException
    {
        synchronized (lock)
        {
            in = -1;
            // Clearing in drops any buffered chars. A writer waiting for space is woken and fails.
            connected = false;
            notifyAll();
        }
    }

    public void connect(PipedWriter out)
        throws IOException
    {
        synchronized (lock)
        {
            if (connected || out.connected)
            {
                throw new IOException("Already Connected");
            }
            
            connected = true;
            out.connected = true;
            
            outPipe = out;
            out.inPipe = this;
        }
    }

    public int read(char[] cbuf, int offset, int length)
        throws IOException
    {
        synchronized (lock)
        {
            if (length > 0)
            {
                int last = offset + length;

                int i;
                // Each char is fetched separately, so this blocks until length chars have arrived
                // unless the writer closes first; then the count read so far is returned.
                for (i = offset; i < last; i++)
                {
                    int ch = readChar();
                    if (ch != -1)
                    {
                        cbuf[i] = (char) ch;
                    }
                    else if (i == offset)
                    {
                        return -1;
                    }
                    else
                    {
                        break;
                    }
                }

                return i - offset;
            }

            return 0;
        }
    }


    private int readChar()
        throws IOException
    {
        synchronized (lock)
        {
            // While empty there are three outcomes: wait while both ends are open, return -1 once
            // the writer has closed, and throw once this reader is closed.
            while (in < 0)
            {
                if (connected)
                {
                    if (outPipe.connected)
                    {
                        try
                        {
                            wait();
                        }
                        catch (InterruptedException e)
                        {
                            // keep waiting for data
                        }
                    }
                    else
                    {
                        return -1;
                    }
                }
                else
                {
                    throw new IOException("Stream Closed");
                }
            }
            
            int ret = buffer[out] & 0xffff;
            
            // Wraps at the buffer end, e.g. out 1023 becomes 0.
            out = (out + 1) % PIPE_SIZE;
            
            // Taking the last buffered char catches up with in, so the pipe is empty again.
            if (out == in)
            {
                in = -1;
            }
            
            notifyAll();
            return ret;
        }
    }
    
    
    void receive(int c)
        throws IOException
    {
        synchronized (lock)
        {
            // Waits while the buffer is full, which holds when in equals out with 1024 unread
            // chars.
            while (in == out || !connected)
            {
                if (connected)
                { 
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                        // keep waiting for free space
                    }
                }
                else
                {
                    throw new IOException("Stream Closed");
                }
            }
            
            // Writing into an empty pipe restarts at the read position, so out points at this
            // char.
            if (in == -1)
            {
                in = out;
            }
            
            buffer[in] = (char) c;
            in = (in + 1) % PIPE_SIZE;
            
            notifyAll();
        }
    }

}
