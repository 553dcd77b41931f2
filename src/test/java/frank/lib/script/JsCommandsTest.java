/*
 * Exercises JsCommands: changing and reading the working folder, saving and loading files and XML,
 * sending failures to a handler or throwing them, and reading script arguments and standard
 * streams. The working folder lives in CurrentContext and is shared by every instance. Tests that
 * change it therefore restore it in a finally block.
 */
package frank.lib.script;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import frank.lib.CurrentContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsCommandsTest {

    @Test
    void savesLoadsAndChangesTheWorkingFolder(@TempDir Path dir) throws Exception {
        Path wd = CurrentContext.context().getwd();
        // Expects no earlier change of the working folder, since a fresh instance reports
        // user.dir.
        assertEquals(System.getProperty("user.dir"), new JsCommands().pwd());
        JsCommands js = new JsCommands();
        try {
            js.cd(dir.toString());
            assertEquals(dir.toString(), js.pwd());
            Files.createDirectory(dir.resolve("sub"));
            // A relative name is resolved against the folder set just before, giving dir/sub.
            js.cd("sub");
            // Checked through a new instance, which shows the folder is not held per instance.
            assertEquals(dir.resolve("sub").toString(), new JsCommands().pwd());
            assertTrue(js.save("doc.xml", "<doc a=\"1\"/>"));
            assertEquals(dir.resolve("sub/doc.xml"), js.P);
            assertEquals("<doc a=\"1\"/>", js.load("doc.xml").asString());
            assertEquals("1", js.asDocument().getDocumentElement().getAttribute("a"));
            // The parts are joined as path segments from dir/sub, so "..", "sub" lead back to the
            // same file.
            assertEquals("<doc a=\"1\"/>", js.load("..", "sub", "doc.xml").asString());
            assertTrue(js.rm(dir.resolve("sub/doc.xml").toFile()));
            // Removing a file that is already gone returns false rather than throwing.
            assertFalse(js.rm(dir.resolve("sub/doc.xml").toFile()));
        } finally {
            CurrentContext.context().setwd(wd);
        }
    }

    @Test
    void failuresGoToTheHandlerOrAreThrown(@TempDir Path dir) {
        List<Throwable> handled = new ArrayList<>();
        JsCommands js = new JsCommands().hnd((thread, e) -> handled.add(e));
        js.load(dir.resolve("missing").toString());
        assertNull(js.BB);
        assertNull(js.asString());
        assertNull(js.asDocument());
        assertFalse(js.save(dir.resolve("no/such/dir").toString(), "x"));
        // One failure comes from the load and one from the save.
        assertEquals(2, handled.size());
        assertSame(handled.get(1), js.EX());
        assertNull(js.EX());
        js.hnd(null);
        // With the handler removed, the same failure surfaces as a RuntimeException.
        assertThrows(RuntimeException.class, () -> js.load(dir.resolve("missing").toString()));
    }

    @Test
    void givesArgumentsAndStandardStreams() {
        JsCommands js = new JsCommands();
        JsCommands.AA.remove();
        // With no arguments set, getargs gives null and getarg falls back to its default; index 1
        // of a one-element array does too.
        assertNull(js.getargs());
        assertEquals("d", js.getarg(0, "d"));
        JsCommands.AA.set(new String[] {"a"});
        assertArrayEquals(new String[] {"a"}, js.getargs());
        assertEquals("a", js.getarg(0, "d"));
        assertEquals("d", js.getarg(1, "d"));
        JsCommands.AA.remove();
        assertSame(System.in, js.STDIN());
        assertSame(System.out, js.STDOUT());
        assertSame(System.err, js.STDERR());
    }
}
