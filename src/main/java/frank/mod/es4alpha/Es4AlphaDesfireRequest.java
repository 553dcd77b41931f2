package frank.mod.es4alpha;

import frank.lib.SysFmt;

import org.w3c.dom.Element;

/**
 * Builds a request for a es4alpha DESFire module.
 * <p/>
 * use the method
 * <code>
 * Es4AlphaDesfireRequest.createRequest(ofrRequest);
 * </code>
 * to get an instance of this class. After that you can use the various commands with
 * <code>
 * dfmRequest.waitcard().cd("MyName").read(1, 0, 64);
 * </code>
 *
 */

public class Es4AlphaDesfireRequest implements Es4AlphaDefines {

    Element element = null;
    Es4AlphaOfrRequest ofrRequest = null;

    /**
     * Create the builder using the given request.
     *
     * @param ofr  the DESFire commands will be added to this request.
     */

    static public Es4AlphaDesfireRequest createRequest(Es4AlphaOfrRequest ofr) {
        return new Es4AlphaDesfireRequest(ofr);
    }

    private Es4AlphaDesfireRequest(Es4AlphaOfrRequest ofr) {
        ofrRequest = ofr;
        element = ofr.add( ofr.E1, "on-desfire");
    }

    private Es4AlphaDesfireRequest _cmd_(String c, String... list) {
        ofrRequest.add(element, c, list);
        return this;
    }

    /**
     * inject the react-on field.
     *
     * @param cid is the react-on string field. if avoided none was injectd.
     * @return this isntance of DesfireRequest.
     */

    public Es4AlphaDesfireRequest cid(String cid) {
        this.ofrRequest.cid(cid);
        return this;
    }

    /**
     * wait for a card, even if there is a card.
     *
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest waitcard() {
        return waitcard(false);
    }

    /**
     * Wait for a card, even if there is a card.
     *
     * <pre/>bWako     false: clear ntf connect card flag
     *                   true: use only retrigger notifications
     * </pre>
     *
     * @param bWako set to true to tetrigger actual card.
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest waitcard(boolean bWako) {
        return _cmd_("do-waitcard",
                "wakeup", "" + bWako);
    }

    /**
     *  stop card communication immediately. Pool of reader wait.
     *
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest halt() {
        return _cmd_("do-halt");
    }

    /**
     * Select a desfire dfm directory.
     *
     * @param iDirectoryA the directory to be selected.
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest cd(String iDirectoryA) {
        return _cmd_("do-cd",
                "directory", iDirectoryA);
    }

    /**
     * Select a desfire dfm directory.
     *
     * @param iDirectoryA the directory to be selected.
     * @param iKnr The key number used to authenticate with
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest cd(String iDirectoryA, int iKnr){
        return _cmd_("do-cd",
                "directory", iDirectoryA,
                "knr", "" + iKnr);
    }


    /**
     * select a file of the until now selected directory.
     *
     * @param file the file nr between 0 and 31
     * @param offs the offset of data in that file
     * @param cnt the number of data
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest read(int file, int offs, int cnt) {
        return _cmd_("do-read",
                "file", "" + file,
                "offs", "" + offs,
                "count", "" + cnt);
    }

    /**
     * select a file of the until now selected directory.
     *
     * @param file the file nr between 0 and 31
     * @param offs the offset of data in that file
     * @param cnt the number of data
     * @param io the io type defined for the crypto method
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest read(int file, int offs, int cnt, int io) {
        return _cmd_("do-read",
                "file", "" + file,
                "offs", "" + offs,
                "count", "" + cnt,
                "io", "" + io);
    }

    /**
     * create the write to file request.
     *
     * @param file the file nr between 0 and 31
     * @param data the data HEX string
     * @param offs the offset of data in that file
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest write(int file, String data, int offs) {
        return _cmd_("do-write",
                "file", "" + file,
                "data", data,
                "offs", "" + offs);
    }

    /**
     * create the write to file request.
     *
     * @param file the file nr between 0 and 31
     * @param data the data HEX string
     * @param offs the offset of data in that file
     * @param io the iO type defined for crypting
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest write(int file, String data, int offs, int io) {
        return _cmd_("do-write",
                "file", "" + file,
                "data", data,
                "offs", "" + offs,
                "io", "" + io);
    }

    /**
     * commit currently open transaction.
     *
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest commitTransaction() {
        return _cmd_("do-commit");
    }

    /**
     * format desfire.
     *
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest format() {
        return _cmd_("do-format");
    }

    /**
     * get desfire version.
     *
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest cardVersion () {
        return _cmd_("show-version");
    }

    /**
     * get coded desfire free mem.
     *
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest showFree () {
        return _cmd_("show-free");
    }

    /**
     * list desfire dfm directories.
     *
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest showDirs () {
        return _cmd_("show-dirs");
    }

    /**
     * list desfire files.
     *
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest showFiles () {
        return _cmd_("show-files");
    }

    /**
     * show file attributes
     *
     * @param file the file number to be informed
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest showAttributes (int file) {
        return _cmd_("show-attributes",
                "file", "" + file);
    }

    /**
     * create desfire dfm directory.
     *
     * @param dir the directory to be created
     * @param ac the access condition of the directory
     * @param access the key nr for changekey access
     * @param iKyTyp the type of key
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest mkDir (String dir, int ac, int access, int iKyTyp) {
        int data[] = new int[2];

        data[0] = ac    & 0x0f;
        data[1] = access  & 0x0f | (iKyTyp & 0x3) << 6;
        return _cmd_("do-create-dir",
                "directory", dir.toString(),
                "mode", SysFmt.int2hex(2,'-', data, 0, 2));
    }

    /**
     * create desfire data file.
     *
     * @param file the data file number to be created
     * @param len the length of the data in file
     * @param commsetting the communication setting as defines above
     * @param writeKey the write access key number
     * @param readKey the read access key number
     * @param readWriteKey the read write access key number
     * @param changeKey the change access key number
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest mkFile (int file, int len, int commsetting, int writeKey, int readKey, int readWriteKey, int changeKey) {
        int data[] = new int[2];

        data[0] = changeKey     & 0x0f | (readWriteKey & 0x0f) << 4;
        data[1] = readKey       & 0x0f | (writeKey  & 0x0f) << 4;
        return _cmd_("do-create-file",
                "file", "" + file,
                "io", "" + (commsetting & 0x03),
                "access", SysFmt.int2hex(2,'-', data, 0, 2),
                "size", "" + len);
    }

    /**
     * Get Security mode of the currently selected object (card/directory/file)
     *
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest keyInfo () {
        return _cmd_("show-mode");
    }

    /**
     * set the card master key, the old key is sent equal to the new key.
     *
     * @param knr the key number for the DESFire card
     * @param key the key is the HEX string of 32 HEX characters.
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest setCardKey(int knr, String key) {
    	knr = (knr << 6) & 0xff;
        return _cmd_("do-set-key", "knr", "" + knr, "new", key, "old", key);
    }

    /**
     * set the master key for the current dfm directory.
     *
     * @param knr the key number for the DESFire card
     * @param newkey is the new key as HEX string of 32 HEX characters.
     * @param oldkey is the old key as HEX string of 32 HEX characters, the new key is used if null.
     * @return this DesfireRequest instance to be used for the next request.
     */

