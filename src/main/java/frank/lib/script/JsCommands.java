/*
 * Gives scripts a small command set for reading and writing files, looking up arguments and
 * reaching console streams, with paths resolved against the current context's working directory.
 * save and load first clear EX and P, then record the resolved path in P. load leaves the bytes it
 * read in BB, which asString and asDocument then convert, so those calls only make sense after a
 * load on the same instance. Failures are stored in EX, logged, and passed to HND, or rethrown
 * wrapped when HND is null. Arguments come from the per-thread array AA.
 */
package frank.lib.script;

import frank.lib.CurrentContext;
import frank.lib.Log;
import frank.lib.Xml100Lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.w3c.dom.Document;

public class 
JsCommands
{
	public static final Class SCL = JsCommands.class;
	public static final Log SLOG = new Log (SCL);
	
	public static final ThreadLocal<String[]> AA = new ThreadLocal<>();
	
	public byte[] BB = null;
	public java.lang.Exception EX = null;
	public Thread.UncaughtExceptionHandler HND = 
		new Thread.UncaughtExceptionHandler ()
		{
			public void uncaughtException(Thread t, Throwable e)
			{
				SLOG.ex(e);
			}
		};
	public Path P = null;
	public CurrentContext CCX = CurrentContext.context();
	
	// function EX()
	public Exception 
	EX ()
	{
		// Hands back the last recorded failure and clears it, so a second call returns null until
		// another failure occurs.
		Exception x = EX; EX = null; return x;
	}
	private void
	ex (Exception e)
	{
		EX = e; SLOG.ex(e);
		if(HND == null)
			throw new RuntimeException(e);
		HND.uncaughtException(Thread.currentThread(),e);
	}

	//function hnd(handler)
	public JsCommands 
	hnd (Thread.UncaughtExceptionHandler x)
	{
		HND = x;
		return this;
	}
	
	//function save(path,str)
	public boolean 
	save (String path,String s)
	{
		EX = null;
		P = null;
		try
		{
			// getBytes uses the platform default charset, matching the default that asString
			// decodes with.
			InputStream is = new ByteArrayInputStream(s.getBytes());
			P = CCX.getwd().resolve(path).normalize();
			Files.copy(is,P,StandardCopyOption.REPLACE_EXISTING);
			return true;
		}
		catch(Exception e) { ex(e); }
		return false;
	} // - S A V E
	
	// function load(..path)
	public JsCommands 
	load (String ... path)
	{
		EX = null;
		P = null;
		BB = null;
		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// An empty argument list fails here and is reported through ex; each later part
			// resolves against the previous result, so an absolute part replaces what came before.
			Path p = CCX.getwd().resolve(path[0]);
			for(int i=1;i<path.length;i++)
				p = p.resolve(path[i]);
			P = p.normalize();
			Files.copy(P,os);
			BB = os.toByteArray();
		}
		catch(Exception e) { ex(e); }
		return this;
	} // - L O A D

	//function asString()
	public String 
	asString ()
	{
		return BB==null ? null : new String(BB);
	}

	//function asDocument()
	public Document 
	asDocument ()
	{
		return BB==null ? null : Xml100Lib.newDocument(BB);
	}

	//function pwd()
	public String 
	pwd ()
	{
		return CCX.getwd().toString();
	}

	//function getargs()
	public String[] 
	getargs ()
	{
		return AA.get();
	}

	//function getarg(i,dflt)
	public String
	getarg (int i,String dflt)
	{
		String[] x = AA.get();
		if(x == null)
			return dflt;
		// An index past the end falls back to dflt, e.g. i=2 with two arguments returns dflt.
		if(i < x.length)
			return x[i];
		return dflt;
	}
	
	//function cd(path)
	public JsCommands
	cd (String path)
	{
		// The new directory is resolved relative to the current one and stored without
		// normalizing.
		Path x = CCX.getwd().resolve(path);
		CCX.setwd(x);
		return this;
	}

	//function rm(file)
	public boolean 
	rm (File f)
	{
		return f.delete();
	}

	//function STDIN()
	public InputStream 
	STDIN ()
	{
		return CCX.in();
	}
	
	//function STDOUT()
	public PrintStream 
	STDOUT ()
	{
		return CCX.out();
	}

	//function STDERR()
	public PrintStream 
	STDERR ()
	{
		return CCX.err();
	}

} // J S - C O M M A N D S
