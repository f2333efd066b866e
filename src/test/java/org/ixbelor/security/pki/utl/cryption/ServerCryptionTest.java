/*
 * Runs the shared engine tests on "SERVER" and adds signing through a running SignServer whose
 * printed lines are counted, signing with no server started, and a private-key encryption checked
 * as raw RSA.
 */
package org.ixbelor.security.pki.utl.cryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

import org.ixbelor.security.pki.utl.key.PrivateKeyFromDER;
import org.ixbelor.security.pki.utl.key.RSAKey;
import org.junit.Test;

import signserver.SignServer;

public class ServerCryptionTest extends CryptionEngineTest {
	protected String engine() {
		return "SERVER";
	}

	private void assertSignsAndVerifies(RSAKey pair) throws Exception {
		for (String alg : new String[] { "MD5_WITH_RSA", "SHA1_WITH_RSA" }) {
			byte[] signed = cryption.sign(alg, pair, data, true);
			assertTrue(cryption.verify(alg, pair, data, signed));
			assertFalse(cryption.verify(alg, pair, "other".getBytes(), signed));
		}
	}

	@Test
	public void signsAndVerifiesThroughSignServer() throws Exception {
		RSAKey pair = generatePair();
		SignServer server = new SignServer();
		new Thread(server::serve).start();
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is captured so the server's lines can be counted; finally restores it and
		// closes the server even when an assertion fails.
		System.setOut(new PrintStream(printed, true));
		RSAKey small = new RSAKey();
		small.setKeySizeInBits(512);
		cryption.generateKey(small);
		try {
			assertSignsAndVerifies(pair);
			// the server's reply is as long as the key: 64 bytes here
			byte[] signed = cryption.sign("SHA1_WITH_RSA", small, data, false);
			assertTrue(new SoftCryption().verify("SHA1_WITH_RSA", small, data, signed));
		} finally {
			System.setOut(stdout);
			server.close();
		}
		String lines = printed.toString();
		// Two signs in assertSignsAndVerifies plus the 512-bit one make 3; two verifies per
		// algorithm make 4; SoftCryption.verify adds none. split with limit -1 keeps a trailing
		// empty piece, so length - 1 is the count of matches.
		assertEquals(3, lines.split("served sign", -1).length - 1);
		assertEquals(4, lines.split("served verify", -1).length - 1);
	}

	@Test
	public void signsAndVerifiesLocallyWithNothingListening() throws Exception {
		assertSignsAndVerifies(generatePair());
	}

	@Test
	public void encryptsWithPrivateKeyAsRawRsa() throws Exception {
		RSAKey pair = generatePair();
		byte[] enc = cryption.encrypt("RSAPriKey", pair, data);
		RSAPublicKey pub = (RSAPublicKey) PrivateKeyFromDER.getPublicKey(pair.getPublickey());
		// With no padding, the result raised to the public exponent mod n gives back the data as a
		// positive integer; 8 bytes lie far below a 1024-bit modulus.
		assertEquals(new BigInteger(1, data), new BigInteger(1, enc).modPow(
				pub.getPublicExponent(), pub.getModulus()));
	}
}
