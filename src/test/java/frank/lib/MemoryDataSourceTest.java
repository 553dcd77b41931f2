/*
 * Checks MemoryDataSource as an in-memory data source. It covers the size limit that refuses
 * writes past it, the input stream over the current content, copying of the data passed in, output
 * streams that start afresh, and the content type defaults.
 */
package frank.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MemoryDataSourceTest {

    @Test
    void growsUpToItsLimitAndRefusesPastIt() throws IOException {
        MemoryDataSource ds = new MemoryDataSource("text/plain", 2500);
        OutputStream out = ds.getOutputStream();
        for (int i = 0; i < 2500; i++) {
            out.write('a' + i % 26);
        }
        assertEquals(2500, ds.size());
        assertEquals(2500, ds.getContentLength());
        InputStream in = ds.getInputStream();
        assertEquals(2500, in.available());
        assertEquals('a', in.read());
        assertEquals(ds.toString().substring(1), new String(in.readAllBytes()));
        assertEquals(-1, in.read());
        assertEquals(0, in.available());
        assertEquals("text/plain", ds.getContentType());
        assertEquals("MemoryDataSource", ds.getName());
        // The 2501st byte is refused with IOException, and the size stays at the limit.
        assertThrows(IOException.class, () -> out.write('x'));
        assertEquals(2500, ds.size());
    }

    @Test
    void startsFromDataAndIsRewrittenByEachOutputStream() throws IOException {
        byte[] data = "d\u00e4ta".getBytes(StandardCharsets.UTF_8);
        MemoryDataSource ds = new MemoryDataSource("x/y", data);
        // Changing the caller's array after construction leaves the content unchanged, so the data
        // was copied.
        data[0] = 'X';
        assertEquals("d\u00e4ta", ds.toString(StandardCharsets.UTF_8));
        // A new output stream replaces earlier content instead of appending: only n remains.
        ds.getOutputStream().write('n');
        assertArrayEquals(new byte[] {'n'}, ds.toByteArray());
        ds.clear();
        assertEquals(0, ds.size());
        // A null mime leaves the earlier one in place. Without any mime, the content type is the
        // class name.
        ds.setMime(null);
        assertEquals("x/y", ds.getContentType());
        assertEquals(MemoryDataSource.class.getName(), new MemoryDataSource().getContentType());
    }

    @Test
    void theDefaultLimitHoldsAHundredThousandBytes() throws IOException {
        OutputStream out = new MemoryDataSource().getOutputStream();
        out.write(new byte[MemoryDataSource.DEFAULT_MAX_BUFFER_SIZE]);
        assertThrows(IOException.class, () -> out.write(0));
    }
}
