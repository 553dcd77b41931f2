package frank.mod.es4alpha;

/**
 * ALLE FFUNKTIONEN DIE DIP BETREFFEN KOMMEN HIER REIN
 * 
 * DER DEFUALT TAG FÜR DIE MODULE-OK-RESPONSE IST: DIP-REQUEST
 * SO HABEN WIR AUCH BEI DIESER KLASSE DIP-CID, WO DIP-CID EINFACH DAS RESPONSE 
 * AUF DEN TAG dip-request DARSTELLT
 * 
 */
public final class Es4AlphaDipRequest extends Es4AlphaRequest {

    /**
     * Create ein Ausgangs-Dokument für das DIP-Modul.
     */
    public Es4AlphaDipRequest() {
        super("dip-request", null);
    }

    /**
     * Create ein Ausgangs-Dokument für das DIP-Modul.
     * 
     * @param cid die Korrelations-ID.
     */
    public Es4AlphaDipRequest(final String cid) {
        super("dip-request", cid);
    }

    /**
     * Set the correlation ID.
     * @param cid the correlation ID
     * @return this instance of DipRequest
     */
    public Es4AlphaDipRequest cid(final String cid) {
		_cid_(cid) ;
    	return this;
    }


    /**
     * Einfache Abfrage des DIP (Switches).
     * <pre>
     *   &lt;do-reqdip /&gt;
     * </pre>
     * 
     * @return this instance of DipRequest
     */
    public Es4AlphaDipRequest reqdip() {
        _cmd_("do-reqdip");
        return this;
    }


	public Es4AlphaDipRequest getdip() {
        _cmd_("do-getdip");
        return this;
	}
}
