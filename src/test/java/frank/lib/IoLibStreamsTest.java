/*
 * Exercises IoLib's stream plumbing. getInputStream and getOutputStream accept paths, class-path
 * resource names, URIs, URLs, files, data sources, sockets and processes. cat copies between
 * streams, data sources, files, URLs, channels and buffers, and read and readNextWORD split input
 * into lines and words. Most streams here are not closed directly; closeAll releases them, as the
 * socket test checks. Failures come back as null or false and are passed to an exception listener.
 */
package frank.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoLibStreamsTest {

    static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes());
    }

    @Test
    void opensStreamsForUrisUrlsFilesDataSourcesAndStrings(@TempDir Path dir) throws Exception {
        IoLib io = new IoLib();
        File file = dir.resolve("a.txt").toFile();
        // closeAll runs before reading, because this output stream is not closed directly.
        io.getOutputStream(file.getPath(), true).write("one\n".getBytes());
        io.closeAll();
        assertEquals("one", io.read(io.getInputStream(file.getPath(), true)));
        assertEquals("one", io.read(io.getInputStream(file.toURI(), true)));
        assertEquals("one", io.read(io.getInputStream((Object) file.toURI().toURL(), true)));
        assertEquals("one", io.read(io.getInputStream(file, true)));
        // A relative name that is not a file is found here as a class-path resource.
        assertNotNull(io.getInputStream("frank/lib/IoLib.class", true));
        io.closeAll();

        io.getOutputStream(file.toURI(), true).write("two\n".getBytes());
        io.getOutputStream((Object) file.toURI().toURL(), true).write("three\n".getBytes());
        io.closeAll();
        // Each output stream replaces the file instead of appending: after two and three, the
        // first line is three, and after four only four remains.
        assertEquals("three", io.read(io.getInputStream(file, true)));
        io.getOutputStream(file, true).write("four".getBytes());
        io.closeAll();
        assertEquals("four", new String(Files.readAllBytes(file.toPath())));

        MemoryDataSource ds = new MemoryDataSource();
        io.getOutputStream(ds, true).write("five".getBytes());
        assertEquals("five", io.read(io.getInputStream(ds, true)));
        io.closeAll();
    }

    @Test
    void opensStreamsForSocketsAndProcesses() throws Exception {
        IoLib io = new IoLib();
        try (ServerSocket server = new ServerSocket(0)) {
            // ServerSocket(0) binds a free port. The client writes a line that the accepted side
            // reads back, and closeAll later closes the client.
            Socket client = io.newSocket("127.0.0.1", server.getLocalPort(), false, true);
            Socket accepted = server.accept();
            io.getOutputStream(client, true).write("ping\n".getBytes());
            assertEquals("ping", io.read(io.getInputStream(accepted, true)));
            io.closeAll();
            assertTrue(client.isClosed());
            assertNull(io.newSocket("127.0.0.1", 0, false, true));
        }

        Process cat = new ProcessBuilder("sh", "-c", "cat; echo err >&2").start();
        OutputStream toCat = io.getOutputStream(cat, false);
        toCat.write("through\n".getBytes());
        // Closing the process input by hand ends cat's input, so cat can finish and the shell can
        // go on to write err to standard error.
        toCat.close();
        assertEquals("through", io.read(io.getInputStream(cat, true)));
        assertEquals("err", io.read(io.getErrorStream(cat, true)));
        IoLib.kill(cat);
        io.closeAll();
    }

    @Test
    void whatCannotBeOpenedIsReportedAndGivesNull(@TempDir Path dir) {
        SimpleExceptionListener listener = new SimpleExceptionListener();
        IoLib io = new IoLib(listener);
        assertNull(io.getInputStream(dir.resolve("missing").toFile(), true));
        assertSame(listener.EX(), io.EX());
        assertNull(io.getInputStream("no/such/resource", true));
        assertNull(io.getOutputStream("relative/path", true));
        assertNull(io.getOutputStream(dir.resolve("no/dir/file").toUri(), true));
        // Three reports are expected from the failures above. The two null inputs after this check
        // also give null.
        assertEquals(3, listener.N());
        assertNull(io.getInputStream((Object) null, true));
        assertNull(io.getOutputStream((Process) null, true));
    }

    @Test
    void catCopiesStreamsDataSourcesUrlsAndFiles(@TempDir Path dir) throws Exception {
        IoLib io = new IoLib();
        MemoryDataSource first = new MemoryDataSource();
        assertTrue(io.cat(in("data"), first));
        MemoryDataSource second = new MemoryDataSource();
        assertTrue(io.cat(first, second));
        File file = dir.resolve("f").toFile();
        assertTrue(io.cat(second, io.getOutputStream(file, true)));
        io.closeAll();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(io.cat(file, out));
        assertTrue(io.cat(file.toURI().toURL(), out));
        assertTrue(io.cat(file.toURI(), out));
        // The count limits the copy to the first 3 bytes, so out ends with abc after three copies
        // of data.
        assertTrue(io.cat(in("abcdef"), out, 3));
        assertEquals("datadatadataabc", out.toString());

        // A stream shorter than the count, a negative count, a null stream and a missing file all
        // give false.
        assertFalse(io.cat(in("ab"), out, 3));
        assertFalse(io.cat(in("ab"), out, -1));
        assertFalse(io.cat((InputStream) null, out));
        assertFalse(io.cat(dir.resolve("missing").toFile(), out));
    }

    @Test
    void catCopiesStreamsToChannelsAndChannelsToBuffers() throws Exception {
        Pipe pipe = Pipe.open();
        pipe.sink().configureBlocking(false);
        pipe.source().configureBlocking(false);
        // The 5-byte buffer starts empty with limit 0; all 12 bytes of "channel data" must still
        // reach the pipe, as the reads below show.
        assertTrue(IoLib.cat(in("channel data"), pipe.sink(), ByteBuffer.allocate(5).limit(0)));

        ByteBuffer small = ByteBuffer.allocate(4);
        small.put((byte) '>');
        // The 4-byte buffer already holds > and must take 7 more bytes, 8 in all, so the returned
        // buffer is a larger one holding >channel. The last 5 bytes then fit into the 16-byte
        // buffer.
        ByteBuffer read = IoLib.cat(pipe.source(), small, 7);
        assertEquals(">channel", new String(read.array(), 0, read.position()));
        ByteBuffer large = IoLib.cat(pipe.source(), ByteBuffer.allocate(16), 5);
        assertEquals(" data", new String(large.array(), 0, large.position()));
        // A count of 0 returns the given buffer. Once the sink is closed, asking for one byte
        // gives null.
        assertSame(large, IoLib.cat(pipe.source(), large, 0));
        pipe.sink().close();
        assertNull(IoLib.cat(pipe.source(), ByteBuffer.allocate(4), 1));
    }

    @Test
    void readsLinesAndWords() throws Exception {
        IoLib io = new IoLib();
        InputStream lines = in("first\nsecond");
        assertEquals("first", io.read(lines));
        assertEquals("second", io.read(lines));
        assertNull(io.read(lines));
        // With a limit of 3 and ; as end mark, a longer field gives null while ok; gives ok.
        assertNull(io.read(in("too long;"), 3, ';', null));
        assertEquals("ok", io.read(in("ok;rest"), 3, ';', null));

        InputStream words = in("  hello, world");
        StringBuilder word = new StringBuilder();
        // Leading separators are skipped and the separator that ended the word is returned. The
        // rest, world, reaches the end of input with no separator and throws EOFException.
        assertEquals(',', IoLib.readNextWORD(words, word, " ,", false));
        assertEquals("hello", word.toString());
        assertThrows(EOFException.class, () -> IoLib.readNextWORD(words, new StringBuilder(), " ,", false));

        InputStream rest = in("abcdef");
        // readLeer skips 2 bytes, so c comes next. Without a count it skips the rest, leaving -1.
        IoLib.readLeer(rest, 2);
        assertEquals('c', io.read(rest, -1));
        IoLib.readLeer(rest);
        assertEquals(-1, io.read(rest, -2));
    }

    @Test
    void closeAllClosesWhatWasMarkedInReverseOrder() {
        IoLib io = new IoLib();
        List<Integer> closed = new ArrayList<>();
        // null is accepted and ignored. closeAll closes the marks in reverse order, and a second
        // closeAll closes nothing again.
        io.toClose((Closeable) () -> closed.add(1));
        io.toClose(null);
        io.toClose((Closeable) () -> closed.add(2));
        io.getInputStream(new MemoryDataSource(), true);
        io.closeAll();
        assertEquals(List.of(2, 1), closed);
        io.closeAll();
        assertEquals(2, closed.size());

        // close treats null as done, and returns false both for an object that cannot be closed
        // and for a close that throws.
        assertTrue(IoLib.close(null));
        assertFalse(IoLib.close(new Object()));
        assertFalse(IoLib.close((Closeable) () -> {
            throw new java.io.IOException("refused");
        }));
    }
}
