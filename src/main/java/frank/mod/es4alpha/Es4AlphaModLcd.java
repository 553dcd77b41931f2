/*
 * Lets one named server module send LCD request documents and hands each matching LCD reply to a
 * single response listener. Outgoing documents pass through the base write, which stamps
 * addressing attributes. Replies enter serverRead on the server thread and become Event objects,
 * which are submitted with the listener's swing flag.
 */
package frank.mod.es4alpha;

import frank.lib.HttpObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class Es4AlphaModLcd extends Es4AlphaModul
{
 /**
  * register decides which instance is kept, so the returned object is the one to use.
  */
 public static Es4AlphaModLcd getLcd(String name, Es4AlphaServer server)
   { return (Es4AlphaModLcd)server.register(name, new Es4AlphaModLcd(name, server));
   }

 protected Es4AlphaModLcd(String name, Es4AlphaServer server)
   { super(name, server);
   }


 public Es4AlphaModLcd addStatusListener(Es4AlphaStatusListener l, boolean swing)
   { _addStatusListener(l, swing); return this; }

 public Es4AlphaModLcd setResponseListener(Es4AlphaModLcd.Listener l, boolean swing)
   { _setResponseListener(l, swing); return this; }


 public Es4AlphaModLcd send(Document request)
   { write(request);
     return this;
   }

 public Es4AlphaModLcd send(Es4AlphaLcdRequest request)
   { write(request.DOC);
     return this;
   }


 protected void serverRead(Document doc, HttpObject http)
   { Es4AlphaServer.checkThread();

     Element Emain=doc.getDocumentElement();
     String name=Emain.getNodeName();
     String func=Emain.getAttribute("func");

     Element Erequest=(Element)Emain.getFirstChild();

     // Anything but a dest root with func LCD and an lcd-request first child is dropped.
     if (name.equals("dest") && func.equals("LCD"))
       if (Erequest.getNodeName().equals("lcd-request"))
        { Object Lar_[]=L_AK.get();
          Object Lar0=Lar_[0];
          // This test fails while no listener is set, since the slot starts as an empty
          // two-element array.
          if (Lar0 instanceof Listener)
           { Event event =new Event(this, (Listener)Lar0, Erequest);
	     boolean swing=((Boolean)Lar_[1]).booleanValue();
	     Es4Alphas.submit(event,swing);
	   }
        }
   }


 public class Event extends Es4AlphaModulEvent
   { Event(Es4AlphaModLcd m, Es4AlphaModLcd.Listener l, Element E1)
       { super(m,l,E1);
       }

     public void run()
       { ((Es4AlphaModLcd.Listener)L).lcdResponseReceived(this);
       }
   }

 public static interface Listener
   { public abstract void lcdResponseReceived(Es4AlphaModLcd.Event event);
   }
}
