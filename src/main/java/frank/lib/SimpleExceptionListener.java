/*
 * Counts every reported exception and keeps only the first one with its context, guarded by a
 * private lock so EX and N can be read from other threads; the constructor flag turns on
 * stack-trace printing.
 */
package frank.lib;

public class SimpleExceptionListener implements SysExceptionListener
  {private final String SYNC = new String();
  private Throwable EX = null;
  private Object SOURCE = null;
  private int N=0;
  private boolean PRINT=false;
  public SimpleExceptionListener ()
    {
    }
  public SimpleExceptionListener (boolean printIt)
    {PRINT=printIt;
    }
  public  Throwable EX ()
    { synchronized (SYNC) { return(EX);}}
  public int N ()
    { synchronized (SYNC) { return(N);}}
  @Override public void exceptionReceived (Throwable e,Object context)
    { ex (e,context);
    }
  @Override public void ex (Throwable e,Object context)
    {
    if (PRINT && e != null)e.printStackTrace();
    synchronized (SYNC)
      {
      N++;
      // A null e still raises the count but leaves EX null, so the next non-null exception is
      // kept.
      if (EX != null) return;
      EX = e;
      SOURCE = context;
      }
    }
  }
