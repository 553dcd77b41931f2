/*
 * Opens non-blocking client TCP sockets on a selector and completes pending connects. newSocket
 * registers for OP_CONNECT before connecting, and interest switches to OP_READ once the connect
 * finishes, either immediately or later in doConnectEvent. ST records the connect state shared by
 * both, so one instance tracks only its latest socket.
 */
package frank.lib.net;

import frank.lib.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class SelectorConnectWorker{
	static final Class SCL=SelectorConnectWorker.class;
	static final Log SLOG=new Log(SCL);

	boolean ST=false;



	public boolean doConnectEvent(SelectionKey key){
		try{
			SocketChannel sc=(SocketChannel)key.channel();
			// finishConnect returns false while still pending; the key then stays on OP_CONNECT,
			// and true tells the caller to keep it.
			ST=sc.finishConnect();
			if(ST) key.interestOps(SelectionKey.OP_READ); 
			return true;

		}catch(IOException ioe){
			SLOG.ex(ioe);
			return false;
		}
	}

	public boolean isConnected(){
		return ST;
	}


	public SelectionKey newSocket(String iaddr,int iport,Selector sel,Object atch){
		ST=false;
		try{
			SocketChannel sc=SocketChannel.open();
			sc.configureBlocking(false);
			sc.setOption(StandardSocketOptions.SO_KEEPALIVE,true);
			// Registering first lets a connect that does not finish at once complete through
			// doConnectEvent.
			SelectionKey rsk=sc.register(sel,SelectionKey.OP_CONNECT,atch);
			ST=sc.connect(new InetSocketAddress(iaddr,iport));
			if(ST) rsk.interestOps(SelectionKey.OP_READ);
			return rsk;
		}catch(IOException ioe){
			SLOG.ex(ioe);
			// On any IOException, null is returned and ST stays false.
			return null;
		}
	}




}
