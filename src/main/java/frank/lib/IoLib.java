package frank.lib;

import frank.lib.io.HttpOutputStream;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;

/**
Sammlung von IO-Helfern.

Streams und andere Objekte, die mit autoClose angelegt oder ueber toClose()
gemeldet wurden, schliesst closeAll() in umgekehrter Reihenfolge.

*/

public class IoLib implements SysDefines {
    protected static final Class SCL = IoLib.class;
    protected static final Log SLOG = new Log(SCL);

    /**
     * Written by eeof() as an end-of-sequence marker object.
     */
    public static final Class EEOF = java.io.Closeable.class;

    protected Log LOG = new Log(this);

/******************************************************************************/
/*-- memory ----------------------------------------------------------------*/
/******************************************************************************/

    private ArrayList TOCLOSE = new ArrayList();

    /**
    Neues Iolib.

    */
    public IoLib () {}

    /**
    Neues Iolib mit Exception-Listener.

    @param el ExceptionListener.

    */
    public IoLib (SysExceptionListener el) {
        // A null listener keeps the default printing listener.
        setExceptionListener(el);
        }

/******************************************************************************/
/*-- Laden -----------------------------------------------------------------*/
/******************************************************************************/

    protected Exception LAST_EX = null;

    /**
     * Failures are swallowed. Most methods store the exception in LAST_EX and report it to this
     * listener or the log, then return null or false. LAST_EX is never cleared by a later
     * successful call.
     */
    private SysExceptionListener EL = new PrintExceptionListener(SLOG);

    /**
    Exception-Listener zuweisen.

    @param el ExceptionListener.

    */
    public void setExceptionListener (SysExceptionListener el) {
        if (el != null) EL = el;
        }

    /**
    Letzte Exception beim Laden.

    */
    public Exception EX () {
        return LAST_EX;
        }

/******************************************************************************/
/*-- xxx_close() -----------------------------------------------------------*/
/******************************************************************************/

    /**
    Objekt zum Schliessen vormerken.

    Die vorgemerkten Objekte schliesst closeAll(). Die Reihenfolge der
    "close"s ist immer revers zur Anmeldefolge.

    @param obj Objekt mittels close() schliessen.

    */
    public void toClose (Object obj) {
        // A null is never registered, so callers may pass a failed open result directly.
        if (obj != null) TOCLOSE.add(obj);
        }

    /**
    Alles geöffnete bekannte schliessen.

    Sämtliche Objekte, welche bisher über 'xxx' und 'toClose' zum spaeteren
    close() gemeldet wurden, schliesst diese Methode. Die Liste
    schliessbarer Objekte ist danach leer.

    */
    public void closeAll () {
        int i;

        // Objects close in reverse order of registration, so a wrapper registered after its
        // underlying stream closes first and can flush into it. A failing close is logged by
        // close() and does not stop the loop.
        for (i=TOCLOSE.size()-1; i>=0; i--) close(TOCLOSE.get(i));

        // The list is cleared even after failed closes, so each object gets exactly one close
        // attempt.
        TOCLOSE.clear();
        }

/******************************************************************************/
/*-- Charsets --------------------------------------------------------------*/
/******************************************************************************/

    public static final SortedMap<String,Charset> MCS =
            Charset.availableCharsets();

    /**
    den UTF8-Parser besorgen.

    Die verfuegbaren Character-Sets besorgt man mittels Charset.availableCharsets.

    */
    public static Charset UTF8 () {
        Charset cs = MCS.get("UTF-8");

        // Falls back to the platform default when the named charset is not available. The charset
        // map is read once, when the class loads.
        if (cs == null) cs = Charset.defaultCharset();

        return cs;
        }

    public static Charset WIN1252 () {
        Charset cs = MCS.get("windows-1252");

        if (cs == null) cs = Charset.defaultCharset();

        return cs;
        }

/******************************************************************************/
/*-- en-/decodeURL ---------------------------------------------------------*/
/******************************************************************************/

    /**
    Dekodieren eines URLs.

    PLUS werden zu Blanks, %XX-Folgen werden als UTF-8 dekodiert.

    */
    public static String decodeURL (String url) {
        try {
            // "+" becomes a space. Malformed % sequences or a null argument end in the catch and
            // return null.
            return URLDecoder.decode(url,"UTF-8");
            }
        catch (Exception ex) {
            SLOG.ex(ex);
            return null;
            }
        }

    /**
    Kodieren eines strings in einen URL

    Aus SPACEs werden PLUS, Sonderzeichen werden als UTF-8 in %XX-Folgen
    kodiert.

    */
    public static String encodeURL (String raw) {
        try {
            return URLEncoder.encode(raw,"UTF-8");
            }
        catch (Exception ex) {
            SLOG.ex(ex);
            return null;
            }
        }


/******************************************************************************/
/*-- kill() -- destroy --------------------------------------------*/
/******************************************************************************/

    /**
    Prozess beenden.

    @param proc Prozess.

    */
    public static void kill (Process proc) {
        if (proc == null) return;

        // destroy() returns without waiting for the process to end.
        proc.destroy();
        }

/******************************************************************************/
/*-- readLeer() ------------------------------------------------------------*/
/******************************************************************************/

    /**
    Komplett aus einem Eingabestream lesen.

    @param in Eingabestream.

    */
    public static void readLeer (InputStream in) {
        if (in == null) return;

        try {
            // Reads byte by byte until EOF and blocks while the source has no data.
            while (in.read() >= 0) {
                }
            }
        catch (Exception ex) {
            SLOG.ex(ex);
            }
        }

    /**
    Anfang aus einem Eingabestream lesen.

    @param in Eingabestream.
    @param len Zu lesende Anzahl oktetts.

    */
    public static void readLeer (InputStream in, int len) {
        int i;

        try {
            // A len of zero or less reads nothing. Reading stops early at EOF without an error.
            for (i=0; i<len; i++) {
                if (in.read() < 0) return;
                }
            }
        catch (Exception ex) {
            SLOG.ex(ex);
            }
        }

/******************************************************************************/
/*-- xxx_getInputStream() --------------------------------------------------*/
/******************************************************************************/

    /**
    Eingabestream zu einem URI besorgen.

    Ohne Schema wird ein mit "/" beginnender URI als Datei geoeffnet, sonst als
    Resource des ClassLoaders. Beim Schema "file" wird die Datei geoeffnet,
    alle anderen ueber die URL.

    @param uri URI des zu oeffnenden Objektes.
    @param autoClose IoLib sollte das Objekt schliessen.

    */
    public InputStream getInputStream (URI uri, boolean autoClose) {
        String str,scheme;
        InputStream in = null;

        if (uri == null) return in;

        try {
            str = uri.toString();
            scheme = uri.getScheme();

            // Without a scheme, an absolute path is opened as a file, and anything else is looked
            // up as a class loader resource. A missing resource ends in the catch and returns
            // null.
            if (scheme == null) {
                if (str.startsWith("/")) {
                    in = new FileInputStream(new File(str));
                    }
                else {
                    in = getClass().getClassLoader().getResource(uri.normalize().toString()).openStream();
                    }
                }

            else if (scheme.equals("file")) {
                in = new FileInputStream(new File(uri));
                }

            else {
                in = uri.normalize().toURL().openStream();
                } 
            }
        catch (Exception ex) {
            LAST_EX = ex;
            EL.exceptionReceived (ex,this);
            }
            
        // Only a stream that was actually opened is registered.
        if (autoClose && in != null) toClose(in);
        
        return in;
        }

    /**
    Ausgabestream zu einem URI besorgen.
    
    Ohne Schema wird nur ein mit "/" beginnender URI als Datei geoeffnet. Beim
    Schema "file" wird die Datei geoeffnet, alle anderen gehen ueber
    getOutputStream(URL,boolean).
    
    @param uri URI des zu oeffnenden Objektes.
    @param autoClose IoLib sollte das Objekt schliessen.
    
    */
    public OutputStream getOutputStream (URI uri, boolean autoClose) {
        String str,scheme;
        OutputStream out = null;

        if (uri == null) return out;

        try {
            str = uri.toString();
            scheme = uri.getScheme();

            // A schemeless relative URI yields null without an exception or a listener call.
            if (scheme == null) {
                if (str.startsWith("/")) {
                    out = new FileOutputStream(new File(str));
                    }
                }

            else if (scheme.equals("file")) {
                out = new FileOutputStream(new File(uri));
                }

            else {
                // Non-file schemes return directly because the URL overload does its own autoClose
                // registration.
                return getOutputStream(uri.normalize().toURL(),autoClose);
                }
            }
        catch (Exception ex) {
            LAST_EX = ex;
            EL.exceptionReceived (ex,this);
            }
        
        if (autoClose) toClose(out);

        return out;
        }

