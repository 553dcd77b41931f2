package frank.lib.net;

import frank.lib.Log;

import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Command Features using the Selector instead of the LBQ.poll
 *
 */
public class SelectorCommandPipe extends LinkedBlockingQueue{
	static final Class SCL=SelectorCommandPipe.class;
	static final Log SLOG=new Log(SCL);

	public Pipe P=null;
	ByteBuffer XB=null;
	public SelectionKey KEY=null;

	ByteBuffer RB=ByteBuffer.allocate(1);

	/**
	 * Creates a Selector pipe and adds the source channel to an existing selector, with an attached object
	 * @param selector
	 * @param attachment
	 */
	public SelectorCommandPipe(Selector selector,Object attachment){
		try{
			XB=ByteBuffer.wrap(new byte[]{'c'});
			P=Pipe.open();
			P.source().configureBlocking(false);
			KEY=P.source().register(selector,SelectionKey.OP_READ,attachment);
		}catch(Exception ee){
			ee.printStackTrace();
			throw new Error(ee);
		}
	}

	/**
	 * Adds the command to the queue and signals it through the pipe
	 */
	public boolean add(Object icmd){
		super.add(icmd);
		synchronized(P){
			try{
				XB.position(0);
				P.sink().write(XB);
				return true;
			}catch(Exception e){
				SLOG.ex(e);
				return false;
			}
		}
	}

	/**
	 * Reads a signal byte from the Pipe and returns the next queued command. Should be placed in the selector loop.
	 */
	public Object poll(){
		try{
			RB.position(0);
			P.source().read(RB);
			return super.poll();
		}catch(Exception ee){
			ee.printStackTrace();
			throw new Error(ee);
		}
	}


}
