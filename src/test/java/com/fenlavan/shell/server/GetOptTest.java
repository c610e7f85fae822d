/*
 * Checks that GetOpt returns option letters in order from the spec "lR:r:". Letters followed by
 * ':' take the next word as an argument, a word like "file" that is not an option is passed over,
 * and "-lr" gives 'l' and then 'r'. optEOF marks the end. A letter not in the spec and a required
 * argument that is missing give optERR. With a spec that starts with '!', a leading non-option
 * word gives optERR instead of being passed over.
 */
package com.fenlavan.shell.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class GetOptTest
{
    @Test
    public void parsesOptionsAndTheirArguments()
    {
        GetOpt opt = new GetOpt(new String[] {"file", "-l", "-R", "dir", "-lr", "name"}, "lR:r:");
        assertEquals('l', opt.getopt());
        assertNull(opt.optArgGet());
        assertEquals('R', opt.getopt());
        assertEquals("dir", opt.optArgGet());
        assertEquals('l', opt.getopt());
        assertEquals('r', opt.getopt());
        assertEquals("name", opt.optArgGet());
        assertEquals(GetOpt.optEOF, opt.getopt());
    }

    @Test
    public void unknownOptionAndMissingArgumentAreErrors()
    {
        assertEquals(GetOpt.optERR, new GetOpt(new String[] {"-x"}, "lR:").getopt());
        assertEquals(GetOpt.optERR, new GetOpt(new String[] {"-R"}, "lR:").getopt());
        assertEquals(GetOpt.optERR, new GetOpt(new String[] {"file", "-l"}, "!l").getopt());
    }
}
