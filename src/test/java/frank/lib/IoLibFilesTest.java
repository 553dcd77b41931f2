/*
 * Exercises IoLib's file helpers in temporary folders: copying files and trees, creating temp
 * files, writing and extracting jars, packing file attributes into jar extras and back, MD5
 * digests, folder listings and URL handling. Failures are expected as false or null returns, with
 * errors routed to an exception listener where one is given. The write helper creates parent
 * folders first, so nested trees can be laid out in single calls.
 */
package frank.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IoLibFilesTest {

    static File write(Path path, String content) throws Exception {
        Files.createDirectories(path.getParent());
        Files.writeString(path, content);
        return path.toFile();
    }

    @Test
    void copiesFilesAndFolders(@TempDir Path dir) throws Exception {
        File a = write(dir.resolve("src/a.txt"), "a");
        write(dir.resolve("src/sub/b.txt"), "b");
        a.setLastModified(1_000_000_000_000L);
        a.setExecutable(true);

        // With the true flag, each copy is expected to keep its last-modified time and execute
        // flag, as checked on a.txt below. sub/b.txt shows that the copy recurses.
        assertTrue(IoLib.copyDir(dir.resolve("src").toFile(), dir.resolve("dst").toFile(), true));
        File copied = dir.resolve("dst/a.txt").toFile();
        assertEquals("a", Files.readString(copied.toPath()));
        assertEquals(1_000_000_000_000L, copied.lastModified());
        assertTrue(copied.canExecute());
        assertEquals("b", Files.readString(dir.resolve("dst/sub/b.txt")));

        // A folder as target receives the file under its own name, here dst/sub/a.txt.
        assertTrue(IoLib.copyFile(a, dir.resolve("dst/sub").toFile(), false));
        assertEquals("a", Files.readString(dir.resolve("dst/sub/a.txt")));
        // Each of these must give false: a target whose parent folder is missing, a missing source
        // file, a plain file as target folder, and a missing source folder.
        assertFalse(IoLib.copyFile(a, dir.resolve("none/a.txt").toFile(), false));
        assertFalse(IoLib.copyFile(dir.resolve("missing").toFile(), dir.resolve("x").toFile(), true));
        assertFalse(IoLib.copyDir(dir.resolve("src").toFile(), a, true));
        assertFalse(IoLib.copyDir(dir.resolve("missing").toFile(), dir.resolve("x").toFile(), true));

        // A bare relative name has no parent folder part, so this covers copying onto such a
        // target. It also shows that the existing content "old" is overwritten.
        File relative = new File("copyFile-" + ProcessHandle.current().pid() + ".tmp"); // no folder in its name
        try {
            Files.writeString(relative.toPath(), "old");
            assertTrue(IoLib.copyFile(a, relative, false));
            assertEquals("a", Files.readString(relative.toPath()));
        } finally {
            relative.delete();
        }
    }

    @Test
    void createsTempFiles(@TempDir Path dir) {
        SimpleExceptionListener listener = new SimpleExceptionListener();
        IoLib io = new IoLib(listener);
        File temp = io.createTempFile("tmp", ".x", dir.toFile(), true);
        assertTrue(temp.isFile());
        assertTrue(temp.getName().endsWith(".x"));
        assertTrue(io.createTempFile("tmp", true).isFile());
        // A one-character prefix with a null suffix must give null. The failure reaches the
        // listener as an IllegalArgumentException instead of being thrown.
        assertNull(io.createTempFile("t", null, dir.toFile(), false));
        assertEquals(IllegalArgumentException.class, listener.EX().getClass());
    }

    @Test
    void extractsFromJarsAndReadsTheirManifests(@TempDir Path dir) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Made-By", "test");
        File jar = dir.resolve("test.jar").toFile();
        IoLib io = new IoLib();
        // The jar stream is never closed directly; closeAll is its only close, so it must finish
        // the jar before the jar is read.
        JarOutputStream out = io.newJarOutputStream(new FileOutputStream(jar), manifest, true);
        ZipEntry entry = new ZipEntry("deep/from.txt");
        entry.setTime(1_500_000_000_000L);
        out.putNextEntry(entry);
        out.write("in the jar".getBytes());
        out.closeEntry();
        io.closeAll();

        // The extracted file is expected to carry the entry's stored time as its last-modified
        // time.
        File extracted = IoLib.extractFromJar(jar, dir.resolve("out").toFile(), true, "deep/from.txt");
        assertEquals("in the jar", Files.readString(extracted.toPath()));
        assertEquals(1_500_000_000_000L, extracted.lastModified());
        // A missing entry gives null without leaving a file behind. A plain text file as source
        // also gives null.
        assertNull(IoLib.extractFromJar(jar, dir.resolve("out2").toFile(), true, "missing.txt"));
        assertFalse(dir.resolve("out2/missing.txt").toFile().exists());
        assertNull(IoLib.extractFromJar(extracted, dir.resolve("out3").toFile(), false, "deep/from.txt"));
        // Linux-only check: after the three extraction calls, no open descriptor of this process
        // may still point at the jar.
        for (File fd : new File("/proc/self/fd").listFiles()) { // the jar is closed again
            assertNotEquals(jar.getCanonicalPath(), fd.getCanonicalPath());
        }

        assertEquals("test", IoLib.getManifest(IoLib.getJarFile(jar)).getMainAttributes().getValue("Made-By"));
        assertNotNull(IoLib.getJarFile(jar.toURI().toURL()).getEntry("deep/from.txt"));
        assertEquals("test", io.getManifest(jar.toURI().toURL(), false).getMainAttributes().getValue("Made-By"));
        assertNull(IoLib.getJarFile(extracted));
        assertNull(IoLib.isJarFile(extracted));
    }

    @Test
    void fileAttributesGoToJarExtrasAndBack(@TempDir Path dir) throws Exception {
        File from = write(dir.resolve("from"), "");
        from.setLastModified(1_500_000_000_000L);
        from.setExecutable(true);
        // The extra starts with a two-byte little-endian length of the bytes that follow: byte 0
        // is the low half and byte 1 the high half, as the next line checks.
        byte[] extra = IoLib.getAttributesForJar(from);
        assertEquals(extra.length - 2, extra[0] & 0xff | extra[1] << 8);
        File file = write(dir.resolve("f"), "");
        assertTrue(IoLib.setAttributesFromJar(file, extra, 0));
        assertEquals(1_500_000_000_000L, file.lastModified());
        assertTrue(file.canExecute());

        // Without an extra the call returns false, but it still applies the time passed as third
        // argument.
        assertFalse(IoLib.setAttributesFromJar(file, null, 2_000_000_000_000L));
        assertEquals(2_000_000_000_000L, file.lastModified());
        // Each damaged extra must be refused: a short block, a changed byte at index 2, a length
        // prefix raised by one, and an altered byte at index 5.
        assertFalse(IoLib.setAttributesFromJar(file, new byte[] {1, 0, 'F', 'R'}, 0));
        byte[] wrongMagic = extra.clone();
        wrongMagic[2] = 'X';
        assertFalse(IoLib.setAttributesFromJar(file, wrongMagic, 0));
        byte[] wrongLength = extra.clone();
        wrongLength[0]++;
        assertFalse(IoLib.setAttributesFromJar(file, wrongLength, 0));
        byte[] wrongBlock = extra.clone();
        wrongBlock[5] = 10;
        assertFalse(IoLib.setAttributesFromJar(file, wrongBlock, 0));
    }

    @Test
    void md5ListingsAndUrls(@TempDir Path dir) throws Throwable {
        byte[] md5 = IoLib.md5(new ByteArrayInputStream("abc".getBytes()));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", SysFmt.hexString(md5));
        assertTrue(IoLib.md5Equal(md5, IoLib.md5(new ByteArrayInputStream("abc".getBytes()))));
        // A zero-filled array of the same 16-byte length must not compare equal.
        assertFalse(IoLib.md5Equal(md5, new byte[16]));

        write(dir.resolve("d/one.txt"), "");
        write(dir.resolve("d/two.log"), "");
        File d = dir.resolve("d").toFile();
        List<File> found = new ArrayList<>();
        // ls adds matching files to the list passed in and returns that same list. A filter that
        // accepts nothing leaves the list as it was.
        assertEquals(found, IoLib.ls(found, f -> f.getName().endsWith(".txt"), null, d));
        assertEquals(List.of(new File(d, "one.txt")), found);
        assertEquals(found, IoLib.ls(found, f -> false, null, d));
        // Without a list or filter, a new list is built. d gives one.txt and two.log, and dir
        // gives only the folder d. The total of 3 shows the listing is one level deep and includes
        // folders. A plain file as the folder gives null.
        assertEquals(3, IoLib.ls(null, null, null, d, dir.toFile()).size());
        assertNull(IoLib.ls(null, null, null, new File(d, "one.txt")));

        URL base = new URL("http://host/a/b/c.txt");
        assertEquals(new URL("http://host/a/d.txt"), IoLib.resolve(base, "../d.txt"));
        assertNull(IoLib.resolve(base, null));
        // getFileName keeps the leading slash of the URL path, while getURxName gives only the
        // last segment.
        assertEquals("/c.txt", IoLib.getFileName(base));
        assertEquals("c.txt", new IoLib().getURxName(base.toString()));
    }
}
