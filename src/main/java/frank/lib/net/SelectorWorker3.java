package frank.lib.net;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;

public interface
SelectorWorker3
{
	// ----------------------- Read-Worker ----------------------------------------------
	public boolean doPoll (SelectionKey key);
	public boolean doReadEvent (SelectionKey key);
	public boolean doNewConnection (SelectionKey key,ByteBuffer BB);
	public boolean doWriteEvent(SelectionKey key);
	
} // S E L E C T O R - W O R K E R
