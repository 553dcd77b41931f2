/*
 * Serializable carrier of a server number (MDNT), user id and name, error number and cause, plus
 * one content object of type E. inv_s, inv_c and run do nothing here.
 */
package frank.lib;

import java.io.Serializable;

public class IoIO<E> implements Serializable,Runnable
  {
  public int UID=-1;
  public int MDNT=-1;
  public String USER="";
  public String NAC="";
  public int ERRNO=-1;
  public String CAUSE=null;

  private E CONTENT = null;
  
  public IoIO ()
    {
    }
  public IoIO (int srvno,int uid,String user)
    {
    MDNT = srvno;
    UID = uid;
    USER=user;
    }
  public IoIO setup (int srvno,int uid,String user)
    {
    MDNT = srvno;
    UID = uid;
    USER=user;
    return(this);
    }
  public void clear ()
    {
    CONTENT = null;
    }
  public void inv_s (IConnection.Listener lstnr)
    {
    }
  public boolean inv_c ()
    {
    return(false);
    }
    public void run()
      {
      }
  public E ich()
    {return(ich(null));
    }
  /**
   * A null argument leaves the content unchanged and just returns it. Only clear() empties it.
   */
  public E ich (E content)
    {
    if (content != null) CONTENT = content;
    return(CONTENT);
    }
  public String toString ()
    {
    return(" ERRNO="+ERRNO+" CAUSE="+CAUSE+" ICH="+CONTENT);
    }
  }