    /**
    Eingabestream von einem Prozess besorgen.

    @param proc Prozess.
    @param autoClose zum Schluss schliessen.

    */
    public InputStream getInputStream (Process proc, boolean autoClose) {
        if (proc == null) return null;

        InputStream in = null;

        try {
            in = proc.getInputStream();
            if (autoClose) toClose(in);
            return in;
            }
        catch (Exception ex) {
            LAST_EX = ex;
            EL.exceptionReceived (ex,this);
            return null;
            }
        }

    /**
    Ausgabestream zu einem Prozess besorgen.

    @param proc Prozess.
    @param autoClose zum Schluss schliessen.

    */
    public OutputStream getOutputStream (Process proc, boolean autoClose) {
        if (proc == null) return null;

        OutputStream out = null;

        try {
            out = proc.getOutputStream();
            if (autoClose) toClose(out);
            return out;
            }
        catch (Exception ex) {
            LAST_EX = ex;
            EL.exceptionReceived (ex,this);
            return null;
            }
        }

    /**
    Fehlerstream von einem Prozess besorgen.

    @param proc Prozess.
    @param autoClose zum Schluss schliessen.

    */
    public InputStream getErrorStream (Process proc, boolean autoClose) {
        if (proc == null) return null;

        InputStream in = null;

        try {
            in = proc.getErrorStream();
            if (autoClose) toClose(in);
            return in;
            }
        catch (Exception ex) {
            LAST_EX = ex;
            EL.exceptionReceived (ex,this);
            return null;
            }
        }

    /**
    Eingabestream zu einem URL besorgen.

    @param url URL.

    */
    public InputStream getInputStream (URL url) {
        if (url == null) return null;
        try {
            return url.openStream();
            }
        catch (Exception ex) {
            LAST_EX = ex;
            LOG.ex(ex);
            return null;
            }
        }

    /**
    Ausgabestream zu einem URL besorgen.

    Unterstuetzt "file" und "http", sonst null.

    @param url URL.
    @param autoClose Ausgabestream wird vom Lib geschlossen.

    */
    public OutputStream getOutputStream (URL url, boolean autoClose) {
        if (url == null) return null;
        try {
            HttpOutputStream out = null;
            String proto = url.getProtocol();

            // file URLs go through the File overload, which registers itself. Only the exact
            // protocol "http" gets a stream; every other protocol returns null without an error.
            if (proto.equals("file")) {
                return getOutputStream(new File(url.toURI()),autoClose);
                }

            else if (proto.equals("http")) {
                out = new HttpOutputStream(url);
                }

            // out may be null here, and toClose ignores null.
            if (autoClose) toClose(out);

            return out;
            }
        catch (Exception ex) {
            LAST_EX = ex;
            EL.exceptionReceived (ex,this);
            return null;
            }
        }

    /**
    Eingabestream zu einem DataSource besorgen.

    @param ds DataSource.

    */
    public InputStream getInputStream (DataSource ds) {
        if (ds == null) return null;

        try {
            return ds.getInputStream();
            }
        catch (Exception ex) {
            LAST_EX = ex;
            LOG.ex(ex);
            return null;
            }
        }

    /**
    Ausgabestream zu einem DataSource besorgen.

    @param ds DataSource.

    */
    public OutputStream getOutputStream (DataSource ds) {
        if (ds == null) return null;

        try {
            return ds.getOutputStream();
            }
        catch (Exception ex) {
            LAST_EX = ex;
            LOG.ex(ex);
            return null;
            }
        }

    /**
    Eingabestream zu einem File besorgen.

    @param file zu oeffnende Datei.
    @param autoClose zum Schluss schliessen.

    */
    public InputStream getInputStream (File file, boolean autoClose) {
        if (file == null) return null;

        try {
            InputStream in = new FileInputStream(file);
            if (autoClose) toClose(in);
            return in;
            }
        catch (Exception ex) {
            LAST_EX = ex;
            EL.exceptionReceived (ex,this);
            return null;
            }
        }

    /**
    Ausgabestream zu einem File besorgen.

    @param file zu oeffnende Datei.
    @param autoClose zum Schluss schliessen.

    */
    public OutputStream getOutputStream (File file, boolean autoClose) {
        if (file == null) return null;

        try {
            OutputStream out = new FileOutputStream(file);
            if (autoClose) toClose(out);
            return out;
            }
        catch (Exception ex) {
            LAST_EX = ex;
            EL.exceptionReceived (ex,this);
            return null;
            }
        }

    /**
    Eingabestream zu einem Socket besorgen.

    @param sock Socket.
    @param autoClose zum Schluss schliessen.

    */
    public InputStream getInputStream (Socket sock, boolean autoClose) {
        if (sock == null) return null;

        try {
            InputStream in = sock.getInputStream();
            if (autoClose) toClose(in);
            return in;
            }
        catch (Exception ex) {
            LAST_EX = ex;
            EL.exceptionReceived (ex,this);
            return null;
            }
        }

    /**
    Ausgabestream zu einem Socket besorgen.

    @param sock Socket.
    @param autoClose zum Schluss schliessen.

    */
    public OutputStream getOutputStream (Socket sock, boolean autoClose) {
        if (sock == null) return null;

        try {
            OutputStream out = sock.getOutputStream();
            if (autoClose) toClose(out);
            return out;
            }
        catch (Exception ex) {
            LAST_EX = ex;
            EL.exceptionReceived (ex,this);
            return null;
            }
        }

    public InputStream getInputStream (ZipFile file, ZipEntry zentry,
            boolean autoclose) {

        if (file == null) return null;
        if (zentry == null) return null;

        InputStream in = null;

        try {
            in = file.getInputStream(zentry);
            if (autoclose) toClose(in);
            return in;
            }
        catch (Exception ex) {
            LOG.ex(ex);
            return null;
            }
        }

    /**
    Eingabestream zu einem Objekt besorgen.

    @param src Eingabe-Src.
    @param autoClose eigenstrom zum Schluss schliessen.

    @see #getInputStream(URI,boolean)
    @see #getInputStream(DataSource)
    @see #getInputStream(URL)
    @see #getInputStream(File,boolean)

    */
    public InputStream getInputStream (Object src, boolean autoClose) {
        InputStream in = null;

        // A String becomes a normalized URI first. An unparsable string turns into null and falls
        // through to return null.
        if (src instanceof String) src = newURI((String) src);

        // URI and File overloads register for autoClose themselves, so they return directly to
        // avoid a double registration.
        if (src instanceof URI) return getInputStream((URI) src,autoClose);
        if (src instanceof File) return getInputStream((File) src,autoClose);

        // The DataSource and URL overloads never register, so registration happens below.
        if (src instanceof DataSource) in = getInputStream((DataSource) src);
        else if (src instanceof URL) in = getInputStream((URL) src);

        if (in == null) return null;
        if (autoClose) toClose(in);
        return in;
        }

    /**
    Ausgabestream zu einem Objekt besorgen.

    @param dst Ausgabe-Dst.
    @param autoClose eigenstrom zum Schluss schliessen.

    @see #getOutputStream(URI,boolean)
    @see #getOutputStream(DataSource)
    @see #getOutputStream(URL,boolean)
    @see #getOutputStream(File,boolean)

    */
    public OutputStream getOutputStream (Object dst, boolean autoClose) {
        OutputStream out = null;

        if (dst instanceof String) dst = newURI((String) dst);

        if (dst instanceof URI) return getOutputStream((URI) dst,autoClose);
        if (dst instanceof File) return getOutputStream((File) dst,autoClose);

        if (dst instanceof DataSource) out = getOutputStream((DataSource) dst);
        else if (dst instanceof URL) return getOutputStream((URL) dst,autoClose);

        if (out == null) return null;
        if (autoClose) toClose(out);
        return out;
        }

/******************************************************************************/
/*-- cat() -- Einstirl.des Kanals --------------------------------*/
/******************************************************************************/

