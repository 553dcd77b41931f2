/*
 * Holds the head of one HTTP request or response. parseHeader turns raw header bytes into the
 * first line (ZL0), a map of lowercased header names (M), content length and either the status
 * fields or the command, file and version fields. The builder methods props, cache and mime fill
 * M. createHeader then writes the first line and every entry of M into BB0, with the body kept in
 * BB1 when given. Both directions share M, CL, HL and ZL0.
 */
package frank.lib;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class HttpObject
  { 
  final static Class SCL =  frank.lib.HttpObject.class;
  final static Log SLOG = new Log( frank.lib.HttpObject.SCL);

    public String  ZL0 = null;
    /**
     * Parsed names are lowercased, but props stores keys exactly as given, so the same header can
     * appear twice under different case.
     */
    public HashMap<String,String> M = new HashMap<String,String>();
    public int HL = 0;
    public int CL = 0;
    public boolean IS_RESPONSE = false;
    public int ERRNO=0;
    public String CAUSE=null;  
    public String HTTPCMD=null;
    public String FILENAME=null;
    public String VERSION=null;
    public byte[] BB  = null;
    public byte[] BB0 = null;
    public byte[] BB1 = null;
    
    
    public HttpObject ()
      {
      IS_RESPONSE=false;
      }
    public HttpObject (String httpcmd,String filename)
      {
      HTTPCMD =httpcmd;
      FILENAME=filename;
      IS_RESPONSE=false;
      }
    public HttpObject (int errno,String c)
      {
      IS_RESPONSE=true;
      ERRNO=errno;
      CAUSE=c;
      }
    /**
     * Decodes head[offs, offs+hl) with the platform charset, splits it on newlines and strips
     * carriage returns. On any exception, such as a non-numeric content-length or a first line
     * with too few tokens, it logs and returns false, and the fields set before the failure
     * remain.
     */
    public boolean parseHeader (byte[] head,int offs,int hl)
      {
      try
        {
        // parse header lines
        M.clear();
        String lines[] = (new String(head,offs,hl)).split("\n");
        ZL0 =lines [0].replace("\r","").trim();
        for (int i=1;i<lines.length;i++)
          { String nv = lines[i].replace("\r","");
            int sepa = nv.indexOf(":");
            // A line needs a colon after at least one character, so "Host: x" gives key "host" and
            // value "x", while a line starting with a colon is skipped.
            if (sepa >=1)
              { String n = nv.substring(0,sepa).trim().toLowerCase();
                String v = nv.substring(sepa+1).trim();
                if (n.length()==0 || v.length()==0);
                else M.put(n,v);
              }
          }
        CL=0;
        HL=hl;
        String contlen = M.get("content-length");
        if (contlen!=null) CL=Integer.parseInt(contlen); 
        // The first line is split on single spaces, so for "HTTP/1.1 404 Not Found" ERRNO is 404
        // and CAUSE is only "Not".
        String xx[] = ZL0.split(" ");
        if (xx[0].startsWith("HTTP/"))
          { IS_RESPONSE=true;
          ERRNO=Integer.parseInt(xx[1]); CAUSE=(xx.length<=2 ? "" : xx[2] );
          }
        else
          { IS_RESPONSE=false;
            // For "GET /a%20b HTTP/1.1", FILENAME becomes "/a b". A line without a version token
            // throws and the method returns false.
            HTTPCMD=xx[0]; FILENAME = URLDecoder.decode(xx[1], "UTF-8"); VERSION=xx[2];
          }
        return (true);
        }
      catch (Exception e)  {SLOG.ex(e);}
      return (false);
      }
   public String toString ()
     {
     return(""+ZL0+" HL="+HL+" CL="+CL+" M="+M);
     }
    public int contentLength () {return(CL);}
    
    
    public HttpObject props (String ... keyval)
      {
      // Arguments are taken as name/value pairs, and an odd trailing name is ignored.
      for (int i=0;i<keyval.length-1;i+=2) M.put(keyval[i],keyval[i+1]);
      return(this);
      }
    public HttpObject cache (boolean yesno)
      {
      if (yesno) M.remove("cache-control");
      else M.put("cache-control","no-cache");
      return(this);
      }  
    public HttpObject mime (String m)
      {
      if (m==null) m = "application/octet-stream";
      M.put ("content-type",m);
      return(this); 
      }
    
    public HttpObject  createHeader (byte[] content) 
      {
      if (content==null) content= new byte[0];
      BB1=content;
      return(createHeader(content.length));
      }  
    /**
     * Sets content-length in M before serializing it. Header order follows HashMap iteration, and
     * HL counts the encoded bytes including the blank line that ends the header.
     */
    public HttpObject  createHeader (int contentLength)
      {
      CL = contentLength;
      M.put("content-length",""+CL);
      Object[] ee = M.entrySet().toArray();
      StringBuilder sb = new StringBuilder();
      if (IS_RESPONSE) sb.append ("HTTP/1.1 ").append(ERRNO).append(" ").append(CAUSE);
      else sb.append(HTTPCMD).append(" ").append(FILENAME).append(" HTTP/1.1");
      ZL0=sb.toString();
      sb.append("\r\n");
      for (int i=0;i<ee.length;i++)
        { Map.Entry x = (Map.Entry) ee[i];
        sb.append((String) x.getKey()).append(": ")
          .append((String) x.getValue()).append("\r\n");
        }
      sb.append("\r\n");
      BB0 = sb.toString().getBytes();
      HL=BB0.length;

      return(this);
      }

    /**
     * Returns a copy of the headers with the fields added under upper-case keys, which overwrite
     * any header stored under the same key.
     */
    public java.util.Map asMap()
    { java.util.Map M = new HashMap(this.M);
      M.put ("ZL0",ZL0);
      M.put ("HL",HL);
      M.put ("CL",CL);
      M.put ("IS_RESPONSE", IS_RESPONSE);
      M.put ("ERRNO", ERRNO);
      M.put ("CAUSE", CAUSE);
      M.put ("HTTPCMD", HTTPCMD);
      M.put ("FILENAME", FILENAME);
      M.put ("VERSION", VERSION);
      M.put ("BB", BB);
      M.put ("BB0", BB0);
      M.put ("BB1",BB1);
      return (M);
    }
  }
