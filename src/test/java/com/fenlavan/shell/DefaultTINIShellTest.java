/*
 * Checks DefaultTINIShell's environment lookup, login and command execution. CurrentDirectory
 * resolves to user.dir, and an unknown key gives "". login returns the uid read from the board.uid
 * property whatever the credentials, and admin status follows that uid. An unknown command writes
 * "Command not found." to the error stream only. restoreUser clears board.uid after each test so
 * the value does not leak into other tests.
 */
package com.fenlavan.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlavan.shell.server.SystemInputStream;
import com.fenlavan.shell.server.SystemPrintStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;

public class DefaultTINIShellTest
{
    @After
    public void restoreUser()
    {
        System.clearProperty("board.uid");
    }

    @Test
    public void environmentLoginAndExecute() throws Exception
    {
        DefaultTINIShell shell = new DefaultTINIShell();
        assertEquals(System.getProperty("user.dir"), shell.getFromCurrentEnvironment("CurrentDirectory"));
        assertEquals("", shell.getFromCurrentEnvironment("NoSuchKey"));

        System.setProperty("board.uid", "200");
        // Uid 200 counts as admin and uid 5 does not; the name and password play no part.
        assertEquals(200, shell.login("anyone", "anything"));
        assertTrue(shell.isCurrentUserAdmin());
        System.setProperty("board.uid", "5");
        assertEquals(5, shell.login("anyone", "anything"));
        assertFalse(shell.isCurrentUserAdmin());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // The out and err streams are separate buffers, so the test can tell which one the message
        // went to.
        shell.execute(new Object[] {"ls", "-l"}, new SystemInputStream(new ByteArrayInputStream(new byte[0])),
            new SystemPrintStream(out), new SystemPrintStream(err), null);
        assertEquals("", out.toString());
        assertEquals("Command not found.", err.toString().trim());
    }
}
