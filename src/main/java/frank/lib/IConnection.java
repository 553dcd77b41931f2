/*
 * Declares a connection that accepts IoIO requests or serializable objects, each paired with a
 * Listener, and can be closed.
 */
package frank.lib;

import java.io.Serializable;

public interface IConnection
  {
  public interface Listener<R>
    {public void doIO(IoIO Q);
    public void objReceived (R obj,int timeout,String src);
    }
  void put (IConnection.Listener lstnr,IoIO Q);
  void put (IConnection.Listener lstnr,Class asCast,Serializable obj);
  void close ();
  }
