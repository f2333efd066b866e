package org.ixbelor.security.pki.utl.cryption;

import java.security.MessageDigest;

import org.ixbelor.security.pki.utl.alg.Algorithm;

/**
 * @description:message digests named by their Algorithm number
 */
public class Digest {

	/**
	 * @param alg
	 *            1 MD2, 2 MD5, 3 SHA-1
	 * @return the digest, null for another algorithm number
	 */
	public static byte[] digest(byte[] data, int alg) {
		try {
			return MessageDigest.getInstance(Algorithm.getAlg(alg)).digest(data);
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] digestWithMD5(byte[] data) {
		return digest(data, 2);
	}
}
