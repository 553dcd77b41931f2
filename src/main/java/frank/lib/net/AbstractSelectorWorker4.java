/*
 * Base for SelectorWorker4 implementations in which every event handler throws
 * UnsupportedOperationException until a subclass overrides it, and doPoll returns true without
 * doing anything. The checkKey helpers let subclasses assert that a key, and optionally the
 * calling thread, are the exact instances they expect.
 */
package frank.lib.net;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

public abstract class AbstractSelectorWorker4 implements SelectorWorker4{
	
	
	
	protected void checkKey(SelectionKey ikey,SelectionKey akey){
		if(akey!=ikey) throw new RuntimeException("bad key");
	}
	/**
	 * Compares by reference and throws RuntimeException on the first mismatch, so the subclass
	 * must have recorded its key and owning thread beforehand.
	 */
	protected void checkKey(SelectionKey ikey,SelectionKey akey,Thread icur){
		if(akey!=ikey) throw new RuntimeException("bad key");
		if(icur!=Thread.currentThread()) throw new RuntimeException("thread mismatch");
	}
	
	public boolean doReadEvent(SelectionKey key){
		throw new UnsupportedOperationException();
	}

	public boolean doWriteEvent(SelectionKey key){
		throw new UnsupportedOperationException();
	}

	public boolean doAcceptEvent(SelectionKey key){
		throw new UnsupportedOperationException();
	}

	public boolean doConnectEvent(SelectionKey key){
		throw new UnsupportedOperationException();
	}

	public boolean doNewConnection(SelectionKey key,ByteBuffer attach){
		throw new UnsupportedOperationException();
	}
	
	
	public boolean doPoll(SelectionKey key){
		return true;
	}
	

	
	
}
