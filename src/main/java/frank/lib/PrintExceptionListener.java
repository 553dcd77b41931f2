/*
 * Reports each non-null exception through the Log given at construction or, when none was given,
 * by printing its stack trace; the context argument is not used.
 */
package frank.lib;

public class PrintExceptionListener implements SysExceptionListener
  {
  private Log LOG=null;
  public PrintExceptionListener ()
    {
    }
  public PrintExceptionListener (Log logger)
    {LOG=logger;
    }
  public void ex (Throwable e,Object context)
    { if (e == null) return;
    if (LOG!= null)LOG.ex(e);
    else e.printStackTrace();
    }
  @Override public void exceptionReceived (Throwable e,Object context)
    { ex (e,context);
    }
  }
