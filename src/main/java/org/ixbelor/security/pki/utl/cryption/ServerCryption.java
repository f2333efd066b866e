/*
 * Provides RSA and symmetric cryptography over byte arrays and files: encryption and decryption
 * with a password, a symmetric key or an RSA key, MD5 or SHA-1 RSA signatures, and envelopes that
 * wrap a random session key under an RSA public key. RSA keys travel as the DER bytes held in
 * RSAKey, public keys as a modulus and exponent sequence and private keys as the PKCS#1 sequence
 * that generateKey extracts, and each method parses them into Bouncy Castle or JCE key objects per
 * call. sign and verify first ask a ServerProc built from ConfigFile and compute locally only when
 * that attempt throws. The BigFile methods stream files in 4096-byte chunks, tagging each chunk
 * with a position status for enc_status or dec_status, and BigFileEnvelop and BigFileOpen wrap
 * that chunked ciphertext in a DER-style header carrying the RSA-encrypted session key.
 */
package org.ixbelor.security.pki.utl.cryption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.jce.provider.JDKDigestSignature.MD5WithRSAEncryption;
import org.bouncycastle.jce.provider.JDKDigestSignature.SHA1WithRSAEncryption;
import org.bouncycastle.jce.provider.RSAUtil;
import org.bouncycastle.util.encoders.Base64;
import org.ixbelor.security.pki.utl.MiscTools;
import org.ixbelor.security.pki.utl.certificate.CertTool;
import org.ixbelor.security.pki.utl.key.KeyData;
import org.ixbelor.security.pki.utl.key.PasswordKey;
import org.ixbelor.security.pki.utl.key.PrivateKeyFromDER;
import org.ixbelor.security.pki.utl.key.RSAKey;
import org.ixbelor.security.pki.utl.key.SymmetricKey;

/**
 * Each object holds one Encrypt, one Base64 codec and the CertTool instance; no method assigns a
 * field, so those three are the only state shared between calls.
 */
public class ServerCryption extends CryptionInterface {

	/**
	 * Empty static hooks, here and in release; neither does any setup or teardown.
	 */
	protected static void init() {
	}

	protected static void release() {
	}

	/**
	 * Shared by decrypt, encrypt, open, envelop and BigFileEnvelop for symmetric work and envelope
	 * framing; enc_status and dec_status create their own Encrypt instead.
	 */
	Encrypt encobj = new Encrypt();

	/**
	 * Decodes signatures and envelopes for which MiscTools.checkPEM returns a body, and encodes
	 * results when a pem flag is true.
	 */
	Base64 base64 = new Base64();

	CertTool tools = CertTool.getInstance();

	public ServerCryption() {

	}

	/**
	 * asymmetic and symmetric decrypt Data
	 * 
	 * @param alg
	 * @see KeyData KeyData.
	 * @param enckey 
	 *            It can be any data symmetric decrypt (Password or symmetric
	 *            key) or asymmetric decrypt (Private Key). 
	 *            the second parameter ,its formate is Password, symmetric key
	 *            or RSA private key
	 * @param indata  
	 *            data need decrypt
	 * @return decrypt data     
	 * @exception  This exception is thrown if the other
	 * exception.
	 * @see Exception.
	 */
	public byte[] decrypt(String alg, KeyData enckey, byte[] indata)
			throws Exception {
		byte[] outdata = null;
		// SDBI and IDEA both reach the same Encrypt.decrypt call; the name only selects the
		// symmetric path and is not passed on.
		if (alg.equals("SDBI") || alg.equals("IDEA")) {
			// A key object whose password or key bytes are null is not used here; the call ends in
			// CryptionException 2006, the same code as a wrong algorithm.
			if (enckey instanceof PasswordKey
					&& ((PasswordKey) enckey).getPassword() != null) {
				outdata = encobj.decrypt(((PasswordKey) enckey).getPassword(),
						indata);
			} else if (enckey instanceof SymmetricKey
					&& ((SymmetricKey) enckey).getKey() != null) {
				outdata = encobj
						.decrypt(((SymmetricKey) enckey).getKey(), indata);
			} else {
				throw new CryptionException(2006,
						"wrong alg or key type not adopt to the alg");
			}
		} else if (alg.equals("RSAPriKey")) {
			// The private key bytes are read as the PKCS#1 RSAPrivateKey sequence that generateKey
			// stores: index 0 version, 1 modulus, 2 public exponent, 3 private exponent, 4 and 5
			// the primes, 6 and 7 the CRT exponents, 8 the CRT coefficient. A sequence with fewer
			// than nine elements makes getObjectAt throw.
			if (enckey instanceof RSAKey
					&& ((RSAKey) enckey).getPrivatekey() != null) {
				ByteArrayInputStream bIn = new ByteArrayInputStream(
						((RSAKey) enckey).getPrivatekey());
				ASN1InputStream encais = new ASN1InputStream(bIn);
				DERObject encdobj = encais.readObject();
				ASN1Sequence encass = (ASN1Sequence) encdobj;
				DERInteger encdermod = DERInteger.getInstance(encass
						.getObjectAt(1));
				BigInteger mod = encdermod.getValue();
				DERInteger encderexp = DERInteger.getInstance(encass
						.getObjectAt(2));
				BigInteger pubexp = encderexp.getValue();
				// the stored private exponent is not used; it is recomputed below
				DERInteger.getInstance(encass.getObjectAt(3)).getValue();
				DERInteger primep = DERInteger.getInstance(encass
						.getObjectAt(4));
				BigInteger primeP = primep.getValue();
				DERInteger primeq = DERInteger.getInstance(encass
						.getObjectAt(5));
				BigInteger primeQ = primeq.getValue();
				DERInteger pdexp = DERInteger.getInstance(encass
						.getObjectAt(6));
				BigInteger DP = pdexp.getValue();
				DERInteger qdexp = DERInteger.getInstance(encass
						.getObjectAt(7));
				BigInteger DQ = qdexp.getValue();
				DERInteger qnpexp = DERInteger.getInstance(encass
						.getObjectAt(8));
				BigInteger QmodP = qnpexp.getValue();
				bIn.close();
				bIn = null;
				// d is rebuilt as e^-1 mod (p-1)(q-1): for p = 61, q = 53, e = 17 that is 17^-1
				// mod 3120 = 2753. modInverse throws ArithmeticException when e shares a factor
				// with (p-1)(q-1).
				BigInteger one = new BigInteger("1", 16);
				BigInteger n1 = primeP.subtract(one);
				BigInteger n2 = primeQ.subtract(one);
				BigInteger n3 = n1.multiply(n2);
				BigInteger realPriexp = pubexp.modInverse(n3);
				RSAPrivateCrtKeyParameters parameters = new RSAPrivateCrtKeyParameters(
						mod, pubexp, realPriexp, primeP, primeQ, DP, DQ, QmodP);
				// PKCS1Encoding around the raw RSAEngine strips the PKCS#1 v1.5 padding when
				// initialised with false; bad padding or a block longer than the modulus makes
				// processBlock throw, so indata must be one whole RSA block.
				AsymmetricBlockCipher eng = new RSAEngine();
				eng = new PKCS1Encoding(eng);
				eng.init(false, parameters);
				outdata = eng.processBlock(indata, 0, indata.length);
			} else {
				throw new CryptionException(2006,
						"wrong alg or key type not adopt to the alg");
			}
		} else {
			throw new CryptionException(2006,
					"wrong alg or key type not adopt to the alg");
		}
		return outdata;
	}

