/*
 * Checks the log line format: a timestamp, then the application name and the owner name, then the
 * message. Captured subclasses LogAbstract to route output into a byte buffer through
 * getErrorStream. A null stream falls back to System.err, which the last test checks by swapping
 * System.err.
 */
package frank.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class LogTest {
    /**
     * The expected application name is the name of the folder that holds the first class path
     * entry.
     */
    static final String APP = new File(System.getProperty("java.class.path").split(File.pathSeparator)[0])
            .getAbsoluteFile().getParentFile().getName();
    /**
     * The timestamp has the shape 05.03.24-14:07:09 followed by a space.
     */
    static final String TIME = "\\d\\d\\.\\d\\d\\.\\d\\d-\\d\\d:\\d\\d:\\d\\d ";

    static class Captured extends LogAbstract {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final PrintStream stream;

        Captured(Object owner, boolean toStream) {
            // The stream is assigned before create(owner), so getErrorStream already returns it
            // while create runs.
            stream = toStream ? new PrintStream(bytes, true) : null;
            create(owner);
        }

        @Override
        protected PrintStream getErrorStream() {
            return stream;
        }

        String[] lines() {
            return bytes.toString().split("\n");
        }
    }

    @Test
    void writesTimestampedLinesWithTheApplicationAndOwnerNames() {
        Captured log = new Captured("Owner", true);
        log.log("message");
        log.err("error");
        log.log("array", new int[] {1, 2});
        assertTrue(log.lines()[0].matches(TIME + APP + " Owner: message"), log.lines()[0]);
        assertTrue(log.lines()[1].endsWith(APP + " Owner: error"));
        // The int array is written as [1, 2] after the text.
        assertTrue(log.lines()[2].endsWith(" Owner: array [1, 2]"));

        // Owner naming: a Class gives its simple name, any other object its simple class name, and
        // null gives the log's own simple class name, Captured.
        Captured byClass = new Captured(LogTest.class, true);
        byClass.log("x");
        assertTrue(byClass.lines()[0].endsWith(" LogTest: x"));
        Captured byObject = new Captured(new StringBuilder(), true);
        byObject.log("x");
        assertTrue(byObject.lines()[0].endsWith(" StringBuilder: x"));
        Captured byNothing = new Captured(null, true);
        byNothing.log("x");
        assertTrue(byNothing.lines()[0].endsWith(" Captured: x"));
    }

    @Test
    void writesExceptionsWithTheirCauses() {
        Captured log = new Captured("Owner", true);
        log.log(new IllegalStateException("outer", new RuntimeException("inner")));
        String[] lines = log.lines();
        // Six lines: each exception gets a heading, one indented frame, and its message indented
        // again, and the cause follows with its own heading.
        assertEquals(6, lines.length);
        assertTrue(lines[0].endsWith(" Owner: java.lang.IllegalStateException: outer"));
        assertTrue(lines[1].startsWith("   frank.lib.LogTest.writesExceptionsWithTheirCauses"));
        assertEquals("   outer", lines[2]);
        assertTrue(lines[3].endsWith(" Owner: java.lang.RuntimeException: inner"));
    }

    @Test
    void formatsArraysAndNull() {
        // An Object array gives each element in brackets after a space, hence the two spaces after
        // p. A primitive array prints as a list, and null prints as null.
        assertEquals("p  [a] [null]", LogAbstract.fmt("p", new Object[] {"a", null}));
        assertEquals("p [1, 2]", LogAbstract.fmt("p", new long[] {1, 2}));
        assertEquals("p null", LogAbstract.fmt("p", null));
        assertEquals("p 3", LogAbstract.fmt("p", 3));
    }

    @Test
    void theDefaultStreamIsTheStandardError() {
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true));
        try {
            Captured log = new Captured("Null", false);
            assertSame(System.err, log.err());
            new Log("Plain").log("to stderr");
        } finally {
            System.setErr(err);
        }
        assertTrue(bytes.toString().trim().matches(TIME + APP + " Plain: to stderr"), bytes.toString());
    }
}
