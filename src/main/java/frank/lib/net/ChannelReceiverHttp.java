/*
 * Reads HTTP-framed messages from a non-blocking channel. The header is read one byte at a time
 * until a blank line ends it, then HttpObject parses it, and the body is read in bulk into a
 * buffer sized header plus content length. RBB, IN_HEADER and HO keep their state between read
 * events, so a partial read resumes where it stopped. A finished message is delivered through the
 * out array (H1). The SelectionKey variant also puts its map on Q, or Closeable.class when the
 * channel ends.
 */
package frank.lib.net;

import frank.lib.HttpObject;
import frank.lib.Log;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.util.Arrays;
import java.util.Queue;

public class ChannelReceiverHttp{
	static final Class SCL=ChannelReceiverHttp.class;
	static final Log SLOG=new Log(SCL);

	public static final byte CR=0x0d;
	public static final byte NL=0x0a;


	/**
	 * BSIZEH caps the header bytes and BSIZED caps header plus body; going over either limit makes
	 * the read return false.
	 */
	int BSIZEH=8192;
	int BSIZED=320000;

	ByteBuffer RB1=ByteBuffer.allocate(1); // used by the parser in header mode, 1 byte flow

	boolean IN_HEADER=true;

	ByteBuffer RBB=null;
	HttpObject HO=null;

	/**
	 * A one-slot array that serves as the out-parameter holding the last completed message.
	 */
	HttpObject[] H1={null};

	public long COUNT=0;
	
	
	public Queue Q=null;

	public ChannelReceiverHttp(){
	}


	public ChannelReceiverHttp(int isizeh,int isized){
		if(isizeh>0) BSIZEH=isizeh;
		if(isized>0) BSIZED=isized;
	}

	/**
	 * Preloads bytes already taken from the stream. The end of the header is only tested as each
	 * further byte arrives, and ilen must fit in BSIZEH.
	 */
	public ChannelReceiverHttp copyin(byte[] ibuf,int ioff,int ilen){
		IN_HEADER=true;
		RBB=ByteBuffer.allocate(BSIZEH);
		RBB.put(ibuf,ioff,ilen);
		return this;
	}
	
	public ChannelReceiverHttp queue(Queue iq){
		Q=iq;
		return this;
	}
	
	public HttpObject H1(){
		return H1[0];
	}

	protected boolean dataReceived(SelectionKey key){
		if(Q!=null) Q.add(H1[0].asMap());
		return true;
	}
	
	public boolean doPoll(SelectionKey key){
		return true;
	}

	
	public boolean doReadEvent(SelectionKey key){
		boolean fres=doReadEvent((ReadableByteChannel) key.channel(),H1);
		if(fres){
			// true with H1[0] null means the channel simply has no more data for now.
			if(H1[0]!=null) return dataReceived(key);
		}else if(Q!=null) Q.add(Closeable.class);
		return fres;
	}
	
	
	public boolean readChannel(ReadableByteChannel rbb){
		return doReadEvent(rbb,H1);
	}
	
	

	/**
	 * Returns true when a message is complete (out[0] set) or when no data is available yet. It
	 * returns false on end of stream, an I/O error, a bad header or an oversize message.
	 */
	public boolean doReadEvent(ReadableByteChannel channel,HttpObject[] out){
		try{
			out[0]=null;
			if(RBB==null){
				IN_HEADER=true;
				RBB=ByteBuffer.allocate(BSIZEH);
			}
			byte[] rbc=RBB.array();
			for(;;){
				if(IN_HEADER){
					RB1.position(0);
					int rlen1=channel.read(RB1);
					if(rlen1==0) return true;
					if(rlen1!=1) return false;
					RBB.put(RB1.get(0)); // move byte read from RB1 to RBB
					int rpos=RBB.position();
					if(rpos<2) continue;
					// test the 2 cases for being at the end of header (NL+NL, CR+NL+CR+NL)
					if(rbc[rpos-1]==NL){
						if(rbc[rpos-2]==NL){
							if(!headerFini(out)) return false;
							// A null out[0] means a body is still pending, and headerFini has
							// switched to bulk mode.
							if(out[0]==null) continue;
							return true;
						}else if(rpos>=4 && rbc[rpos-2]==CR && rbc[rpos-3]==NL && rbc[rpos-4]==CR){
							if(!headerFini(out)) return false;
							if(out[0]==null) continue;
							return true;
						}
					}
					continue;
				}
				// RBB's limit equals HL+CL, so a read never takes bytes that belong to the next
				// message.
				int rbytes=channel.read(RBB);
				if(rbytes<0) return false;
				if(rbytes==0) return true;
				// hitting end of RBB here
				if(RBB.position()==RBB.limit()){
					out[0]=HO;
					COUNT+=HO.BB.length;
					gotoHeader(); // setup for next packet HDR
					return true;
				}
			}

		}catch(EOFException ee){
			return false;

		}catch(IOException ioe){
			return false;

		}catch(Exception ee){
			SLOG.ex(ee);
			return false;
		}
	}



	private void gotoHeader(){
		IN_HEADER=true;
		RBB=null;
		HO=null;
	}

	
	/**
	 * With HL=100 and CL=50, BB is 150 bytes long, its first 100 bytes are the header, and reading
	 * resumes at position 100 for the 50 body bytes.
	 */
	private boolean headerFini(HttpObject[] out){
		byte[] rbb2=RBB.array();
		int rlen=RBB.position();
		HO=new HttpObject();
		if(!HO.parseHeader(rbb2,0,rlen)) return false;
		int rlen3=HO.HL+HO.CL;
		if(rlen3>BSIZED) throw new BufferOverflowException();
		HO.BB=Arrays.copyOf(rbb2,rlen3);
		if(HO.CL<1){
			out[0]=HO;
			gotoHeader(); // setup for next packet HDR
			return true;
		}
		IN_HEADER=false;
		RBB=ByteBuffer.wrap(HO.BB);
		RBB.position(HO.HL);
		return true;
	}
		

}
