/*
 * Performs encryption, decryption, signing, verification, enveloping and key generation by handing
 * a MachineKey's key number and an integer algorithm code to a native library loaded when the
 * class initializes. Each native call returns an int status, and its output comes back through one
 * of the static Set* callbacks, which fills a static field. Every method that reads one of those
 * fields does so inside a lock on the class. Sign and envelop can Base64-encode their output,
 * while verify and open Base64-decode their input when MiscTools.checkPEM returns an array. The
 * big-file sign and verify paths hash the file in Java with Bouncy Castle digests and pass only
 * the digest to the native code.
 */
package org.ixbelor.security.pki.utl.cryption;

import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.util.encoders.Base64;
import org.ixbelor.security.pki.utl.MiscTools;
import org.ixbelor.security.pki.utl.key.KeyData;
import org.ixbelor.security.pki.utl.key.MachineKey;
import org.ixbelor.security.pki.utl.key.RSAKey;

/**
 * Encryption and signing done by the native MachineCryption library; keys
 * are referred to by their number.
 */
public class MachineCryption extends CryptionInterface {

	static {
		// If the library cannot be found, class initialization fails and none of the methods below
		// can be used.
		System.loadLibrary("MachineCryption");
	}

	protected static native int initEnvironment();

	protected static native int releaseEnvironment();

	/*
	 * Initializes the native environment
	 */
	protected static void init() throws Exception {
		// Any nonzero native status becomes a CryptionException with code 2007, and init and
		// release use the same message.
		if (initEnvironment() != 0)
			throw new CryptionException(2007,
					"init or release return error");
	}

	/*
	 * Releases the environment
	 * 
	 */
	protected static void release() throws Exception {
		if (releaseEnvironment() != 0)
			throw new CryptionException(2007,
					"init or release return error");
	}

	// the native code hands its results back in these fields: each call and
	// the read of its result hold the class's lock
	private static byte[] crydata;

	/**
	 * Filled by Setdecrydata and read by decrypt and BigFileVerify after a DENCRY call to
	 * CryptionProc.
	 */
	private static byte[] decrydata;

	private static byte[] signeddata;

	private static byte[] envelopdata;

	private static byte[] opendata;

	/**
	 * This and privatekey are filled by CreatePariKey through Setpublickey and Setprivatekey, and
	 * generateKey reads both.
	 */
	private static byte[] publickey;

	private static byte[] privatekey;

	/**
	 * Native statuses are compared against RTN_OK only, so any value other than 0 is treated as
	 * failure.
	 */
	int RTN_OK = 0;

	int RTN_ERR = 1;

	/**
	 * ENCRY and DENCRY are the direction flag given to CryptionProc; the result is read from
	 * crydata after ENCRY and from decrydata after DENCRY.
	 */
	int ENCRY = 1;

	int DENCRY = 0;

	Base64 base = new Base64();

	/**
	 * Returns a status; its output arrives through a Set* callback rather than through the return
	 * value.
	 */
	private native int CryptionProc(int alg, int num, int encrydecry,
			byte data[]);

	private native int SignProc(int alg, int num, byte data[]);

	private native int VerifyProc(int alg, int num, byte sign[], byte signdata[]);

	private native int EnvelopProc(int alg, int num, int envelopopen,
			byte data[]);

	private native int CreatePariKey();

	public byte[] encrypt(String encalgorithm, KeyData key, byte[] plain)
			throws Exception {
		if (key instanceof MachineKey) {
			int alg = 0;
			// The public-key name maps to 0x11 and the private-key name to 0x12; any other name
			// throws before the native code is reached, so the initial 0 is never passed on.
			if (encalgorithm.equals("ATTRIB_RSA_PUBLIC_KEY"))
				alg = 0x11;
			else if (encalgorithm.equals("ATTRIB_RSA_PRIVATE_KEY"))
				alg = 0x12;
			else
				throw new CryptionException(2006,
						"wrong alg or key type not adopt to the alg");

			int keynum = ((MachineKey) key).getKeyNumber();

			// The lock covers both the native call and the return of crydata, so another thread's
			// call cannot replace the field in between.
			synchronized (MachineCryption.class) {
				if (this.CryptionProc(alg, keynum, ENCRY, plain) == RTN_OK)
					return crydata;
				else
					throw new CryptionException(2006,
							"JNI function return error");
			}
		} else
			throw new CryptionException(2006,
					"wrong alg or key type not adopt to the alg");
	}

