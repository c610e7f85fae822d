import com.fenlavan.comm.LCDPort;
import com.fenlavan.comm.TINISerialPort;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.comm.SerialPort;

/**
 * Writes a line over serial1, reads it back (the stand-in board wires each port TX to RX), shows
 * it on the LCD and prints it. Run: stubs/board examples/SerialToLcd.java [text]
 */
public class SerialToLcd
{
    /** The LCD driver's device number */
    static final int LCD_DRIVER = 2;

    /** Its standard output stream type */
    static final int STDOUT = 2;

    public static void main(String[] args) throws Exception
    {
        String text = args.length > 0 ? args[0] : "Hello, board";

        TINISerialPort port = new TINISerialPort("serial1");
        port.setSerialPortParams(115200, 8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        port.getOutputStream().write((text + "\n").getBytes());
        String line = new BufferedReader(new InputStreamReader(port.getInputStream())).readLine();
        port.close();

        LCDPort lcd = new LCDPort(LCD_DRIVER, STDOUT);
        OutputStream display = lcd.getOutputStream();
        LCDPort.sendControl(0x01);
        display.write(line.getBytes());
        display.close();

        System.out.println("Read back over serial1: " + line);
    }
}