    /**
    Inhalte des Eingabestroms in einen Kanal.

    Gelesen wird jeweils so viel, wie in den Buffer passt, sobald dieser
    vollstaendig in den Kanal geschrieben wurde.

    @param in Inhaltsstoff.
    @param out Einstrich.

    @return true: EOF erreicht; false: Fehler.

    */
    public static boolean cat (InputStream in, Channel out,
            ByteBuffer byb) {

        // out must be both a SelectableChannel and a WritableByteChannel in non-blocking mode, or
        // register throws and the method returns false. byb must be array-backed.
        int i;
        boolean eof = false;
        Selector sel = null;
        Set keys;
        byte[] bb;

        try {
            bb = byb.array();
            sel = Selector.open();
            ((SelectableChannel) out).register(sel,SelectionKey.OP_WRITE);

            while (true) {
                // New input is read only once the buffer is fully drained. Bytes already between
                // position and limit on entry are written before anything is read.
                if (byb.remaining() == 0) {
                    i = in.read(bb,0,bb.length);
                    if (i<1) {
                        eof = true;
                        break;
                        }
    
                    // Position 0 and limit i make the write send exactly the bytes just read.
                    byb.position(0);
                    byb.limit(i);
                    }

                sel.select();
    
                keys = sel.selectedKeys();

                i = ((WritableByteChannel) out).write(byb);
                // A write of zero bytes after select ends the copy with false, the same as an
                // exception.
                if (i<1) break; // Fehler!
                keys.clear();
                }
            }
        catch (Exception ex) {
            eof = false;
            SLOG.ex(ex);
            }

        // The selector is closed on every path. close(null) just returns true.
        close(sel);
        return eof;
        }

/******************************************************************************/
/*-- cat() -- Aufsaugen des Kanals -------------------------------*/
/******************************************************************************/

    /**
    Inhalte eines Kanals in einen ByteBuffer bekannter Laenge.

    Es werden genau len Bytes ab der aktuellen Position von bb gelesen. Reicht
    die Kapazitaet von bb nicht, wird ein groesserer Buffer angelegt.

    @param in Einstrich.
    @param bb Ziel-Bytebuffer.
    @param len Anzahl der zu lesenden Bytes.

    @return null: EOF oder Fehler, sonst der gefuellte ByteBuffer.

    */
    public static ByteBuffer cat (Channel in, ByteBuffer bb, int len) {
        // A zero length returns bb untouched, without opening a selector.
        if (len == 0) return bb;
                
        int i,pos=bb.position();
        // The result may be a different buffer from bb, so callers must use the return value.
        ByteBuffer buf = bb;
        Selector sel = null;
        Set keys;
        
        // When bb lacks room for len more bytes, a larger heap buffer is made and the first pos
        // bytes are copied. For example, with pos 10, len 100 and capacity 50, the new buffer has
        // 110 bytes, position 10 and limit 110. bb must be array-backed here.
        if (bb.capacity()-pos < len) {
            buf = ByteBuffer.allocate(pos+len);
            buf.put(bb.array(),0,pos);
            }
        else {
            // The limit makes the reads stop exactly after len bytes.
            bb.limit(pos+len);
            }

        try {
            sel = Selector.open();
            ((SelectableChannel) in).register(sel,SelectionKey.OP_READ);

            while (buf.hasRemaining()) {
                sel.select();
                keys = sel.selectedKeys();

                i = ((ReadableByteChannel) in).read(buf);
                if (i<1) {
                    // A channel end before len bytes gives null. The bytes already read stay in
                    // the buffer but are not returned.
                    if (buf.hasRemaining()) buf = null;
                    break; // EOF / Fehler!
                    }

                keys.clear();
                }
            }
        catch (Exception ex) {
            buf = null;
            SLOG.ex(ex);
            }

        close(sel);

        return buf;
        }

    /**
    Inhalte einer URL in einen Ausgabestream.

    Die hinter der URL stehenden Daten werden gelesen.

    @param url Quelle.
    @param out Ziel.

    */
    public boolean cat (URL url, OutputStream out) {
        // getInputStream erst aufmachen, dann closen!
        InputStream in = getInputStream(url);

        boolean ret;

        if (in == null) return false;

        ret = cat(in,out);
        if (!close(in)) ret = false;
        return ret;
        }

    /**
    Inhalte einer URI in einen Ausgabestream.

    Die hinter der URI stehenden Daten werden gelesen.

    @param uri Quelle.
    @param out Ziel.

    */
    public boolean cat (URI uri, OutputStream out) {
        URL url = toURL(uri);
        if (url == null) return false;
        return cat(url,out);
        }

    /**
    Inhalte einer Datei in einen Ausgabestream.

    Die hinter der Datei (file) stehenden Daten werden gelesen.

    @param file Quelle.
    @param out Ziel.

    */
    public boolean cat (File file, OutputStream out) {
        // getInputStream erst aufmachen, dann closen!
        InputStream in = getInputStream(file,false);

        boolean ret;

        if (in == null) return false;

        ret = cat(in,out);
        if (!close(in)) ret = false;
        return ret;
        }

    /**
    Inhalte eines DataSource in einen Ausgabestream.

    Die hinter der DataSource stehenden Daten werden gelesen.

    @param ds Quelle.
    @param out Ziel.

    */
    public boolean cat (DataSource ds, OutputStream out) {
        InputStream in = getInputStream(ds);

        boolean ret;

        if (in == null) return false;

        ret = cat(in,out);
        if (!close(in)) ret = false;
        return ret;
        }

    /**
    Inhalte aus einem Eingabestream in einen DataSource.

    Die hinter der DataSource stehenden Daten werden geschrieben.

    @param in Quelle.
    @param ds Ziel.

    */
    public boolean cat (InputStream in, DataSource ds) {
        OutputStream out = getOutputStream(ds);

        boolean ret;

        if (out == null) return false;

        ret = cat(in,out);
        if (!close(out)) ret = false;
        return ret;
        }

    /**
    Inhalte aus einem DataSource in einen DataSource.

    Die hinter der Ziel-DataSource stehenden Daten werden geschrieben.

    @param in Quelle.
    @param out Ziel.

    */
    public boolean cat (DataSource in, DataSource out) {
        OutputStream out2 = getOutputStream(out);

        boolean ret;

        if (out2 == null) return false;

        ret = cat(in,out2);
        if (!close(out2)) ret = false;
        return ret;
        }

    /**
    Inhalte aus einem Eingabestream in einen Ausgabestream.

    @param in Quelle.
    @param out Ziel.

    */
    public boolean cat (InputStream in, OutputStream out) {
        if (in == null) return false;
        if (out == null) return false;
        try {
            int i;
            // Copies in 4000-byte chunks up to EOF. out is flushed but never closed here.
            byte b[] = new byte[4000];

            while (true) {
                i = in.read(b);
                if (i < 1) break;
                out.write(b,0,i);
                }

            out.flush();
            return true;
            }
        catch (Exception ex) {
            LAST_EX = ex;
            LOG.ex(ex);
            return false;
            }
        }

    /**
    Inhalte aus einem Eingabestream in einen Ausgabestream.

    @param in Quelle.
    @param out Ziel.
    @param len Zu transferierende Datenmenge.

    */
    public boolean cat (InputStream in, OutputStream out, int len) {
        if (in == null) return false;
        if (out == null) return false;
        if (len < 0) return false;
        try {
            int i,j;

            for (i=0; i<len; i++) {
                j = in.read();
                // An early EOF returns false, and the bytes written so far stay in out, unflushed.
                if (j < 0) return false;
                out.write(j);
                }

            out.flush();
            return true;
            }
        catch (Exception ex) {
            LAST_EX = ex;
            LOG.ex(ex);
            return false;
            }
        }

/******************************************************************************/
/*-- xxx_read() -- buffer ----------------------------------------*/
/******************************************************************************/

    /**
    Inhalte des Kanals in einen ByteBuffer.

    Es wird ins bb soviel geschrieben, wie reinpasst.

    Der Rueckgabecode ist
    ```
    >=0: Wieviel ins bb geschrieben wurde,
    -1: Kanalende,
    -2: Fehler.
    ```
    @param chan Fliessendes.
    @param bb Ablegen.

    */
    public static int read (ReadableByteChannel chan, ByteBuffer bb) {
        try {
            // The channel's -1 at end of stream passes through unchanged, and -2 is used only for
            // an exception.
            return chan.read(bb);
            }
        catch (Exception ex) {
            SLOG.ex(ex);
            return -2;
            }
        }

    /**
    Inhalte eines ByteBuffers in einen Kanal.

    Es wird soviel rausgeschrieben, wie der Kanal annimmt.

    Der Rueckgabecode ist
    ```
    >=0: Wieviel rausgeschrieben wurde,
    -2: Fehler.
    ```
    @param out Kanal.
    @param bb Daten.

    */
    public static int write (WritableByteChannel out, ByteBuffer bb) {
        try {
            return out.write(bb);
            }
        catch (Exception ex) {
            SLOG.ex(ex);
            return -2;
            }
        }

    /**
    Eingabestream in einem String auslesen.

    @param in Eingabestream.

    @see #read(java.io.InputStream,int,int,java.nio.charset.Charset)
    */
    public String read (InputStream in) {
        // Default limits are 100000 bytes, with the line feed byte (10) as the delimiter, decoded
        // as UTF-8.
        return read(in,100000,10,null);
        }

