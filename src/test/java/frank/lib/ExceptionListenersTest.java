/*
 * Checks two exception listeners: a simple one that holds what it receives, and a printing one
 * that writes either a log line or a stack trace to standard error. The print test swaps
 * System.err for an in-memory stream and restores it in a finally block, so the output can be
 * inspected without leaking into later tests.
 */
package frank.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ExceptionListenersTest {

    @Test
    void simpleListenerKeepsTheFirstAndCountsAll() {
        SimpleExceptionListener listener = new SimpleExceptionListener();
        assertNull(listener.EX());
        Exception first = new Exception("first");
        listener.exceptionReceived(first, this);
        listener.ex(new Exception("second"), this);
        // A null report is accepted without throwing. With it, three reports went in through both
        // entry points, and the first exception is still the one expected back.
        listener.ex(null, this);
        assertSame(first, listener.EX());
        assertEquals(3, listener.N());
    }

    @Test
    void printListenerLogsOrPrintsTheTrace() {
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setErr(new PrintStream(bytes, true));
        try {
            new PrintExceptionListener(new Log("Logged")).exceptionReceived(new Exception("one"), this);
            new PrintExceptionListener().ex(new Exception("two"), this);
            new PrintExceptionListener().ex(null, this);
            new SimpleExceptionListener(true).ex(new Exception("three"), this);
        } finally {
            System.setErr(err);
        }
        String printed = bytes.toString();
        assertTrue(printed.contains(" Logged: java.lang.Exception: one"), printed);
        assertTrue(printed.contains("java.lang.Exception: two\n\tat "), printed);
        assertTrue(printed.contains("java.lang.Exception: three\n\tat "), printed);
    }
}
