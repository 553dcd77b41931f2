package frank.mod.es4alpha;

import org.w3c.dom.Element;

/**
 * Builds a request for a es4alpha mifare module.
 * <p/>
 * use the method
 * <code>
 * Es4AlphaMifareRequest.createRequest(ofrRequest);
 * </code>
 * to get an instance of this class. After that you can use the various commands with
 * <code>
 * mifRequest.waitcard().cd(1, true).read(4);
 * </code>
 *
 */

public class Es4AlphaMifareRequest {

    Element element = null;
    Es4AlphaOfrRequest ofrRequest = null;

    /**
     * Create the builder using the given request.
     *
     * @param ofr  the Mifare commands will be added to this request.
     */

    static public Es4AlphaMifareRequest createRequest(Es4AlphaOfrRequest ofr) {
        return new Es4AlphaMifareRequest(ofr);
    }

    private Es4AlphaMifareRequest(Es4AlphaOfrRequest ofr) {
        ofrRequest = ofr;
        element = ofr.add( ofr.E1, "on-mifare");
    }

    private Es4AlphaMifareRequest _cmd_(String c, String... list) {
        ofrRequest.add(element, c, list);
        return this;
    }

    /**
     * inject the react-on field.
     *
     * @param cid is the react-on string field. if avoided none was injectd.
     * @return this isntance of MifareRequest.
     */

    public Es4AlphaMifareRequest cid(String cid) {
        this.ofrRequest.cid(cid);
        return this;
    }

    /**
     * Wait for a card, even if there is a card.
     *
     * @return this MifareRequest instance to be used for the next request.
     */

    public Es4AlphaMifareRequest waitcard() {
        return waitcard(false);
    }

    /**
     * wait for a card, even if there is a card.
     *
     * <pre/>bWako     false: clear ntf connect card flag
     *                   true: use only retrigger notifications
     * </pre>
     *
     * @param bWako set to true to tetrigger actual card.
     * @return this MifareRequest instance to be used for the next request.
     */

    public Es4AlphaMifareRequest waitcard(boolean bWako) {
        return _cmd_("do-waitcard",
                "wakeup", "" + bWako);
    }

    /**
     *  stop card communication immediately. Pool of reader wait.
     *
     * @return this MifareRequest instance to be used for the next request.
     */
    
    public Es4AlphaMifareRequest halt() {
        return _cmd_("do-halt");
    }

    /**
     * Select a mifare directory.
     *
     * @param iDiscriminator the directory number to be selected.
     * @param isDirectory sent as knr "1" if true, "0" if false.
     * @return this MifareRequest instance to be used for the next request.
     */

    public Es4AlphaMifareRequest cd(int iDiscriminator, boolean isDirectory) {
        return _cmd_("do-cd",
                "directory", "" + iDiscriminator,
                "knr", isDirectory?"1":"0");
    }

    /**
     * read the given address.
     *
     * @param adr the address to be read
     * @return this MifareRequest instance to be used for the next request.
     */

    public Es4AlphaMifareRequest read(int adr) {
        return _cmd_("do-read",
                "adr", "" + adr);
    }

    /**
     * create the write request.
     *
     * @param adr the address to be written
     * @param data the data HEX string
     * @return this MifareRequest instance to be used for the next request.
     */

    public Es4AlphaMifareRequest write(int adr, String data) {
        return _cmd_("do-write",
                "adr", "" + adr,
                "data", data);
    }

    /**
     * set a temporary key.
     *
     * @param iDiscriminator the directory to be used with that key, 0 to 255
     * @param sKey the key as HEX string
     * @param isDirectory sent as knr "1" if true, "0" if false
     * @return this instance of MifareRequest to be used for the next build request.
     */

    public Es4AlphaMifareRequest setTemporaryKey(int iDiscriminator, String sKey, boolean isDirectory) {
    	
    	if((iDiscriminator < 0) || (iDiscriminator>255)){
    		throw new IllegalArgumentException();
    	}
    	
    	return _cmd_("do-set-tempkey",
                        "knr", isDirectory?"1":"0",
                        "type","mif",
                        "key",sKey,
                        "directory", "" + iDiscriminator
        );
    }

}
