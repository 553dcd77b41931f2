/*
 * Checks IoLib's persistence helpers: Properties stored to and filled from data sources, URLs and
 * streams, and Java serialization through copyout and copyin. It also covers wrapping objects as
 * data sources, XML bean encoding, and writeObject and readObject with an end mark. Success shows
 * as true or the object back; failures give false, null or a caller-supplied fallback instead of
 * an exception.
 */
package frank.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoLibPersistenceTest {

    @Test
    void propertiesAreStoredAndFilledAgain(@TempDir Path dir) throws Exception {
        IoLib io = new IoLib();
        Properties props = new Properties();
        props.setProperty("key", "v\u00e4lue");
        MemoryDataSource ds = new MemoryDataSource();
        // The comment text is written first, prefixed with #. Filling with null as target creates
        // a new Properties.
        assertTrue(io.storeProperties(props, ds, "header"));
        assertTrue(ds.toString().startsWith("#header"));
        assertEquals("v\u00e4lue", io.fillProperties(null, ds).getProperty("key"));

        URL url = dir.resolve("p.properties").toUri().toURL();
        // With a null base URL, the string alone names the target. Filling into an existing
        // Properties returns that same instance.
        assertTrue(io.storeProperties(props, (URL) null, url.toString()));
        Properties filled = new Properties();
        assertSame(filled, io.fillProperties(filled, url, null));
        assertEquals("v\u00e4lue", filled.getProperty("key"));

        assertFalse(IoLib.storeProperties(null, new ByteArrayOutputStream()));
        assertFalse(IoLib.storeProperties(props, (java.io.OutputStream) null));
        assertNull(IoLib.fillProperties(null, (java.io.InputStream) null));
        assertNull(IoLib.fillProperties(null, new ByteArrayInputStream("bad=\\u00".getBytes())));
    }

    @Test
    void objectsAreCopiedOutAndIn() {
        IoLib io = new IoLib();
        List<String> list = new ArrayList<>(List.of("a", "b"));
        MemoryDataSource ds = new MemoryDataSource();
        assertTrue(io.copyout((java.io.Serializable) list, ds));
        assertEquals(list, io.copyin(ds));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(io.copyout(42, out));
        assertEquals(42, io.copyin(new ByteArrayInputStream(out.toByteArray())));
        // Two bytes are not a valid serialization stream, so copyin gives null.
        assertNull(io.copyin(new ByteArrayInputStream(new byte[] {1, 2})));
        assertFalse(io.copyout(42, (java.io.OutputStream) null));
    }

    @Test
    void objectsGoToDataSourcesAndBack() {
        // The list is serializable and can be wrapped; the plain Object below is not and gives
        // null. A data source that is null or holds a single byte falls back to the second
        // argument.
        Object ds = IoLib.toDataSource(new ArrayList<>(List.of(1, 2)));
        assertEquals(List.of(1, 2), IoLib.fromDataSource((javax.activation.DataSource) ds, null));
        assertEquals("application/java-stream-object", ((javax.activation.DataSource) ds).getContentType());
        assertNull(IoLib.toDataSource(new Object()));
        assertEquals("fallback", IoLib.fromDataSource(null, "fallback"));
        assertEquals("fallback", IoLib.fromDataSource(new MemoryDataSource(new byte[] {1}), "fallback"));
    }

    @Test
    void beansAreEncodedAsXmlAndDecoded() {
        ArrayList<String> list = new ArrayList<>(List.of("x", "y"));
        byte[] xml = IoLib.toBytesXML(list, getClass().getClassLoader());
        assertTrue(new String(xml).contains("<java"));
        assertEquals(list, IoLib.fromBytesXML(xml, null));
        IoLib io = new IoLib();
        // fromXML checks the decoded object against the given class: the list passes as List, and
        // asking for String gives null.
        assertEquals(list, io.fromXML(new MemoryDataSource(xml), null, List.class));
        assertNull(io.fromXML(new MemoryDataSource(xml), null, String.class));
        assertNull(IoLib.toBytesXML(null, null));
    }

    @Test
    void writeObjectAndReadObjectEndWithTheEofMark() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // writeObject returns null on success and the exception otherwise. eeof writes the end
        // mark, which readObject later hands back as the Closeable class, the same value as EEOF.
        assertNull(IoLib.writeObject(out, "one"));
        assertNull(IoLib.eeof(out));
        out.close();
        assertEquals(java.io.NotSerializableException.class, IoLib.writeObject(out, new Object()).getClass());

        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("one", IoLib.readObject(in, null));
        assertSame(Closeable.class, IoLib.readObject(in, null));
        assertSame(IoLib.EEOF, Closeable.class);
        // Past the end of the stream the default is returned, as it is for a null stream.
        assertEquals("end", IoLib.readObject(in, "end"));
        assertEquals("none", IoLib.readObject(null, "none"));
    }
}
