/*
 * Checks SelectorTransmitter and SelectorCommandPipe with real NIO pipes and selectors. Bytes
 * queued from arrays, a slice and buffers must reach the pipe in order through doWriteEvent. Added
 * commands must wake the selector once and poll back in order.
 */
package frank.lib.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

import org.junit.jupiter.api.Test;

class SelectorTransmitterTest {

    @Test
    void writesQueuedBuffersInOrderWhileTheKeyAsksForWriting() throws Exception {
        Pipe pipe = Pipe.open();
        pipe.sink().configureBlocking(false);
        // With no interest ops registered, OP_WRITE comes only from the transmitter's writes, and
        // the drain loop below relies on that.
        SelectionKey key = pipe.sink().register(Selector.open(), 0);
        SelectorTransmitter transmitter = new SelectorTransmitter();
        assertSame(transmitter, transmitter.write(key, "ab".getBytes(), new byte[0], "cd".getBytes()));
        transmitter.write(key, false, "xefx".getBytes(), 1, 2);
        transmitter.write(key, false, ByteBuffer.wrap("gh".getBytes()), ByteBuffer.allocate(0));
        // Six parts of 2, 0, 2, 2, 2 and 0 bytes make 8; the empty array and empty buffer add
        // nothing.
        assertEquals(8, transmitter.COUNT);
        // Ends once the transmitter clears OP_WRITE after sending its queue.
        while ((key.interestOps() & SelectionKey.OP_WRITE) != 0) {
            assertTrue(transmitter.doWriteEvent(key));
        }
        ByteBuffer read = ByteBuffer.allocate(16);
        pipe.source().read(read);
        assertEquals("abcdefgh", new String(read.array(), 0, read.position()));

        key.cancel();
        // After the key is cancelled, every write form returns null and doWriteEvent returns
        // false.
        assertNull(transmitter.write(key, "x".getBytes()));
        assertNull(transmitter.write(key, false, "x".getBytes(), 0, 1));
        assertNull(transmitter.write(key, false, ByteBuffer.wrap("x".getBytes())));
        assertFalse(transmitter.doWriteEvent(key));
    }

    @Test
    void commandPipeSignalsItsCommandsThroughTheSelector() throws Exception {
        Selector selector = Selector.open();
        SelectorCommandPipe commands = new SelectorCommandPipe(selector, "worker");
        assertEquals(0, selector.selectNow());
        assertTrue(commands.add("first"));
        commands.add("second");
        // Two adds make one ready key, because select counts keys, not commands.
        assertEquals(1, selector.select(1000));
        SelectionKey key = selector.selectedKeys().iterator().next();
        assertSame(commands.KEY, key);
        assertEquals("worker", key.attachment());
        assertEquals("first", commands.poll());
        assertEquals("second", commands.poll());
        assertNull(commands.poll());
    }
}