    /**
    Eingabestream in einem String auslesen.

    Gelesen wird bis zum Ende-Zeichen oder EOF. Bei erreichter Maximallaenge
    oder Fehler liefert diese Methode null.

    @param in Eingabestream.
    @param maxlen Maximale Stringlaenge.
    @param delim Ende-Zeichen.
    @param cs Encoding der zu lesenden Zeichen.

    @return String oder null (bei EOF ohne gelesene Zeichen).

    */
    public String read (InputStream in, int maxlen, int delim,
                Charset cs) {
        int i;

        if (in == null) return null;

        if (cs == null) cs = UTF8();

        try {
            MemoryDataSource mds = new MemoryDataSource(null,maxlen);
            OutputStream out = mds.getOutputStream();

            // The delimiter byte is consumed but not included in the result. Bytes are collected
            // raw and decoded only at the end, so multi-byte characters survive.
            while (true) {
                i = in.read();
                if (i < 0) {
                    // EOF with no bytes collected gives null, while EOF after some bytes returns
                    // them as a string.
                    if (mds.size() == 0) return null;
                    return mds.toString(cs);
                    }

                if (i == delim) return mds.toString(cs);

                out.write(i);

                // Hitting maxlen returns null and drops the consumed bytes. With maxlen 3, both
                // "abcd" and "abc\n" give null after three bytes.
                if (mds.size() == maxlen) return null;
                }
            }
        catch (Exception ex) {
            LOG.ex(ex);
            return null;
            }
        }

    public int read (InputStream in, int fallback) {
        int i;

        if (in == null) return fallback;

        try {
            i = in.read();
            // EOF is returned as -1. The fallback is used only for a null stream or an exception.
            return i;
            }
        catch (Exception ex) {
            LOG.ex(ex);
            return fallback;
            }
        }

    /**
    Ein Byte in einen Ausgabestream schreiben.

    @param out Ausgabestream.
    @param i Byte.

    */
    public boolean write (OutputStream out, int i) {
        if (out == null) return false;

        try {
            out.write(i);
            return true;
            }
        catch (Exception ex) {
            LOG.ex(ex);
            return false;
            }
        }

    /**
    Neuen Object-Ausgabestream aufmachen.

    @param out Ausgabestream.
    @param autoClose Objekt sollte geschlossen werden.

    */
    public ObjectOutputStream newObjectOutputStream (OutputStream out,
            boolean autoClose) {
        if (out == null) return null;
        
        try {
            ObjectOutputStream obout = new ObjectOutputStream(out);
            if (autoClose) toClose(obout);
            return obout;
            }
        catch (Exception ex) {
            LAST_EX = ex;
            EL.exceptionReceived (ex,this);
            return null;
            }
        }

    /**
    Neuen Object-Eingangsstream aufmachen.

    @param in Eingangsstream.
    @param autoClose Objekt sollte geschlossen werden.

    */
    public ObjectInputStream newObjectInputStream (InputStream in,
            boolean autoClose) {
        if (in == null) return null;

        try {
            ObjectInputStream obin = new ObjectInputStream(in);
            if (autoClose) toClose(obin);
            return obin;
            }
        catch (Exception ex) {
            LAST_EX = ex;
            EL.exceptionReceived (ex,this);
            return null;
            }
        }

/******************************************************************************/
/*-- JAR-Stream ------------------------------------------------------------*/
/******************************************************************************/

    /**
    Jar-Eingangsstream bauen.

    @param in Eingabestream.
    @param verify Verify-Jar.
    @param autoClose Objekt sollte geschlossen werden.

    */
    public JarInputStream newJarInputStream (InputStream in, boolean verify,
            boolean autoClose) {
        if (in == null) return null;

        try {
            JarInputStream jin = new JarInputStream(in,verify);
            if (autoClose) toClose(jin);
            return jin;
            }
        catch (Exception ex) {
            LAST_EX = ex;
            EL.exceptionReceived (ex,this);
            return null;
            }
        }

    public JarInputStream newJarInputStream (DataSource ds, boolean verify,
            boolean autoClose) {
        if (ds == null) return null;

        // The DataSource resolves to the Object overload. With autoClose both the raw stream and
        // the jar stream are registered, and closeAll closes the jar stream first.
        return newJarInputStream(getInputStream(ds,autoClose),verify,autoClose);
        }

    /**
    Manifest besorgen.

    Aus einem Eingabe-JAR lesen.

    @param jin Eingabe-JAR.

    */
    public Manifest getManifest (JarInputStream jin) {
        if (jin == null) return null;
        try {
            return jin.getManifest();
            }
        catch (Exception ex) {
            LAST_EX = ex;
            EL.exceptionReceived (ex,this);
            return null;
            }
        }

    /**
    Manifest besorgen.

    Aus einer URL lesen.

    @param url URL, das auf eine Jar-Datei zeigt.

    */
    public Manifest getManifest (URL url, boolean verify) {
        // Both streams are closed whether or not the manifest could be read, the jar stream first.
        InputStream in = getInputStream(url,false);
        JarInputStream jin = newJarInputStream(in,verify,false);
        Manifest ret = getManifest(jin);
        close(jin);
        close(in);
        return ret;
        }

    /**
    Jar-Ausgangsstream bauen.

    @param out Ausgabestream.
    @param usermf Optionales User-Manifest.
    @param autoClose Objekt sollte geschlossen werden.

    */
    public JarOutputStream newJarOutputStream (OutputStream out, Manifest usermf,
            boolean autoClose) {
        if (out == null) return null;

        try {
            JarOutputStream jout = null;
            
            // A given manifest is written by the JarOutputStream constructor, before any entry.
            if (usermf == null) jout = new JarOutputStream(out);
            else jout = new JarOutputStream(out,usermf);
            
            if (autoClose) toClose(jout);

            return jout;
            }
        catch (Exception ex) {
            LAST_EX = ex;
            EL.exceptionReceived (ex,this);
            return null;
            }
        }

    /**
    Jar-Ausgangsstream bauen.

    @param ds Ausgabe-Datei.
    @param usermf Optionales User-Manifest.
    @param autoClose Objekt sollte geschlossen werden.

    */
    public JarOutputStream newJarOutputStream (DataSource ds, Manifest usermf,
            boolean autoClose) {
        if (ds == null) return null;

        return newJarOutputStream(getOutputStream(ds,autoClose),usermf,autoClose);
        }

/******************************************************************************/
/*-- Dateien, URIs und URLs ------------------------------------------------*/
/******************************************************************************/

    public File newFile (URI uri) {
        if (uri == null) return null;

        try {
            return new File(uri);
            }
        catch (Exception ex) {
            LAST_EX = ex;
            LOG.ex(ex);
            return null;
            }
        }

    /**
    Datei zu einem Pfad oder einem "file:/"-URI anlegen.

    @param path Pfad oder URI.

    */
    public File newFile (String path) {
        if (path == null) return null;

        try {
            // "file:/" strings are converted through a URI so percent escapes are decoded. If the
            // URI fails to parse, null reaches the File constructor and the catch returns null.
            if (path.startsWith("file:/")) return new File(newURI(path));
            return new File(path);
            }
        catch (Exception ex) {
            LAST_EX = ex;
            LOG.ex(ex);
            return null;
            }
        }

    public boolean createNewFile (File file) {
        try {
            return file.createNewFile();
            }
        catch (Exception ex) {
            LAST_EX = ex;
            LOG.ex(ex);
            return false;
            }
        }

    public static String urldecode (String url) {
        try {
            return URLDecoder.decode(url,"UTF-8");
            }
        catch (Exception ex) {
            SLOG.ex(ex);
            return null;
            }
        }

    /**
    URL ohne Fehlermeldung anlegen.

    @return null, wenn der String keine gueltige URL ist.

    */
    public static URL tryURL (String url) {
        if (url == null) return null;

        try {
            return new URL(url);
            }
        catch (Exception ex) {
            return null;
            }
        }

    public URI newURI (String uri) {
        if (uri == null) return null;

        try {
            return new URI(uri).normalize();
            }
        catch (Exception ex) {
            LAST_EX = ex;
            LOG.ex(ex);
            return null;
            }
        }

    /**
    Letzter Pfadteil eines URI- oder URL-Strings.

    */
    public String getURxName (String urx) {
        try {
            String[] parts = urx.trim().split("/");
            return parts[parts.length-1];
            }
        catch (Exception ex) {
            LOG.ex(ex);
            return null;
            }
        }

    public URL newURL (String url) {
        if (url == null) return null;

        try {
            return toURL(newURI(url));
            }
        catch (Exception ex) {
            LAST_EX = ex;
            LOG.ex(ex);
            return null;
            }
        }

