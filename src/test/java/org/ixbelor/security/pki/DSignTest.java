/*
 * Checks DSign: digests by id returned as Base64, raw signatures by ids 11 and 12 checked against
 * a certificate, and PKCS#7 signatures made with a PKCS#12 file. An unknown digest id and a wrong
 * PKCS#12 password must throw PKIException.
 */
package org.ixbelor.security.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.ixbelor.security.pki.utl.DSignUtl;
import org.junit.Test;

public class DSignTest {
	private DSign dsign = PKIFactory.createInstance().getDSign();

	private byte[] data = "abcdefgh".getBytes();

	@Test
	public void digestsByIdInBase64() throws Exception {
		// Hex digests of "abc" that ids 1 to 3 must give, in order; each is hex-decoded and
		// Base64-encoded to match the Base64 text getDigest returns.
		String[] known = { "da853b0d3f88d99b30283a69e6ded6bb",
				"900150983cd24fb0d6963f7d28e17f72",
				"a9993e364706816aba3e25717850c26c9cd0d89d" };
		for (int id = 1; id <= 3; id++) {
			assertEquals(new String(Base64.encode(Hex.decode(known[id - 1]))),
					new String(dsign.getDigest(id, "abc".getBytes())));
		}
		try {
			dsign.getDigest(4, data);
			fail();
		} catch (PKIException e) {
		}
	}

	@Test
	public void signsWithKeyAndVerifiesWithCert() throws Exception {
		byte[] key = Base64.encode(Input.read("key.db"));
		byte[] cert = Input.read("cert.cer");
		for (int id = 11; id <= 12; id++) {
			byte[] signed = dsign.sign(id, key, data);
			assertTrue(dsign.verifyWithCert(id, cert, data, signed));
			assertFalse(dsign.verifyWithCert(id, cert, "other".getBytes(), signed));
			// The cast holds only while PKIFactory hands out a DSignUtl; verifyWithCert1 is a
			// second verification call that must agree with verifyWithCert.
			assertTrue(((DSignUtl) dsign).verifyWithCert1(id, cert, data, signed));
			assertFalse(((DSignUtl) dsign).verifyWithCert1(id, cert, "other".getBytes(), signed));
		}
	}

	@Test
	public void signsPkcs7WithPkcs12AndVerifies() throws Exception {
		byte[] p12 = Base64.encode(Input.read("client.p12"));
		byte[] p7 = dsign.signWithCertForP7(12, data, p12, "11111111");
		ArrayList certs = new ArrayList();
		// verifyWithCertForP7 fills the list with the signer certificate as Base64 text, compared
		// at index 0 with cert.cer encoded the same way.
		assertTrue(dsign.verifyWithCertForP7(p7, data, certs));
		assertEquals(new String(Base64.encode(Input.read("cert.cer"))), certs.get(0));
		assertFalse(dsign.verifyWithCertForP7(p7, "other".getBytes(), new ArrayList()));
		// a 2048-bit key with public exponent 3: longer length fields in its rebuilt key
		p7 = dsign.signWithCertForP7(12, data, Base64.encode(Input.read("big.p12")), "11111111");
		assertTrue(dsign.verifyWithCertForP7(p7, data, new ArrayList()));
		try {
			// The password "wrong" does not open client.p12, so signing must throw.
			dsign.signWithCertForP7(12, data, p12, "wrong");
			fail();
		} catch (PKIException e) {
		}
	}
}
