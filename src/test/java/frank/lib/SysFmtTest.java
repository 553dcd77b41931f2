/*
 * Exercises the SysFmt helpers: CSV splitting, number and date parsing and formatting, and hex
 * conversions. It also covers compression and object encoding, XML encoding of maps and rows, the
 * JAC string format, and small string, array and argument utilities. Most helpers report bad input
 * with null, -1 or a caller fallback; jacDecode throws unless it is given an exception listener.
 */
package frank.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SysFmtTest {

    @Test
    void parsesCsvLines() {
        // Fields are trimmed outside quotes and empty fields stay empty strings. A quoted field
        // keeps the separator and turns doubled quotes into one.
        assertArrayEquals(new String[] {"a", "", "b c", "say \"hi\", ok", "d"},
                SysFmt.csvParse(" a,, b c ,\"say \"\"hi\"\", ok\" ,d", ',', '"'));
        assertArrayEquals(new String[] {"x"}, SysFmt.csvParse("\"x\"", ';', '"'));
        assertArrayEquals(new String[0], SysFmt.csvParse("", ',', '"'));
        assertArrayEquals(new String[] {"a", "b", ""}, SysFmt.csvParse("a,b,", ',', '"'));
    }

    @Test
    void parsesAndFormatsNumbersAndDates() throws Exception {
        assertEquals(12, SysFmt.parse("12", -1));
        // The fallback is returned for text that is not a whole number and for null. The
        // fallback's type selects int or long parsing, which 12345678901 needs.
        assertEquals(-1, SysFmt.parse("1x", -1));
        assertEquals(12345678901L, SysFmt.parse("12345678901", -1L));
        assertEquals(-1L, SysFmt.parse(null, -1L));
        // The integer format stops at the dot, so 7.9 parses as 7.
        assertEquals(7, SysFmt.newIntFormat().parseObject("7.9"));
        assertEquals("def", SysFmt.parse(SysFmt.newIntFormat(), "x", "def"));

        Date date = new SimpleDateFormat("yyyyMMddHHmmss").parse("20240305140709");
        assertEquals("05.03.2024", SysFmt.format(date));
        assertEquals("20240305140709", SysFmt.formatDate14(date));
        assertEquals("05.03.24-14:07:09", SysFmt.formatT(date));
        assertEquals("20240305", SysFmt.formatDate8(date));
        assertEquals("240305140709", SysFmt.format(date, SysFmt.DATEFMT_yyMMddHHmmss));
        assertEquals("05.03.24", SysFmt.format(date, "dd.MM.yy"));
        assertEquals(8, SysFmt.formatDate8(null).length());
        assertEquals(date, SysFmt.parse("05.03.24-14:07:09", new SimpleDateFormat("dd.MM.yy-HH:mm:ss"), null));
        assertNull(SysFmt.parse("x", new SimpleDateFormat("dd.MM.yy"), null));

        // 14:07:09 is 14*3600 + 7*60 + 9 = 50829 seconds. 3723 seconds is 1:02:03 and converts
        // back unchanged.
        assertEquals(14 * 3600 + 7 * 60 + 9, SysFmt.time2sec(date));
        assertEquals(3723, SysFmt.time2sec(SysFmt.sec2time(3723)));
        Date day = new SimpleDateFormat("yyyyMMdd").parse("20240101");
        // The day is taken from the first date and the time of day from the second.
        assertEquals("20240101140709", SysFmt.formatDate14(SysFmt.dateAddTime(day, date)));
    }

    @Test
    void convertsHex() throws Exception {
        assertEquals("0a-ff-23", SysFmt.int2hex(2, '-', new int[] {10, 255, 0x123}, 0, 3));
        assertEquals("000a", SysFmt.int2hex(4, (char) 0, new int[] {10}, 0, 1));
        assertNull(SysFmt.int2hex(1, '-', new int[] {0x12345}, 0, 1));
        // Parsing starts at offset 2 and stops at 4. Width 0 reads separator-delimited groups of
        // any length but gives null without a separator, as do non-hex digits.
        assertArrayEquals(new int[] {10, 255}, SysFmt.hex2int(2, (char) 0, "xx0aff", 2, 4));
        assertArrayEquals(new int[] {1, 0x23}, SysFmt.hex2int(0, '-', "1-23", 0, 4));
        assertArrayEquals(new int[0], SysFmt.hex2int(2, '-', "", 0, 0));
        assertNull(SysFmt.hex2int(2, '-', "zz", 0, 2));
        assertNull(SysFmt.hex2int(0, (char) 0, "12", 0, 2));
        assertEquals("01:fe", SysFmt.byte2hex(':', new byte[] {1, -2}, 0, 2));
        assertArrayEquals(new byte[] {1, -2}, SysFmt.hex2byte(':', "01:fe", 0, 5));
        assertArrayEquals(new byte[] {1, -2}, SysFmt.hex2byte('.', "01.fe", 0, 5));
        assertNull(SysFmt.hex2byte(':', "0g", 0, 2));

        // Hex text is read in pairs, except that a single digit forms one byte; abc gives null.
        // The byte form writes uppercase pairs, optionally from an offset with a separator.
        assertArrayEquals(new byte[] {10, -1}, SysFmt.hexString("0aFF"));
        assertArrayEquals(new byte[] {5}, SysFmt.hexString("5"));
        assertNull(SysFmt.hexString("abc"));
        assertEquals("0AFF", SysFmt.hexString(new byte[] {10, -1}));
        assertEquals("FF, 01", SysFmt.hexString(new byte[] {0, -1, 1}, 1, 2, ", "));
        assertEquals("", SysFmt.hexString(new byte[0], 0, 0));
        // For 0x1234, 34 is printed before 12, with a leading space.
        assertEquals(" 34.12", SysFmt.toHexString(new int[] {0x1234}));
        StringBuilder sb = new StringBuilder();
        SysFmt.toHEX(sb, new byte[] {1, -1}, " ");
        assertEquals("1 ff", sb.toString());
        ByteArrayOutputStream pda = new ByteArrayOutputStream();
        SysFmt.toPdaHEX(pda, "A");
        assertEquals("41", pda.toString());
    }

    @Test
    void compressesAndEncodesObjects() {
        byte[] data = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa".getBytes();
        assertArrayEquals(data, SysFmt.decompress(SysFmt.compress(data)));
        assertNull(SysFmt.decompress(data));

        ArrayList<String> list = new ArrayList<>(List.of("a"));
        assertEquals(list, SysFmt.objDecode(SysFmt.objEncode(list), List.class));
        // A plain Object cannot be serialized, so encoding gives null. Decoding null or a single
        // byte also gives null.
        assertNull(SysFmt.objEncode(new Object()));
        assertNull(SysFmt.objDecode(null, List.class));
        assertNull(SysFmt.objDecode(new byte[] {1}, List.class));

        String xml = SysFmt.xmlEncodeToString(list);
        assertEquals(list, SysFmt.xmlDecodeFromString(xml));
        assertNull(SysFmt.xmlDecode("<java/>".getBytes()));
    }

    @Test
    void encodesMapsAndSqlxml() {
        Document doc = Xml100Lib.newDocument("root");
        Map<String, Object> props = new LinkedHashMap<>(SysFmt.toMap(new String[] {"n", "d", "gone"}, new Object[] {5, new Date(77), null}));
        props.put("none", null);
        // Values become attributes, dates as their millisecond value and null as an empty string.
        // With the last flag true, a first child element records each value's class, using NULL
        // for null.
        Element map = SysFmt.xmlEncodeMap(props, "props", doc.getDocumentElement(), true);
        assertEquals("5", map.getAttribute("n"));
        assertEquals("77", map.getAttribute("d"));
        assertEquals("", map.getAttribute("none"));
        Element classes = (Element) map.getFirstChild();
        assertEquals("java.lang.Integer", classes.getAttribute("n"));
        assertEquals("NULL", classes.getAttribute("none"));
        assertEquals(0, SysFmt.xmlEncodeMap(props, "p", doc.getDocumentElement(), false).getChildNodes().getLength());

        // The header takes column names and class names, and each sqlxmlEncodeData call adds a
        // row. sqlxmlDecode returns the names as row 0, then the rows with values of the stated
        // classes and nulls kept.
        Element data = SysFmt.sqlxmlEncodeHeader(doc.getDocumentElement(), new String[] {"name", "when", "count"},
                new String[] {"java.lang.String", "java.util.Date", "java.lang.Integer"});
        SysFmt.sqlxmlEncodeData(data, new Object[] {"x", new Date(1234), 3});
        SysFmt.sqlxmlEncodeData(data, new Object[] {"y", null, null});
        List<Object[]> rows = SysFmt.sqlxmlDecode(doc);
        assertArrayEquals(new Object[] {"name", "when", "count"}, rows.get(0));
        assertArrayEquals(new Object[] {"x", new Date(1234), 3}, rows.get(1));
        assertArrayEquals(new Object[] {"y", null, null}, rows.get(2));
        assertNull(SysFmt.sqlxmlDecode(Xml100Lib.newDocument("empty")));
        assertNull(SysFmt.sqlxmlEncodeHeader(null, null, null));
    }

    @Test
    void encodesAndDecodesJac() {
        String jac = SysFmt.jacEncode("ab", "", "c:d");
        // In the expected text, 15 equals the count of characters after it. 3, 1 and 4 each equal
        // one value plus the colon after it, so the colon inside c:d is kept as is.
        assertEquals("JAC:15:3:ab:1::4:c:d::", jac);
        assertArrayEquals(new String[] {"ab", "", "c:d"}, SysFmt.jacDecode(jac));
        // Bad cases: a wrong prefix, and a total that is not a number. Totals of 9 and 5 face 5
        // and 6 following characters, and a value length of 9 is larger than what remains.
        for (String bad : new String[] {"XAC:", "JAC:x", "JAC:9:3:ab:", "JAC:5:3:ab::", "JAC:6:9:ab::"}) {
            assertThrows(IllegalArgumentException.class, () -> SysFmt.jacDecode(bad), bad);
        }
        SimpleExceptionListener listener = new SimpleExceptionListener();
        assertNull(SysFmt.jacDecode("bad", listener));
        assertEquals(IllegalArgumentException.class, listener.EX().getClass());
    }

    @Test
    void seeksSkipsFillsStripsAndFinds() {
        String[] params = {"-a", "1", "-b", " ", "2"};
        // seek with a flag gives the arguments after it, and skip drops leading empty or blank
        // strings, giving null when none are left. The string form of seek gives the first
        // non-blank value after the flag.
        assertArrayEquals(new String[] {" ", "2"}, SysFmt.seek("-b", params));
        assertNull(SysFmt.seek("-c", params));
        assertArrayEquals(new String[] {"2"}, SysFmt.skip("", " ", "2"));
        assertNull(SysFmt.skip("", " "));
        assertEquals("2", SysFmt.seek(params, "-b"));
        assertNull(SysFmt.seek(params, "-x"));

        // fill trims, then pads to 4 on the side the char is passed: ('0', text) pads left and
        // (text, '.') pads right. strip likewise removes the char from one end only, or with two
        // sets removes their characters from each end.
        assertEquals("0042", SysFmt.fill('0', " 42 ", 4));
        assertEquals("42..", SysFmt.fill("42", '.', 4));
        assertEquals("x00", SysFmt.strip('0', "00x00"));
        assertEquals("00x", SysFmt.strip("00x00", '0'));
        assertEquals("x", SysFmt.strip(" (", " ((x)) ", ") "));
        assertEquals(3, SysFmt.countOf('a', "banana"));
        assertEquals(2, SysFmt.noIndexOf("  x", " "));
        assertEquals(-1, SysFmt.noIndexOf("  ", " "));

        byte[] hay = "abcabd".getBytes();
        assertEquals(2, SysFmt.indexOf(hay, 0, 6, (byte) 'c'));
        // An end of 7 past the 6-byte array gives -1 rather than an exception. The pattern abd
        // sits at 3 and ends at 6, so an end of 5 misses it.
        assertEquals(-1, SysFmt.indexOf(hay, 0, 7, (byte) 'c'));
        assertEquals(3, SysFmt.indexOf(hay, 0, 6, "abd".getBytes(), 0, 3));
        assertEquals(-1, SysFmt.indexOf(hay, 0, 5, "abd".getBytes(), 0, 3));

        Object[] kv = {"b", 2, "a", 1};
        // Pairs are sorted by key, with each value moving along with its key.
        SysFmt.sortForKeys(kv);
        assertArrayEquals(new Object[] {"a", 1, "b", 2}, kv);
        assertSame(SysFmt.L(), SysFmt.L());
    }
}
