/*
 * Checks Xml100Lib, a DOM document builder. The tests build documents, serialise them to bytes and
 * parse them back, read typed attributes with defaults, set and clear error results, append array,
 * list and XArray structures, and walk every node through a callback. Each test uses its own
 * instance and inspects the resulting DOM with the standard org.w3c.dom API. Input that does not
 * parse is expected to give null, and a null node prints as <null>.
 */
package frank.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class Xml100LibTest {

    @Test
    void buildsParsesAndSerialisesDocuments() {
        Xml100Lib x = new Xml100Lib("cmd", "a", "1", "odd");
        x.from(Xml100LibTest.class);
        x.E0.appendChild(x.createElement("child", "k", "v"));
        // Serialises to bytes and parses them back, so every assertion that follows checks what
        // survives the round trip.
        Document back = Xml100Lib.newDocument(Xml100Lib.toByteArray(x.DOC));
        assertEquals("cmd", Xml100Lib.getCmd(back));
        assertEquals(Xml100LibTest.class.getName(), back.getDocumentElement().getAttribute("FROM"));
        assertEquals(4, Xml100Lib.args(back.getDocumentElement()).length);
        assertEquals("v", ((Element) back.getDocumentElement().getFirstChild()).getAttribute("k"));
        // Printing the builder and printing the reparsed document must give equal text.
        assertEquals(x.toString(), Xml100Lib.toString(back));

        // Non-ASCII characters, here a-umlaut and the euro sign, must survive parsing from a UTF-8
        // string.
        Document utf8 = Xml100Lib.newDocumentUTF8("<t x=\"\u00e4\u20ac\"/>");
        assertEquals("\u00e4\u20ac", new Xml100Lib(utf8).arg("x", null));
        // With the compress flag set, toByteArray gives bytes that SysFmt.decompress restores to
        // the plain form.
        assertArrayEquals(Xml100Lib.toByteArray(utf8), SysFmt.decompress(Xml100Lib.toByteArray(utf8, true)));
        byte[] framed = "xx<t/>yy".getBytes();
        // Offset 2 and length 4 select "<t/>" from "xx<t/>yy", so the framing bytes are ignored.
        assertEquals("t", Xml100Lib.getCmd(Xml100Lib.newDocument(framed, 2, 4)));

        // The name-value array becomes attributes of the root, and each later value becomes a col
        // child; the last child holds "b".
        Document columns = Xml100Lib.newDocument("row", new String[] {"id", "7"}, "col", "a", "b");
        assertEquals("7", columns.getDocumentElement().getAttribute("id"));
        assertEquals("b", columns.getDocumentElement().getLastChild().getTextContent());
    }

    @Test
    void whatDoesNotParseGivesNull() {
        assertNull(Xml100Lib.newDocument("<open>".getBytes()));
        assertNull(Xml100Lib.newDocument((byte[]) null));
        assertEquals("<null>", Xml100Lib.toString((Node) null));
    }

    @Test
    void attributesAreReadWithDefaultsAndResultsSet() {
        // arg picks its overload by the default's type and returns the default when the attribute
        // is missing or does not parse.
        Xml100Lib x = new Xml100Lib(Xml100Lib.newDocumentUTF8("<r s=\"t\" n=\"42\" big=\"12345678901\" bad=\"x\" yes=\"true\" no=\"false\"/>"));
        assertEquals("t", x.arg("s", "d"));
        assertEquals("d", x.arg("missing", "d"));
        assertEquals(42, x.arg("n", -1));
        assertEquals(-1, x.arg("bad", -1));
        assertEquals(-1, x.arg("missing", -1));
        assertEquals(12345678901L, x.arg("big", -1L));
        assertEquals(-1L, x.arg("bad", -1L));
        assertTrue(x.arg("yes", false));
        assertFalse(x.arg("no", true));
        assertTrue(x.arg("bad", true));
        assertFalse(x.arg("missing", false));

        // erg writes ERRNO and CAUSE; ok then sets ERRNO to 0 and removes CAUSE.
        x.erg(5, "broken");
        assertEquals("5", x.arg("ERRNO", null));
        assertEquals("broken", x.arg("CAUSE", null));
        x.ok();
        assertEquals(0, x.arg("ERRNO", -1));
        assertNull(x.arg("CAUSE", null));
    }

    @Test
    void buildsArraysListsAndXArrays() {
        Xml100Lib x = new Xml100Lib();
        x.openArray("table", "name", "data");
        // setClasses takes sample values, so a byte array is recorded as "byte[]".
        x.setClasses("s", new byte[0]);
        x.addRow("a", new byte[] {1, (byte) 0xab});
        x.addRow("b", null);
        Element array = (Element) x.E0.getFirstChild().getFirstChild();
        assertEquals("byte[]", array.getAttribute("data"));
        // Rows are numbered from 0 in IDX, so the second row reads "1"; bytes print as upper-case
        // hex ("01AB"), and null prints as "<null>".
        assertEquals("1", ((Element) array.getLastChild()).getAttribute("IDX"));
        assertEquals("01AB", ((Element) array.getFirstChild()).getElementsByTagName("data").item(0).getTextContent());
        assertEquals("<null>", array.getLastChild().getLastChild().getTextContent());

        x.openList("items", Integer.class);
        x.addItem(3);
        Element list = (Element) x.E0.getLastChild().getFirstChild();
        assertEquals("Integer", list.getAttribute("item"));
        assertEquals("3", list.getFirstChild().getTextContent());

        // add returns the XArray for chaining; a row with fewer values than columns still adds a
        // child, which leaves two.
        Xml100Lib.XArray xa = x.openXArray("xa", "k", "v").add("one", 1).add("too few");
        Element xe = (Element) x.E0.getLastChild();
        assertEquals("Array", xe.getAttribute("XTYP"));
        assertEquals(2, xe.getChildNodes().getLength());
        assertEquals("1", ((Element) xe.getLastChild()).getAttribute("v"));
        assertSame(xa, xa.setClasses("x"));
    }

    @Test
    void walksEveryNodeWithAFilter() {
        Xml100Lib x = new Xml100Lib(Xml100Lib.newDocumentUTF8("<a><b><c/></b>text<d/></a>"));
        List<String> names = new ArrayList<>();
        x.listAll(node -> names.add(node.getNodeName()));
        // Only descendants of the root are visited, in document order and including text nodes, so
        // a itself is absent.
        assertEquals(List.of("b", "c", "#text", "d"), names);
    }

    @Test
    void convertsObjectsToAndFromStrings() {
        assertEquals("0AFF", Xml100Lib.toString(new byte[] {10, -1}));
        assertEquals("<null>", Xml100Lib.toString((Object) null));
        assertArrayEquals(new byte[] {10, -1}, Xml100Lib.fromString("0aff", new byte[0]));
        byte[] fallback = new byte[0];
        // For an unparsable string the very fallback instance comes back, not a copy.
        assertSame(fallback, Xml100Lib.fromString("abc", fallback));
        assertEquals(12, Xml100Lib.fromString("12", 0));
        assertEquals(7L, Xml100Lib.fromString("x", 7L));
    }
}