	/**
	 * asymmetic verify signed data
	 * 
	 * @param alg
	 * @see KeyData KeyData.
	 * @param pubkey 
	 *            It can be only asymmetric public key . the second parameter ,
	 *            its formate is RSA public key
	 * @param plain 
	 *            data
	 *              
	 * @param signdata
	 *            Digital Signature Data                   
	 * @return verify result     
	 * @exception  This exception is thrown if the other
	 * exception.
	 * @see Exception.
	 */
	public boolean verify(String alg, KeyData pubkey, byte[] plain,
			byte[] signdata) throws Exception {
		boolean rc = false;
		// A non-null result from MiscTools.checkPEM is taken as Base64 text and decoded into the
		// signature; a null result leaves signdata as given.
		byte[] signaturepem = MiscTools.checkPEM(signdata);
		if (signaturepem != null) {
			signdata = base64.decode(signaturepem);
		}
		// A server result is returned as is, false included; only an exception, including the
		// CryptionException thrown here for a non-RSA key, is printed and leads on to the local
		// check below.
		try {
			if (pubkey instanceof RSAKey
					&& ((RSAKey) pubkey).getPublickey() != null) {
				// The configuration is read and a new ServerProc built on every call; nothing from
				// a previous verification is reused.
				ConfigFile confile = ConfigFile.getInstance();
				confile.ReadConfig();
				ServerProc server = new ServerProc(confile);
				rc = server.ServerVerify(alg, ((RSAKey) pubkey).getPublickey(),
						plain, signdata);
				return rc;
			} else {
				throw new CryptionException(4,
						"wrong sign algorithm or key type not match");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// server verification failed, verify locally
		if (pubkey instanceof RSAKey
				&& ((RSAKey) pubkey).getPublickey() != null) {
			// The public key bytes are read as a sequence of modulus then public exponent, the
			// PKCS#1 RSAPublicKey layout that generateKey stores, not an X.509
			// SubjectPublicKeyInfo.
			ByteArrayInputStream bIn = new ByteArrayInputStream(
					((RSAKey) pubkey).getPublickey());
			ASN1InputStream ais = new ASN1InputStream(bIn);
			DERObject dobj = ais.readObject();
			ASN1Sequence ass = (ASN1Sequence) dobj;
			bIn.close();
			bIn = null;
			DERInteger dermod = DERInteger.getInstance(ass.getObjectAt(0));
			BigInteger mod = dermod.getValue();

			DERInteger derexp = DERInteger.getInstance(ass.getObjectAt(1));
			BigInteger exp = derexp.getValue();
			RSAPublicKeySpec pubkeyspec = new RSAPublicKeySpec(mod, exp);
			KeyFactory pubkeyfact = KeyFactory.getInstance("RSA");
			PublicKey publickey = pubkeyfact.generatePublic(pubkeyspec);
			// Only the two algorithm names below are accepted locally; any other name ends in
			// CryptionException code 4, as does a key that is not an RSAKey with public bytes.
			if (alg.equals("MD5_WITH_RSA")) {

				MD5WithRSAEncryption jd = new MD5WithRSAEncryption();
				jd.initVerify(publickey);
				jd.update(plain);
				rc = jd.verify(signdata);
			} else if (alg.equals("SHA1_WITH_RSA")) {
				SHA1WithRSAEncryption jd = new SHA1WithRSAEncryption();
				jd.initVerify(publickey);
				jd.update(plain);
				rc = jd.verify(signdata);
			} else {
				throw new CryptionException(
						4,
						"wrong sign algorithm or key type not match");
			}
			return rc;
		} else {
			throw new CryptionException(4,
					"wrong sign algorithm or key type not match");
		}
	}

	/**
	 * asymmetic digital signature data
	 * 
	 * @param alg
	 * @see KeyData KeyData.
	 * @param prikey 
	 *            It can be only asymmetric private key . the second parameter ,
	 *            its formate is RSA private key
	 * @param plain 
	 *            data
	 *              
	 * @param pem
	 *            the result is whether base64 encode
	 * @return signature the data    
	 * @exception  This exception is thrown if the other
	 * exception.
	 * @see Exception.
	 */
	public byte[] sign(String alg, KeyData prikey, byte[] plain, boolean pem)
			throws Exception {
		byte[] sVal = null;

		if (prikey instanceof RSAKey
				&& ((RSAKey) prikey).getPrivatekey() != null) {
			// The private key is converted before the server is tried, so bytes that getRPKS
			// cannot parse throw here and no server call is made.
			PrivateKey privatekey = PrivateKeyFromDER
					.getRPKS(((RSAKey) prikey).getPrivatekey());
			try {
				// The server receives the raw private key bytes and its signature is returned,
				// Base64-encoded when pem is true; any exception is printed and signing falls back
				// to the local JCE Signature below.
				ConfigFile confile = ConfigFile.getInstance();
				confile.ReadConfig();
				ServerProc server = new ServerProc(confile);
				sVal = server.ServerSign(alg, plain,
						((RSAKey) prikey).getPrivatekey());
				return pem ? base64.encode(sVal) : sVal;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// server signing failed, sign locally
			if (alg.equals("SHA1_WITH_RSA")) {
				// Local signing asks the JCE for SHA1WITHRSA or MD5WITHRSA, so the result comes
				// from whichever installed provider supplies those names.
				Signature signer = Signature
						.getInstance("SHA1WITHRSA");
				signer.initSign(privatekey);
				signer.update(plain);
				sVal = signer.sign();
			} else if (alg.equals("MD5_WITH_RSA")) {
				Signature jd = Signature.getInstance("MD5WITHRSA");
				jd.initSign(privatekey);
				jd.update(plain);
				sVal = jd.sign();
			} else {
				throw new CryptionException(
						4,
						"wrong sign algorithm or key type not match");
			}
			return pem ? base64.encode(sVal) : sVal;
		} else {
			throw new CryptionException(4,
					"wrong sign algorithm or key type not match");
		}
	}

	/**
	 * init asymmetic public and private key
	 * 
	 * @see KeyData KeyData.
	 * @param key the key 's format is RSA public key and private key
	 * @exception  This exception is thrown if the other
	 * exception.
	 * @see Exception.
	 */
	public void generateKey(KeyData key) throws Exception {
		//generate RSA public and private key
		if (key instanceof RSAKey) {
			// getKeySizeInBits sets the modulus size, for example 1024; the generator chooses the
			// public exponent.
			KeyPairGenerator kg = KeyPairGenerator.getInstance("RSA");
			kg.initialize(((RSAKey) key).getKeySizeInBits());
			KeyPair kp = kg.generateKeyPair();
			Key pub = kp.getPublic();
			Key pri = kp.getPrivate();
			// getEncoded yields an X.509 SubjectPublicKeyInfo for the public key and a PKCS#8
			// PrivateKeyInfo for the private key; the steps below unwrap both to their inner
			// PKCS#1 forms, the layout that encrypt, decrypt and verify parse.
			byte[] pubkeybyte = pub.getEncoded();
			byte[] prikeybyte = pri.getEncoded();
			ByteArrayInputStream bIn = new ByteArrayInputStream(pubkeybyte);
			ASN1InputStream ais = new ASN1InputStream(bIn);
			DERObject dobj = ais.readObject();
			DERSequence ass = (DERSequence) dobj;
			bIn.close();
			bIn = null;
			// Element 1 of SubjectPublicKeyInfo is the BIT STRING whose bytes are the RSAPublicKey
			// sequence of modulus and exponent.
			DERBitString pubOct = DERBitString.getInstance(ass.getObjectAt(1));
			((RSAKey) key).setPublickey(pubOct.getBytes());
			bIn = new ByteArrayInputStream(prikeybyte);
			ASN1InputStream priAis = new ASN1InputStream(bIn);
			DERObject priDobj = priAis.readObject();
			DERSequence priAss = (DERSequence) priDobj;
			bIn.close();
			bIn = null;
			// Element 2 of PrivateKeyInfo, after version and algorithm identifier, is the OCTET
			// STRING holding the RSAPrivateKey sequence; it is stored with null as the second
			// argument of setPrivatekey.
			ASN1OctetString priOct = DEROctetString.getInstance(priAss
					.getObjectAt(2));
			((RSAKey) key).setPrivatekey(priOct.getOctets(), null);
		} else {
			throw new CryptionException(2006,
					"wrong alg or key type not adopt to the alg");
		}
	}

	/**
	 * symmetic and asymmetic encrypt messages
	 * 
	 * @param alg
	 * @see KeyData KeyData.
	 * @param enckey It can be any data  symmetric encrypt (Password or symmetric
	 *            key) or asymmetric encrypt (Private Key or Public Key). 
	 *                 the second parameter ,its formate is Password, symmetric key, RSA 
	 *            private key , RSA public key        
	 * @param indata 
	 *               raw data                   
	 * @return cpiher data     
	 * @exception  This exception is thrown if the other
	 * exception.
	 * @see Exception.
	 */
	public byte[] encrypt(String alg, KeyData enckey, byte[] indata)
			throws Exception {
		byte[] encdata = null;
		// Same symmetric dispatch as decrypt; SDBI and IDEA reach the same Encrypt.encrypt call.
		if (alg.equals("SDBI") || alg.equals("IDEA")) {
			if (enckey instanceof PasswordKey
					&& ((PasswordKey) enckey).getPassword() != null) {
				encdata = encobj
						.encrypt(((PasswordKey) enckey).getPassword(), indata);
			} else if (enckey instanceof SymmetricKey) {
				encdata = encobj
						.encrypt(((SymmetricKey) enckey).getKey(), indata);
			} else {
				throw new CryptionException(2006,
						"wrong alg or key type not adopt to the alg");
			}
		} else if (alg.equals("RSAPubKey")) {
			// The public key bytes are parsed as the modulus and exponent sequence, as in verify.
			if (enckey instanceof RSAKey
					&& ((RSAKey) enckey).getPublickey() != null) {
				ByteArrayInputStream bIn = new ByteArrayInputStream(
						((RSAKey) enckey).getPublickey());

				ASN1InputStream ais = new ASN1InputStream(bIn);
				DERObject dobj = ais.readObject();
				ASN1Sequence ass = (ASN1Sequence) dobj;
				bIn.close();
				bIn = null;
				DERInteger dermod = DERInteger.getInstance(ass.getObjectAt(0));
				BigInteger mod = dermod.getValue();

				DERInteger derexp = DERInteger.getInstance(ass.getObjectAt(1));
				BigInteger exp = derexp.getValue();
				// PKCS#1 v1.5 encryption pads the input, so indata may be at most the modulus
				// length minus 11 bytes: 128 - 11 = 117 bytes for a 1024-bit key, giving one
				// 128-byte block out.
				RSAKeyParameters pubParameters = new RSAKeyParameters(false,
						mod, exp);
				AsymmetricBlockCipher eng = new RSAEngine();

				eng = new PKCS1Encoding(eng);
				eng.init(true, pubParameters);
				encdata = eng.processBlock(indata, 0, indata.length);
			} else {
				throw new CryptionException(2006,
						"wrong alg or key type not adopt to the alg");
			}
		} else if (alg.equals("RSAPriKey")) {
			// Parses the same nine-element private key sequence as decrypt and recomputes d the
			// same way, but then goes through a JCE key and Cipher rather than the Bouncy Castle
			// engine directly.
			if (enckey instanceof RSAKey
					&& ((RSAKey) enckey).getPrivatekey() != null) {
				ByteArrayInputStream bIn = new ByteArrayInputStream(
						((RSAKey) enckey).getPrivatekey());
				ASN1InputStream encais = new ASN1InputStream(bIn);
				DERObject encdobj = encais.readObject();
				ASN1Sequence encass = (ASN1Sequence) encdobj;

				DERInteger encdermod = DERInteger.getInstance(encass
						.getObjectAt(1));
				BigInteger mod = encdermod.getValue();
				DERInteger encderexp = DERInteger.getInstance(encass
						.getObjectAt(2));
				BigInteger pubexp = encderexp.getValue();
				// the stored private exponent is not used; it is recomputed below
				DERInteger.getInstance(encass.getObjectAt(3)).getValue();
				DERInteger primep = DERInteger.getInstance(encass
						.getObjectAt(4));
				BigInteger primeP = primep.getValue();
				DERInteger primeq = DERInteger.getInstance(encass
						.getObjectAt(5));
				BigInteger primeQ = primeq.getValue();
				DERInteger pdexp = DERInteger.getInstance(encass
						.getObjectAt(6));
				BigInteger DP = pdexp.getValue();
				DERInteger qdexp = DERInteger.getInstance(encass
						.getObjectAt(7));
				BigInteger DQ = qdexp.getValue();
				DERInteger qnpexp = DERInteger.getInstance(encass
						.getObjectAt(8));
				BigInteger QmodP = qnpexp.getValue();
				bIn.close();
				bIn = null;
				BigInteger one = new BigInteger("1", 16);
				BigInteger n1 = primeP.subtract(one);
				BigInteger n2 = primeQ.subtract(one);
				BigInteger n3 = n1.multiply(n2);
				BigInteger realPriexp = pubexp.modInverse(n3);
				KeySpec prikeyspec = new RSAPrivateCrtKeySpec(mod,
						pubexp, realPriexp, primeP, primeQ, DP, DQ, QmodP);
				KeyFactory prikeyfact = KeyFactory.getInstance("RSA");
				PrivateKey prikey = prikeyfact.generatePrivate(prikeyspec);
				// Naming the provider BC requires the Bouncy Castle provider to be registered with
				// java.security.Security; otherwise getInstance throws NoSuchProviderException.
				Cipher encc = Cipher.getInstance("RSA", "BC");
				encc.init(Cipher.ENCRYPT_MODE, prikey);
				encdata = encc.doFinal(indata);
			} else {
				throw new CryptionException(2006,
						"wrong alg or key type not adopt to the alg");
			}
		} else {
			throw new CryptionException(2006,
					"wrong alg or key type not adopt to the alg");
		}
		return encdata;
	}

	/**
	 * asymmetic decrypt raw data
	 * 
	 * @param alg
	 * @see KeyData KeyData.
	 * @param prikey 
	 *            It can be only asymmetric private key. the second parameter ,its
	 * formate is RSA private key     
	 * @param indata 
	 *               cipher data                   
	 * @return raw data     
	 * @exception  This exception is thrown if the other
	 * exception.
	 * @see Exception.
	 */
	public byte[] open(String alg, KeyData prikey, byte[] indata)
			throws Exception {
		if (prikey instanceof RSAKey
				&& ((RSAKey) prikey).getPrivatekey() != null) {
			// A non-null checkPEM result is decoded from Base64 before Encrypt.EnvelopProc unwraps
			// the envelope with the private key bytes, passing 1 where envelop passes 0.
			byte[] envelopepem = MiscTools.checkPEM(indata);
			if (envelopepem != null) {
				indata = base64.decode(envelopepem);
			}
			return encobj.EnvelopProc(((RSAKey) prikey).getPrivatekey(), 1,
					indata);
		} else {
			throw new CryptionException(2006,
					"wrong alg or key type not adopt to the alg");
		}
	}

	/**
	 * asymmetic envelop messages
	 * 
	 * @param alg
	 * @see KeyData KeyData.
	 * @param pubkey 
	 *            It can be only asymmetric public key. the second parameter ,
	 *            its formate is RSA public key     
	 * @param indata 
	 *               raw data   
	 * @param pem 
	 *            whether base64 encode
	 * @return cipher data     
	 * @exception  This exception is thrown if the other
	 * exception.
	 * @see Exception.
	 */
	public byte[] envelop(String alg, KeyData pubkey, byte[] indata, boolean pem)
			throws Exception {
		// EnvelopProc is called once with the public key bytes and 0 on either branch; with pem
		// its output is Base64-encoded.
		if (pubkey instanceof RSAKey
				&& ((RSAKey) pubkey).getPublickey() != null) {
			return pem ? base64.encode(encobj.EnvelopProc(
					((RSAKey) pubkey).getPublickey(), 0, indata)) : encobj
					.EnvelopProc(((RSAKey) pubkey).getPublickey(), 0, indata);
		} else {
			throw new CryptionException(2006,
					"wrong alg or key type not adopt to the alg");
		}
	}

	/**
	 * asymmetic digital signature data
	 * 
	 * @param algorithm
	 * @see KeyData KeyData.
	 * @param filename 
	 *            signature file
	 * @param key
	 *            signature data key 
	 *            its formate is asymmetric private key     
	 * @param pem
	 *            whether base64 encode
	 * @return 
	 *            signature data
	 * @exception  This exception is thrown if the other
	 * exception.
	 * @see Exception.
	 */
	public byte[] BigFileSign(String algorithm, String filename, KeyData key,
			boolean pem) throws Exception {
		try {
			byte hashed[] = null;
			byte[] hashdata = null;
			byte[] hashencode = null;
			int readlen = 0;
			// The file length is taken once and the file hashed in 4096-byte reads, the last
			// asking only for what is left: for 10000 bytes the reads are 4096, 4096 and 1808
			// (10000 - 8192). An empty file skips the loop and the digest of no data is signed.
			byte[] readdata = new byte[4096];
			File signfile = new File(filename);
			FileInputStream insignfile = new FileInputStream(signfile);
			long filelen = signfile.length();
			if (algorithm.equals("MD5_WITH_RSA")) {
				// 16 bytes is the MD5 digest size and 20 below the SHA-1 size; doFinal writes the
				// digest into these arrays.
				hashed = new byte[16];
				GeneralDigest digest = new MD5Digest();
				digest.reset();
				for (long i = 0; i * 4096 < filelen; i++) {
					if (filelen - i * 4096 < 4096L) {
						readlen = insignfile.read(readdata, 0, (int) (filelen - i * 4096));
					} else {
						readlen = insignfile.read(readdata, 0, 4096);
					}
					hashdata = new byte[readlen];
					System.arraycopy(readdata, 0, hashdata, 0, readlen);
					digest.update(hashdata, 0, readlen);
				}
				insignfile.close();
				digest.doFinal(hashed, 0);
				// The finished digest, not the file, goes to doSign, which wraps it in a
				// DigestInfo and applies the RSA private key with PKCS#1 padding.
				hashencode = doSign(algorithm, hashed, key);
			} else if (algorithm.equals("SHA1_WITH_RSA")) {
				hashed = new byte[20];
				GeneralDigest digest = new SHA1Digest();
				digest.reset();
				for (long i = 0; i * 4096 < filelen; i++) {
					if (filelen - i * 4096 < 4096L) {
						readlen = insignfile.read(readdata, 0, (int) (filelen - i * 4096));
					} else {
						readlen = insignfile.read(readdata, 0, 4096);
					}
					hashdata = new byte[readlen];
					System.arraycopy(readdata, 0, hashdata, 0, readlen);
					digest.update(hashdata, 0, readlen);
				}
				insignfile.close();
				digest.doFinal(hashed, 0);
				hashencode = doSign(algorithm, hashed, key);
			} else {
				throw new CryptionException(4,
						"wrong sign algorithm or key type not match");
			}
			return pem ? base64.encode(hashencode) : hashencode;
		} catch (Exception e) {
			// Exceptions are printed and then rethrown, so callers still see the failure.
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * asymmetic verify signature data
	 * 
	 * @param algorithm
	 * @see KeyData KeyData.
	 * @param filename 
	 * signature file
	 * @param key
	 *            signature data public key       
	 * @param signdata 
	 *            signature data
	 * @return          
	 *            verify result  
	 * @exception  This exception is thrown if the other
	 * exception.
	 * @see Exception.
	 */
	public boolean BigFileVerify(String algorithm, String filename,
			KeyData key, byte[] signdata) throws Exception {
		try {
			// As in verify, a signature recognised by checkPEM is Base64-decoded first.
			byte[] signaturepem = MiscTools.checkPEM(signdata);
			if (signaturepem != null) {
				signdata = base64.decode(signaturepem);
			}
			byte hashed[] = null;
			byte[] hashdata = null;
			int readlen = 0;
			byte[] readdata = new byte[4096];
			File signfile = new File(filename);
			FileInputStream insignfile = new FileInputStream(signfile);

			long filelen = signfile.length();

			// Hashing matches BigFileSign chunk for chunk, so an unchanged file yields the same
			// digest for doVerify to compare.
			if (algorithm.equals("MD5_WITH_RSA")) {
				hashed = new byte[16];
				GeneralDigest digest = new MD5Digest();
				digest.reset();
				long i = 0;
				while (true) {
					if (i * 4096 >= filelen)
						break;
					if (filelen - i * 4096 < 4096L) {
						readlen = insignfile.read(readdata, 0,
								(int) (filelen - i * 4096));
					} else {
						readlen = insignfile.read(readdata, 0, 4096);
					}
					hashdata = new byte[readlen];
					System.arraycopy(readdata, 0, hashdata, 0, readlen);
					digest.update(hashdata, 0, readlen);
					i++;
				}
				insignfile.close();
				digest.doFinal(hashed, 0);
				// doVerify reports its own failures, such as a wrong key type or a signature that
				// does not decrypt, as false rather than throwing; file errors and an unknown
				// algorithm still throw from this method.
				boolean result = doVerify(algorithm, hashed, key, signdata);
				return result;
			}
			if (algorithm.equals("SHA1_WITH_RSA")) {
				hashed = new byte[20];
				GeneralDigest digest = new SHA1Digest();
				digest.reset();

				long i = 0;
				while (true) {
					if (i * 4096 >= filelen)
						break;
					if (filelen - i * 4096 < 4096L) {
						readlen = insignfile.read(readdata, 0,
								(int) (filelen - i * 4096));
					} else {
						readlen = insignfile.read(readdata, 0, 4096);
					}
					hashdata = new byte[readlen];
					System.arraycopy(readdata, 0, hashdata, 0, readlen);
					digest.update(hashdata, 0, readlen);
					i++;
				}
				insignfile.close();
				digest.doFinal(hashed, 0);
				boolean result = doVerify(algorithm, hashed, key, signdata);
				return result;
			}
			throw new CryptionException(4,
					"wrong sign algorithm or key type not match");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * symmetic encrypt file
	 * 
	 * @param algorithm
	 * @see KeyData KeyData.
	 * @param inFile 
	 *            raw file
	 * @param outFile
	 *            cipher file    
	 * @param key
	 *            symmetic encrypt key
	 * @exception  This exception is thrown if the other
	 * exception.
	 * @see Exception.
	 */
	public void BigFileEncrypt(String algorithm, String inFile,
			String outFile, KeyData key) throws Exception {
		// Only SDBI and IDEA are accepted and the name is not passed on; the per-chunk work
		// happens in enc_status with the given key.
		if (algorithm.equals("SDBI") || algorithm.equals("IDEA")) {
			try {
				int readlen = 0;
				int status = 0;
				byte[] enceddata = null;
				byte[] readdata = new byte[4096];
				File encfile = new File(inFile);
				File encout = new File(outFile);
				FileInputStream inencfile = new FileInputStream(encfile);
				FileOutputStream outencfile = new FileOutputStream(encout);
				long filelen = encfile.length();
				// Each chunk gets a status telling enc_status where it sits: 1 first chunk of a
				// file over 4096 bytes, 2 a middle chunk, 3 the last chunk of a multi-chunk file,
				// 4 the only chunk of a file of at most 4096 bytes. For 10000 bytes the chunks get
				// 1, 2, 3; for exactly 8192 they get 1 and 3 because (1 + 1) * 4096 is not below
				// 8192; for 4096 the single chunk gets 4. An empty input leaves an empty output
				// file.
				for (long i = 0; i * 4096 < filelen; i++) {
					readlen = 0;
					status = 0;
					enceddata = null;
					if (filelen - i * 4096 < 4096L) {
						readlen = inencfile.read(readdata, 0, (int) (filelen - i * 4096));
					} else {
						readlen = inencfile.read(readdata, 0, 4096);
					}
					if (i == 0 && filelen > 4096L) {
						status = 1;
						byte[] encdata = new byte[readlen];
						System.arraycopy(readdata, 0, encdata, 0, readlen);
						enceddata = enc_status(status, key, encdata);
						outencfile.write(enceddata);
					} else if (i != 0 && (i + 1) * 4096 < filelen) {
						status = 2;
						byte[] encdata = new byte[readlen];
						System.arraycopy(readdata, 0, encdata, 0, readlen);
						enceddata = enc_status(status, key, encdata);
						outencfile.write(enceddata);
					} else if (i != 0 && (i + 1) * 4096 >= filelen) {
						status = 3;
						byte[] encdata = new byte[readlen];
						System.arraycopy(readdata, 0, encdata, 0, readlen);
						enceddata = enc_status(status, key, encdata);
						outencfile.write(enceddata);
					} else if (i == 0 && filelen <= 4096L) {
						status = 4;
						byte[] encdata = new byte[readlen];
						System.arraycopy(readdata, 0, encdata, 0, readlen);
						enceddata = enc_status(status, key, encdata);
						outencfile.write(enceddata);
					} else {
						throw new CryptionException(
								2006,
								"wrong alg or key type not adopt to the alg");
					}
				}
				inencfile.close();
				outencfile.close();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		} else {
			throw new CryptionException(2006,
					"wrong alg or key type not adopt to the alg");
		}
	}

	/**
	 * symmetic decrypt file
	 * 
	 * @param algorithm
	 * @see KeyData KeyData.
	 * @param inFile 
	 *            cipher file
	 * @param outFile
	 *            raw file    
	 * @param key
	 *            symmetic decrypt key
	 * @exception  This exception is thrown if the other
	 * exception.
	 * @see Exception.
	 */

	public void BigFileDecrypt(String algorithm, String inFile,
			String outFile, KeyData key) throws Exception {
		if (algorithm.equals("SDBI") || algorithm.equals("IDEA")) {
			try {
				int readlen = 0;
				int status = 0;
				byte[] enceddata = null;
				byte[] readdata = new byte[4096];
				byte[] encdata = null;
				File encfile = new File(inFile);
				File encout = new File(outFile);
				FileInputStream inencfile = new FileInputStream(encfile);
				FileOutputStream outencfile = new FileOutputStream(encout);
				long filelen = encfile.length();
				// Same chunking and status numbering as BigFileEncrypt, applied to the ciphertext
				// length, so a ciphertext of exactly 4096 bytes is decrypted as one status 4
				// chunk.
				for (long i = 0; i * 4096 < filelen; i++) {
					readlen = 0;
					status = 0;
					enceddata = null;
					if (filelen - i * 4096 < 4096L) {
						readlen = inencfile.read(readdata, 0, (int) (filelen - i * 4096));
					} else {
						readlen = inencfile.read(readdata, 0, 4096);
					}
					encdata = new byte[readlen];
					if (i == 0 && filelen > 4096L) {
						status = 1;
						System.arraycopy(readdata, 0, encdata, 0, readlen);
						enceddata = dec_status(status, key, encdata);
						outencfile.write(enceddata);
					} else if (i != 0 && (i + 1) * 4096 < filelen) {
						status = 2;
						System.arraycopy(readdata, 0, encdata, 0, readlen);
						enceddata = dec_status(status, key, encdata);
						outencfile.write(enceddata);
					} else if (i != 0 && (i + 1) * 4096 >= filelen) {
						status = 3;
						System.arraycopy(readdata, 0, encdata, 0, readlen);
						enceddata = dec_status(status, key, encdata);
						outencfile.write(enceddata);
					} else if (i == 0 && filelen <= 4096L) {
						status = 4;
						System.arraycopy(readdata, 0, encdata, 0, readlen);
						enceddata = dec_status(status, key, encdata);
						outencfile.write(enceddata);
					} else {
						throw new CryptionException(
								2006,
								"wrong alg or key type not adopt to the alg");
					}
				}
				inencfile.close();
				outencfile.close();
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		} else {
			throw new CryptionException(2006,
					"wrong alg or key type not adopt to the alg");
		}
	}

	/**
	 * encrypt file
	 * 
	 * @param alg
	 * @see KeyData KeyData.
	 * @param inFile 
	 *            raw file
	 * @param outFile
	 *            cipher file
	 * @param pubkey
	 *            asymmetic public key        
	 * @exception  This exception is thrown if the other
	 * exception.
	 * @see Exception.
	 */
	public void BigFileEnvelop(String alg, String inFile, String outFile,
			KeyData pubkey) throws Exception {
		if (pubkey instanceof RSAKey
				&& ((RSAKey) pubkey).getPublickey() != null) {
			if (alg.equals("SDBI") || alg.equals("IDEA")) {
				try {
					int readlen = 0;
					byte[] readdata = new byte[4096];
					File envout = new File(outFile);
					FileOutputStream outencfile = new FileOutputStream(envout);
					// A new session key from createRandomKey is encrypted with
					// encrypt("RSAPubKey"), so its length equals the modulus length, and keyhead
					// is the header Encrypt.octetHead builds for that length.
					byte[] rankey = createRandomKey();
					byte[] encrandom = encrypt("RSAPubKey", pubkey, rankey);
					byte[] keyhead = encobj.octetHead(encrandom.length);
					SymmetricKey enckey = new SymmetricKey();
					enckey.setKey(rankey);
					// The file is first encrypted with the session key into a temporary file named
					// outFile plus tp, because its length must be known for the header before the
					// ciphertext is copied after it; the temporary file is deleted only after that
					// copy.
					BigFileEncrypt(alg, inFile, outFile + "tp", enckey);
					File tempfilein = new File(outFile + "tp");
					FileInputStream intempfile = new FileInputStream(tempfilein);
					long filelen = tempfilein.length();
					// toByteArray is signed and can begin with a 0 sign byte; dropping it gives
					// the unsigned big-endian length, so 200 becomes {0x00, 0xC8} and then the
					// single byte 0xC8, while 5000 stays {0x13, 0x88}.
					BigInteger tempfilelen = BigInteger.valueOf(filelen);
					byte[] filelenbyte = tempfilelen.toByteArray();
					byte[] filebyte = null;
					if (filelenbyte[0] == 0) {
						filebyte = new byte[filelenbyte.length - 1];
						System.arraycopy(filelenbyte, 1, filebyte, 0,
								filelenbyte.length - 1);
					} else {
						filebyte = new byte[filelenbyte.length];
						System.arraycopy(filelenbyte, 0, filebyte, 0,
								filelenbyte.length);
					}
					int filelenbytelen = filebyte.length;
					long alllen = 0L;
					byte[] signlenHead = null;
					byte[] signlenbyte = null;
					// Only the length of signlenbyte feeds alllen: 2 plus the length bytes in the
					// long form, 1 plus them otherwise, matching the content header and length
					// bytes written before the ciphertext below.
					if (filelen > 128L) {
						signlenHead = new byte[] { 4,
								(byte) (128 + filelenbytelen) };
						signlenbyte = new byte[2 + filelenbytelen];
						System.arraycopy(signlenbyte, 0, signlenbyte, 0, 2);
						System.arraycopy(signlenbyte, 2, filelenbyte, 0,
								filelenbytelen);
						// alllen counts everything after the outer header: 13 for the envalg
						// bytes, the key header, the encrypted key, the content header and length
						// bytes, and the ciphertext. For a 5000-byte ciphertext and a 128-byte
						// encrypted key that is 13 + keyhead.length + 128 + 4 + 5000.
						alllen = 13 + keyhead.length + encrandom.length
								+ signlenbyte.length + filelen;
					} else {
						signlenHead = new byte[] { 4 };
						signlenbyte = new byte[1 + filelenbytelen];
						System.arraycopy(signlenbyte, 0, signlenbyte, 0, 1);
						System.arraycopy(signlenbyte, 1, filelenbyte, 0,
								filelenbytelen);
						alllen = 13 + keyhead.length + encrandom.length
								+ signlenbyte.length + filelen;
					}

					// The total length loses its sign byte the same way filelen did.
					BigInteger alllength = BigInteger.valueOf(alllen);
					byte[] alllengthbyte = alllength.toByteArray();
					byte[] allbyte = null;
					if (alllengthbyte[0] == 0) {
						allbyte = new byte[alllengthbyte.length - 1];
						System.arraycopy(alllengthbyte, 1, allbyte, 0,
								alllengthbyte.length - 1);
					} else {
						allbyte = new byte[alllengthbyte.length];
						System.arraycopy(alllengthbyte, 0, allbyte, 0,
								alllengthbyte.length);
					}
					// 48 is the DER SEQUENCE tag and 128 + n marks a long-form length carried in
					// the n bytes of allbyte that follow.
					byte[] firsthead = { 48,
							(byte) (128 + allbyte.length) };
					// Fixed 13-byte block written after the outer header; BigFileOpen does not
					// parse it and only searches for the key header that follows.
					byte[] envalg = { 2, 1, 1, 7, 8, 73, 68, 69, 65, 45, 82, 83,
							65 };
					byte[] enchead = null;
					// Output order: outer header, total length, envalg, key header, encrypted
					// session key, content tag 4 (DER OCTET STRING) with its length form, length
					// bytes, then the temporary ciphertext.
					outencfile.write(firsthead);
					outencfile.write(allbyte);
					outencfile.write(envalg);
					outencfile.write(keyhead);
					outencfile.write(encrandom);
					// Lengths over 128 use the long form, tag 4 then 128 plus the count of length
					// bytes, for example {4, 0x82} before 0x13 0x88 for 5000; shorter ones write
					// tag 4 followed directly by the single length byte.
					if (filelen > 128L) {
						enchead = new byte[] { 4, (byte) (128 + filelenbytelen) };
						outencfile.write(enchead);
					} else {
						enchead = new byte[] { 4 };
						outencfile.write(enchead);
					}
					outencfile.write(filebyte);

					// The ciphertext is copied in 4096-byte pieces with the last read trimmed to
					// what is left, the same pattern as the other file methods.
					for (long i = 0; i * 4096 < filelen; i++) {
						readlen = 0;
						if (filelen - i * 4096 < 4096L) {
							readlen = intempfile.read(readdata, 0, (int) (filelen - i * 4096));
						} else {
							readlen = intempfile.read(readdata, 0, 4096);
						}
						outencfile.write(readdata, 0, readlen);
					}
					intempfile.close();
					outencfile.close();
					tempfilein.delete();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			} else {
				throw new CryptionException(2006,
						"wrong alg or key type not adopt to the alg");
			}
		} else {
			throw new CryptionException(2006,
					"wrong alg or key type not adopt to the alg");
		}
	}

	/**
	 * Decrypt file
	 * 
	 * @param alg
	 * @see KeyData KeyData.
	 * @param inFile 
	 *            cipher file
	 * @param outFile
	 *            raw file
	 * @param prikey
	 *            asymmetic private key        
	 * @exception  This exception is thrown if the other
	 * exception.
	 * @see Exception.
	 */
	public void BigFileOpen(String alg, String inFile, String outFile,
			KeyData prikey) throws Exception {
		if (prikey instanceof RSAKey
				&& ((RSAKey) prikey).getPrivatekey() != null) {
			if (alg.equals("SDBI") || alg.equals("IDEA")) {
				try {
					int ic = 0;
					long filelen = 0L;
					int status = 0;
					int readlen = 0;
					byte[] enceddata = null;
					byte[] readdata = new byte[4096];
					byte[] encdata = null;
					File encfile = new File(inFile);
					File encout = new File(outFile);
					// Two streams on one file: infile reads the header once to find the key, and
					// inencfile later skips that header and streams the ciphertext.
					FileInputStream infile = new FileInputStream(encfile);
					FileInputStream inencfile = new FileInputStream(encfile);
					FileOutputStream outencfile = new FileOutputStream(encout);
					// the encrypted key is as long as the RSA key's modulus
					int keylen = (((RSAPrivateKey) PrivateKeyFromDER.getRPKS(((RSAKey) prikey)
							.getPrivatekey())).getModulus().bitLength() + 7) / 8;
					// keylen is (bits + 7) / 8, which is 128 for a 1024-bit modulus; keyhead is
					// the octetHead for that length, the same header BigFileEnvelop wrote before
					// the encrypted key.
					byte[] keyhead = encobj.octetHead(keylen);
					byte[] randomkey = new byte[keylen];
					// The 72 bytes beyond keylen leave room for what precedes the key and for the
					// content header read after it.
					byte[] enckey = new byte[72 + keylen];
					infile.read(enckey);
					// locate the octet string holding the encrypted key
					for (ic = 0; ic < 200; ic++) {
						// Arrays.copyOfRange pads with zeros when the window runs past the end of
						// the buffer, so such a window simply fails to match.
						if (Arrays.equals(Arrays.copyOfRange(enckey, ic, ic
								+ keyhead.length), keyhead)) {
							System.arraycopy(enckey, ic + keyhead.length,
									randomkey, 0, keylen);
							break;
						}
					}
					// The key header must start within the first 31 bytes; a header found later,
					// or none found with ic left at 200, rejects the file.
					if (ic > 30)
						throw new CryptionException(2006,
								"wrong envelopfile");
					infile.close();
					// The RSA-decrypted block becomes the symmetric session key for the chunks
					// below.
					byte[] syskey = decrypt("RSAPriKey", prikey, randomkey);
					// ic moves past the key header and encrypted key to the content header, which
					// must start with tag 4.
					ic = ic + keyhead.length + keylen;
					if (enckey[ic] != 4) {
						throw new CryptionException(2006,
								"wrong envelopfile");
					}
					// A non-negative length byte is the short form, so tag and length take 2
					// bytes. A negative byte is the long form 128 + n read as signed, so adding
					// 128 recovers n: 0x82 is -126, giving n = 2 and ic += 4.
					if (enckey[(ic + 1)] >= 0) {
						ic += 2;
					} else {
						ic = ic + 2 + (enckey[(ic + 1)] + 128);
					}
					SymmetricKey key = new SymmetricKey();
					key.setKey(syskey);
					// What remains after the ic header bytes is the ciphertext BigFileEnvelop
					// copied from its temporary file.
					filelen = encfile.length();
					filelen -= ic;

					// This read only advances inencfile past the header; the bytes it puts in
					// readdata are overwritten by the first ciphertext chunk.
					inencfile.read(readdata, 0, ic);
					// Decryption then follows BigFileDecrypt's chunk and status rules on the
					// ciphertext length.
					for (long i = 0; i * 4096 < filelen; i++) {
						readlen = 0;
						status = 0;
						enceddata = null;
						if (filelen - i * 4096 < 4096L) {
							readlen = inencfile.read(readdata, 0, (int) (filelen - i * 4096));
						} else {
							readlen = inencfile.read(readdata, 0, 4096);
						}
						encdata = new byte[readlen];
						if (i == 0 && filelen > 4096L) {
							status = 1;
							System.arraycopy(readdata, 0, encdata, 0, readlen);
							enceddata = dec_status(status, key, encdata);
							outencfile.write(enceddata);
						} else if (i != 0 && (i + 1) * 4096 < filelen) {
							status = 2;
							System.arraycopy(readdata, 0, encdata, 0, readlen);
							enceddata = dec_status(status, key, encdata);
							outencfile.write(enceddata);
						} else if (i != 0 && (i + 1) * 4096 >= filelen) {
							status = 3;
							System.arraycopy(readdata, 0, encdata, 0, readlen);
							enceddata = dec_status(status, key, encdata);
							outencfile.write(enceddata);
						} else if (i == 0 && filelen <= 4096L) {
							status = 4;
							System.arraycopy(readdata, 0, encdata, 0, readlen);
							enceddata = dec_status(status, key, encdata);
							outencfile.write(enceddata);
						} else {
							throw new CryptionException(
									2006,
									"wrong file status");
						}
					}
					outencfile.close();
					inencfile.close();
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			} else {
				throw new CryptionException(2006,
						"wrong alg or key type not adopt to the alg");
			}
		} else {
			throw new CryptionException(2006,
					"wrong alg or key type not adopt to the alg");
		}
	}

	/**
	 * Demonstration run through SoftCryption rather than this class: it generates a 1024-bit key
	 * pair, writes both DER keys to files, then round-trips a four-byte sample through RSA
	 * encryption, a Base64 envelope, an MD5 signature and password encryption, printing each
	 * result.
	 */
	public static void main(String args[]) {
		SoftCryption softCryption = new SoftCryption();
		try {
			byte[] indata = { 72, 72, 72, 72 };
			RSAKey keypair = new RSAKey();
			keypair.setKeySizeInBits(1024);
			softCryption.generateKey(keypair);
			PasswordKey pass = new PasswordKey();
			pass.setPassword("11111111");
			FileOutputStream keyfile = new FileOutputStream("e:/pubkey.der");
			keyfile.write(keypair.getPublickey());
			keyfile.close();
			FileOutputStream priKeyFile = new FileOutputStream("e:/prikey.der");
			priKeyFile.write(keypair.getPrivatekey());
			priKeyFile.close();
			byte[] encdata = softCryption.encrypt("RSAPubKey", keypair, indata);
			byte[] decdata = softCryption.decrypt("RSAPriKey", keypair, encdata);
			System.out.println(new String(decdata));
			byte[] envdata = softCryption.envelop("SDBI", keypair, indata,
					true);
			decdata = softCryption.open("SDBI", keypair, envdata);
			System.out.println(new String(decdata));
			byte[] signdata = softCryption.sign("MD5_WITH_RSA", keypair,
					indata, true);
			if (softCryption.verify("MD5_WITH_RSA", keypair, indata, signdata)) {
				System.out.println("verify sign ok");
			}

			byte[] encpass = softCryption.encrypt("SDBI", pass, indata);
			decdata = softCryption.decrypt("SDBI", pass, encpass);
			System.out.println(new String(decdata));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Signs a precomputed digest: the digest is DER-encoded into a DigestInfo with the SHA-1 or
	 * MD5 algorithm identifier and null parameters, then PKCS1Encoding in encryption mode with the
	 * private key parameters pads and transforms it. Errors are printed and rethrown.
	 */
	private byte[] doSign(String algorithm, byte[] hash, KeyData key)
			throws Exception {
		byte[] signed = null;
		try {
			if (key instanceof RSAKey
					&& ((RSAKey) key).getPrivatekey() != null) {
				AsymmetricBlockCipher cipher = new PKCS1Encoding(
						new RSAEngine());
				PrivateKeyFromDER pkfd = new PrivateKeyFromDER();
				PrivateKey prikey = pkfd
						.getRPKS(((RSAKey) key).getPrivatekey());
				CipherParameters param = RSAUtil
						.generatePrivateKeyParameter((RSAPrivateKey) prikey);
				AlgorithmIdentifier identifier = null;
				if (algorithm.equals("SHA1_WITH_RSA")) {
					identifier = new AlgorithmIdentifier(
							X509ObjectIdentifiers.id_SHA1, null);
				} else if (algorithm.equals("MD5_WITH_RSA")) {
					identifier = new AlgorithmIdentifier(
							PKCSObjectIdentifiers.md5, null);
				} else {
					throw new CryptionException(2006,
							"wrong alg or key type not adopt to the alg");
				}
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				DEROutputStream dOut = new DEROutputStream(bOut);
				DigestInfo dInfo = new DigestInfo(identifier, hash);
				dOut.writeObject(dInfo);
				byte[] cipherdata = bOut.toByteArray();
				cipher.init(true, param);
				signed = cipher.processBlock(cipherdata, 0, cipherdata.length);
			} else {
				throw new CryptionException(2006,
						"wrong alg or key type not adopt to the alg");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return signed;
	}

	/**
	 * Reverses doSign: the signature is opened with the public key, and the result must equal in
	 * length and byte for byte the DigestInfo built locally from the given digest. Every
	 * exception, including a wrong key type, an unknown algorithm or bad padding, is printed and
	 * reported as false.
	 */
	private boolean doVerify(String algorithm, byte[] hash, KeyData key,
			byte[] signdata) throws Exception {
		try {
			if (key instanceof RSAKey
					&& ((RSAKey) key).getPublickey() != null) {
				AsymmetricBlockCipher cipher = new PKCS1Encoding(
						new RSAEngine());
				PrivateKeyFromDER pkfd = new PrivateKeyFromDER();
				PublicKey pubkey = pkfd.getPublicKey(((RSAKey) key)
						.getPublickey());

				CipherParameters param = RSAUtil
						.generatePublicKeyParameter((RSAPublicKey) pubkey);
				AlgorithmIdentifier identifier = null;
				if (algorithm.equals("SHA1_WITH_RSA")) {
					identifier = new AlgorithmIdentifier(
							X509ObjectIdentifiers.id_SHA1, null);
				} else if (algorithm.equals("MD5_WITH_RSA")) {
					identifier = new AlgorithmIdentifier(
							PKCSObjectIdentifiers.md5, null);
				} else {
					throw new CryptionException(2006,
							"wrong alg or key type not adopt to the alg");
				}
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				DEROutputStream dOut = new DEROutputStream(bOut);
				DigestInfo dInfo = new DigestInfo(identifier, hash);
				dOut.writeObject(dInfo);
				byte[] cipherdata = bOut.toByteArray();
				cipher.init(false, param);
				byte[] decdata = cipher.processBlock(signdata, 0,
						signdata.length);
				// Length is compared first so the loop can index both arrays up to decdata.length.
				if (cipherdata.length != decdata.length) {
					return false;
				}
				int i = 0;
				while (true) {
					if (i >= decdata.length)
						break;
					if (cipherdata[i] != decdata[i]) {
						return false;
					}
					i++;
				}
				return true;
			}
			throw new CryptionException(2006,
					"wrong alg or key type not adopt to the alg");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Decrypts one file chunk. A password goes through CreateKeyFromPassword and then
	 * Digest.digestWithMD5, a symmetric key is hashed directly, and the hash is passed with the
	 * status to dec_message_da. Chunks whose length is not a multiple of 8, status 1 or 2 chunks
	 * not exactly 4096 bytes, and status 3 or 4 chunks over 4096 bytes give null instead of an
	 * exception.
	 */
	private byte[] dec_status(int status, KeyData key, byte[] cipher)
			throws Exception {
		byte[] bindata = null;
		Encrypt encobj = new Encrypt();
		if (key instanceof PasswordKey
				&& ((PasswordKey) key).getPassword() != null) {
			byte[] enckey = encobj.CreateKeyFromPassword(new String(
					((PasswordKey) key).getPassword()));
			byte[] md = Digest.digestWithMD5(enckey);
			if (md == null)
				return null;
			if (cipher.length % 8 != 0)
				return null;
			if (((status == 2) || (status == 1)) && (cipher.length != 4096))
				return null;
			if (((status == 3) || (status == 4)) && (cipher.length > 4096))
				return null;
			bindata = encobj.dec_message_da(status, cipher, md);
		} else if (key instanceof SymmetricKey
				&& ((SymmetricKey) key).getKey() != null) {
			byte[] md = Digest.digestWithMD5(((SymmetricKey) key).getKey());
			if (cipher.length % 8 != 0)
				return null;
			if (((status == 2) || (status == 1)) && (cipher.length != 4096))
				return null;
			if (((status == 3) || (status == 4)) && (cipher.length > 4096))
				return null;
			bindata = encobj.dec_message_da(status, cipher, md);
		} else {
			throw new CryptionException(2006,
					"wrong alg or key type not adopt to the alg");
		}
		return bindata;
	}

	/**
	 * Encrypts one file chunk with the same key derivation and length checks as dec_status but
	 * without the multiple-of-8 rule, so a final plaintext chunk of 1808 bytes is accepted; a null
	 * digest or a rejected length gives null.
	 */
	private byte[] enc_status(int status, KeyData key, byte[] cipher)
			throws Exception {
		byte[] bindata = null;
		Encrypt encobj = new Encrypt();
		if (key instanceof PasswordKey
				&& ((PasswordKey) key).getPassword() != null) {
			byte[] enckey = encobj.CreateKeyFromPassword(new String(
					((PasswordKey) key).getPassword()));
			byte[] md = Digest.digestWithMD5(enckey);

			if (md == null)
				return null;
			if (((status == 2) || (status == 1)) && (cipher.length != 4096))
				return null;
			if (((status == 3) || (status == 4)) && (cipher.length > 4096))
				return null;
			bindata = encobj.enc_message_da(status, cipher, md);
		} else if (key instanceof SymmetricKey
				&& ((SymmetricKey) key).getKey() != null) {
			byte[] md = Digest.digestWithMD5(((SymmetricKey) key).getKey());
			if (((status == 2) || (status == 1)) && (cipher.length != 4096))
				return null;
			if (((status == 3) || (status == 4)) && (cipher.length > 4096))
				return null;
			bindata = encobj.enc_message_da(status, cipher, md);
		} else {
			throw new CryptionException(2006,
					"wrong alg or key type not adopt to the alg");
		}
		return bindata;
	}

	/**
	 * Session key for BigFileEnvelop: 100 bytes from SecureRandom hashed with
	 * Digest.digestWithMD5, so its length is whatever that digest returns.
	 */
	private byte[] createRandomKey() {
		byte[] randombytes = new byte[100];
		SecureRandom rad = new SecureRandom();
		rad.nextBytes(randombytes);
		return Digest.digestWithMD5(randombytes);
	}
}
