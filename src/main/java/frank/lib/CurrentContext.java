/*
 * A single shared instance holds a working directory, starting from the user.dir system property
 * and replaceable through setwd, and hands out the standard input, output and error streams.
 */
package frank.lib;

import java.nio.file.Path;
import java.nio.file.Paths;

public class CurrentContext
  {
  private final static CurrentContext ICH = new CurrentContext();
  
  public static CurrentContext context () { return(ICH); }
  
  private Path WD = Paths.get(System.getProperty("user.dir"));
  
  private CurrentContext ()
    {
    } 
  /**
   * Returns this so a getwd call can be chained directly.
   */
  public CurrentContext setwd (Path nwd)
    {
    WD = nwd;
    return this;
    } 
  public Path getwd ()
    {
    return WD;
    } 
  public java.io.InputStream in ()
    {return(System.in);
    }
  public java.io.PrintStream out ()
    {return(System.out);
    }
  public java.io.PrintStream err ()
    {return(System.err);
    }
  }
