/*
 * Gives access to RSA keys on a PKCS#11 token through the JDK SunPKCS11 provider. getInstance
 * opens the token once with the first PIN and keeps one shared instance, and later calls must give
 * the same PIN. Opening loads the PKCS11 key store and copies each private-key entry with its
 * certificate into epassEntryArray, which sign, verify and crypto then index by position.
 */
package org.ixbelor.security.pki.utl;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

@SuppressWarnings("restriction")
public class SunEpass {
	private static SunEpass EPASS = null;

	/**
	 * Holds a SHA-256 hash of the PIN that opened the token, which getInstance compares against
	 * later PINs.
	 */
	private static byte[] PIN_DIGEST = null;

	public static SunEpass getInstance(String pin)
			throws KeyStoreException, IOException,
			CertificateException, NoSuchAlgorithmException,
			UnrecoverableKeyException, UnrecoverableEntryException {
		if (EPASS == null) {
			EPASS = new SunEpass(pin.toCharArray());
			PIN_DIGEST = MessageDigest.getInstance("SHA-256").digest(pin.getBytes());
		} else if (!MessageDigest.isEqual(PIN_DIGEST,
				MessageDigest.getInstance("SHA-256").digest(pin.getBytes()))) {
			// the token stays logged in, so a later PIN is checked against the one that opened it
			throw new IOException("wrong PIN");
		}
		return EPASS;
	}

	/**
	 * Configures the provider from config.cfg directly under java.home, registers it, then logs in
	 * by loading the key store with the PIN. getEntry must come after the load because it reads
	 * the loaded aliases.
	 */
	private SunEpass(char[] pin) throws KeyStoreException, IOException,
			CertificateException, NoSuchAlgorithmException,
			UnrecoverableKeyException, UnrecoverableEntryException {
		String configName = System.getProperty("java.home");
		configName = configName + "/config.cfg";

		provider = Security.getProvider("SunPKCS11").configure(configName);

		Security.addProvider(provider);

		keyStore = KeyStore.getInstance("PKCS11");
		keyStore.load(null, pin);
		getEntry(pin);
	}

	/**
	 * Encrypts with the certificate's public key, or decrypts with the private key, of entry
	 * privateKeyID, using RSA with PKCS#1 padding on the token provider. privateKeyID must be
	 * below getEntryLength().
	 */
	public byte[] crypto(int privateKeyID, boolean bEncrypto, byte[] inData,
			String password) throws NoSuchPaddingException,
			NoSuchAlgorithmException, InvalidKeyException,
			IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", provider);
		if (bEncrypto) {
			cipher.init(Cipher.ENCRYPT_MODE,
					getEpassEntryArray()[privateKeyID].getCert());
			return cipher.doFinal(inData);
		} else {
			cipher.init(Cipher.DECRYPT_MODE,
					getEpassEntryArray()[privateKeyID].getPriKey());
			return cipher.doFinal(inData);
		}

	}

	/**
	 * keyIndex must be below getEntryLength(), because slots past it hold null.
	 */
	public byte[] sign(String alg, int keyIndex, byte[] inData, String password)
			throws NoSuchAlgorithmException, InvalidKeyException,
			SignatureException {
		Signature sign = Signature.getInstance(alg, provider);
		sign.initSign(getEpassEntryArray()[keyIndex].getPriKey());
		sign.update(inData);
		byte[] signAfter = sign.sign();
		return signAfter;
	}

	public boolean verify(String alg, int keyIndex, byte[] sourceData,
			String password, byte[] signData) throws NoSuchAlgorithmException,
			InvalidKeyException, SignatureException {
		Signature sign = Signature.getInstance(alg, provider);
		sign.initVerify(getEpassEntryArray()[keyIndex].getCert().getPublicKey());
		sign.update(sourceData);
		return sign.verify(signData);
	}

	/**
	 * 提供密码验证用户的合法性
	 * 
	 * @param password
	 * @return
	 */
	public boolean authorizeUser(String password) {
		// Reloading the key store tests the password against the token. The entry array is not
		// rebuilt, so keys read at construction stay in use.
		try {
			keyStore.load(null, password.toCharArray());
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	public EpassEntry[] getEpassEntryArray() {
		return epassEntryArray;
	}

	public int getEntryLength() {
		return entryLength;
	}

	public PublicKey getPubKey(char[] pin, int index) {
		// Only indexes below entryLength hold entries, so larger indexes are refused even when the
		// array has spare slots.
		if (index >= entryLength) {
			throw new ArrayIndexOutOfBoundsException();
		}
		return epassEntryArray[index].getCert().getPublicKey();
	}

	private PrivateKey getPriKey(char[] pin, int index) {
		if (index >= entryLength) {
			throw new ArrayIndexOutOfBoundsException();
		}
		return epassEntryArray[index].getPriKey();
	}

	private Certificate getCert(char[] pin, int index) {
		if (index >= entryLength) {
			throw new ArrayIndexOutOfBoundsException();
		}
		return epassEntryArray[index].getCert();
	}

	/**
	 * 获得别名，密匙，证书
	 * 
	 * @param password
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws UnrecoverableEntryException
	 */
	@SuppressWarnings("unchecked")
	private void getEntry(char[] password) throws KeyStoreException,
			UnrecoverableKeyException, NoSuchAlgorithmException,
			UnrecoverableEntryException {
		Enumeration en = keyStore.aliases();
		// The array is sized by all aliases, but only private-key entries are stored, packed from
		// slot 0. For example, with 3 aliases of which 2 are keys, slots 0 and 1 are filled and
		// slot 2 stays null.
		epassEntryArray = new EpassEntry[keyStore.size()];
		while (en.hasMoreElements()) {
			String aliases = en.nextElement().toString();
			if (!keyStore.entryInstanceOf(aliases, KeyStore.PrivateKeyEntry.class)) {
				continue;
			}
			PrivateKey priKey = (PrivateKey) keyStore
					.getKey(aliases, password);

			KeyStore.PrivateKeyEntry priKeyEntry = (KeyStore.PrivateKeyEntry) (keyStore
					.getEntry(aliases,
							new KeyStore.PasswordProtection(password)));
			Certificate cert = priKeyEntry.getCertificate();
			EpassEntry epassEntry = new EpassEntry(priKey, cert);
			epassEntryArray[entryLength] = epassEntry;
			entryLength++;
		}
	}

	private Provider provider = null;

	private KeyStore keyStore = null;

	private EpassEntry[] epassEntryArray = new EpassEntry[9];

	/**
	 * Its initializer runs before the constructor body, so getEntry starts filling from slot 0.
	 */
	private int entryLength = 0;
}
