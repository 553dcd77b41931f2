package frank.lib;

import java.nio.file.Path;
import java.nio.file.Paths;

public class CurrentContext
  {
  private final static CurrentContext ICH = new CurrentContext();
  
  public static CurrentContext context () { return(ICH); }
  
  private CurrentContext ()
    {
    } 
  public CurrentContext setwd (Path nwd)
    {
    return this;
    } 
  public Path getwd ()
    {
    return Paths.get(System.getProperty("user.dir"));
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
