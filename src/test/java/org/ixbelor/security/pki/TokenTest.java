/*
 * Runs the DSign, DCrypto and DSecTransfer calls that take an int and a PIN in place of key bytes,
 * always 0 and "1111" here. Results are checked in software against ukeycert.cer, so the token's
 * key pair must match that certificate.
 */
package org.ixbelor.security.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The USB-key jobs, on the SoftHSM2 token that stubs/token/make-token.sh makes (PIN 1111),
 * which also holds an AES key.
 */
public class TokenTest {
	private PKIFactory factory = PKIFactory.createInstance();

	private byte[] data = "abcdefgh".getBytes();

	@Test
	public void signsOnTokenAndVerifiesWithItsCertificate() throws Exception {
		DSign dsign = factory.getDSign();
		byte[] cert = Input.read("ukeycert.cer");
		for (int id = 11; id <= 12; id++) {
			byte[] signed = dsign.sign(id, 0, data, "1111");
			// The token's signature is checked in software with the certificate alone, with no
			// PIN.
			assertTrue(dsign.verifyWithCert(id, cert, data, signed));
		}
	}

	@Test
	public void rsaEncryptsAndDecryptsOnToken() throws Exception {
		DCrypto dcrypto = factory.getDCrypto();
		byte[] enc = dcrypto.crypto(31, 0, true, data, "1111");
		assertArrayEquals(data, dcrypto.crypto(31, 0, false, enc, "1111"));
		// Second round: the public key from the certificate encrypts in software and only the
		// decryption runs on the token.
		byte[] pubkey = factory.getDCertUtil().getCertPublicKey(Input.read("ukeycert.cer"));
		enc = dcrypto.crypto(31, pubkey, true, data);
		assertArrayEquals(data, dcrypto.crypto(31, 0, false, enc, "1111"));
	}

	@Test
	public void authorizesUserWithTokenPin() throws Exception {
		DCrypto dcrypto = factory.getDCrypto();
		assertTrue(dcrypto.authorizeUser("1111"));
		// the token stays logged in after the first PIN: a wrong one is still refused
		try {
			dcrypto.authorizeUser("0000");
			fail();
		} catch (PKIException e) {
		}
	}

	@Test
	public void opensEnvelopeOnToken() throws Exception {
		DSecTransfer dsectransfer = factory.getDSecTransfer();
		Recipient recipient = new Recipient();
		recipient.add(Input.read("ukeycert.cer"));
		byte[] seal = dsectransfer.sealEvpWithCertForP7(data, recipient);
		// The envelope is sealed in software to the certificate and opened on the token with 0 and
		// the PIN.
		assertArrayEquals(data, dsectransfer.decryptEvpForP7(seal, 0, "1111"));
	}
}
