/*
 * Round trips through DCrypto: RSA by algorithm id 31 with key files, and a symmetric cipher by id
 * 21.
 */
package org.ixbelor.security.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DCryptoTest {
	private DCrypto dcrypto = PKIFactory.createInstance().getDCrypto();

	private byte[] data = "abcdefgh".getBytes();

	@Test
	public void rsaEncryptsWithPublicKeyAndDecryptsWithPrivateKey() throws Exception {
		byte[] enc = dcrypto.crypto(31, Input.read("pubkey.txt"), true, data);
		assertArrayEquals(data, dcrypto.crypto(31, Input.read("prikey.txt"), false, enc));
		try {
			// Id 32 with a public key must throw PKIException.
			dcrypto.crypto(32, Input.read("pubkey.txt"), true, data);
			fail();
		} catch (PKIException e) {
		}
	}

	@Test
	public void tripleDesRoundTrip() throws Exception {
		// A 24-byte key over 8 bytes of data, which is a single 8-byte block.
		byte[] key = "111111111111111111111111".getBytes();
		byte[] enc = dcrypto.symEncrypt(21, key, true, data);
		assertArrayEquals(data, dcrypto.symEncrypt(21, key, false, enc));
	}
}
