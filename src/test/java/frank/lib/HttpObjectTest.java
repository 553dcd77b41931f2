/*
 * Round-trips HTTP request and response headers through HttpObject. Headers are built with the
 * fluent setters and createHeader, turned into text, and fed back through parseHeader via the
 * parse helper, which fails the test when parsing is refused. Further cases check that loose
 * header lines are tolerated and that bad status, request or length values are refused.
 */
package frank.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class HttpObjectTest {

    static HttpObject parse(String header) {
        HttpObject http = new HttpObject();
        byte[] bytes = header.getBytes();
        assertTrue(http.parseHeader(bytes, 0, bytes.length));
        return http;
    }

    @Test
    void writesAndParsesRequests() {
        // props takes name and value pairs, so the trailing "lonely" has no value and is expected
        // to be dropped. cache(false) yields a no-cache header, and mime(null) falls back to
        // application/octet-stream.
        HttpObject request = new HttpObject("POST", "/a%20b").props("X-One", "1", "lonely").cache(false).mime(null)
                .createHeader("body".getBytes());
        assertEquals("POST /a%20b HTTP/1.1", request.ZL0);
        assertEquals("body", new String(request.BB1));
        HttpObject parsed = parse(new String(request.BB0));
        assertFalse(parsed.IS_RESPONSE);
        assertEquals("POST", parsed.HTTPCMD);
        // The request line keeps %20 as written, while the parsed file name is decoded to a space.
        assertEquals("/a b", parsed.FILENAME);
        assertEquals("HTTP/1.1", parsed.VERSION);
        assertEquals(4, parsed.contentLength());
        assertEquals(request.BB0.length, parsed.HL);
        // The lookups use lowercase names although X-One was written, so header names are expected
        // to be case-folded on parsing.
        assertEquals("1", parsed.M.get("x-one"));
        assertEquals("no-cache", parsed.M.get("cache-control"));
        assertEquals("application/octet-stream", parsed.M.get("content-type"));
        assertNull(parsed.M.get("lonely"));

        Map map = parsed.asMap();
        assertEquals("POST /a%20b HTTP/1.1", map.get("ZL0"));
        assertEquals(4, map.get("CL"));
        assertEquals(false, map.get("IS_RESPONSE"));
        assertFalse(new String(parsed.createHeader(0).BB0).contains("ZL0"));
    }

    @Test
    void writesAndParsesResponses() {
        // The later cache(true) overrides cache(false), so no cache-control header is expected
        // after parsing. A null body gives an empty body array.
        HttpObject response = new HttpObject(404, "Not-Found").cache(false).cache(true).mime("text/plain").createHeader(null);
        assertEquals("HTTP/1.1 404 Not-Found", response.ZL0);
        assertEquals(0, response.BB1.length);
        HttpObject parsed = parse(new String(response.BB0));
        assertTrue(parsed.IS_RESPONSE);
        assertEquals(404, parsed.ERRNO);
        assertEquals("Not-Found", parsed.CAUSE);
        assertEquals(0, parsed.CL);
        assertNull(parsed.M.get("cache-control"));
        assertEquals("text/plain", parsed.M.get("content-type"));
    }

    @Test
    void headerLinesAreReadLeniently() {
        // Lines end in a bare LF and the status has no reason text. The lines without a colon,
        // without a name and without a value are all skipped, so only Content-Length is kept.
        HttpObject parsed = parse("HTTP/1.0 200\nNo-Colon\n: empty\nEmpty:\nContent-Length: 3\n\n");
        assertEquals("", parsed.CAUSE);
        assertEquals(3, parsed.CL);
        assertEquals(1, parsed.M.size());
    }

    @Test
    void brokenHeadersAreRefused() {
        for (String header : new String[] {"HTTP/1.1 abc\r\n\r\n", "GET\r\n\r\n", "GET / HTTP/1.1\r\ncontent-length: x\r\n\r\n"}) {
            // header.length() serves as the byte count, which holds because every header here is
            // ASCII.
            assertFalse(new HttpObject().parseHeader(header.getBytes(), 0, header.length()), header);
        }
    }
}
