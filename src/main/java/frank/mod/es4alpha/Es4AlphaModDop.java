package frank.mod.es4alpha;

import frank.lib.HttpObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Modul class for the DOP outputs of the Es4alpha server.
 *
 */
public final class Es4AlphaModDop extends Es4AlphaModul {
	/**
	 * Method for the creation of the input side access to the server. Using
	 * this method to create a memory persistent instance of the
	 * Es4AlphaModDop.
	 * 
	 * @param name
	 *            the id the module is registered with.
	 * @param srv
	 *            the server the module is registered at.
	 * @return the finally constructed and initialized
	 *         {@linkplain Es4AlphaModDop} instance.
	 */

	static public Es4AlphaModDop getDop(String name, Es4AlphaServer srv) {
		return (Es4AlphaModDop) srv.register(name, new Es4AlphaModDop(name, srv));
	}

	
	protected Es4AlphaModDop(String name, Es4AlphaServer srv) {
		super(name, srv);
	}
	
	

	/** AK listener to handle changes of open close of the connection */
	public Es4AlphaModDop addStatusListener(Es4AlphaStatusListener oAKL, boolean swing) {
		_addStatusListener(oAKL, swing);
		return this;
	}

	/** listener to handle the responses of the module */
	public Es4AlphaModDop setResponseListener(Listener oAKL, boolean swing) {
		_setResponseListener(oAKL, swing);
		return this;
	}
	
	/**
	 * send the given document to the module.
	 * 
	 * @param doc
	 *            the document to be sent.
	 * @return this instance of Es4AlphaModDop
	 */
	public Es4AlphaModDop send(Document doc) {
		write(doc);
		return this;
	}

	/**
	 * send the document of the Es4AlphaDopRequest to the module.
	 * 
	 * @param ls
	 *            the request to be sent.
	 * @return this instance of Es4AlphaModDop
	 */
	public Es4AlphaModDop send(Es4AlphaDopRequest ls) {
		write(ls.DOC);
		return this;
	}

	/**
	 * This module has no event listener; every Event is a response built from a dop-request
	 * element.
	 */
	public class Event extends Es4AlphaModulEvent {
		Event(Es4AlphaModDop mod, Listener oAKL, Element e1) {
			super(mod, oAKL, e1);
		}

		public void run() {
			((Listener) L).dopResponseReceived(this);
		}
	}

	public interface Listener {
		void dopResponseReceived(Event event);
	}

	protected void serverRead(Document doc, HttpObject head) {

		SRV.checkThread();
		// only responses to a dop-request are handled

		Element E0 = doc.getDocumentElement();
		String nodeName = E0.getNodeName();
		String eventFunc = E0.getAttribute("func");
		// The cast requires the root's first child to be an Element.
		Element E1= (Element)E0.getFirstChild();


		// Only a dest root with func="DOP" whose first child is a dop-request element is
		// dispatched; any other document is dropped without notice.
		if (nodeName.equals("dest") && eventFunc.equals("DOP") && E1.getNodeName().equals("dop-request")) {

			Object o[] = L_AK.get();
			// Slot 0 holds the listener and slot 1 the Boolean swing flag; with no response
			// listener set the response is dropped.
			if (o[0] instanceof Listener) {
				S.submit(new Event(this, (Listener) o[0], E1), ((Boolean) o[1]).booleanValue());
			}
		}
	}
}
