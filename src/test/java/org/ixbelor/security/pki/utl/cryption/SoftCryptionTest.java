/*
 * Tests the engine chosen by the name "SOFT" against the inherited fixtures: an RSA round trip
 * from private key to public key, a Triple DES round trip, sign-and-verify for two digest
 * algorithms in both output forms, and signing a file too large for an int length.
 */
package org.ixbelor.security.pki.utl.cryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.ixbelor.security.pki.utl.key.RSAKey;
import org.ixbelor.security.pki.utl.key.SymmetricKey;
import org.junit.Test;

public class SoftCryptionTest extends CryptionEngineTest {
	protected String engine() {
		return "SOFT";
	}

	@Test
	public void generatedPairEncryptsWithPrivateKeyAndDecryptsWithPublicKey() throws Exception {
		RSAKey pair = generatePair();
		byte[] enc = cryption.encrypt("RSAPriKey", pair, data);
		assertArrayEquals(data, cryption.decrypt("RSAPubKey", pair, enc));
	}

	@Test
	public void signsFileOfTwoGiB() throws Exception {
		File file = folder.newFile("2GiB");
		RandomAccessFile sparse = new RandomAccessFile(file, "rw");
		// 1L << 31 is 2147483648 bytes, one more than Integer.MAX_VALUE, so any int offset or size
		// in the file path would overflow.
		sparse.setLength(1L << 31);
		sparse.close();
		assertNotNull(cryption.BigFileSign("MD5_WITH_RSA", file.getPath(), generatePair(), false));
	}

	@Test
	public void tripleDesRoundTrip() throws Exception {
		SymmetricKey key = new SymmetricKey();
		// The 24 ASCII characters give 24 bytes, the size of a three-key Triple DES key.
		key.setKey("0123456789abcdef01234567".getBytes());
		assertArrayEquals(data, cryption.decrypt("3DES", key, cryption.encrypt("3DES", key, data)));
	}

	@Test
	public void signsAndVerifies() throws Exception {
		RSAKey pair = generatePair();
		for (String alg : new String[] { "MD5_WITH_RSA", "SHA1_WITH_RSA" }) {
			for (boolean pem : new boolean[] { true, false }) {
				byte[] signed = cryption.sign(alg, pair, data, pem);
				assertTrue(cryption.verify(alg, pair, data, signed));
				// Changing the data must make verification fail.
				assertFalse(cryption.verify(alg, pair, "other".getBytes(), signed));
			}
		}
	}
}
