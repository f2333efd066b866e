/*
 * Checks DCertUtil, got from PKIFactory, against certificate and CRL files read through Input:
 * field parsing, checks against a list of issuers, and revocation lookups. Each answer is compared
 * with a fixed value or with what the JCE X.509 parser reads from the same bytes.
 */
package org.ixbelor.security.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

public class DCertUtilTest {
	private DCertUtil dcertutil = PKIFactory.createInstance().getDCertUtil();

	@Test
	public void readsCertificateFields() throws Exception {
		byte[] cert = Input.read("cert.cer");
		X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance(
				"X.509").generateCertificate(new ByteArrayInputStream(cert));
		// The expected key file is Base64 that may be wrapped over lines, so whitespace is
		// stripped and both sides are decoded, which compares key bytes and not Base64 text.
		assertArrayEquals(Base64.decode(new String(Input.read("pubkey.txt")).replaceAll("\\s", "")),
				Base64.decode(dcertutil.getCertPublicKey(cert)));
		assertEquals("1001", dcertutil.getCertSN(cert));
		assertEquals("E=client@ixbelor.org,CN=client,O=Ixbelor,OU=Security,L=Haidian,S=Beijing,C=CN",
				dcertutil.getCertDN(cert).getDN());
		// Dates are compared in milliseconds with the JCE parse of the same certificate, so these
		// lines hold for any validity period.
		assertEquals(x509.getNotBefore().getTime(), dcertutil.getCertNotBefore(cert).getTime());
		assertEquals(x509.getNotAfter().getTime(), dcertutil.getCertNotAfter(cert).getTime());
		assertTrue(dcertutil.verifyCertTime(cert));
	}

	@Test
	public void verifiesCertificateAgainstIssuers() throws Exception {
		Recipient issuer = new Recipient();
		issuer.add(Input.read("supercer1.cer"));
		Recipient other = new Recipient();
		other.add(Input.read("cert.cer"));
		assertTrue(dcertutil.verifyCert(Input.read("cer.cer"), issuer));
		// With only cert.cer in the issuer list the same certificate must fail, so the result
		// depends on the issuers given.
		assertFalse(dcertutil.verifyCert(Input.read("cer.cer"), other));
	}

	@Test
	public void findsRevokedSerialInCrl() throws Exception {
		byte[] crl = Input.read("5.crl");
		assertTrue(dcertutil.isRevoked("03ed", crl));
		assertFalse(dcertutil.isRevoked("1001", crl));
		// past its next update, a CRL still names what it revoked
		assertTrue(dcertutil.isRevoked("03ed", Input.read("old.crl")));
	}
}
