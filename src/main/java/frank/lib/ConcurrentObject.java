/*
 * Keeps one value behind the instance's own monitor, so set, setIfAbsent and get run atomically;
 * swait and the notify methods wait or signal on that same monitor, letting threads block until
 * another signals a change.
 */
package frank.lib;

public class ConcurrentObject<T>
  {
  private T VALUE=null;
  
  public ConcurrentObject ()
    {
    } 
  public ConcurrentObject (T ch)
    {
    VALUE=ch;
    } 
  public synchronized T set (T ch)
    { T old = VALUE;
      VALUE=ch;
    return (old);}
  /**
   * Stores ch only when the current value is null, so a non-null return means nothing was stored.
   */
  public synchronized T setIfAbsent (T ch)
    { T old = VALUE;
    if (old==null) VALUE=ch;
    return (old);}
  public synchronized T get () { return (VALUE); }
  public synchronized void swait ()
     throws InterruptedException
    {
      wait();
    }
  public synchronized void swait (long ms)
     throws InterruptedException
    {
      wait(ms);
    }
  public synchronized void snotify ()
    {
      notify();
    }
  public synchronized void snotifyAll ()
    {
      notifyAll();
    }
  }
