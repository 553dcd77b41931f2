package frank.lib;

public class Log extends LogAbstract
  {
  public Log () { this.create(null); }
  public Log (String what) { this.create(what); }
  public Log (Class from) { this.create(from); }
  public Log (Object from) { this.create(from); }  
  // override this in subclasses to get an indirect stream
  @Override protected java.io.PrintStream getErrorStream ()
    {
    // If this returns null, LogAbstract.err() falls back to System.err.
    return(CurrentContext.context().err());
    }
  }
