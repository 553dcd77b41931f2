/*
 * Holds the state shared by the modules of a server: the module name, the online flag with its
 * status listeners, two listener slots, and the addressing values stamped on outgoing requests.
 * The server thread updates state and addressing through the ST methods. Subclasses store
 * listeners through the protected setters. write copies the addressing onto a request before
 * passing it to the server.
 */
package frank.mod.es4alpha;

import frank.lib.ConcurrentObject;
import frank.lib.HttpObject;
import frank.lib.Log;
import frank.lib.Xml100Lib;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

abstract class Es4AlphaModul
{
 protected static final Document DOC=Xml100Lib.newDocument("ofr-request");
 protected static final String URLCMD="/ofr";
 protected static final Map.Entry MEME0[]=new Map.Entry[0];
 protected static final Es4Alphas S=new Es4Alphas();

 protected final Class SCL=getClass();
 protected final Log SLOG=new Log(SCL);

 /**
  * This is the online flag; status listeners are told only when it changes, not on every ST call.
  */
 protected AtomicBoolean ST=new AtomicBoolean(false);
 protected ConcurrentHashMap<Es4AlphaStatusListener, Boolean> MSTL=new ConcurrentHashMap<>();

 protected String NAME=null;
 protected Es4AlphaServer SRV=null;

 /**
  * Each slot is a two-element array of listener and Boolean swing flag. It is replaced as a new
  * array rather than edited in place, so the listener and its flag stay paired.
  */
 protected ConcurrentObject<Object[]> L_AK=new ConcurrentObject<>(new Object[2]);
 protected ConcurrentObject<Object[]> L_EV=new ConcurrentObject<>(new Object[2]);

 protected ConcurrentObject<String> SYLA=new ConcurrentObject<>();
 protected ConcurrentObject<String> PADR=new ConcurrentObject<>();
 protected ConcurrentObject<String> FUNC=new ConcurrentObject<>();

 protected Es4AlphaModul(String name, Es4AlphaServer server)
   { NAME=name;
     SRV=server;
   }

 protected abstract void serverRead(Document doc, HttpObject http);


 protected void _addStatusListener(Es4AlphaStatusListener l, boolean swing)
   { MSTL.put(l,Boolean.valueOf(swing));
     // A newly added listener is told the current state at once.
     Es4Alphas.sayState(ST.get(),this,l,swing);
   }

 protected void _setResponseListener(Object l, boolean swing)
   { Object element[]={l,Boolean.valueOf(swing)};
     L_AK.set(element);
   }

 protected void _setEventListener(Object l, boolean swing)
   { Object element[]={l,Boolean.valueOf(swing)};
     L_EV.set(element);
   }


  void ST(boolean state,
       String syla, String picadr, String func)
    { Es4AlphaServer.checkThread();

      SYLA.set(syla);
      PADR.set(picadr);
      FUNC.set(func);
      boolean old=ST.getAndSet(state);
      if (old!=state)
	Es4Alphas.sayState(state,this,MSTL.entrySet().toArray(MEME0));
    }

  void ST(boolean state)
     { Es4AlphaServer.checkThread();
       boolean old=ST.getAndSet(state);
       if (old!=state)
         Es4Alphas.sayState(state, this, MSTL.entrySet().toArray(MEME0));
     }

  void write(Document request)
    { Element Emain=request.getDocumentElement();

      Emain.setAttribute("syla",SYLA.get());
      Emain.setAttribute("picadr", PADR.get());
      Emain.setAttribute("func", FUNC.get());
      Emain.setAttribute("SA",NAME);

      SRV.write(request);
    }

  public String getName()
    { return NAME;
    }
}
