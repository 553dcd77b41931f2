/*
 * Lets one named server module send ofr requests and turns incoming ofr-request elements into
 * events for a single event listener. serverRead accepts two shapes of document: an event root
 * carrying sychip-data, and a dest root addressed to SYCHIP. Both end in the private serverRead,
 * which reads the listener slot and submits an Event with its swing flag. Event adds accessors
 * that read named result properties for a key and convert them to numbers, sorted arrays or
 * strings.
 */
package frank.mod.es4alpha;

import frank.lib.HttpObject;
import frank.lib.SysFmt;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Es4AlphaModOfr extends Es4AlphaModul
{
 public static Es4AlphaModOfr getOfr(String name, Es4AlphaServer server)
   { return (Es4AlphaModOfr)server.register(name, new Es4AlphaModOfr(name, server));
   }

 protected Es4AlphaModOfr(String name, Es4AlphaServer server)
   { super(name, server);
   }


 public Es4AlphaModOfr addStatusListener(Es4AlphaStatusListener l, boolean swing)
   { _addStatusListener(l, swing); return this; }

 public Es4AlphaModOfr setEventListener(Es4AlphaModOfr.Listener l, boolean swing)
   { _setEventListener(l, swing); return this; }

 /**
  * Only an alias that delegates to setEventListener.
  */
 @Deprecated public Es4AlphaModOfr reqofr(Es4AlphaModOfr.Listener l, boolean swing)
   { return setEventListener(l, swing);
   }


 public Es4AlphaModOfr send(Es4AlphaOfrRequest request)
   { write(request.DOC);
     return this;
   }


 private void serverRead(Element Erequest)
   { Object Lar_[]=L_EV.get();
     Object Lar0=Lar_[0];
     if (Lar0 instanceof Listener)
      { Event event=new Event(this,(Listener)Lar0, Erequest);
	boolean swing=((Boolean)Lar_[1]).booleanValue();
	Es4Alphas.submit(event, swing);
      }
   }

 protected void serverRead(Document doc, HttpObject http)
   { Es4AlphaServer.checkThread();

     Element Emain=doc.getDocumentElement();
     NodeList Nchildren=Emain.getChildNodes();
     String name=Emain.getNodeName();

     // An event root never falls through to the dest branch: it returns whether or not it carried
     // exactly one ofr-request child.
     if (name.equals("event"))
      { String type=Emain.getAttribute("type");
	if (type.equals("sychip-data") && Nchildren.getLength()==1)
	  { String type2=Nchildren.item(0).getNodeName();
	    if (type2.equals("ofr-request"))
	      serverRead( (Element)Nchildren.item(0) );
	  }
	return;
      }

     NodeList Nrequests=doc.getElementsByTagName("ofr-request");
     String func=Emain.getAttribute("func");

     if (name.equals("dest") && func.equals("SYCHIP"))
       if (Nrequests.getLength()==1)
        { Element Erequest=(Element)Nrequests.item(0);
          NodeList Nlast=Erequest.getChildNodes();
	  int len=Nlast.getLength();
	  // A trailing result element with cause sended marks the echo of a sent request, which is
	  // ignored; an ofr-request with no children is still dispatched.
	  if (len>0)
	   { Node last=Nlast.item(len-1);
	     if (  (last instanceof Element)
		&& last.getNodeName().equals("result")
		&& ((Element)last).getAttribute("cause").equals("sended") )
	       return;//sended response, pauschal ignored
	   }
	// Request
        serverRead(Erequest);
        }
   }



 public class Event extends Es4AlphaModulEvent
   { Event(Es4AlphaModOfr m, Es4AlphaModOfr.Listener l, Element E1)
       { super(m,l,E1);
       }

     public void run()
       { ((Es4AlphaModOfr.Listener)L).ofrResponseReceived(this);
       }

     public int getCardType(String uid)
       { int ctyp=0;
	 String prop=result(uid,"ctyp",null);
	 if (prop!=null)
	  ctyp=Integer.parseInt(prop,16);
	 return ctyp;
       }

     public String getUid(String uid)
       { return result(uid,"sn",null);
       }

     public String getData(String uid)
       { return result(uid,"data",null);
       }

     public long getCount(String uid)
       { long count=-1;
	 String prop=result(uid,"count",null);
	 if (prop!=null)
	   count=Long.parseLong(prop);
	 return count;
       }

     public String getVersion(String uid)
       { return result(uid,"version",null);
       }

     public int getFree(String uid)
       { int mem=-1;
	 String prop=result(uid,"memory",null);
	 if (prop!=null)
	  { int[] ch=SysFmt.hex2int(0x00,'-', prop, 0, prop.length());
	    mem=ch[0] |
	       (ch[1]<<8) |
	       (ch[2]<<16);
	  }
	 return mem;
       }

    public String[] getDirs(String key)
      { String[] dirs=null;
	String pdirs=result(key,"dirs",null);
	if (pdirs!=null)
	 { int[] c=SysFmt.hex2int(0x00,'-', pdirs, 0,pdirs.length());
	   // Values are grouped in threes and each group is formatted back to a hex string; one or two
	   // leftover values are dropped, so seven values give two entries.
	   dirs=new String[c.length/3];
	   for (int i=0; i<dirs.length; i++)
	     dirs[i]=SysFmt.int2hex(2,'-', c, i*3, 3);
	   Arrays.sort(dirs);
	 }
	return dirs;
      }

     public int[] getFiles(String key)
       { int[] r4=null;
	 String pfiles=result(key,"files",null);
	 if (pfiles!=null)
	   { r4=SysFmt.hex2int(0x00,'-', pfiles, 0,pfiles.length());
	     Arrays.sort(r4);
	   }
	 return r4;
       }

   }

 public static interface Listener
   { public abstract void ofrResponseReceived(Es4AlphaModOfr.Event event);
   }
}
