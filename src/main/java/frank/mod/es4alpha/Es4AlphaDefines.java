package frank.mod.es4alpha;

/**
 * Constants of the Es4Alpha server device.
 *
 */
public interface Es4AlphaDefines {


	
	/** cardtype to identify a null pointer type */
	public static final int CARDTYPE_NONE = 0x0000;
	/** cardtype to identify a (classical) mifare card */
	public static final int CARDTYPE_MIFARE = 0x0004;
	/** cardtype to identify a mifare desfire card */
	public static final int CARDTYPE_DESFIRE= 0x0344;

	/*	AC for card info	*/
	/** master keychange allowed */
	public static final int MASTER_KEY_CHANGEABLE = 0x01;
	/** free listing allowed */
	public static final int FREE_LISTING = 0x02;
	/** free directory create and delete allowed */
	public static final int FREE_CREATE_DELETE = 0x04;
	/** allow change of card configuration */
	public static final int CONF_CHANGEABLE = 0x08;

	/* crypto method */
	/** use DES crypto key */
	public static final int CRYPTO_DES = 0x00;
	/** use (twice) DES crypto key */
	public static final int CRYPTO_2K3DES = 0x00;
	/** use (triple) 3K DES crypto key */
	public static final int CRYPTO_3K3DES = 0x01;
	/** use (aes) AES crypto key */
	public static final int CRYPTO_AES = 0x02;

	/* crypto io for desfire data transfer */
	/** use plain data transfer */
	public static final int IO_PLAIN = 0x0;
	/** use checked data transfer */
	public static final int IO_CHECKED = 0x1;
	/** use fully ciphered data transfer */
	public static final int IO_FULL_CRYPTO = 0x3;

	/* desfire key type */
	/** mifare key */
	public static final int KEY_TYPE_MIF  = 0x0;
	/** desfire DES key */
	public static final int KEY_TYPE_DES  = 0x1;
	/** desfire AES key */
	public static final int KEY_TYPE_AES  = 0x2;
	/** desfire DES2 key */
	public static final int KEY_TYPE_DES2 = 0x3;
	/** desfire DES3 key */
	public static final int KEY_TYPE_DES3 = 0x4;

	/* error messages */
	/** command done */
	public static final int OK = 0x00;
	/** not processed */
	public static final int E_UNPROCESSED = 0x08;
	/** no changes */
	public static final int E_NO_CHANGES = 0x0c;
	/** eeprom full */
	public static final int E_OUT_OF_EEPROM = 0x0e;
	/** illegal key number */
	public static final int E_ILLEGAL_KNR = 0x40;
	/** permission denied */
	public static final int E_PERMISSION = 0x9d;
	/** illegal argument value */
	public static final int E_ARGUMENT_VALUE = 0x9e;
	/** directory not found */
	public static final int E_DIR_NOT_FOUND = 0xa0;
	/** directory integrity error */
	public static final int E_DIR_INTEGRITY = 0xa1;
	/** authentication error */
	public static final int E_AUTHENTICATION = 0xae;
	/** illeral boundary violation */
	public static final int E_BOUNDARY = 0xbe;
	/** fatal card integrity */
	public static final int E_CARD_INTEGRITY = 0xc1;
	/** card disabled */
	public static final int E_CARD_DISABLED = 0xcd;
	/** no more directories left */
	public static final int E_TO_MANY_DIRS = 0xce;
	/** double directory or filename */
	public static final int E_ALREADY_EXISTS = 0xde;
	/** eeprom read access error */
	public static final int E_EEPROM_IO = 0xee;
	/** file not found in current directory */
	public static final int E_FILE_NOT_FOUND = 0xf0;
	/** file integrity error */
	public static final int E_FILE_INTEGRITY = 0xf1;

	/* error of a command */
	/** command cancelled */
	public static final int E_CANCELED = 0x100;
	/** Input/Output error */
	public static final int E_IO = 0x101;
	/** unsupported card type */
	public static final int E_UNSUPPORTED_CARDTYPE = 0x0102;
	/** Bad or illegal command */
	public static final int E_BAD_COMMAND = 0x0103;
	/** Bad request parameters */
	public static final int E_BAD_PARAMS = 0x0104;
	/** Command failed */
	public static final int E_COMMAND_FAILED = 0x0105;

}
