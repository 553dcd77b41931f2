package frank.mod.es4alpha;

import frank.lib.HttpObject;
import frank.lib.SysFmt;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Modul class for the DIP switches of the Es4alpha server.
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;event sa="4" type="dip-change"&gt;
 * 	&lt;log i="8" c="2"/&gt;
 * 	&lt;dip st="on" nr="1"/&gt;
 * 	
 * 	&lt; response&gt; &lt; dip nr="1" stat="on"/&gt;
 * 	&lt; module nr="8" serialnumber="00-00-00-00-00-00"/&gt; &lt; log/&gt;
 * 	&lt; alarm/&gt; 
 *      &lt; response/&gt;
 * 
 * &lt; event/&gt;
 * </pre>
 *
 */
public final class Es4AlphaModDip extends Es4AlphaModul
{	
	/**
	 * Method for the creation of the input side access to the server. Using
	 * this method to create a memory persistent instance of the
	 * Es4AlphaModDip.
	 * 
	 * @param name
	 *            the id the module is registered with.
	 * @param srv
	 *            the server the module is registered at.
	 * @return the finally constructed and initialized
	 *         {@linkplain Es4AlphaModDip} instance.
	 */

	static public Es4AlphaModDip getDip(String name, Es4AlphaServer srv)
	{
		// The cast requires the object that register hands back under this name to be an
		// Es4AlphaModDip; any other class throws ClassCastException.
		return (Es4AlphaModDip) srv.register(name, new Es4AlphaModDip(name, srv));
	}

	
	protected Es4AlphaModDip(String name, Es4AlphaServer srv)
	{
		super(name, srv);
	}


	/** AK listener to handle changes of open close of the connection */
	public Es4AlphaModDip addStatusListener(Es4AlphaStatusListener oAKL, boolean swing)
	{
		_addStatusListener(oAKL, swing);
		return this;
	}

	public Es4AlphaModDip setResponseListener(Listener oAKL, boolean swing)
	{
		_setResponseListener(oAKL, swing);
		return this;
	}
	
	/**
	 * This listener gets only dip-change events; every other document goes to the response
	 * listener.
	 */
	public Es4AlphaModDip setEventListener(Listener oAKL, boolean swing)
	{
		_setEventListener(oAKL, swing);
		return this;
	}

	public Es4AlphaModDip send(Es4AlphaDipRequest ls)
	{
		write(ls.DOC);
		return this;
	}

	
	public class Event extends Es4AlphaModulEvent
	{
		Event(Es4AlphaModDip mod, Listener oAKL, Element e1)
		{
			super(mod, oAKL, e1);
		}

		public void run()
		{
			((Listener)L).dipChangeReceived(this);
		}

        /**
         * get the number of the changed dip switch.
         *
         * @return the nr attribute of a dip-change event,
         *         returns -1 on error
         */
        public int getNr ()
        {
            String sEventType = getEventType();
            // Response documents carry another type, so they yield -1 here rather than a switch
            // number.
            if (sEventType == null || !sEventType.equals("dip-change")) {
                return -1;
            }
            return SysFmt.parse(E1.getAttribute("nr"), -1);
        }

        /**
         * get the state of the dip switch
         * <pre/>
         * @return true if it is switch on, false if it is switched of
         */
        
        public boolean isOn ()
        {
            String sEventType = getEventType();
            if (sEventType == null || !sEventType.equals("dip-change")) {
                return false;
            }
            // Only the exact, case-sensitive value "on" counts; a missing st attribute reads as an
            // empty string and gives false.
            return E1.getAttribute("st").equals("on");
        }
    }

	public interface Listener
	{
		void dipChangeReceived(Event event) ;
	}
	
	
	protected void serverRead(Document doc, HttpObject head)
	{
		SRV.checkThread();

		// modus:
		// <event sa="4" type="dip-change">
		// everything else is handed to the response listener.

		Element E0 = doc.getDocumentElement();
		String nodeName = E0.getNodeName();
		String type = E0.getAttribute("type");
		// For dip-change, E1 is the first dip element, or null if there is none; otherwise it is
		// the root's first child, which the cast requires to be an Element.
		Element E1= (Element)(type.equals("dip-change") ? E0.getElementsByTagName("dip").item(0) : E0.getFirstChild());

		// A dip-change type on a root other than event still goes to the response listener.
		if (nodeName.equals("event") && type.equals("dip-change")) {

			Object o[] = L_EV.get();
			// Slot 0 holds the listener and slot 1 the Boolean swing flag; an unset listener fails
			// instanceof and the document is dropped.
			if (o[0] instanceof Listener) {
				S.submit(new Event(this, (Listener)o[0], E1), ((Boolean)o[1]).booleanValue());
			}

		} else {
			Object o[] = L_AK.get();
			if (o[0] instanceof Listener) {
				S.submit(new Event(this, (Listener)o[0], E1), ((Boolean)o[1]).booleanValue());
			}
		}
	}
}
