package it.reply.sytel.exist.util.crypto;

public interface DefaultKeyIDFactory {

	/** L'id della chiave di default */
	public static final String DEFAULT_KEY_ID = "XMLConfig";

	/** Il nome del keystore di default */
	public static final String DEFAULT_KEY_STORE_NAME = "ExistBUS.jks";

	public KeyID getDefaultKeyID();
}
