/*
 * Extracts an RSA private key and certificates from a password-protected PKCS#12 (PFX) byte array.
 * openPfx parses the outer Pfx and its AuthenticatedSafe, then handles each ContentInfo by content
 * type. A plain data entry holds an encrypted key bag, which is decrypted with a Triple DES key
 * from generateKey and decrypt. An encrypted data entry holds certificates, which are decrypted
 * with a 40-bit RC2 key. The key's RSA fields are re-encoded by hand into DER bytes with bytecat
 * and getprihead, and certificates go into the caller's list as Base64 strings.
 */
package org.ixbelor.security.pki.utl.certificate;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.EncryptedData;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.encoders.Base64;

/**
 * Implementing PKCSObjectIdentifiers brings the data and encryptedData identifiers used in openPfx
 * into scope unqualified.
 */
public class PKCS12 implements PKCSObjectIdentifiers {
	/**
	 * Derives key and IV with the PKCS#12 scheme over SHA-1; keysize is in bits, and the IV is
	 * fixed at 64 bits, one DES or RC2 block, as CBC mode in decrypt needs.
	 */
	private CipherParameters generateKey(char[] password, byte[] salt,
			int iCount, int keysize) {
		PBEParametersGenerator generator = new PKCS12ParametersGenerator(
				new SHA1Digest());

		generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(password),
				salt, iCount);

	    // The cast holds because an IV size was requested, so the generator wraps the key in
	    // ParametersWithIV.
	    ParametersWithIV params = (ParametersWithIV)generator.generateDerivedParameters(keysize, 64);

