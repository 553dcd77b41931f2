/*
 * Writes each message as one line: timestamp, an application name taken from the classpath, and a
 * per-instance prefix. Output goes to the stream a subclass returns from getErrorStream, or to
 * System.err when that is null. Subclass constructors must call create first, otherwise the prefix
 * prints as "null". ex walks the whole cause chain of a throwable.
 */
package frank.lib;

import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public abstract class LogAbstract
  {
  private final static Class selfClass = LogAbstract.class;
  private final static String appName =_gc();
  private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy-HH:mm:ss");
  /**
   * Takes the first classpath entry as a URL and returns its second-to-last path segment. For
   * example "/opt/app/lib/x.jar" gives "lib". An existing directory "/opt/app/classes" gets a
   * trailing slash, and since split drops the trailing empty string it gives "app". Any failure
   * gives "none".
   */
  private static final String _gc()
    {
    try
      {String cp0 = System.getProperty("java.class.path").split(java.io.File.pathSeparator)[0];
      String[] xx = new java.io.File(cp0).toURI().toURL().toString().split("/");
      return(xx[(xx.length-2)]);
      }
    catch (Exception e) {e.printStackTrace();}
    return("none");
    }
  private String prefix = null;
  private String name = null;
  /**
   * A null argument falls back to the runtime class. A Class gives its simple name, a String is
   * used as is, and any other object gives the simple name of its class.
   */
  protected void create (Object byobj)
    {if (byobj == null) byobj = getClass();
    if (byobj instanceof Class) name = ((Class)byobj).getSimpleName();
    if (byobj instanceof String) name = (String) byobj;
    if (name == null) name = (byobj.getClass()).getSimpleName();
    prefix = name + ": ";
    }
  abstract protected java.io.PrintStream getErrorStream ();
  final public java.io.PrintStream err ()
    {java.io.PrintStream f = getErrorStream ();
    if (f==null) f = System.err;
    return (f);
    }
  final public void log(String msg)
    {
    err().println(fmtT()+" "+appName+" "+prefix+msg);
    }
  final public void err(String msg)
    {
    log(msg);
    }
  final public void log (String msg, Object ining)
    {
    log(fmt(msg,ining));
    }
  final public void log (Throwable e)
    {
    ex(e);
    }
  final public void ex (Throwable e)
    {
    java.io.PrintStream e0 = err();
    // Each throwable in the cause chain prints three lines: its toString, its top stack frame (or
    // a placeholder when there is none) and its message.
    while (e != null)
      {
      String head = e.toString();
      String ver = "stack trace missing";
      String mm = e.getMessage();
      StackTraceElement trace[] = e.getStackTrace();
      if (trace.length >0)
        { StackTraceElement f = trace[0];
        ver = f.toString();
        }
      e0.println(fmtT()+" "+appName+" "+prefix+head);
      e0.println("   " + ver);
      e0.println("   " + mm);
      e = e.getCause();
      }
    }

  /**
   * fmt("x", new Object[]{1,"a"}) gives "x  [1] [a]", with two spaces. A primitive array such as
   * int[]{1,2} goes through the matching Arrays.toString overload by reflection and gives "x [1,
   * 2]".
   */
  public static final String fmt(String pre,Object whatObj)
    {String what=null;
    if (whatObj == null)
      return(pre+" "+whatObj);
    if (whatObj instanceof Object[])
      { 
      Object[] xx = (Object[])whatObj;
      {
      StringBuilder xms = new StringBuilder();
      for (int i=0;i<xx.length;i++)
        xms.append(" ["+xx[i]+"]");
      what=xms.toString();
      }
      return(pre+" "+what);
      }
    else if  (whatObj.getClass().isArray())
      try { Class[] prmt = { whatObj.getClass()};
            Object[] args = { whatObj};
          what=(String)Arrays.class.getMethod("toString",prmt).invoke (null,args);
          }
      catch (Exception e)
        { e.printStackTrace();
        what = whatObj.toString();}
    else what = whatObj.toString();
    return(pre+" "+what);
    }
  /**
   * The shared SimpleDateFormat is not thread-safe, so calls are serialized on it.
   */
  final public static String fmtT()
    { synchronized (dateFormat) {return(dateFormat.format(new Date()));}
    }
  }
