package frank.mod.es4alpha;

import frank.lib.HttpObject;
import frank.lib.SysFmt;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Modul class for the keyboard pad of the Es4alpha server.
 * <p/>
 * Use the method {@link #send(Es4AlphaKbdRequest)} to send a request.
 * <p/>
 * <h3>Identify the read element of the thread</h3>
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;event sa="4" type="kbd-pressed"&gt;
 * 	&lt;log i="7" c="2"/&gt;
 * 	&lt;kbd kscd="match-code" ktyp="1"/&gt;
 * 
 * 	&lt;response&gt; &lt;kbd up="0" nr="4"/&gt;
 * 	&lt;module nr="7" serialnumber="00-00-00-00-00-00"/&gt; &lt;log/&gt;
 * 	&lt;alarm/&gt;
 * &lt;/response&gt;
 * </pre>
 */
public final class Es4AlphaModKbd extends Es4AlphaModul
{	
	/**
	 * Method for the creation of the input side access to the server. Using
	 * this method to create a memory persistent instance of the
	 * Es4AlphaModKbd.
	 * 
	 * @param name
	 *            the id the module is registered with.
	 * @param srv
	 *            the server the module is registered at.
	 * @return the finally constructed and initialized
	 *         {@linkplain Es4AlphaModKbd} instance.
	 */

	static public Es4AlphaModKbd getKbd(String name, Es4AlphaServer srv)
	{
		return (Es4AlphaModKbd) srv.register(name, new Es4AlphaModKbd(name, srv));
	}

	
	protected Es4AlphaModKbd(String name, Es4AlphaServer srv)
	{
		super(name, srv);
	}


	/** AK listener to handle changes of open close of the connection */
	public Es4AlphaModKbd addStatusListener(Es4AlphaStatusListener oAKL, boolean swing)
	{
		_addStatusListener(oAKL, swing);
		return this;
	}

	/** listener to handle the responses of the module */
	public Es4AlphaModKbd setResponseListener(Listener oAKL, boolean swing)
	{
		_setResponseListener(oAKL, swing);
		return this;
	}

	/**
	 * This listener gets only kbd-pressed events; everything else goes to the response listener.
	 */
	public Es4AlphaModKbd setEventListener(Listener oAKL, boolean swing)
	{
		_setEventListener(oAKL, swing);
		return this;
	}
	
	public Es4AlphaModKbd send(Es4AlphaKbdRequest ls)
	{
		write(ls.DOC);
		return this;
	}

	
	public class Event extends Es4AlphaModulEvent
	{
		Event(Es4AlphaModKbd mod, Listener oAKL, Element e1)
		{
			super(mod, oAKL, e1);
		}

		public void run()
		{
			((Listener)L).kbdPressed(this);
		}

        /**
         * Nummer der gedrückten Taste.
         *
         * @return kscd of a kbd-pressed event,
         *         returns -1 on error
         */
        public int getNo ()
        {
            String sEventType = getEventType();
            if (sEventType == null || !sEventType.equals("kbd-pressed")) {
                return -1;
            }
            // The key number comes from the kscd attribute of the kbd element, not from nr as in
            // responses.
            return SysFmt.parse(E1.getAttribute("kscd"), -1);
        }

        public String getKTyp()
        {
            String sEventType = getEventType();
            if (sEventType == null || !sEventType.equals("kbd-pressed")) {
                // Other event types give null here, while getNo gives -1.
                return null;
            }
            // An absent ktyp reads as an empty string, so null only means the event is not
            // kbd-pressed.
            return E1.getAttribute("ktyp");
        }

        public String getScanCode()
        {
            String sEventType = getEventType();
            if (sEventType == null || !sEventType.equals("kbd-pressed")) {
                return null;
            }
            // scancode is a separate attribute from kscd and is returned as a string without
            // parsing.
            return E1.getAttribute("scancode");
        }

    }

	public interface Listener
	{
		void kbdPressed(Event event) ;
	}

	
	protected void serverRead(Document doc, HttpObject head)
	{
		SRV.checkThread();

		// modus:
		// <event sa="4" type="kbd-pressed">
		// everything else is handed to the response listener.
		Element E0 = doc.getDocumentElement();
		String nodeName = E0.getNodeName();
		String type = E0.getAttribute("type");
		// For kbd-pressed, E1 is the first kbd element, or null if there is none; otherwise it is
		// the root's first child, which the cast requires to be an Element.
		Element E1 = (Element)(type.equals("kbd-pressed") ? E0.getElementsByTagName("kbd").item(0) : E0.getFirstChild());

		// A kbd-pressed type on a root other than event still goes to the response listener.
		if (nodeName.equals("event") && type.equals("kbd-pressed")) {

			Object o[] = L_EV.get();
			// Slot 0 holds the listener and slot 1 the Boolean swing flag; with no listener set
			// the document is dropped.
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
