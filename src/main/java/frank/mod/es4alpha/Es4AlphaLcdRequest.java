package frank.mod.es4alpha;

/**
 * Created ein fertiges Ausgangs-Dokument (für das LCD-Modul(s)).
 */
public final class Es4AlphaLcdRequest extends Es4AlphaRequest {
    /**
     * Create ein fertiges Ausgangs-Dokument für das LCD-Modul(s).
     */
    public Es4AlphaLcdRequest() {
        super("lcd-request", null);
    }

    /**
     * Create ein Ausgangs-Dokument für das User-Alphanumerische Display.
     */
    public Es4AlphaLcdRequest(final String cid) {
        super("lcd-request", cid);
    }

    /**
     * Set the correlation ID.
     * @param cid the correlation ID
     * @return this instance of LcdRequest
     */
    public Es4AlphaLcdRequest cid(final String cid) {
		_cid_(cid) ;
    	return this;
    }

    /**
     * Einstellen der LCD-Cursor-Parameter.
     * 
     * @param show
     *            false switches the cursor off.
     * @param blink
     *            true for a blinking cursor if shown.
     * @return this instance of LcdRequest to be used for the next build request.
     */
    public Es4AlphaLcdRequest cursor(boolean show, boolean blink) {
    	if(show){
    		_cmd_("do-cursor",
	                "CURS", blink ? "blink" : "on"
	        	);
    	}
    	else{
    		_cmd_("do-cursor",
	                "CURS", "off"
	        	);
    	}
    	return this;
    }

    /**
     * Einstellen der LCD-Hintergrundbeleuchtung.
     * 
     * <pre>
     * iBH			Byte 0..255
     * iBL			Byte 0..255
     * 
     * </pre>
     * 
     * @param iBH
     * @param iBL
     * @return this instance of LcdRequest to be used for the next build request.
     */
    public Es4AlphaLcdRequest backlight (int iBH, int iBL){
        if (iBH < 0 || iBL < 0 || iBH > 255 || iBL > 255)
            throw new IllegalArgumentException();

        _cmd_("do-backlight",
        	  "BH", "" + iBH,
        	  "BL", "" + iBL
    	  );
		return this;
    }

    

    /**
     * Ausgabe eines Textes ab Zeile und Spalte.
     * 
     * @param iZL
     *            die Zeile.
     * @param iSP
     *            die Spalte.
     * @param iText
     *            der auszugebende Text.
     * @return this instance of LcdRequest to be used for the next build request.
     */
    public Es4AlphaLcdRequest putmas (int iZL, int iSP, String iText){
        _cmd_("do-putmas",
        			  "ZL", "" + iZL,
        			  "SP", "" + iSP,
        			  "TEXT", "." + iText + "."
        );
    	return this;
    }
    

}
