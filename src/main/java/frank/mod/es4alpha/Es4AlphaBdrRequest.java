package frank.mod.es4alpha;

import org.w3c.dom.Element;

/**
 * Builds a request for a es4alpha BDR module.
 * <p/>
 * use the method
 * <code>
 * Es4AlphaBdrRequest.createRequest(ofrRequest);
 * </code>
 * to get an instance of this class. After that you can use the various commands with
 * <code>
 * bdrRequest.cd("MyName").read(1, 0, 64);
 * </code>
 *
 */

public class Es4AlphaBdrRequest implements Es4AlphaDefines {

    Element element = null;
    Es4AlphaOfrRequest ofrRequest = null;

    /**
     * Create the builder using the given request.
     *
     * @param ofr  the BDR commands will be added to this request.
     */

    static public Es4AlphaBdrRequest createRequest(Es4AlphaOfrRequest ofr) {
        return new Es4AlphaBdrRequest(ofr);
    }

    private Es4AlphaBdrRequest(Es4AlphaOfrRequest ofr) {
        ofrRequest = ofr;
        element = ofr.E1;
    }

    private Es4AlphaBdrRequest _cmd_(String c, String... list) {
        ofrRequest.add(element, c, list);
        return this;
    }

    /**
     * inject the react-on field.
     *
     * @param cid is the react-on string field. if avoided none was injectd.
     * @return this isntance of BdrRequest.
     */

    public Es4AlphaBdrRequest cid(String cid) {
        this.ofrRequest.cid(cid);
        return this;
    }

    /**
     *  Select a directory.
     *
     *	@param name the name of the directory.
     * @return this isntance of BdrRequest.
     */

    public Es4AlphaBdrRequest cd(String name) {
        return _cmd_("bdr-cd", "name", name);
    }

    /**
     * read from a file of the until now selected directory.
     *
     * @param file the file nr
     * @param offs the offset of data in that file
     * @param cnt the number of data
     * @return this BdrRequest instance to be used for the next request.
     */

    public Es4AlphaBdrRequest read(int file, int offs, int cnt) {
        return _cmd_("bdr-read",
                "file", "" + file,
                "offs", "" + offs,
                "count", "" + cnt);
    }

    /**
     * create the write to file request.
     *
     * @param file the file nr
     * @param data the data HEX string
     * @param offs the offset of data in that file
     * @return this BdrRequest instance to be used for the next request.
     */

    public Es4AlphaBdrRequest write(int file, String data, int offs) {
        return _cmd_("bdr-write", "file", "" + file, "data", data, "offs", "" + offs);
    }

    /**
     * This is a virtual row ID to select one of the current Readers if more then one exist.
     * <pre/>
     * iReaderId     to be in the range 0 - 255 ...
     * </pre>
     *
     * @param iReaderId the reader id as integer to be used (virtual row ID)
     * @return this BdrRequest instance to be used for the next request.
     */

    public Es4AlphaBdrRequest setReaderID(int iReaderId) {
        if (iReaderId < 0 || iReaderId > 255) {
            throw new IllegalArgumentException();
        }
        return _cmd_("set-context", "readerid", "" + iReaderId);
    }

}
