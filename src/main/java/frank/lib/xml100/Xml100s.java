package frank.lib.xml100;

import frank.lib.HttpObject;
import frank.lib.Log;
import frank.lib.Xml100Lib;
import frank.lib.script.JsCommands;

import javax.activation.FileTypeMap;

import org.w3c.dom.Document;

/**
 * XML 100 HTTP Shortcuts
 * <p/>Build the value objects of the XML100 protocol optimized.
 *
 */

public class Xml100s {

    public final static Class SCL = Xml100s.class;
    public final static Log  SLOG = new Log(SCL);

    public Xml100s() {
    }
    
    /**
     * build an doc (XML DOM object) response.
     * 
     *<p/>
     *<code>
     *    HttpObject ho = Xml100s.docResponse(d);
     *</code>
     * 
     * 
     * @param d the DOM of the target request.
     * @return an object present as a HttpObject, null if the DOM could not be serialized.
     */

    static public HttpObject docResponse(final Document d) {
        byte b[] = Xml100Lib.toByteArray(d);
        if (b == null) {
            return null;
        }
        return new HttpObject(200, "OK")
                .cache(false)
                .mime("text/xml")
                .createHeader(b);
    }

    /**
     * build an doc (XML DOM object) request.
     * 
     * @param d the DOM of the target request.
     * @param status the first value handed to the HttpObject.
     * @param msg the second value handed to the HttpObject.
     * @return an object present as a HttpObject, null if the DOM could not be serialized.
     */

    static public HttpObject docRequest(final Document d,
            final String status,
            final String msg) {
        byte b[] = Xml100Lib.toByteArray(d);
        if (b == null) {
            return null;
        }
        return new HttpObject(status, msg)
                .cache(false)
                .mime("text/xml")
                .createHeader(b);
    }

    /**
     * build an file response.
     * <p/>
     *<code>
     *    HttpObject ho = Xml100s.fileResponse("/", "index.html");
     *</code>
     * 
     * 
     * @param file the filename of the target request.
     * @param def the filename used if the request is "/".
     * @return an object present as a HttpObject.
     */

    static public HttpObject fileResponse(final String file, final String def) {
        String fi = file;
        if (fi.equals("/")) {
            fi = def;
        }
        while (fi.startsWith("/")) {
            fi = fi.substring(1);
        }
        if (!isRelativeInside(fi)) {
            return notFoundResponse("file=" + file + " missing");
        }

        JsCommands jso = new JsCommands().load(fi);
        if (jso.BB == null) {
            return notFoundResponse("file=" + file + " missing");
        }
        String mime = FileTypeMap.getDefaultFileTypeMap().getContentType(fi);
        return new HttpObject(200, "OK")
                .cache(false)
                .mime(mime)
                .createHeader(jso.BB);
    }

    /**
     * build a not found (404) response.
     * <p/>
     *<code>
     *    HttpObject ho = Xml100s.notFoundResponse(null);
     * // we use NOTFOUND as "standard" ...
     *</code>
     * 
     * 
     * @param msg the HTTP return message corresponding with the HTTP notFound code 404.
     * @return an object present as a HttpObject.
     */

    private static boolean isRelativeInside(final String name) {
        if (new java.io.File(name).isAbsolute() || name.startsWith("\\")) {
            return false;
        }
        int depth = 0;
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                if (--depth < 0) {
                    return false;
                }
            } else if (part.length() > 0 && !part.equals(".")) {
                depth++;
            }
        }
        return true;
    }

    static public HttpObject notFoundResponse(String msg) {
        if (msg == null) {
            msg = "NOTFOUND";
        }
        msg = msg.replace(" ", "-"); // no spaces in the status message

        SLOG.log("notFoundResponse.msg=" + msg);
        return new HttpObject(404, msg)
                .cache(false)
                .createHeader(null);
    }

}
