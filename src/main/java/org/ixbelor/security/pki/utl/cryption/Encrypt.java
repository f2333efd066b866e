package org.ixbelor.security.pki.utl.cryption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERUnknownTag;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.RSAUtil;
import org.ixbelor.security.pki.utl.key.PrivateKeyFromDER;

/**
 * @description:the "SDBI"/"IDEA" cipher: IDEA in ECB mode under the 16-byte MD5
 *               of the key, data cut in chunks of 4096 bytes that are
 *               enciphered each on its own; and the "IDEA-RSA" envelope
 */
public class Encrypt {

	/**
	 * @param status
	 *            1 first of several chunks, 2 a middle one, 3 the last, 4 the
	 *            only one; 3 and 4 carry PKCS#5 padding
	 * @param md
	 *            16-byte IDEA key
	 */
	public byte[] enc_message_da(int status, byte[] data, byte[] md) {
		// Only the last or only chunk is padded, with 1 to 8 bytes of that value: 13 bytes get
		// three 3s, 16 bytes get a whole block of 8s. Other chunks must be whole blocks, as 4096
		// is.
		if (status == 3 || status == 4) {
			int pad = 8 - data.length % 8;
			byte[] padded = new byte[data.length + pad];
			System.arraycopy(data, 0, padded, 0, data.length);
			for (int i = data.length; i < padded.length; i++) {
				padded[i] = (byte) pad;
			}
			data = padded;
		}
		return ecb(true, data, md);
	}

	/**
	 * @return the plain data, null where the data or its padding does not
	 *         check out
	 */
	public byte[] dec_message_da(int status, byte[] data, byte[] md) {
		// A partial block gives null instead of reaching processBlock.
		if (data.length % 8 != 0) {
			return null;
		}
		byte[] plain = ecb(false, data, md);
		if (status != 3 && status != 4) {
			return plain;
		}
		if (plain.length == 0) {
			return null;
		}
		// The byte is signed, so values above 127 come out negative and fail the range check.
		int pad = plain[plain.length - 1];
		if (pad < 1 || pad > 8) {
			return null;
		}
		for (int i = plain.length - pad; i < plain.length; i++) {
			if (plain[i] != pad) {
				return null;
			}
		}
		byte[] rs = new byte[plain.length - pad];
		System.arraycopy(plain, 0, rs, 0, rs.length);
		return rs;
	}

	/**
	 * Each 8-byte block is enciphered alone under one key, so the output is as long as the input,
	 * and chunks enciphered one by one match the whole data enciphered at once.
	 */
	private byte[] ecb(boolean forEncryption, byte[] data, byte[] md) {
		IDEAEngine engine = new IDEAEngine();
		engine.init(forEncryption, new KeyParameter(md));
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += 8) {
			engine.processBlock(data, i, out, i);
		}
		return out;
	}

	public byte[] CreateKeyFromPassword(String password) {
		// This uses the platform's default charset, so a non-ASCII password gives the same key
		// only where that default matches.
		return password.getBytes();
	}

	public byte[] encrypt(byte[] key, byte[] data) {
		// The data is one padded chunk, so 8 bytes in give 16 out.
		return enc_message_da(4, data, Digest.digestWithMD5(key));
	}

	public byte[] decrypt(byte[] key, byte[] data) {
		return dec_message_da(4, data, Digest.digestWithMD5(key));
	}

	public byte[] encrypt(String password, byte[] data) {
		return encrypt(CreateKeyFromPassword(password), data);
	}

	public byte[] decrypt(String password, byte[] data) {
		return decrypt(CreateKeyFromPassword(password), data);
	}

	/**
	 * @return the DER header of an OCTET STRING of length bytes: in the
	 *         envelope file, that of the session key under RSA, which is as
	 *         long as the RSA key's modulus
	 */
	public byte[] octetHead(int length) throws IOException {
		// Keeps the tag and length that come ahead of the zeros: 128 gives 04 81 80, and 256 gives
		// 04 82 01 00.
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		new DEROutputStream(bOut).writeObject(new DEROctetString(new byte[length]));
		byte[] head = new byte[bOut.size() - length];
		System.arraycopy(bOut.toByteArray(), 0, head, 0, head.length);
		return head;
	}

	/**
	 * The envelope that BigFileEnvelop writes to a file: SEQUENCE { INTEGER 1,
	 * [UNIVERSAL 7] "IDEA-RSA", OCTET STRING (session key under RSA), OCTET
	 * STRING (data under the session key) }
	 * 
	 * @param key
	 *            PKCS#1 public key to seal, PKCS#1 private key to open
	 * @param mode
	 *            0 seal, 1 open
	 */
	public byte[] EnvelopProc(byte[] key, int mode, byte[] data)
			throws Exception {
		AsymmetricBlockCipher rsa = new PKCS1Encoding(new RSAEngine());
		if (mode == 0) {
			byte[] sessionKey = new byte[16];
			new SecureRandom().nextBytes(sessionKey);
			rsa.init(true, RSAUtil.generatePublicKeyParameter(
					(RSAPublicKey) PrivateKeyFromDER.getPublicKey(key)));
			DEREncodableVector v = new DEREncodableVector();
			v.add(new DERInteger(1));
			v.add(new DERUnknownTag(7, "IDEA-RSA".getBytes()));
			// PKCS#1 output is as long as the modulus, so 128 bytes for a 1024-bit key.
			v.add(new DEROctetString(rsa.processBlock(sessionKey, 0, 16)));
			v.add(new DEROctetString(encrypt(sessionKey, data)));
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			new DEROutputStream(bOut).writeObject(new DERSequence(v));
			return bOut.toByteArray();
		}
		// Any mode but 0 opens, and only elements 2 and 3 are read.
		ASN1InputStream ais = new ASN1InputStream(new ByteArrayInputStream(data));
		ASN1Sequence seq = (ASN1Sequence) ais.readObject();
		ais.close();
		byte[] encKey = ((ASN1OctetString) seq.getObjectAt(2)).getOctets();
		rsa.init(false, RSAUtil.generatePrivateKeyParameter(
				(RSAPrivateKey) PrivateKeyFromDER.getRPKS(key)));
		byte[] sessionKey = rsa.processBlock(encKey, 0, encKey.length);
		return decrypt(sessionKey, ((ASN1OctetString) seq.getObjectAt(3))
				.getOctets());
	}
}
