package frank.mod.es4alpha;

/**
 * Created ein fertiges Ausgangs-Dokument (für das DOP-Modul(s)).
 */
public final class Es4AlphaDopRequest extends Es4AlphaRequest 
{
    /**
     * Create ein fertiges Ausgangs-Dokument (für das DOP-Modul(s)).
     */

    public Es4AlphaDopRequest() {
        super("dop-request", null);
    }

    /**
     * Create ein Ausgangs-Dokument für das DOP-Modul.
     */
    public Es4AlphaDopRequest(final String cid) {
        super("dop-request", cid);
    }

    /**
     * Set the correlation ID.
     * @param cid the correlation ID
     * @return this instance of DopRequest
     */
    public Es4AlphaDopRequest cid(final String cid) {
		_cid_(cid) ;
    	return this;
    }

    
    /**
	  * DO-PUTDOP - a digital function command
	  * 
	  * <pre>
	  *	&lt;do-putdop cmd="ON" nr="nr" /&gt;
	  * </pre>
	  * @param iLinienNummer
	  *            Nummer des Relais
	  * @return this DopRequest instance to be used for the next request.
	  */
   public Es4AlphaDopRequest on (int iLinienNummer){
       _cmd_("do-putdop",
		    	  "cmd", "ON",
		    	  "NR", "" + iLinienNummer
		      );
	return this;
    }


   /**
    * DO-PUTDOP - a digital function command
    * 
    * <pre>
   	*	&lt;do-putdop cmd="OFF" nr="nr" /&gt;
     * </pre>
    * @param iLinienNummer
    *            Nummer des Relais
    * @return this DopRequest instance to be used for the next request.
    */
   public Es4AlphaDopRequest off (int iLinienNummer){
       _cmd_("do-putdop",
		    	  "cmd", "OFF",
		    	  "NR", "" + iLinienNummer
		      );
	return this;
    }
   
   
   /**
    * DO-PUTDOP - a digital function command
    * 
    * <pre>
	 *	&lt;do-putdop cmd="PULSE" nr="nr" /&gt;
    * </pre>
    * @param iLinienNummer
    *            Nummer des Relais
 * @param iWartezeit 
 * 			Wartezeit vor dem Schalten  t0 
 * @param iImpulsLaenge 
 * 			Dauer der Impulsbetätigung t1 des Relais
    * @return this DopRequest instance to be used for the next request.
    */
   public Es4AlphaDopRequest pulse (int iLinienNummer, int iWartezeit, int iImpulsLaenge){
       _cmd_("do-putdop",
		    	  "cmd", "PULSE",
		    	  "NR", "" + iLinienNummer,
		    	  "T0", "" + iWartezeit,
		    	  "T1", "" + iImpulsLaenge
		      );
	return this;
    }
   
   /**
	  * DO-PUTDOP - a digital function command
	  * 
	  * <pre>
	  * &lt;do-putdop cmd="HPEAK" nr="nr" /&gt;
	  * </pre>
	  * @param iLinienNummer
	  *            Nummer des Relais
	* @param iWartezeit 
	* 			Zeitwert t0
	  * @return this DopRequest instance to be used for the next request.
	  */
	 public Es4AlphaDopRequest hpeak (int iLinienNummer, int iWartezeit){
	       _cmd_("do-putdop",
			    	  "cmd", "HPEAK",
			    	  "NR", "" + iLinienNummer,
			    	  "T0", "" + iWartezeit
			      );
		return this;
	    }
	 
	 
	   /**
		  * DO-PUTDOP - a digital function command
		  * 
		  * <pre>
		  * &lt;do-putdop cmd="LPEAK" nr="nr" /&gt;
		  * </pre>
		  * @param iLinienNummer
		  *            Nummer des Relais
		* @param iWartezeit 
		* 			Zeitwert t0
		  * @return this DopRequest instance to be used for the next request.
		  */
		 public Es4AlphaDopRequest lpeak(int iLinienNummer, int iWartezeit){
		       _cmd_("do-putdop",
				    	  "cmd", "LPEAK",
				    	  "NR", "" + iLinienNummer,
				    	  "T0", "" + iWartezeit
				      );
			return this;
		    }
}