	public byte[] decrypt(String encalgorithm, KeyData key, byte[] enc)
			throws Exception {
		if (key instanceof MachineKey) {
			int alg = 0;
			if (encalgorithm.equals("ATTRIB_RSA_PUBLIC_KEY"))
				alg = 0x11;
			else if (encalgorithm.equals("ATTRIB_RSA_PRIVATE_KEY"))
				alg = 0x12;
			else
				throw new CryptionException(2006,
						"wrong alg or key type not adopt to the alg");
			int keynum = ((MachineKey) key).getKeyNumber();

			synchronized (MachineCryption.class) {
				// Same pattern as encrypt, but with the DENCRY flag, and the result is read from
				// decrydata.
				if (this.CryptionProc(alg, keynum, DENCRY, enc) == RTN_OK)
					return decrydata;
				else
					throw new CryptionException(2006,
							"JNI function return error");
			}
		} else
			throw new CryptionException(2006,
					"wrong alg or key type not adopt to the alg");
	}

	/*
	 * 签名加上base64编码
	 */
	public byte[] sign(String signalgorithm, KeyData key, byte[] plain,
			boolean pem) throws Exception {

		if (key instanceof MachineKey) {
			int alg;
			// SHA1_WITH_RSA maps to 0x103 and MD5_WITH_RSA to 0x102; any other name throws.
			if (signalgorithm.equals("SHA1_WITH_RSA"))
				alg = 0x103;
			else if (signalgorithm.equals("MD5_WITH_RSA"))
				alg = 0x102;
			else
				throw new CryptionException(2006,
						"wrong alg or key type not adopt to the alg");
			int keynum = ((MachineKey) key).getKeyNumber();

			synchronized (MachineCryption.class) {
				if (this.SignProc(alg, keynum, plain) == RTN_OK) {
					// With pem set, the caller gets the Base64 text of the signature as bytes;
					// otherwise it gets the raw native output.
					if (pem)
						return base.encode(signeddata);

					else
						return signeddata;

				} else
					throw new CryptionException(2006,
							"JNI function return error");
			}
		} else
			throw new CryptionException(2006,
					"wrong alg or key type not adopt to the alg");
	}

	/*
	 * 签名加上base64解码
	 */
	public boolean verify(String signalgorithm, KeyData key, byte[] plain,
			byte[] signdata) throws Exception {
		// When checkPEM yields an array, that array is Base64-decoded and replaces the signature;
		// a null result means the bytes are used as given.
		byte[] signaturepem = MiscTools.checkPEM(signdata);
		if(signaturepem!=null)
			signdata = base.decode(signaturepem);
		
		if (key instanceof MachineKey) {
			int alg;
			if (signalgorithm.equals("SHA1_WITH_RSA"))
				alg = 0x103;
			else if (signalgorithm.equals("MD5_WITH_RSA"))
				alg = 0x102;
			else
				throw new CryptionException(2006,
						"wrong alg or key type not adopt to the alg");
			int keynum = ((MachineKey) key).getKeyNumber();

			// No result field is read here, so the answer rests on the status alone: RTN_OK gives
			// true, and any other status gives false rather than an exception.
			if (this.VerifyProc(alg, keynum, plain, signdata) == RTN_OK)
				return true;
			else
				return false;
		} else
			throw new CryptionException(2006,
					"wrong alg or key type not adopt to the alg");
	}

