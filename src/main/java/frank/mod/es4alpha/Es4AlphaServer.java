/*
 * Keeps one server per peer name and lets modules check that they run on the server thread.
 */
package frank.mod.es4alpha;

import frank.lib.Log;

import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;

public abstract class Es4AlphaServer
{
 protected final Log SLOG=new Log(getClass());

 private static final ConcurrentHashMap<String, Es4AlphaServer2> M=new ConcurrentHashMap<>();

 protected static Thread SERVER_THREAD=null;


 public static Es4AlphaServer getServer(String peer)
   { Es4AlphaServer2 Alpha=M.get(peer);
     if (Alpha!=null)
	return Alpha;
     Alpha=new Es4AlphaServer2(peer);
     // If two threads race, only the instance kept by putIfAbsent is started, and both callers get
     // that same instance back.
     M.putIfAbsent(peer, Alpha);
     if (Alpha==M.get(peer))
       Alpha.startConnect();
     return M.get(peer);
   }


 public abstract Es4AlphaServer addStatusListener(Es4AlphaStatusListener l, boolean swing);

 public abstract Es4AlphaServer write(Document request);

 public abstract Es4AlphaModul register(String name, Es4AlphaModul o);


 static void checkThread()
   { if (Thread.currentThread()!=SERVER_THREAD)
       throw new Error("thread mismatch");
   }
}