    /**
    URI in eine URL umwandeln.

    Relative URIs werden als Resource des ClassLoaders gesucht.

    */
    public URL toURL (URI uri) {
        if (uri == null) return null;

        try {
            // Only absolute URIs are turned into URLs directly. Relative ones are looked up as
            // class loader resources and give null when absent.
            if (uri.isAbsolute()) return uri.normalize().toURL();
            return getClass().getClassLoader().getResource(uri.normalize().toString());
            }
        catch (Exception ex) {
            LAST_EX = ex;
            LOG.ex(ex);
            return null;
            }
        }

    public URI toURI (URL url) {
        if (url == null) return null;

        try {
            return url.toURI().normalize();
            }
        catch (Exception ex) {
            LAST_EX = ex;
            LOG.ex(ex);
            return null;
            }
        }

/******************************************************************************/
/*-- Sockets ---------------------------------------------------------------*/
/******************************************************************************/

    /**
    Socket oeffnen.

    @param host Rechner.
    @param port Port.
    @param reserved wird nicht ausgewertet.
    @param autoClose Objekt sollte geschlossen werden.

    */
    public Socket newSocket (String host, int port, boolean reserved,
            boolean autoClose) {
        if (host == null) return null;
        if (port < 1) return null;

        try {
            // The connect blocks. reserved is ignored, and a port above the valid range fails
            // inside the constructor and yields null.
            Socket sock = new Socket(host,port);
            if (autoClose) toClose(sock);
            return sock;
            }
        catch (Exception ex) {
            SLOG.ex(ex);
            return null;
            }
        }

    /**
    Nicht-blockierenden SocketChannel oeffnen und den Verbindungsaufbau starten.

    @param host Rechner.
    @param port Port.
    @param reserved wird nicht ausgewertet.

    */
    public static SocketChannel newSocketChannel (String host, int port,
            boolean reserved) {
        if (host == null) return null;
        if (port < 1) return null;

        try {
            SocketChannel chan = SocketChannel.open();
            chan.configureBlocking(false);
            // A non-blocking connect usually returns before the connection is established, so the
            // caller must finish it with finishConnect or through a selector.
            chan.connect(new InetSocketAddress(host,port));
            return chan;
            }
        catch (Exception ex) {
            SLOG.ex(ex);
            return null;
            }
        }

    public static SelectionKey register (SelectableChannel chan, Selector sel,
            int ops, Object att) {
        try {
            // Failures such as a blocking or closed channel give null instead of an exception.
            return chan.register(sel,ops,att);
            }
        catch (Exception ex) {
            SLOG.ex(ex);
            return null;
            }
        }

/******************************************************************************/
/*-- copyout() / copyin() --------------------------------------------------*/
/******************************************************************************/

    public boolean copyout (Serializable obj, OutputStream out) {
        if (out == null) return false;

        try {
            // Each call writes a fresh serialization header. copyin reads one header and one
            // object, so the two pair one-to-one per stream. The stream is flushed but left open
            // for the caller.
            ObjectOutputStream oout = new ObjectOutputStream(out);
            oout.writeUnshared(obj);
            oout.flush();
            return true;
            }
        catch (Exception ex) {
            LAST_EX = ex;
            LOG.ex(ex);
            return false;
            }
        }

    public boolean copyout (Serializable obj, DataSource ds) {
        // The DataSource goes through the Object overload. Its stream is closed here, while the
        // result reflects only the write.
        OutputStream out = getOutputStream(ds,false);
        boolean ret = copyout(obj,out);
        close(out);
        return ret;
        }

    public Object copyin (InputStream in) {
        if (in == null) return null;

        try {
            return new ObjectInputStream(in).readUnshared();
            }
        catch (Exception ex) {
            LAST_EX = ex;
            LOG.ex(ex);
            return null;
            }
        }

    public Object copyin (DataSource ds) {
        InputStream in = getInputStream(ds,false);
        Object ret = copyin(in);
        close(in);
        return ret;
        }

/******************************************************************************/
/*-- Temp-Dateien ----------------------------------------------------------*/
/******************************************************************************/

    public File createTempFile (String prefix, boolean deleteOnExit) {
        return createTempFile(prefix,null,null,deleteOnExit);
        }

    public File createTempFile (String prefix, String suffix,
            boolean deleteOnExit) {
        return createTempFile(prefix,suffix,null,deleteOnExit);
        }

    public File createTempFile (String prefix, String suffix, File dir,
            boolean deleteOnExit) {
        try {
            File file = File.createTempFile(prefix,suffix,dir);
            if (deleteOnExit) file.deleteOnExit();
            return file;
            }
        catch (Exception ex) {
            LAST_EX = ex;
            EL.exceptionReceived (ex,this);
            return null;
            }
        }

/******************************************************************************/
/*-- File-Attribute holen fuer Jars ----------------------------------------*/
/******************************************************************************/

    /**
    Attribute einer Datei fuer das Extra-Feld eines Jar-Eintrags.

    Aufbau:

    |p0|p1| Laenge der folgenden Daten (little endian)
    |'F'|'R'|1| Kennung und Version

    Dann Bloecke |len|typ|daten...|, wobei len den Typ mitzaehlt:

    'x' (len=11): Verzeichnis-Flag und je rwx fuer Besitzer, Gruppe und Andere
    (jeweils 0 oder 1).
    'T': lastModified als ASCII-Zahl.

    */
    public static byte[] getAttributesForJar (File from) {
        byte[] ret;
        byte b[]=null;
        byte frw=0,fww=0,fxx=0;
        byte isd;

        isd = (byte) (from.isDirectory() ? 1 : 0);

        // These flags reflect what the running process may do with the file, not the stored owner,
        // group or other bits.
        if (from.canRead()) frw = (byte) 0x01;
        if (from.canWrite()) fww = (byte) 0x01;
        if (from.canExecute()) fxx = (byte) 0x01;

        b = (from.lastModified()+"").getBytes();

        // Worked size with a 13-digit timestamp: 3 + 12 + 2 + 13 = 30 bytes of payload, and 32
        // bytes in the array once the length field is added.
        int len=  3+ // 'F' 'R' Version
            12+ // Block 'x': len, typ, Verzeichnis-Flag, 9 Rechte
            2+ // Block 'T': len, typ
            b.length; // Zeitstempel

        ret = new byte[len+2]; // +2: Laengenfeld

        int i;

        // Only the low 16 bits of the payload length are stored.
        ret[0] = (byte) (len&0xff);       // p0
        ret[1] = (byte) ((len&0xff00)>>8);// p1

        ret[2] = (byte) 0x46; // F
        ret[3] = (byte) 0x52; // R
        ret[4] = (byte) 0x01; // Version 1

        i=5;
        ret[i++] = (byte) 11; // len des Blocks 'x'
        ret[i++] = (byte) 0x78; // 'x'
        ret[i++] = isd;

        ret[i++] = frw; ret[i++] = fww; ret[i++] = fxx;//user
        ret[i++] = frw; ret[i++] = fww; ret[i++] = fxx; // group
        ret[i++] = frw; ret[i++] = fww; ret[i++] = fxx; // everybody

        // A block length counts the type byte, so the timestamp block length is 1 plus the digit
        // count.
        ret[i++] = (byte) (1+b.length);
        ret[i++] = (byte) 0x54; // 'T'

        System.arraycopy(b,0,ret,i,b.length);

        return ret;
        }

