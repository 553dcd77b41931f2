package frank.lib;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class HttpObject
  { 
  final static Class SCL =  frank.lib.HttpObject.class;
  final static Log SLOG = new Log( frank.lib.HttpObject.SCL);

    public String  ZL0 = null;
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
    public boolean parseHeader (byte[] head,int offs,int hl)
      {
      try
        {
        // parse header lines
        M.clear();
        String lines[] = (new String(head,offs,hl)).split(new String("\n"));
        ZL0 =lines [0].replace("\r","").trim();
        for (int i=1;i<lines.length;i++)
          { String nv = lines[i].replace("\r","");
            int sepa = nv.indexOf(new String(":"));
            if (sepa >=1)
              { String n = nv.substring(0,sepa).trim().toLowerCase();
                String v = nv.substring(sepa+1).trim();
                if (n.length()==0 || v.length()==0);
                else M.put(n,v);
              }
          }
        CL=0;
        HL=hl;
        String contlen = M.get(new String("content-length"));
        if (contlen!=null) CL=Integer.parseInt(contlen); 
        String xx[] = ZL0.split(new String(" "));
        if (xx[0].startsWith(new String("HTTP/")))
          { IS_RESPONSE=true;
          ERRNO=Integer.parseInt(xx[1]); CAUSE=(xx.length<=2 ? new String("") : xx[2] );
          }
        else
          { IS_RESPONSE=false;
            HTTPCMD=xx[0]; FILENAME = URLDecoder.decode(xx[1], new String("UTF-8")); VERSION=xx[2];
          }
        return (true);
        }
      catch (Exception e)  {SLOG.ex(e);}
      return (false);
      }
   public String toString ()
     {
     return(new String(""+ZL0+" HL="+HL+" CL="+CL+" M="+M));
     }
    public int contentLength () {return(CL);}
    
    
    public HttpObject props (String ... keyval)
      {
      for (int i=0;i<keyval.length-1;i+=2) M.put(keyval[i],keyval[i+1]);
      return(this);
      }
    public HttpObject cache (boolean yesno)
      {
      if (yesno) M.remove(new String("cache-control"));
      else M.put(new String("cache-control"),new String("no-cache"));
      return(this);
      }  
    public HttpObject mime (String m)
      {
      if (m==null) m = new String("application/octet-stream");
      M.put (new String("content-type"),m);
      return(this); 
      }
    
    public HttpObject  createHeader (byte[] content) 
      {
      if (content==null) content= new byte[0];
      BB1=content;
      return(createHeader(content.length));
      }  
    public HttpObject  createHeader (int contentLength)
      {
      CL = contentLength;
      M.put(new String("content-length"),new String(""+CL));
      Object[] ee = M.entrySet().toArray();
      StringBuilder sb = new StringBuilder();
      if (IS_RESPONSE) sb.append (new String("HTTP/1.1 ")).append(ERRNO).append(new String(" ")).append(CAUSE);
      else sb.append(HTTPCMD).append(new String(" ")).append(FILENAME).append(new String(" HTTP/1.1"));
      ZL0=sb.toString();
      sb.append(new String("\r\n"));
      for (int i=0;i<ee.length;i++)
        { Map.Entry x = (Map.Entry) ee[i];
        sb.append((String) x.getKey()).append((new String(": ")))
          .append((String) x.getValue()).append(new String("\r\n"));
        }
      sb.append(new String("\r\n"));
      BB0 = sb.toString().getBytes();
      HL=BB0.length;

      return(this);
      }

    public java.util.Map asMap()
    { java.util.Map M = new HashMap(this.M);
      M.put (new String("ZL0"),ZL0);
      M.put (new String("HL"),HL);
      M.put (new String("CL"),CL);
      M.put (new String("IS_RESPONSE"), IS_RESPONSE);
      M.put (new String("ERRNO"), ERRNO);
      M.put (new String("CAUSE"), CAUSE);
      M.put (new String("HTTPCMD"), HTTPCMD);
      M.put (new String("FILENAME"), FILENAME);
      M.put (new String("VERSION"), VERSION);
      M.put (new String("BB"), BB);
      M.put (new String("BB0"), BB0);
      M.put (new String("BB1"),BB1);
      return (M);
    }
  }
