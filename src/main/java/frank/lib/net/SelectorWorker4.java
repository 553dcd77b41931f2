package frank.lib.net;

import java.nio.channels.SelectionKey;

public interface
SelectorWorker4
extends SelectorWorker3
{
	// ----------------------- Accept-Worker ----------------------------------------------
	public boolean doAcceptEvent (SelectionKey key);

	public boolean doConnectEvent (SelectionKey key);

} // S E L E C T O R - W O R K E R