    /**
    Attribute auf der Datei setzen aus dem Jar.

    @return true: Attribute gesetzt; false: extra nicht auswertbar oder Fehler.

    @see #getAttributesForJar
    */
    public static boolean setAttributesFromJar (File file, byte[] extra,
            long lastModified) {
        try {
            // 0xff marks "no 'x' block seen". The permissions are touched only when a block
            // supplied 0 or 1.
            byte frw=(byte)0xff,fww=(byte)0xff,fxx=(byte)0xff;
            long modif=-1;
            int pos=2+3;

            // The entry time is applied before the extra field is checked, so it stays set even
            // when the field is missing or rejected and the method returns false.
            if (lastModified > 0) file.setLastModified(lastModified);

            if (extra == null) return false;

            if (extra.length < 5) return false; // zu winzig

            int len,typ;
            // The first two bytes hold, little endian, the length of everything after them, so a
            // valid field is always exactly that value plus 2 bytes long. With a 13-digit
            // timestamp the writer stores 30, and the array is 32 bytes.
            if (((extra[0]&0xff|extra[1]<<8)&0xffff)+2 != extra.length) return false;

            int magicF=70,magicR=82,version=1;

            if (extra[2] != magicF) return false;
            if (extra[3] != magicR) return false;
            if (extra[4] != version) return false;

            // Each block is one length byte followed by that many bytes (type plus data), so the
            // next block starts at pos+len+1. The loop needs at least the length and type bytes
            // left. In the 32-byte example the blocks start at 5 and 17, and the walk ends at 32.
            for (; pos<extra.length-1;) {
                len=extra[pos]&0xff;
                if (len < 1) return false;

                typ=extra[pos+1]&0xff;

                // The block must fit inside the array. A length pointing past the end rejects the
                // whole field rather than reading beyond it.
                if (pos+len+1 > extra.length) return false;

                switch (typ) {
                    case 0x54:
                        String s;
                        // Timestamp digits follow the type byte and are len-1 long. They are
                        // decoded as ASCII digits, and a non-numeric text throws into the catch,
                        // which returns false.
                        s=new String(extra,pos+2,len-1);
                        modif=new Long(s).longValue();
                        break;

                    case 120:
                        if (len != 11) return false;
                        // Offsets inside the 'x' block: pos is the length, pos+1 the type, pos+2
                        // the directory flag, and pos+3 to pos+5 the owner's read, write and
                        // execute flags. The group and other triples are skipped.
                        frw=extra[pos+3];
                        fww=extra[pos+4];
                        fxx=extra[pos+5];
                        break;

                    default:
                        SLOG.err(SCL.getName()+": unbekannter jar-extra-typ="+typ+" (ignored)");
                    }

                pos+=len+1;
                }

            if (frw == 0 || frw == 1) {
                // ownerOnly is false, so each flag is applied for all users, matching the writer,
                // which stores the same triple three times.
                file.setReadable(frw == 1,false);
                file.setWritable(fww == 1,false);
                file.setExecutable(fxx == 1,false);
                }

            if (modif > 0) file.setLastModified(modif);//nach den Rechten setzen

            return true;
            }
        catch (Throwable ige) {
            SLOG.ex(ige);
            return false;
            }
        }
    
    /**
    Naechstes Wort lesen.

    Zeichen ausser den Trennzeichen werden an target angehaengt. Ist started
    false, werden fuehrende Trennzeichen uebersprungen.

    @return das abschliessende Trennzeichen.

    */
    public static int readNextWORD (InputStream src, Appendable target,
            String separators, boolean started) throws IOException {

        // Leading separators are skipped only while started is false. With started true, a
        // separator as the first byte returns immediately with nothing appended.
        boolean istarted = started;

        do {
            int i = src.read();
            if (i < 0) {
                // EOF always throws, even after some word characters have been appended.
                throw new EOFException(SCL.getName()+": unexpected EOF");
                }

            // Each byte becomes one char, so multi-byte encodings are not decoded.
            char z = (char) i;

            if (separators.indexOf(z) < 0) {
                istarted = true;
                target.append(z);
                }

            else if (istarted) return i;

            } while (true);
        }

/******************************************************************************/
/*-- List<File> ls() -------------------------------------------------------*/
/******************************************************************************/

    /**
    Dateiliste erzeugen.

    Listet die Inhalte der Verzeichnisse, gefiltert mit filter.

    @return null, wenn ein Verzeichnis nicht gelistet werden kann.

    */
    public static List<File> ls (List<File> resultList, FileFilter filter,
            String reserved, File... files) {

        File[] fs;
        int i,j;

        ArrayList<File> fout = new ArrayList<File>();

        for(i=0; i<files.length; i++) {
            fs = files[i].listFiles(filter);
            // Any argument that cannot be listed, including a plain file, makes the whole call
            // return null. Results are collected separately first, so resultList stays untouched
            // in that case. The listing is one level deep only.
            if (fs == null) return null;

            for(j=0; j<fs.length; j++) {
                fout.add(fs[j]);
                }
            }
        
        if (resultList == null) return fout;

        resultList.addAll(fout);
        return resultList;
        }

/******************************************************************************/
/*-- Properties um-laden ---------------------------------------------------*/
/******************************************************************************/

    public Properties fillProperties (Properties prop, URL url, String hintStr) {
        // hintStr is parsed only when url is null.
        if (url == null) url = newURL(hintStr);

        // getInputStream erst aufmachen, DANN close!
        InputStream in = getInputStream(url,false);
        
        Properties ret;
        
        ret = fillProperties(prop,in);
        
        // A failed close discards the loaded properties.
        if (!close(in)) ret = null;
        
        return ret;
        }

    public Properties fillProperties (Properties prop, DataSource ds) {
        // getInputStream erst aufmachen, DANN close!
        InputStream in = getInputStream(ds,false);

        Properties ret;

        ret = fillProperties(prop,in);

        if (!close(in)) ret = null;

        return ret;
        }

    public static Properties fillProperties (Properties prop, InputStream in) {
        // A null stream gives null. A null prop gets a fresh Properties, and a load failure
        // returns null, not the partly filled object.
        if (in == null) return null;

        if (prop == null) prop = new Properties();

        try {
            prop.load(in);
            }
        catch (Exception ex) {
            SLOG.ex(ex);
            return null;
            }

        return prop;
        }

/******************************************************************************/
/*-- Proprties ablagern ----------------------------------------------------*/
/******************************************************************************/

    public static boolean storeProperties (
            Properties prop,
            OutputStream out,
            String... header) {

        if (out == null) return false;

        if (prop == null) return false;

        try {
            // Only the first header string is used as the comment, and the rest are ignored.
            prop.store(out,header.length == 0 ? null : header[0]);

            return true;
            }

        catch (Exception ex) {
            SLOG.ex(ex);
            return false;
            }
        }

    public boolean storeProperties (
            Properties prop,
            URL url,
            String urlHintStr,
            String... header) {

        OutputStream out;
        boolean i;

        if (url == null) url = newURL(urlHintStr);

        // getOutputStream erst aufmachen, dann close!
        out = getOutputStream(url,false);

        i = storeProperties(prop,out,header);

        if (!close(out)) i = false;

        return i;
        }

    public boolean storeProperties (
            Properties prop,
            DataSource ds,
            String... header) {

        OutputStream out = getOutputStream(ds,false);
        boolean i;

        i = storeProperties(prop,out,header);

        close(out);

        return i;
        }

/******************************************************************************/
/*-- DOM-Content behalten --------------------------------------------------*/
/******************************************************************************/

    public static Object getContent (DataSource src, DataContentHandler dch,
            Object onErrReturn) {
        Object ret = null;

        try {
            // Any failure, including a null handler, gives onErrReturn.
            ret = dch.getContent(src);
            }
        catch (Exception ex) {
            SLOG.ex(ex);
            ret = onErrReturn;
            }

        return ret;
        }

/******************************************************************************/
/*-- <XMLEncoder> ----------------------------------------------------------*/
/******************************************************************************/

    // toDataSource, fromDataSource

    public static DataSource toDataSource (Object src) {
        DataSource ds;

        IoLib iol = new IoLib();

        ds = new MemoryDataSource(MIME_JAVA_STREAM_OBJECT);

        // The inner stream is registered before the object stream, so closeAll closes the object
        // stream first and its buffered data reaches the data source.
        ObjectOutputStream out = iol.newObjectOutputStream(
            iol.getOutputStream(ds,true),true);
    
        // If the object stream could not be made, writeObject gets null and returns an exception,
        // so the method returns null.
        Exception ex = writeObject(out,src);
        // The end marker is appended only after a successful write.
        if (ex == null) ex = eeof(out);

        iol.closeAll();

        if (ex == null) return ds;
        else return null;
        }

    public static Object fromDataSource (DataSource ds, Object fallback) {
        if (ds == null) return fallback;
        IoLib iol = new IoLib();
        ObjectInputStream in = iol.newObjectInputStream(
                iol.getInputStream(ds,true),true);
        Object ret = readObject(in,fallback);
        iol.closeAll();
        return ret;
        }

    public static byte[] toBytesXML (Object anything, ClassLoader contextCl) {
        // The context class loader is swapped only when one is given and is restored on both the
        // success and the error path.
        ClassLoader origCl = null;
        if (contextCl != null) {
            origCl = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(contextCl);
            }

        try {
            MemoryDataSource mds = new MemoryDataSource();
            XMLEncoder enc = 
                new XMLEncoder(mds.getOutputStream());
            // A null object throws here and the method returns null.
            enc.setOwner(anything.getClass().getClassLoader());
            enc.writeObject(anything);
            enc.flush();
            // The encoder is closed before the bytes are taken, so the closing tags are in the
            // document.
            enc.close();

            if (contextCl != null) {
                Thread.currentThread().setContextClassLoader(origCl);
                }

            byte b[] = mds.toByteArray();
            return b;
            }
        catch (Exception ex) {
            if (contextCl != null) {
                Thread.currentThread().setContextClassLoader(origCl);
                }

            SLOG.log(ex);
            }

        return null;
        }

