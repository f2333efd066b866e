/*
 * Checks CertTool signing with key.db, plain and password-encrypted, and the codes VerifySignature
 * returns: 0 when the signature matches, 1 when the data differs, 4 when the algorithm number is
 * not the one signed with.
 */
package org.ixbelor.security.pki.utl.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.ixbelor.security.pki.Input;
import org.ixbelor.security.pki.utl.cryption.CryptionFactory;
import org.ixbelor.security.pki.utl.key.PasswordKey;
import org.junit.Test;

public class CertToolTest {
	private CertTool tool = CertTool.getInstance();

	private byte[] data = "abcdefgh".getBytes();

	@Test
	public void verifiesSignatureByAlgorithmNumber() throws Exception {
		byte[] cert = Input.read("cert.cer");
		byte[] key = Input.read("key.db");
		for (int alg = 1; alg <= 2; alg++) {
			byte[] signed = tool.sign(data, key, null, alg).getBytes();
			assertEquals(0, tool.VerifySignature(signed, data, cert, alg));
			assertEquals(1, tool.VerifySignature(signed, "other".getBytes(), cert, alg));
		}
		byte[] signed = tool.sign(data, key, null, 1).getBytes();
		// Signed with algorithm 1 but checked as 3, which gives 4 and not 1.
		assertEquals(4, tool.VerifySignature(signed, data, cert, 3));
	}

	@Test
	public void signsWithPasswordProtectedKey() throws Exception {
		PasswordKey password = new PasswordKey();
		password.setPassword("11111111");
		// CryptionFactory keeps its engine in static fields shared with other test classes, so it
		// is released and set to "SOFT" before the key is encrypted.
		CryptionFactory.release();
		CryptionFactory.invoke("SOFT");
		byte[] encrypted = CryptionFactory.getInstance().encrypt("SDBI", password,
				Input.read("key.db"));
		String signed = tool.sign(data, encrypted, "11111111", 2);
		assertEquals(0, tool.VerifySignature(signed.getBytes(), data, Input.read("cert.cer"), 2));
		// With the wrong password sign returns null rather than throwing.
		assertNull(tool.sign(data, encrypted, "22222222", 2));
	}
}