	public byte[] envelop(String envelopalgorithm, KeyData key, byte[] plain,
			boolean pem) throws Exception {
		if (key instanceof MachineKey) {

			int keynum = ((MachineKey) key).getKeyNumber();

			synchronized (MachineCryption.class) {
				// The code 0x201 is always passed, whatever envelopalgorithm says; flag 0 seals
				// the data, and open passes 1 with the same code.
				if (this.EnvelopProc(0x201, keynum, 0, plain) == RTN_OK)
					if (pem)
						return base.encode(envelopdata);

					else
						return envelopdata;
				else
					throw new CryptionException(2006,
							"JNI function return error");
			}
		} else
			throw new CryptionException(2006,
					"wrong alg or key type not adopt to the alg");
	}

	public byte[] open(String envelopalgorithm, KeyData key, byte[] encdata)
			throws Exception {
		// Base64 input is decoded here in the same way as in verify.
		byte[] envelopepem = MiscTools.checkPEM(encdata);
		if(envelopepem!=null)
			encdata = base.decode(envelopepem);
		
		if (key instanceof MachineKey) {

			int keynum = ((MachineKey) key).getKeyNumber();

			synchronized (MachineCryption.class) {
				if (this.EnvelopProc(0x201, keynum, 1, encdata) == RTN_OK)
					return opendata;
				else
					throw new CryptionException(2006,
							"JNI function return error");
			}
		} else
			throw new CryptionException(2006,
					"wrong alg or key type not adopt to the alg");
	}

	public void BigFileEncrypt(String algorithm, String inFile, String outFile,
			KeyData key) throws Exception {
		throw new java.lang.UnsupportedOperationException(
				"Method BigFileEncrypt() not yet implemented.");
	}