    public static Object fromBytesXML (byte[] xmlbytes, ClassLoader contextCl) {
        ClassLoader origCl = null;
        if (contextCl != null) {
            origCl = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(contextCl);
            }

        try {
             MemoryDataSource mds = new MemoryDataSource(xmlbytes);

             // The caller's loader is active while the XML is decoded, so classes named in the
             // document resolve through it.
             XMLDecoder dec = new XMLDecoder(mds.getInputStream());
             Object anything = dec.readObject();
             dec.close();

             if (contextCl != null) {
                 Thread.currentThread().setContextClassLoader(origCl);
                 }
            return anything;
            }

        catch (Exception ex) {
            if (contextCl != null) {
                Thread.currentThread().setContextClassLoader(origCl);
                }

            SLOG.log(ex);
            }

        return null;
        }

    public <T> T fromXML (DataSource ds, ClassLoader contextCl, Class<T> clazz) {
        MemoryDataSource mds = new MemoryDataSource();
        // The whole source is buffered in memory before decoding.
        if (!cat(ds,mds)) return null;

        Object ret = fromBytesXML(mds.toByteArray(),contextCl);
        if (ret == null) return null;

        // An object of the wrong type gives null rather than a ClassCastException.
        if (clazz.isAssignableFrom(ret.getClass())) return (T) ret;

        return null;
        }

/******************************************************************************/
/*-- IoIO swapper ----------------------------------------------------------*/
/******************************************************************************/

    public static <T> T err (IoIO<T> iojo, int ERRNO, String CAUSE) {
        // The fields are set on the given object, and that same object is returned cast to T. ok()
        // means ERRNO 0 and CAUSE null.
        iojo.ERRNO = ERRNO;
        iojo.CAUSE = CAUSE;
        return (T) iojo;
        }

    public static <T> T ok (IoIO<T> iojo) {
        return err(iojo,0,null);
        }

/******************************************************************************/
/*-- neue URLs ableiten ----------------------------------------------------*/
/******************************************************************************/

    public static URL resolve (URL old, String expanded) {
        if (old == null) return null;

        if (expanded == null) return null;

        try {
            // expanded is resolved relative to old, so a relative path replaces the last segment
            // of old.
            return old.toURI().resolve(expanded).normalize().toURL();
            }
        catch (Exception ex) {
            SLOG.ex(ex);
            }

        return null;
        }

    public static String getFileName (URL url) {
        if (url == null) return null;

        try {
            String raw = url.toString();
            raw = raw.substring(raw.lastIndexOf("/"));
            return raw;
            }
        catch (Exception ex) {
            SLOG.ex(ex);
            }

        return null;
        }

/******************************************************************************/
/*-- Reste -----------------------------------------------------------------*/
/******************************************************************************/

    public static boolean loadFromURL (URL url, Appendable app, String... fn) {

        InputStream in = null;
        byte b[];
        int i;

        try {
            // Only fn[0] is used, resolved relative to url.
            if (fn != null && fn.length > 0) url = new URL(url,fn[0]);

            b = new byte[4000];
            in = url.openStream();
    
            while (true) {
                i = in.read(b);
                if (i < 1) break;
                // Each chunk is decoded with the platform default charset.
                app.append(new String(b,0,i));
                }

            in.close();

            return true;
            }
        catch (java.io.FileNotFoundException ex) {
            SLOG.ex(ex);
            }
        catch (Throwable t) {
            SLOG.ex(t);
            }

        close(in);

        return false;
        }

    public static boolean loadFromClassLoader (ClassLoader cl,
            Appendable app, String... fn) {

        URL url;

        // fn must hold at least one name.
        url = cl.getResource(fn[0]);
        if (url == null) {
            SLOG.err("" + fn[0] + " (No such file or directory)");
            return false;
            }

        else {
            return loadFromURL(url,app);
            }
        }

/******************************************************************************/
/*-- Dateien kopieren ------------------------------------------------------*/
/******************************************************************************/

    /**
    Verzeichnis rekursiv kopieren (hoechstens 16 Ebenen tief).

    @param from Quelle (Verzeichnis oder Datei).
    @param to Ziel.
    @param mkdirs fehlende Zielverzeichnisse anlegen.

    */
    public static boolean copyDir (File from, File to, boolean mkdirs) {
        return _copyDir(from,to,mkdirs,0);
        }

    private static boolean _copyDir (File from, File to, boolean mkdirs,
            int depth) {
        // Depth starts at 0 for from, so up to 16 nested subdirectory levels are copied and deeper
        // trees fail.
        if (depth > 16) return false;

        if (from.isDirectory() && to.isFile()) return false;

        // A plain file source is copied with copyFile's rules, including the target-directory
        // case.
        if (from.isFile()) return copyFile(from,to,mkdirs);

        File[] fs = from.listFiles();
        int i;
        if (fs == null) return false;

        for (i=0; i<fs.length; i++) {
            File dst = new File(to,fs[i].getName());

            if (fs[i].isFile()) {
                if (!copyFile(fs[i],dst,mkdirs)) return false;
                }
            else {
                // An entry that is neither a file nor a directory fails the whole copy. Copying
                // stops at the first failure, and files already copied stay.
                if (!fs[i].isDirectory()) return false;
                if (!_copyDir(fs[i],dst,mkdirs,depth+1)) return false;
                }
            }

        return true;
        }

    /**
    Datei kopieren, samt Rechten und Aenderungszeit.

    Ist das Ziel ein Verzeichnis, wird die Datei darin unter ihrem Namen
    abgelegt. Im Fehlerfall wird das Ziel geloescht.

    @param from Quelldatei.
    @param to Ziel.
    @param mkdirs fehlende Zielverzeichnisse anlegen.

    */
    public static boolean copyFile (File from, File to, boolean mkdirs) {
        FileInputStream in = null;
        FileOutputStream out = null;
        byte b[];
        int i;

        try {
            if (!from.isFile()) return false;
            if (!from.canRead()) return false;

            // The absolute path guarantees a parent even for a bare relative name.
            File parent = to.getAbsoluteFile().getParentFile();
            if (!parent.isDirectory() && mkdirs) parent.mkdirs();
            if (!parent.isDirectory()) return false;

            // A directory target means "put the file inside under its own name". The second check
            // rejects a directory already sitting at that name.
            if (to.isDirectory()) to = new File(to,from.getName());
            if (to.isDirectory()) return false;
            // An existing file is deleted first. If it still exists afterwards, the copy is
            // refused.
            if (to.isFile()) to.delete();
            if (to.exists()) return false;

            in = new FileInputStream(from);
            out = new FileOutputStream(to,false);

            b = new byte[4000];

            while (true) {
                i = in.read(b);
                if (i < 1) break;
                out.write(b,0,i);
                }

            in.close();
            out.flush();
            out.close();

            // Rights are applied for all users, and the time is set last, after the file is
            // closed, so the write does not overwrite it.
            to.setReadable(from.canRead(),false);
            to.setWritable(from.canWrite(),false);
            to.setExecutable(from.canExecute(),false);
            to.setLastModified(from.lastModified());

            return true;
            }
        catch (Throwable ige) {
            SLOG.ex(ige);
            close(in);
            close(out);
            // On failure both streams are closed and the partial target is deleted.
            if (to.isFile()) to.delete();
            return false;
            }
        }

/******************************************************************************/
/*-- xxx_md5() -------------------------------------------------------------*/
/******************************************************************************/

    /**
    MD5-Summe eines Streams.

    Der Stream wird bis zum Ende gelesen und geschlossen.

    @param in Eingabestream.

    */
    public static byte[] md5 (InputStream in)
            throws Throwable {
        int i;
        byte b[] = new byte[1024];

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            while (true) {
                i = in.read(b);
                if (i < 1) break;
                md.update(b,0,i);
                }

            // The stream is closed on both success and failure, and on failure the original
            // exception is rethrown.
            in.close();
            return md.digest();
            }
        catch (Throwable ige) {
            close(in);
            throw ige;
            }
        }

    /**
    Vergleicht MD5-Codes mittels MessageDigest.isEqual().

    @param md5a Ein Code.
    @param md5b Der andere Code.

    */
    public static boolean md5Equal (byte[] md5a, byte[] md5b) {
        return MessageDigest.isEqual(md5a,md5b);
        }