		return params;
	}

	/**
	 * tripledes picks DESede for the key bag, otherwise RC2 for certificates; params must come
	 * from generateKey with the matching key size.
	 */
	private byte[] decrypt(byte[] data, CipherParameters params,
			boolean tripledes) {
		BufferedBlockCipher cipher = null;

		if (tripledes) {
			cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(
					new DESedeEngine()));
		} else {
			cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(
					new RC2Engine()));
		}

		cipher.init(false, params);

		// getOutputSize is an upper bound and out is returned at that size, so bytes past len
		// after padding removal stay zero; callers read only the leading ASN.1 object.
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int len = cipher.processBytes(data, 0, data.length, out, 0);

		// doFinal checks and strips the padding; a wrong password usually yields bad padding, and
		// that failure becomes null rather than an exception.
		try {
			len += cipher.doFinal(out, len);
		} catch (Exception e) {
			return null;
		}
		return out;
	}

	// 解析pfx文件并返回私钥 certlist 为证书列表
	// 需要返回的就两个参数,一个私钥,一个证书
	public byte[] openPfx(byte[] pfxCert, String password, ArrayList certlist) {
		// Stays null unless a data ContentInfo is found; with several, the last one's key is
		// returned.
		byte[] priKey = null;
		try {

			CipherParameters params = null;
			ByteArrayInputStream bIn = new ByteArrayInputStream(pfxCert);
			DERInputStream p12in = new DERInputStream(bIn);
			ASN1Sequence p12obj = (ASN1Sequence) p12in.readObject();
			Pfx pfx = new Pfx(p12obj);
			ContentInfo content_info = pfx.getAuthSafe();
			bIn = null;
			p12in = null;

			// The auth safe content is an octet string wrapping the DER AuthenticatedSafe, so it
			// is parsed a second time.
			bIn = new ByteArrayInputStream(
					((DEROctetString) content_info.getContent())
							.getOctets());
			p12in = new DERInputStream(bIn);
			AuthenticatedSafe authSafe = new AuthenticatedSafe(
					(ASN1Sequence) p12in.readObject());
			ContentInfo[] c = authSafe.getContentInfo();

			for (int i = 0; i < c.length; i++) {
				// A plain data entry is taken to carry the shrouded key bag; only the first
				// SafeBag in its sequence is read.
				if (c[i].getContentType().getId()
						.equalsIgnoreCase(data.getId())) { // 私钥
					bIn = null;
					p12in = null;
					bIn = new ByteArrayInputStream(
							((DEROctetString) c[i].getContent())
									.getOctets());
					p12in = new DERInputStream(bIn);
					ASN1Sequence seq = (ASN1Sequence) p12in.readObject();
					SafeBag keynode = new SafeBag(
							(ASN1Sequence) seq.getObjectAt(0));
					EncryptedPrivateKeyInfo evkey = new EncryptedPrivateKeyInfo(
							(ASN1Sequence) keynode.getBagValue());
					AlgorithmIdentifier encalg = evkey
							.getEncryptionAlgorithm();

					PKCS12PBEParams pp = new PKCS12PBEParams(
							(ASN1Sequence) encalg.getParameters());

					// getIV returns the salt; salt and iteration count must match those used at
					// encryption, or a different key is derived.
					byte[] salt = pp.getIV();
					int iCount = pp.getIterations().intValue();
					byte[] cipher = evkey.getEncryptedData();

					// 192 bits gives a three-key Triple DES key; if decrypt returns null, building
					// the stream throws and openPfx returns null.
					params = generateKey(password.toCharArray(), salt,
							iCount, 192);
					byte[] plainkey = decrypt(cipher, params, true);

					ByteArrayInputStream bIn3 = new ByteArrayInputStream(
							plainkey);
					ASN1InputStream encais3 = new ASN1InputStream(bIn3);
					DERObject encdobj3 = encais3.readObject();
					ASN1Sequence encass3 = (ASN1Sequence) encdobj3;

					PrivateKeyInfo vkey = new PrivateKeyInfo(encass3);
					RSAPrivateKeyStructure keydata = new RSAPrivateKeyStructure(
							(ASN1Sequence) vkey.getPrivateKey());

					byte[] modulus = keydata.getModulus().toByteArray();
					byte[] publicExponent = keydata.getPublicExponent()
							.toByteArray();
					byte[] privateExponent = keydata.getPrivateExponent()
							.toByteArray();
					byte[] prime1 = keydata.getPrime1().toByteArray();
					byte[] prime2 = keydata.getPrime2().toByteArray();
					byte[] exponent1 = keydata.getExponent1().toByteArray();
					byte[] exponent2 = keydata.getExponent2().toByteArray();
					byte[] coefficient = keydata.getCoefficient()
							.toByteArray();

					// DER tags: 0x30 opens a SEQUENCE and 2 marks an INTEGER; head0 encodes
					// INTEGER version 0 followed by the modulus tag.
					byte[] head = new byte[1];
					head[0] = 0x30;
					byte[] head0 = new byte[4];
					head0[0] = 2;
					head0[1] = 1;
					head0[2] = 0;
					head0[3] = 2;
					byte[] head2 = new byte[1];
					head2[0] = 2;
					byte[] head3 = new byte[1];
					head3[0] = 2;

					byte head4 = 2;

					// Builds the body of a PKCS#1 RSAPrivateKey: nine INTEGERs in fixed order,
					// each as tag, DER length, then BigInteger's two's-complement bytes, which
					// already carry a leading zero when the top bit is set.
					priKey = bytecat(head0, getprihead(modulus.length));
					priKey = bytecat(priKey, modulus);
					priKey = bytecat(priKey, head2);
					priKey = bytecat(priKey, getprihead(publicExponent.length));
					priKey = bytecat(priKey, publicExponent);
					priKey = bytecat(priKey, head3);
					priKey = bytecat(priKey, getprihead(privateExponent.length));
					priKey = bytecat(priKey, privateExponent);
					priKey = bytecat(priKey, getprihead(head4, prime1.length));
					priKey = bytecat(priKey, prime1);
					priKey = bytecat(priKey, getprihead(head4, prime2.length));
					priKey = bytecat(priKey, prime2);
					priKey = bytecat(priKey, getprihead(head4, exponent1.length));
					priKey = bytecat(priKey, exponent1);
					priKey = bytecat(priKey, getprihead(head4, exponent2.length));
					priKey = bytecat(priKey, exponent2);
					priKey = bytecat(priKey, getprihead(head4, coefficient.length));
					priKey = bytecat(priKey, coefficient);

					// 叠加获取总长度priKey
					priKey = bytecat(bytecat(head, getprihead(priKey.length)), priKey);
				}
				// An encryptedData entry is taken to hold the certificate bags, decrypted with a
				// 40-bit RC2 key.
				if (c[i].getContentType().getId()
						.equalsIgnoreCase(encryptedData.getId())) { // 证书
					EncryptedData encrypted = new EncryptedData(
							(ASN1Sequence) c[i].getContent());

					AlgorithmIdentifier alg = encrypted
							.getEncryptionAlgorithm();
					PKCS12PBEParams pp = new PKCS12PBEParams(
							(ASN1Sequence) alg.getParameters());

					byte[] salt = pp.getIV();
					int iCount = pp.getIterations().intValue();
					byte[] cipher = ((DEROctetString) encrypted
							.getContent()).getOctets();

					params = generateKey(password.toCharArray(), salt,
							iCount, 40);
					byte[] cert = decrypt(cipher, params, false);

					ByteArrayInputStream bIn2 = new ByteArrayInputStream(
							cert);
					ASN1InputStream encais2 = new ASN1InputStream(bIn2);
					DERObject encdobj2 = encais2.readObject();
					ASN1Sequence encass2 = (ASN1Sequence) encdobj2;

					encais2.close();
					bIn2.close();
					bIn2 = null;

					// Only the first SafeBag is read: its element 1 is the explicitly tagged bag
					// value, a CertBag whose value is the DER certificate.
					DERSequence seq = (DERSequence) encass2.getObjectAt(0);
					CertBag certbag = new CertBag(
							(ASN1Sequence) ((DERTaggedObject) seq
									.getObjectAt(1)).getObject());
					ASN1OctetString cert2 = (ASN1OctetString) certbag
							.getCertValue();
					// certlist must be non-null and mutable; certificates added before a later
					// failure remain even though null is returned.
					certlist.add(new String(Base64.encode(cert2.getOctets())));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse, cast or decryption failure ends here with null.
			return null;
		}
		return priKey;
	}

	/**
	 * Treats null as empty; when both inputs are null or empty the result is null, not an empty
	 * array.
	 */
	private byte[] bytecat(byte[] buf1, byte[] buf2) {
        byte[] bufret = null;
        int len1 = 0;
        int len2 = 0;
        if (buf1 != null) {
        	len1 = buf1.length;
        }
        if (buf2 != null) {
        	len2 = buf2.length;
        }
        if ((len1+len2) > 0) {
        	bufret = new byte[len1+len2];
        }
        if (len1 > 0) {
        	System.arraycopy(buf1, 0, bufret, 0, len1);
        }
        if (len2 > 0) {
        	System.arraycopy(buf2, 0, bufret, len1, len2);
        }
        return bufret;
	}
	
	/**
	 * Prefixes the one-byte tag src to the DER length of src2.
	 */
	private byte[] getprihead(byte src, int src2) {
		byte[] head = new byte[1];
		head[0] = src;
		return bytecat(head, getprihead(src2));
	}
	
	// DER length: one byte below 128, else 0x80 + the count of the length's bytes, then them
	private byte[] getprihead(int src2) {
		if (src2 < 128) {
			byte[] head = new byte[1];
			head[0] = (byte)src2;
			return head;
		}
		// For 200, toByteArray gives 00 C8, the sign byte is skipped, and the head is 81 C8; for
		// 300 it gives 01 2C, so the head is 82 01 2C.
		byte[] length = BigInteger.valueOf(src2).toByteArray();
		int start = length[0] == 0 ? 1 : 0;
		byte[] head = new byte[length.length - start + 1];
		head[0] = (byte)(0x80 + head.length - 1);
		System.arraycopy(length, start, head, 1, head.length - 1);
		return head;
	}
};
