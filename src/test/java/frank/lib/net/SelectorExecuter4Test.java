/*
 * Starts a SelectorExecuter4 that polls every 200 ms and drives loopback sockets through it with a
 * Worker. The Worker records each event it handles in a blocking queue, which the test thread
 * reads with a timeout. Workers reach keys by attach; they open outgoing sockets with their
 * connector, write with their transmitter, and assemble HTTP messages with their receiver. The
 * tests check that accept, connect, read and poll events reach the worker on the executer's
 * thread, that cmd performs register and new-socket there, and that a refused connect reports
 * false.
 */
package frank.lib.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import frank.lib.HttpObject;

import java.net.InetSocketAddress;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SelectorExecuter4Test {

    /** A worker as the executer's users write them: each event goes to the library's helpers. */
    public static class Worker extends AbstractSelectorWorker4 {
        final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        final SelectorConnectWorker connector = new SelectorConnectWorker();
        final SelectorTransmitter transmitter = new SelectorTransmitter();
        final ChannelReceiverHttp receiver = new ChannelReceiverHttp();
        /**
         * These fields are volatile because the test thread and the executer thread each write
         * some and read others.
         */
        volatile Thread thread;
        volatile boolean keep = true;
        volatile int connectPort;
        volatile SelectionKey socket;

        void saw(String what) {
            // Recording the calling thread lets the test compare it with getThread().
            thread = Thread.currentThread();
            seen.add(what);
        }

        /** Connects on the executer's thread, as Es4AlphaServer2's worker does. */
        public boolean doPoll(SelectionKey key) {
            // The connect runs inside the poll, on the executer's thread; clearing the port
            // afterwards makes it happen only once.
            if (connectPort > 0) {
                socket = connector.newSocket("127.0.0.1", connectPort, key.selector(), this);
                connectPort = 0;
            }
            saw("poll");
            // Returning false is how the client's key gets closed; the test then expects "closed"
            // on the server side and the channel shut.
            return keep;
        }

        public boolean doAcceptEvent(SelectionKey key) {
            try {
                SocketChannel accepted = ((ServerSocketChannel) key.channel()).accept();
                // A blocking channel cannot be registered with a selector, so it must be made
                // non-blocking first.
                accepted.configureBlocking(false);
                accepted.register(key.selector(), SelectionKey.OP_READ, this);
                saw("accept");
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        public boolean doConnectEvent(SelectionKey key) {
            boolean ok = connector.doConnectEvent(key);
            saw("connect " + connector.isConnected());
            return ok;
        }

        public boolean doReadEvent(SelectionKey key) {
            // A false result from the receiver ends this key's handling and is recorded as
            // "closed".
            if (!receiver.doReadEvent(key)) {
                saw("closed");
                return false;
            }
            HttpObject http = receiver.H1();
            // H1() is null while a message is still incomplete, so only whole messages are
            // recorded.
            if (http != null) {
                saw(http.FILENAME + " " + new String(http.BB, http.HL, http.CL));
            }
            return true;
        }

        public boolean doWriteEvent(SelectionKey key) {
            return transmitter.doWriteEvent(key);
        }

        String next() throws InterruptedException {
            // The 10-second limit makes a missing event fail the test instead of hanging it.
            String item = seen.poll(10, TimeUnit.SECONDS);
            assertNotNull(item, "no event");
            return item;
        }

        /** Attaches this worker to a pipe's key, so that its next poll connects to the port. */
        SelectionKey connect(SelectorExecuter4 x, int port) throws Exception {
            // The pipe only supplies a key to carry this worker, so that the executer calls its
            // doPoll.
            Pipe pipe = Pipe.open();
            pipe.source().configureBlocking(false);
            connectPort = port;
            ((SelectionKey) x.cmd("register", pipe.source())).attach(this);
            // socket is set before "poll" is recorded, so it can be returned once this poll is
            // seen.
            assertEquals("poll", next());
            return socket;
        }

        String nextBut(String skipped) throws InterruptedException {
            String item = next();
            // Polls arrive every 200 ms alongside other events, so they are skipped while waiting
            // for a particular event.
            while (item.equals(skipped)) {
                item = next();
            }
            return item;
        }
    }

    static SelectorExecuter4 started() {
        return new SelectorExecuter4() {
            {
                // The instance initializer sets the poll time before start() runs.
                POLL_TIME_MS = 200;
            }
        }.start();
    }

    @Test
    void dispatchesEventsAndPollsToWorkers() throws Exception {
        SelectorExecuter4 x = started();
        Worker server = new Worker();
        ServerSocketChannel listener = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        listener.configureBlocking(false);
        SelectionKey listening = (SelectionKey) x.cmd("register", listener);
        listening.attach(server);
        listening.interestOps(SelectionKey.OP_ACCEPT);
        assertEquals("poll", server.next());
        assertTrue(Arrays.asList(x.getKeys()).contains(listening));

        Worker client = new Worker();
        SelectionKey key = client.connect(x, listener.socket().getLocalPort());
        // A loopback connect can complete at once; only if it has not is a separate connect event
        // expected.
        if (!client.connector.isConnected()) {
            assertEquals("connect true", client.nextBut("poll"));
        }
        assertEquals("accept", server.nextBut("poll"));
        byte[] header = "POST /x HTTP/1.1\r\ncontent-length: 5\r\n\r\n".getBytes();
        // The header and body go out as two arrays, and the receiver is expected to assemble them
        // into one message.
        client.transmitter.write(key, true, header, "hello".getBytes());
        assertEquals("/x hello", server.nextBut("poll"));
        assertSame(x.getThread(), server.thread);

        client.keep = false;
        assertEquals("closed", server.nextBut("poll"));
        assertFalse(key.channel().isOpen());
        // Calling start on a running executer returns null.
        assertNull(x.start());
    }

    @Test
    void runsRegisterAndNewSocketCommandsOnItsThread() throws Exception {
        SelectorExecuter4 x = started();
        // new-socket gives a non-blocking SocketChannel registered on the executer's selector with
        // no interest set.
        SelectionKey socket = (SelectionKey) x.cmd("new-socket");
        assertInstanceOf(SocketChannel.class, socket.channel());
        assertFalse(((SocketChannel) socket.channel()).isBlocking());
        assertEquals(0, socket.interestOps());
        assertSame(x.getSelector(), socket.selector());

        Pipe pipe = Pipe.open();
        // For a blocking channel, cmd returns the IllegalBlockingModeException as its result; an
        // unknown command throws IllegalArgumentException.
        assertInstanceOf(IllegalBlockingModeException.class, x.cmd("register", pipe.source()));
        pipe.source().configureBlocking(false);
        assertSame(x.getSelector(), ((SelectionKey) x.cmd("register", pipe.source())).selector());
        assertThrows(IllegalArgumentException.class, () -> x.cmd("unknown"));
    }

    @Test
    void aConnectionRefusedFails() throws Exception {
        // Binding and then closing a server channel yields a port on which nothing listens.
        ServerSocketChannel closed = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        int port = closed.socket().getLocalPort();
        closed.close();
        SelectorExecuter4 x = started();
        Worker client = new Worker();
        client.connect(x, port);
        assertEquals("connect false", client.nextBut("poll"));
    }
}
