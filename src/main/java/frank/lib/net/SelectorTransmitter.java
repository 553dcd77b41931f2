package frank.lib.net;

import frank.lib.Log;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;

/*
 *		Sendet die Bytes asynchron
 *		      - zuvor im Speicher gebaut. oder
 *	        - durch Daisychain von Buffers - die z.B. aus einem File gelesen werden.
 *
 */
public class
SelectorTransmitter
{
	static final Class SCL = SelectorTransmitter.class;
	static final Log SLOG = new Log(SCL);	

	ArrayList<ByteBuffer> VX = new ArrayList<>();
	ByteBuffer XB = null;

	public long COUNT = 0; 
	

	public SelectorTransmitter 
	write (SelectionKey key,byte[] ... B)
	{
		return write (key,false,B);
	}

	public synchronized SelectorTransmitter 
	write (SelectionKey key,boolean wakeup,byte[] ... B)
	{
		if(!key.isValid())
		{
			return null;
		}
		for(int i=0;i<B.length;i++)
		{
			byte[] b = B[i];
			_write(b,0,b.length);
		}
		startKey(key);
		if(wakeup)
			key.selector().wakeup();
		return this;
	} // W R I T E

	public synchronized SelectorTransmitter 
	write (SelectionKey key,boolean wakeup,byte[] B,int pos,int len)
	{
		if(!key.isValid())
		{
			return null;
		}
		if(len == 0)
			return this;
		_write(B,pos,len);
		startKey(key);
		if(wakeup)
			key.selector().wakeup();
		return this;
	} // W R I T E

	public synchronized SelectorTransmitter
	write (SelectionKey key,boolean wakeup,ByteBuffer ... BB)
	{
		if(!key.isValid())
		{
			return null;
		}
		for(int i=0;i<BB.length;i++)
		{
			ByteBuffer bb = BB[i];
			int n = bb.limit() - bb.position();
			if(n < 1) continue;

			COUNT += n;
			VX.add(bb);
		}
		startKey(key);
		if(wakeup)
			key.selector().wakeup();
		return this;
	} // W R I T E


	private void 
	_write (byte[] B,int pos,int len)
	{
		if(B.length == 0)
			return;	// nix zu tun

		COUNT += len; 
		VX.add(ByteBuffer.wrap(B,pos,len));
	} // -- W R I T E

	public synchronized boolean
	doWriteEvent (SelectionKey key) 
	{
		if(!key.isValid())
			return false;
		try
		{
			while(true)
			{
				if(XB == null)
				{
					if(VX.size() < 1)
					{
						stopKey(key);
						break;
					}
					XB = VX.remove(0);
				}
				WritableByteChannel ch = (WritableByteChannel) key.channel();
				int N = ch.write(XB);
				if(N < 1) 
					return false;
				if(XB.position() == XB.limit())
				{
					XB = null;
				}
				return true;
			}
		}
		catch(Exception e)
		{
			SLOG.ex(e);
			return false;
		}
		return true;
	} // D O - W R I T E - E V E N T

	private void
	startKey (SelectionKey key)
	{
		key.interestOps(key.interestOps()|SelectionKey.OP_WRITE);
	}

	private void 
	stopKey (SelectionKey key)
	{
		key.interestOps(key.interestOps()&~SelectionKey.OP_WRITE);
	}

} // S E L E C T O R - T R A N S M I T T E R
