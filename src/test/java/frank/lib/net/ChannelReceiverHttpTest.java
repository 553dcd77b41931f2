/*
 * Feeds HTTP messages through a non-blocking Pipe into ChannelReceiverHttp and checks what
 * readChannel, doReadEvent and copyin give back. The cases are a whole message, a message split
 * over three reads, three messages from one write, queued results with an end-of-channel marker,
 * and refused input. Each test gets a fresh pipe from open(); write pushes bytes into the sink and
 * body decodes CL bytes of BB starting at HL.
 */
package frank.lib.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import frank.lib.HttpObject;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.LinkedList;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChannelReceiverHttpTest {
    static final String MESSAGE = "POST /a HTTP/1.1\r\ncontent-length: 5\r\n\r\nhello";
    Pipe pipe;

    @BeforeEach
    void open() throws Exception {
        pipe = Pipe.open();
        // A non-blocking source makes a read with no data return at once instead of waiting.
        pipe.source().configureBlocking(false);
    }

    void write(String s) throws Exception {
        pipe.sink().write(ByteBuffer.wrap(s.getBytes()));
    }

    static String body(HttpObject http) {
        return new String(http.BB, http.HL, http.CL);
    }

    @Test
    void readsWholeMessagesAndMessagesSplitAcrossReads() throws Exception {
        ChannelReceiverHttp receiver = new ChannelReceiverHttp();
        write(MESSAGE);
        assertTrue(receiver.readChannel(pipe.source()));
        assertEquals("hello", body(receiver.H1()));
        assertEquals("/a", receiver.H1().FILENAME);

        write(MESSAGE.substring(0, 10));
        assertTrue(receiver.readChannel(pipe.source()));
        // An incomplete message keeps readChannel true while H1() stays null.
        assertNull(receiver.H1());
        // Characters 10 to 42 end just after "hell", so the last write delivers only the final
        // "o".
        write(MESSAGE.substring(10, 43));
        assertTrue(receiver.readChannel(pipe.source()));
        assertNull(receiver.H1());
        write(MESSAGE.substring(43));
        assertTrue(receiver.readChannel(pipe.source()));
        assertEquals("hello", body(receiver.H1()));
        // COUNT adds up the bytes of both messages: 2 × 44 = 88.
        assertEquals(2L * MESSAGE.length(), receiver.COUNT);
    }

    @Test
    void readsSeveralMessagesInARow() throws Exception {
        ChannelReceiverHttp receiver = new ChannelReceiverHttp();
        // One write carries a GET with bare LF line ends and no body, the POST and then a
        // response; each readChannel call is expected to yield the next message.
        write("GET /empty HTTP/1.1\n\n" + MESSAGE + "HTTP/1.1 200 OK\r\ncontent-length: 2\r\n\r\nok");
        assertTrue(receiver.readChannel(pipe.source()));
        assertEquals("/empty", receiver.H1().FILENAME);
        assertEquals(0, receiver.H1().CL);
        assertTrue(receiver.readChannel(pipe.source()));
        assertEquals("hello", body(receiver.H1()));
        assertTrue(receiver.readChannel(pipe.source()));
        // For a response, the status 200 appears in ERRNO.
        assertEquals(200, receiver.H1().ERRNO);
        assertEquals("ok", body(receiver.H1()));
        assertTrue(receiver.readChannel(pipe.source()));
        // With the data used up, a further read still returns true but yields no message.
        assertNull(receiver.H1());
    }

    @Test
    void queuesMessagesAndTheEndOfTheChannel() throws Exception {
        LinkedList<Object> queue = new LinkedList<>();
        ChannelReceiverHttp receiver = new ChannelReceiverHttp().queue(queue);
        Selector selector = Selector.open();
        SelectionKey key = pipe.source().register(selector, SelectionKey.OP_READ);
        write(MESSAGE);
        assertTrue(receiver.doReadEvent(key));
        // The queued message arrives as a Map keyed by field name.
        Map message = (Map) queue.poll();
        assertEquals("/a", message.get("FILENAME"));
        assertEquals(5, message.get("CL"));
        pipe.sink().close();
        // Once the sink is closed, doReadEvent returns false and queues Closeable.class.
        assertFalse(receiver.doReadEvent(key));
        assertSame(Closeable.class, queue.poll());
        assertTrue(receiver.doPoll(key));
    }

    @Test
    void continuesWhatWasCopiedIn() throws Exception {
        byte[] start = MESSAGE.substring(0, 20).getBytes();
        // copyin supplies the first 20 bytes, so the pipe only needs to carry the rest.
        ChannelReceiverHttp receiver = new ChannelReceiverHttp().copyin(start, 0, start.length);
        write(MESSAGE.substring(20));
        assertTrue(receiver.readChannel(pipe.source()));
        assertEquals("hello", body(receiver.H1()));
    }

    @Test
    void refusesBrokenAndTooLargeMessages() throws Exception {
        // A request line with no path or version is refused.
        write("GET\r\n\r\n");
        assertFalse(new ChannelReceiverHttp().readChannel(pipe.source()));
        write(MESSAGE);
        // With the constructor arguments 0 and 20, the same 44-byte message is refused.
        assertFalse(new ChannelReceiverHttp(0, 20).readChannel(pipe.source()));
    }
}
