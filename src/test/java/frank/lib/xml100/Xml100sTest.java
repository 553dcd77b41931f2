/*
 * Tests Xml100s: wrapping a DOM document as an HTTP request or 200 response, serving files from
 * the working folder, and building 404 responses. File serving is checked against paths that climb
 * out of the folder, use a backslash or name a missing file. All of these must give a 404 with an
 * empty body.
 */
package frank.lib.xml100;

import static org.junit.jupiter.api.Assertions.assertEquals;

import frank.lib.CurrentContext;
import frank.lib.HttpObject;
import frank.lib.Xml100Lib;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class Xml100sTest {

    @Test
    void buildsDocumentRequestsAndResponses() {
        Document doc = Xml100Lib.newDocument("dest", "k", "v");
        HttpObject request = Xml100s.docRequest(doc, "/es4-appl", "/es4-appl");
        assertEquals("/es4-appl /es4-appl HTTP/1.1", request.ZL0);
        assertEquals("text/xml", request.M.get("content-type"));
        assertEquals("no-cache", request.M.get("cache-control"));
        // The body parses back to a document with the same attribute.
        assertEquals("v", Xml100Lib.newDocument(request.BB1).getDocumentElement().getAttribute("k"));

        HttpObject response = Xml100s.docResponse(doc);
        assertEquals("HTTP/1.1 200 OK", response.ZL0);
        assertEquals(response.BB1.length, response.CL);
        assertEquals(Xml100Lib.toString(doc), new String(response.BB1));
    }

    @Test
    void servesFilesOfTheWorkingFolderOnly(@TempDir Path dir) throws Exception {
        Path wd = CurrentContext.context().getwd();
        Files.createDirectory(dir.resolve("www"));
        Files.writeString(dir.resolve("www/index.html"), "<p>hi</p>");
        Files.writeString(dir.resolve("secret.txt"), "no");
        // Only www becomes the working folder, so secret.txt sits one level above it.
        CurrentContext.context().setwd(dir.resolve("www"));
        try {
            // A bare "/" is served with the second argument as the file name, and the content type
            // follows the .html ending.
            HttpObject index = Xml100s.fileResponse("/", "index.html");
            assertEquals(200, index.ERRNO);
            assertEquals("text/html", index.M.get("content-type"));
            assertEquals("<p>hi</p>", new String(index.BB1));
            // A ".." that stays inside the folder is allowed: sub/../index.html is index.html.
            assertEquals(200, Xml100s.fileResponse("/sub/../index.html", null).ERRNO);

            for (String outside : new String[] {"/../secret.txt", "/sub/../../secret.txt", "\\secret.txt", "/missing.html"}) {
                HttpObject notFound = Xml100s.fileResponse(outside, null);
                assertEquals(404, notFound.ERRNO, outside);
                assertEquals(0, notFound.CL);
            }
        } finally {
            CurrentContext.context().setwd(wd);
        }
    }

    @Test
    void notFoundResponsesHaveNoSpacesInTheirMessage() {
        assertEquals("HTTP/1.1 404 NOTFOUND", Xml100s.notFoundResponse(null).ZL0);
        // Spaces in the message become dashes, which keeps the status line to three
        // space-separated parts; a null message gives NOTFOUND.
        assertEquals("HTTP/1.1 404 file-x-missing", Xml100s.notFoundResponse("file x missing").ZL0);
    }
}