    public Es4AlphaDesfireRequest setKeyOfDir(int knr, String newkey, String oldkey) {
    	if(oldkey == null)
    		oldkey = newkey;
        return _cmd_("do-set-key", "knr", "" + knr, "new", newkey, "old", oldkey);
    }

    /**
     * set a temporary key.
     *
     * @param nKeyVersion the key version, usually 0
     * @param nType the type of the key ( check documentation for more )
     * @param sKey the key as HEX string
     * @param sDirectory the directory to be used with that sKey
     * @param sDivAv1 the diversification value 1 is OPTIONAL
     * @param sDivAv2 the diversification value 2 is OPTIONAL
     * @return this instance of DesfireRequest is allways returned to be used for the next build request.
     */

    public Es4AlphaDesfireRequest setTemporaryKey(int nKeyVersion, int nType, String sKey, String sDirectory, String sDivAv1, String sDivAv2) {
    	String sType = null;
    	switch(nType){
    	case KEY_TYPE_DES:
    		sType = "des";
    		break;
    	case KEY_TYPE_AES:
    		sType = "aes";
    		break;
    	case KEY_TYPE_DES2:
    		sType = "des2";
    		break;
    	case KEY_TYPE_DES3:
    		sType = "des3";
    		break;
    		default:
    			throw new IllegalArgumentException();
    	}

        return _cmd_("do-set-tempkey",
                        sDivAv1 == null ? "knr" : "div-av1", sDivAv1,
                        sDivAv2 == null ? "knr" : "div-av2", sDivAv2,
                        "knr", "" + nKeyVersion,
                        "type",sType,
                        "key",sKey,
                        "directory", sDirectory
        );
    }

}
