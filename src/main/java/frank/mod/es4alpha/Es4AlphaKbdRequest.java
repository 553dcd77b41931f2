package frank.mod.es4alpha;

/**
 * Created ein fertiges Ausgangs-Dokument (für das KBD-Modul(s)).
 */
public final class Es4AlphaKbdRequest extends Es4AlphaRequest {
    /**
     * Create ein fertiges Ausgangs-Dokument für das KBD-Modul(s).
     */
    public Es4AlphaKbdRequest() {
        super("kbd-request", null);
    }

    /**
     * Create ein Ausgangs-Dokument für das KBD-Modul.
     */
    public Es4AlphaKbdRequest(final String cid) {
        super("kbd-request", cid);
    }

    /**
     * Set the correlation ID.
     * @param cid the correlation ID
     * @return this instance of KbdRequest
     */
    public Es4AlphaKbdRequest cid(final String cid) {
		_cid_(cid) ;
    	return this;
    }

    


    /**
     * Einfache Abfrage der KBD (Tasten).
     * <pre>
     *   &lt;do-reqkbd /&gt;
     * </pre>
     * 
     * @return this instance of KbdRequest
     */
    public Es4AlphaKbdRequest reqkbd() {
        _cmd_("do-reqkbd");
        return this;
    }

    /**
     * Kommando-Befehl reqkbd.
     * <pre>
     *   &lt;do-reqkbd /&gt;
     * </pre>
     * 
     * @return this instance of KbdRequest
     */
    public Es4AlphaKbdRequest unldia() {
        return reqkbd();
    }

}
