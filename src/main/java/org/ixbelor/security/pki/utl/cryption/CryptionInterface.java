/*
 * Declares the operations a cryption engine implements, each taking a KeyData whose concrete
 * subclass carries the key in its own form. CryptionFactory.invoke initialises one engine and
 * stores it, and getInstance hands that engine out, so callers reach these methods through
 * whichever engine was chosen.
 */
package org.ixbelor.security.pki.utl.cryption;

import org.ixbelor.security.pki.utl.key.KeyData;

/**
 * @description:the operations that every cryption engine (SoftCryption,
 *               ServerCryption, MachineCryption) offers
 */
public abstract class CryptionInterface {

	public abstract byte[] encrypt(String alg, KeyData enckey, byte[] indata)
			throws Exception;

	public abstract byte[] decrypt(String alg, KeyData enckey, byte[] indata)
			throws Exception;

	public abstract byte[] sign(String alg, KeyData prikey, byte[] plain,
			boolean pem) throws Exception;

	public abstract boolean verify(String alg, KeyData pubkey, byte[] plain,
			byte[] signdata) throws Exception;

	public abstract byte[] envelop(String alg, KeyData pubkey, byte[] indata,
			boolean pem) throws Exception;

	public abstract byte[] open(String alg, KeyData prikey, byte[] indata)
			throws Exception;

	/**
	 * Returns nothing, so any generated key reaches the caller only through the KeyData passed in.
	 */
	public abstract void generateKey(KeyData key) throws Exception;

	/**
	 * The BigFile methods take file names instead of byte arrays; the encrypt, decrypt, envelop
	 * and open forms write to outFile rather than returning bytes.
	 */
	public abstract byte[] BigFileSign(String algorithm, String filename,
			KeyData key, boolean pem) throws Exception;

	public abstract boolean BigFileVerify(String algorithm, String filename,
			KeyData key, byte[] signdata) throws Exception;

	public abstract void BigFileEncrypt(String algorithm, String inFile,
			String outFile, KeyData key) throws Exception;

	public abstract void BigFileDecrypt(String algorithm, String inFile,
			String outFile, KeyData key) throws Exception;

	public abstract void BigFileEnvelop(String alg, String inFile,
			String outFile, KeyData pubkey) throws Exception;

	public abstract void BigFileOpen(String alg, String inFile,
			String outFile, KeyData prikey) throws Exception;
}
