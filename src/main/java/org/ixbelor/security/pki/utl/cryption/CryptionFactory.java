package org.ixbelor.security.pki.utl.cryption;

/**
 * @description:chooses the cryption engine: "SOFT" (in software), "SERVER"
 *               (through the signing server) or "MACHINE" (the encryption
 *               machine)
 */
public class CryptionFactory {
	private static CryptionInterface instance = null;

	private static String engine = null;

	public static void invoke(String name) throws Exception {
		if (name.equals("SOFT")) {
			SoftCryption.init();
			instance = new SoftCryption();
		} else if (name.equals("SERVER")) {
			ServerCryption.init();
			instance = new ServerCryption();
		} else if (name.equals("MACHINE")) {
			// only this branch loads MachineCryption and so its native library
			MachineCryption.init();
			instance = new MachineCryption();
		} else {
			throw new CryptionException(2006, "wrong cryption engine " + name);
		}
		engine = name;
	}

	public static CryptionInterface getInstance() {
		return instance;
	}

	public static void release() throws Exception {
		if (engine == null) {
			return;
		}
		if (engine.equals("SOFT")) {
			SoftCryption.release();
		} else if (engine.equals("SERVER")) {
			ServerCryption.release();
		} else {
			MachineCryption.release();
		}
		instance = null;
		engine = null;
	}
}