/******************************************************************************/
/*-- JarFileerei -----------------------------------------------------------*/
/******************************************************************************/

    /**
    Jar-Datei oeffnen.

    @return null bei Fehler.

    */
    public static JarFile getJarFile (File fil) {
        JarFile jarfil = null;

        try {
            jarfil = new java.util.jar.JarFile(fil);
            }
        catch (Exception ex) {
            SLOG.ex(ex);
            SLOG.log("in file "+fil);
            }

        return jarfil;
        }

    /**
    Einfach testen, ob es ein jar ist.

    @return null: kein jar, oder Fehler. Sonst JarFile-Objekt - das close()
    muss dann der Caller machen.

    */
    public static JarFile isJarFile (File fil) {
        JarFile jarfil = null;

        try {
            // Any failure to open, whatever its cause, gives null without logging.
            jarfil = new java.util.jar.JarFile(fil);
            }
        catch (Exception ex) {
            }

        return jarfil;
        }

    public static JarFile getJarFile (URL url) {
        JarURLConnection jarcon;
        JarFile jarfil = null;

        try {
            // Wraps the URL as "jar:...!/" so the connection addresses the whole archive.
            url=new URL("jar:"+url.toString()+"!/");
            jarcon = (JarURLConnection) url.openConnection();
            jarfil = jarcon.getJarFile();
            }
        catch (Exception ex) {
            SLOG.ex(ex);
            }

        return jarfil;
        }

    public static Manifest getManifest (JarFile fil)  {
        Manifest manifest = null;

        try {
            // The JarFile stays open, and closing it is up to the caller.
            manifest = fil.getManifest(); // kein close()
            }
        catch(Exception ex) {
            SLOG.ex(ex);
            }

        return manifest;
        }

    
    /**
    Einen Stream zu einem Eintrag eines jars holen.

    Ist ents nicht null, wird der gefundene Eintrag in ents[0] abgelegt.

    */
    public static InputStream getJarInputStream (File fil, String jarname,
                    ZipEntry[] ents)
            throws IOException {
        InputStream in = null;
        JarFile jarfil = null;
        ZipEntry entry = null;

        // The JarFile opened here belongs to the returned stream. An exception from opening the
        // jar itself propagates before anything needs closing.
        jarfil = new JarFile(fil);
        entry = jarfil.getEntry(jarname);
        // ents[0] is set even when the entry does not exist.
        if (ents != null) ents[0] = entry;

        try {
            in = jarfil.getInputStream(entry);
            }
        catch (IOException | RuntimeException ex) {
            // When the entry stream cannot be opened, the jar is closed before rethrowing, so
            // nothing stays open.
            jarfil.close();
            throw ex;
            }
        final JarFile jar = jarfil;
        in = new java.io.FilterInputStream(in) {
            public void close () throws IOException {
                // Closing the returned stream closes the jar as well, even if closing the entry
                // stream throws.
                try { super.close(); } finally { jar.close(); } // das jar mit dem Eintrag schliessen
                }
            };

        return in;
        }

    /**
    Einzeldatei aus einem jar entpacken.

    Die Attribute werden aus dem Extra-Feld des Eintrags gesetzt. Im
    Fehlerfall wird die Zieldatei geloescht.

    */
    public static File extractFromJar (File from, File dstdir, boolean deeppath,
            String jarname) {
        int i;
        byte[] b = null;
        InputStream in = null;
        FileOutputStream out = null;
        File file = null;
        ZipEntry[] entry = new ZipEntry[1]; // nimmt den Jar-Eintrag auf
        byte[] extra = null;

        file = new File(dstdir,jarname);
        // dstdir becomes the parent of the final file, so a jarname containing subdirectories
        // lands in matching nested directories when deeppath is set.
        dstdir = file.getParentFile();

        try {
            if (!from.isFile()) return null;
            if (!from.canRead()) return null;
            if (!dstdir.isDirectory() && deeppath) dstdir.mkdirs();
            if (!dstdir.isDirectory()) return null;
            if (file.isDirectory()) return null;
            if (file.isFile()) file.delete();
            // An existing file is replaced. If it cannot be deleted, the extraction is refused.
            if (file.exists()) return null;

            in = getJarInputStream(from,jarname,entry);

            out = new FileOutputStream(file,false);

            b = new byte[4000];
            i=1;
            while (i > 0) {
                i = in.read(b);

                if (i<1) break; // EOF

                else out.write(b,0,i);
                }

            // Closing in also closes the jar through the wrapper from getJarInputStream.
            in.close();
            out.flush();
            out.close();

            // entry[0] was filled by getJarInputStream, and the attributes are applied only after
            // the file is closed so the write does not change its time.
            extra = entry[0].getExtra();
            setAttributesFromJar(file,extra,entry[0].getTime());

            return file;
            }
        catch (Throwable ige) {
            SLOG.ex(ige);
            close(in);
            close(out);
            // On any failure a partly written target file is removed.
            if (file.isFile()) file.delete();
            return null;
            }
        }

/******************************************************************************/
/*-- Objektstroeme ---------------------------------------------------------*/
/******************************************************************************/

    public static void cat (ObjectInput oin, ObjectOutput oout)
            throws IOException {
        Object o;

        // Objects are copied until EOFException, which counts as a normal end. Other IOExceptions
        // pass through, and any other failure, such as an unknown class, is wrapped in an
        // IOException. An EEOF marker is copied like any other object.
        while (true) {
            try {
                o = oin.readObject();
                oout.writeObject(o);
                }

            catch (EOFException eof) {
                return;
                }

            catch (IOException ioe) {
                throw ioe;
                }

            catch (Throwable igz) {
                throw new IOException(SCL.getName()+": cat: failed: e="+
                    igz.getMessage());
                }
            }
        }
        
    /**
     * Reads getContentLength() by reflection. A source without that method, or a failing call,
     * gives -1.
     */
    public static long getLength (DataSource ds) {
        try {
            return ((Number) ds.getClass().getMethod("getContentLength").
                invoke(ds)).longValue();
            }
        catch (Exception ex) {
            return -1;
            }
        }

/******************************************************************************/
/*-- writeObject/readObject ------------------------------------------------*/
/******************************************************************************/

    public static Exception eeof (ObjectOutput oout) {
        return writeObject(oout,EEOF);
        }

    public static Exception writeObject (ObjectOutput oout, Object o) {
        try {
            // writeUnshared followed by reset clears the handle table, so a later write of the
            // same object sends a full copy instead of a back-reference, and the stream holds no
            // references to written objects.
            if (oout instanceof ObjectOutputStream) {
                ((ObjectOutputStream) oout).writeUnshared(o);
                ((ObjectOutputStream) oout).reset();
                }
            else oout.writeObject(o);
            return null;
            }
        catch (Exception ex) {
            SLOG.ex(ex);
            return ex;
            }
        }

    public static Object readObject (ObjectInput oin, Object fallback) {
        if (oin == null) return fallback;
        try {

            if (oin instanceof ObjectInputStream) {
                return ((ObjectInputStream) oin).readUnshared();
                }
            return oin.readObject();
            }
        catch (Exception ex) {
            SLOG.ex(ex);
            return fallback;
            }
        }

/******************************************************************************/
/*-- Reflective close() ----------------------------------------------------*/
/******************************************************************************/

    /**
    reflektiv das close().

    @param obj Objekt mit close(), zum Beispiel ein Stream.

    */
    public static boolean close (Object obj) {
        // null counts as a successful close.
        if (obj == null) return true;
        try {
            // Connection is checked separately because it is AutoCloseable but not Closeable.
            if (obj instanceof Closeable) ((Closeable) obj).close();

            else if (obj instanceof Connection) {
                ((Connection) obj).close();
                }

            else {
                // Any other object needs a public no-argument close(). Without one, the failure is
                // logged and false is returned.
                obj.getClass().getMethod("close",
                    (Class[]) null).invoke(obj,(Object[]) null);
                }
            return true;
            }
        catch (Throwable igz) {
            SLOG.ex(igz);
            return false;
            }
        }

    public static boolean flush (Object obj) {
        if (obj == null) return true;
        try {
            if (obj instanceof Flushable) ((Flushable) obj).flush();

            else {
                // Objects that are not Flushable need a public no-argument flush(), or false is
                // returned.
                obj.getClass().getMethod("flush",
                    (Class[]) null).invoke(obj,(Object[]) null);
                }
            return true;
            }
        catch (Throwable igz) {
            SLOG.ex(igz);
            return false;
            }
        }

/******************************************************************************/
/*-- reset().. -------------------------------------------------------------*/
/******************************************************************************/

    public static boolean reset (InputStream in) {
        try {
            in.reset();
            return true;
            }
        catch (Exception ex) {
            SLOG.ex(ex);
            return false;
            }
        }

/******************************************************************************/
/*-- slash-slash- ----------------------------------------------------------*/
/******************************************************************************/

    public static boolean deleteFile (File file) {
        if (file == null) return true;
        try {
            // An already missing file also counts as deleted.
            return file.delete() || !file.exists();
            }
        catch (Throwable ige) {
            SLOG.ex(ige);
            return false;
            }
        }

    

}  // end of IoLib

// end(IoLib).
