/*
 * Runs one NIO selector loop on its own thread and hands each ready key to handler methods on the
 * key's attachment, which are looked up by name through reflection. Other threads submit commands
 * through cmd(); each command is queued, the selector is woken, and the caller blocks until the
 * loop thread fills in its result. Every few seconds each attachment is polled, and a false answer
 * closes its channel. start() must run first, or queued commands never complete. Any exception
 * that escapes the loop ends it and closes the selector.
 */
package frank.lib.net;

import frank.lib.ConcurrentObject;
import frank.lib.IoLib;
import frank.lib.Log;
import frank.lib.SysReflect;

import java.net.StandardSocketOptions;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class
SelectorExecuter4
{
	final Log SLOG = new Log(getClass());	

	/**
	 * Empty array handed to toArray, so a correctly sized array is allocated on each call.
	 */
	static final SelectionKey[] SKSK = new SelectionKey[0];

	protected long POLL_TIME_MS = 5000; 
	/**
	 * Counts loop passes since the last poll; doPoll logs it when above 100 and it is then reset.
	 */
	protected long LAST_EVENT_COUNT = 0; 

	protected Selector SEL = null;
	protected ConcurrentLinkedQueue<Cmd> CMDQ = new ConcurrentLinkedQueue<>();
	/**
	 * Key snapshot, refreshed only by doPoll and read by other threads through getKeys.
	 */
	protected ConcurrentObject<SelectionKey[]> KK = new ConcurrentObject<>(new SelectionKey[0]);
	protected ConcurrentObject<Thread> TH = new ConcurrentObject<>();

	public
	SelectorExecuter4 ()
	{
		try
		{
			SEL = Selector.open();
		}
		catch(Exception e)
		{
			SLOG.ex(e);
			// Without a selector the whole JVM exits.
			System.exit(1);
		}
	}
	
	public Selector 
	getSelector ()
	{
		return SEL;
	}		

	public SelectionKey[] 
	getKeys ()
	{
		return KK.get();
	}		

	public Thread 
	getThread ()
	{
		return TH.get();
	}
	
	// ----------------------------------------------- COMMANDS ------------------------------------------------
	
	// irgendeine Methode aus einem anderen Thread mit Result-Check-Moeglichkeit 
	abstract 
	class 
	Cmd
	{
		Object RESULT = null;

		abstract void doCommand ();

		/**
		 * wait() releases this monitor so that doCommand, synchronized on the same instance, can
		 * set RESULT and call notifyAll; the loop repeats the wait while RESULT is still null.
		 */
		public synchronized Object 
		reqCommand ()
		{
			CMDQ.add(this);
			SEL.wakeup();
			try
			{
				while(RESULT == null)
				{
					wait();
				}
			}
			catch(InterruptedException e)
			{
				SLOG.ex(e);
				// If interrupted, RESULT becomes the InterruptedException.
				CMDQ.remove(this); // nicht mehr ausfuehren
				RESULT = e;
			}
			return RESULT;
		}
	} // C M D


	/**
	 * Returns either a SelectionKey or the Exception that was caught, so callers must check the
	 * type; "register" expects a SelectableChannel in O[0], and any other name throws.
	 */
	public Object 
	cmd (String cmd,Object ... O)
	{
		if(cmd.equals("register"))
		{
			return new Register((SelectableChannel) O[0]) . reqCommand();
		}
		if(cmd.equals("new-socket"))
		{
			return new NewSocket () . reqCommand();
		}
		throw new IllegalArgumentException();
	}

	// ---------------------------------------------------- CMDS ------------------------------------------------
	
	class 
	Register
	extends Cmd
	{
		SelectableChannel CHN = null;

		Register (SelectableChannel c) { super(); CHN = c; }

		synchronized void doCommand ()
		{
			try
			{
				// With interest ops 0 the key is never selected until its owner sets interest ops.
				RESULT = CHN.register(SEL,0);
			}
			catch(Exception e)
			{
				SLOG.ex(e); RESULT = e;
			}
			notifyAll();
		}

	} // R E G I S T E R


	class 
	NewSocket
	extends Cmd
	{
		NewSocket () { super(); }

		synchronized void doCommand ()
		{
			SLOG.log("doCommand.new-socket");
			try
			{
				SocketChannel x = SocketChannel.open();
				// Only a non-blocking channel can be registered with a selector.
				x.configureBlocking(false);
				x.setOption(StandardSocketOptions.SO_KEEPALIVE,true);
				RESULT = x.register(SEL,0);
			}
			catch(Exception e)
			{
				SLOG.ex(e); RESULT = e;
			}
			notifyAll();
		}

	} // N E W - S O C K E T
	
	// --------------------------------------------------- THREAD --------------------------------------------------
	public SelectorExecuter4 
	start ()
	{
		Thread th = new Thread(getClass().getSimpleName())
		{
			public void run () { exec(); }
		};
		// A non-null answer is treated as already started, and the new thread is discarded.
		if(TH.setIfAbsent(th) != null)
		{
			SLOG.log("alreday started");
			return null;
		}
		th.start();
		return this;
	} // S T A R T
	
	private void
	exec ()
	{
		long TS0 = System.currentTimeMillis();
		while(true)
		{
			String stage = "begin";
			try
			{
				// The one-second timeout lets polling and the command drain run without events;
				// wakeup() from reqCommand ends the wait early.
				SEL.select(1000);

				LAST_EVENT_COUNT++;

				Set<SelectionKey> E = SEL.selectedKeys();	
				SelectionKey[] KK = E.toArray(SKSK);
				// The selected set must be cleared, or handled keys would stay in it.
				E.clear();
				stage = "vor-doKey";
				for(int i=0;i<KK.length;i++)
				{
					SelectionKey key = KK[i];
					doKey(key);
				}

				long TS1 = System.currentTimeMillis();
				// With TS0 at 0 and POLL_TIME_MS at 5000, the first poll runs after a select
				// returns past 5000 ms.
				if(TS1-TS0 > POLL_TIME_MS)
				{
					TS0 = TS1;
					doPoll();
					LAST_EVENT_COUNT = 0;
				}				

				tryCommand();
			}
			catch(Exception e)
			{
				SLOG.ex(e);
				SLOG.log("############# -> break nach: " + stage);
				break;
			}
		}
		
		IoLib.close(SEL);
	} // E X E C
	
	void close (SelectionKey key)
	{
		IoLib.close(key.channel());	// + cancel
	}
	
	/**
	 * Handles only the first matching op: for readyOps READ|WRITE, only doRead runs, and write is
	 * picked up again on the next select. A false result closes the channel, and readyOps with
	 * none of these ops throws, which ends the loop.
	 */
	void doKey (SelectionKey key)
	{
		int ops = key.readyOps();

		if( (ops&SelectionKey.OP_READ) == SelectionKey.OP_READ)
		{
			if( ! doRead(key) )
				close (key);
			return;
		}
		if( (ops&SelectionKey.OP_WRITE) == SelectionKey.OP_WRITE)
		{
			if( ! doWrite(key) )
				close (key);
			return;
		}
		if( (ops&SelectionKey.OP_ACCEPT) == SelectionKey.OP_ACCEPT)
		{
			if( ! doAccept(key) )
				close (key);
			return;
		}
		if( (ops&SelectionKey.OP_CONNECT) == SelectionKey.OP_CONNECT)
		{
			if( ! doConnect(key) )
				close (key);
			return;
		}
		SLOG.log("####### unexpected ops=" + ops);
		throw new IllegalStateException("ops == " + ops);
	}

	void 
	doPoll ()
	{
		SelectionKey[] KK = SEL.keys().toArray(SKSK);
		this.KK.set(KK);
		if(LAST_EVENT_COUNT > 100 || KK.length > 50) 
			SLOG.log("do-poll.kk-n=" + KK.length + " LAST_EVENT_COUNT=" + LAST_EVENT_COUNT);
		for(int i=0;i<KK.length;i++)
		{
			SelectionKey K = KK[i];
			Object w = K.attachment();
			if(w == null)
			{
				continue;
			}
			try
			{
				// The attachment needs a public doPoll(SelectionKey) that returns boolean; a
				// reflection failure is only logged and leaves the key open.
				if(!  (boolean)(w.getClass().getMethod("doPoll",SelectionKey.class) . invoke(w,K)))
				{
					close(K);
				}
			}
			catch(Exception e)
			{
				SLOG.ex(e);
			}
		}
		if(KK.length == 0)
		{
			SLOG.log("############################## wait 100ms for register");
			// With no keys registered, sleeps 100 ms.
			SysReflect.sleep(100);
		}
	}
	void
	tryCommand ()
	{
		while(true)
		{
			Cmd cmd = CMDQ.poll();
			if(cmd == null)
				break;
			// Runs on the loop thread, after the events and the poll.
			cmd.doCommand();
		}
	} // T R Y - C O M M A N D

	boolean 
	doRead (SelectionKey key)
	{
		try
		{
			Object w = key.attachment();
			// A null attachment or a missing method throws, is logged, returns false, and doKey
			// then closes the channel; doWrite, doAccept and doConnect follow the same pattern.
			return ((boolean)(w.getClass().getMethod("doReadEvent",SelectionKey.class) . invoke(w,key)));
		}
		catch(Exception e)
		{
			SLOG.ex(e);
			return false;
		}
	}

	boolean 
	doWrite (SelectionKey key)
	{
		try
		{
			Object w = key.attachment();
			return ((boolean)(w.getClass().getMethod("doWriteEvent",SelectionKey.class) . invoke(w,key)));
		}
		catch(Exception e)
		{
			SLOG.ex(e);
			return false;
		}
	}
	
	boolean 
	doAccept (SelectionKey key)
	{
		try
		{
			Object w = key.attachment();
			return ((boolean)(w.getClass().getMethod("doAcceptEvent",SelectionKey.class) . invoke(w,key)));
		}
		catch(Exception e)
		{
			SLOG.ex(e);
			return false;
		}
	}
	boolean 
	doConnect (SelectionKey key)
	{
		try
		{
			Object w = key.attachment();
			return ((boolean)(w.getClass().getMethod("doConnectEvent",SelectionKey.class) . invoke(w,key)));
		}
		catch(Exception e)
		{
			SLOG.ex(e);
			return false;
		}
	}

} // S E L E C T O R - E X E C U T E R 4
