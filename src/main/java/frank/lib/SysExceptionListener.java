/*
 * Receives a Throwable with its context; both implementations shown forward exceptionReceived to
 * ex.
 */
package frank.lib;

public interface SysExceptionListener
  {public abstract void ex (Throwable e,Object context);
  public void exceptionReceived (Throwable e,Object src);
  }