	public byte[] BigFileSign(String algorithm, String filename, KeyData key,
			boolean pem) throws Exception {
		// Any exception from the steps below, including file errors, is printed and then rethrown
		// unchanged.
		try {
			if (key instanceof MachineKey) {
				int keynum = ((MachineKey) key).getKeyNumber();
				byte[] readdata;

				java.io.File signfile = new java.io.File(filename);
				java.io.FileInputStream insignfile = new java.io.FileInputStream(
						signfile);

				// The file length is taken once, before reading, and the loops read exactly that
				// many bytes in blocks of up to 4096.
				long filelen = signfile.length();
				readdata = new byte[4096];
				if (algorithm.equals("MD5_WITH_RSA")) {
					int digestlen = 16;
					byte[] hashed = new byte[digestlen];
					GeneralDigest digest = new MD5Digest();
					digest.reset();
					// The long cast keeps i*4096 from overflowing int on large files. For a
					// 10000-byte file the reads are 4096, 4096 and then 1808 bytes; an empty file
					// skips the loop and yields the digest of no input.
					for (int i = 0; (long) i * 4096 < filelen; i++) {
						int readlen = 0;
						// Only the last block is shorter; it asks for just the bytes remaining.
						if (filelen - (long) i * 4096 < 4096)
							readlen = insignfile.read(readdata, 0,
									(int) (filelen - (long) i * 4096));
						else
							readlen = insignfile.read(readdata, 0, 4096);
						// Only readlen bytes go into the digest, so a short read does not add
						// stale bytes from the previous block.
						byte[] hashdata = new byte[readlen];
						System.arraycopy(readdata, 0, hashdata, 0, readlen);
						digest.update(hashdata, 0, readlen);
					}
					insignfile.close();
					digest.doFinal(hashed, 0);

					// the digest is signed by encrypting it with the private key
					synchronized (MachineCryption.class) {
						// The 16-byte MD5 digest is processed with code 0x12, the same code
						// encrypt uses for ATTRIB_RSA_PRIVATE_KEY, and the output is read from
						// crydata.
						if (this.CryptionProc(0x12, keynum, ENCRY, hashed) != RTN_OK)
							throw new CryptionException(
									2006,
									"JNI function return error");
						else {
							if (pem)
								return base.encode(crydata);

							else
								return crydata;
						}
					}

				} else if (algorithm.equals("SHA1_WITH_RSA")) {
					// Same flow as the MD5 branch, but with a 20-byte SHA-1 digest.
					int digestlen = 20;
					byte[] hashed = new byte[digestlen];
					GeneralDigest digest = new SHA1Digest();
					digest.reset();
					for (int i = 0; (long) i * 4096 < filelen; i++) {
						int readlen = 0;
						if (filelen - (long) i * 4096 < 4096)
							readlen = insignfile.read(readdata, 0,
									(int) (filelen - (long) i * 4096));
						else
							readlen = insignfile.read(readdata, 0, 4096);
						byte[] hashdata = new byte[readlen];
						System.arraycopy(readdata, 0, hashdata, 0, readlen);
						digest.update(hashdata, 0, readlen);
					}
					insignfile.close();
					digest.doFinal(hashed, 0);

					synchronized (MachineCryption.class) {
						if (this.CryptionProc(0x12, keynum, ENCRY, hashed) != RTN_OK)
							throw new CryptionException(
									2006,
									"JNI function return error");
						else {
							if (pem)
								return base.encode(crydata);
							else
								return crydata;
						}
					}

				} else
					throw new CryptionException(
							4,
							"wrong sign algorithm or key type not match");
			} else
				throw new CryptionException(
						4,
						"wrong sign algorithm or key type not match");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public boolean BigFileVerify(String algorithm, String filename,
			KeyData key, byte[] signdata) throws Exception {
		try {
			// A Base64 signature is decoded before use, as in verify.
			byte[] signaturepem = MiscTools.checkPEM(signdata);
			if(signaturepem!=null)
				signdata = base.decode(signaturepem);
			if (key instanceof MachineKey) {
				int keynum = ((MachineKey) key).getKeyNumber();

				byte[] readdata;

				java.io.File signfile = new java.io.File(filename);
				java.io.FileInputStream insignfile = new java.io.FileInputStream(
						signfile);

				long filelen = signfile.length();
				readdata = new byte[4096];
				if (algorithm.equals("MD5_WITH_RSA")) {
					int i;
					int digestlen = 16;
					byte[] hashed = new byte[digestlen];
					GeneralDigest digest = new MD5Digest();
					digest.reset();
					for (i = 0; (long) i * 4096 < filelen; i++) {
						int readlen = 0;
						if (filelen - (long) i * 4096 < 4096)
							readlen = insignfile.read(readdata, 0,
									(int) (filelen - (long) i * 4096));
						else
							readlen = insignfile.read(readdata, 0, 4096);
						byte[] hashdata = new byte[readlen];
						System.arraycopy(readdata, 0, hashdata, 0, readlen);
						digest.update(hashdata, 0, readlen);
					}
					insignfile.close();
					digest.doFinal(hashed, 0);

					// decrypt the signature with the public key and compare it to the digest
					synchronized (MachineCryption.class) {
						// Code 0x11, which encrypt uses for ATTRIB_RSA_PUBLIC_KEY, recovers the
						// signed bytes into decrydata for comparison with the digest computed
						// here.
						if (this.CryptionProc(0x11, keynum, DENCRY, signdata) != RTN_OK)
							throw new CryptionException(
									2006,
									"JNI function return error");
						else {
							// A recovered value whose length differs from the digest fails at
							// once, before the byte-by-byte comparison.
							if (decrydata.length != hashed.length)
								return false;
							// The loop stops at the first differing byte. For a 16-byte digest
							// that differs at index 3, i ends at 3 and the result is false; only a
							// full match leaves i equal to 16.
							for (i = 0; i < hashed.length && decrydata[i] == hashed[i]; i++)
								;
							if (i != hashed.length)
								return false;
							else
								return true;
						}
					}

				} else if (algorithm.equals("SHA1_WITH_RSA")) {
					int i;
					int digestlen = 20;
					byte[] hashed = new byte[digestlen];
					GeneralDigest digest = new SHA1Digest();
					digest.reset();
					for (i = 0; (long) i * 4096 < filelen; i++) {
						int readlen = 0;
						if (filelen - (long) i * 4096 < 4096)
							readlen = insignfile.read(readdata, 0,
									(int) (filelen - (long) i * 4096));
						else
							readlen = insignfile.read(readdata, 0, 4096);
						byte[] hashdata = new byte[readlen];
						System.arraycopy(readdata, 0, hashdata, 0, readlen);
						digest.update(hashdata, 0, readlen);
					}
					insignfile.close();
					digest.doFinal(hashed, 0);

					synchronized (MachineCryption.class) {
						// Same comparison as the MD5 branch, against the 20-byte SHA-1 digest.
						if (this.CryptionProc(0x11, keynum, DENCRY, signdata) != RTN_OK)
							throw new CryptionException(
									2006,
									"JNI function return error");
						else {
							if (decrydata.length != hashed.length)
								return false;
							for (i = 0; i < hashed.length && decrydata[i] == hashed[i]; i++)
								;
							if (i != hashed.length)
								return false;
							else
								return true;
						}
					}
				} else
					throw new CryptionException(
							4,
							"wrong sign algorithm or key type not match");
			} else
				throw new CryptionException(
						4,
						"wrong sign algorithm or key type not match");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public void BigFileDecrypt(String algorithm, String inFile,
			String outFile, KeyData key) throws Exception {
		throw new java.lang.UnsupportedOperationException(
				"Method BigFileDecrypt() not yet implemented.");
	}

	public void generateKey(KeyData keyinfo) throws Exception {
		// Only RSAKey is accepted; the new key pair is copied into it while the lock is held, so
		// both halves come from the same CreatePariKey call.
		if (keyinfo instanceof RSAKey) {
			synchronized (MachineCryption.class) {
				if (CreatePariKey() != RTN_OK)
					throw new CryptionException(2006,
							"JNI function return error");

				((RSAKey) keyinfo).setPublickey(publickey);
				((RSAKey) keyinfo).setPrivatekey(privatekey, null);
			}
		} else {
			throw new CryptionException(2006,
					"wrong alg or key type not adopt to the alg");
		}
	}

	/*
	 * Called from native code to hand back results
	 * 
	 * @param results
	 */

	private static void Setcrydata(byte results[]) {
		// Called by the native code. Each setter allocates a fresh array and copies into it, so an
		// array already returned to a caller is not overwritten by a later call.
		crydata = new byte[results.length];
		System.arraycopy(results, 0, crydata, 0, results.length);
	}

	private static void Setdecrydata(byte results[]) {
		decrydata = new byte[results.length];
		System.arraycopy(results, 0, decrydata, 0, results.length);
	}

	private static void Setsigneddata(byte results[]) {
		signeddata = new byte[results.length];
		System.arraycopy(results, 0, signeddata, 0, results.length);
	}

	private static void Setenvelopdata(byte results[]) {
		envelopdata = new byte[results.length];
		System.arraycopy(results, 0, envelopdata, 0, results.length);
	}

	private static void Setopendata(byte results[]) {
		opendata = new byte[results.length];
		System.arraycopy(results, 0, opendata, 0, results.length);
	}

	private static void Setpublickey(byte results[]) {
		publickey = new byte[results.length];
		System.arraycopy(results, 0, publickey, 0, results.length);
	}

	private static void Setprivatekey(byte results[]) {
		privatekey = new byte[results.length];
		System.arraycopy(results, 0, privatekey, 0, results.length);
	}

	public void BigFileEnvelop(String algorithm, String inFile,
			String outFile, KeyData key) throws Exception {
		throw new java.lang.UnsupportedOperationException(
				"Method BigFileEnvelop() not yet implemented.");
	}

	public void BigFileOpen(String algorithm, String inFile, String outFile,
			KeyData key) throws Exception {
		throw new java.lang.UnsupportedOperationException(
				"Method BigFileOpen() not yet implemented.");
	}
}
