/*
 * Declares certificate queries over encoded certificate bytes: reading the serial, DN, public key
 * and validity dates, and checking time, issuer and revocation. Every method reports failure by
 * throwing PKIException.
 */
package org.ixbelor.security.pki;

import java.sql.Timestamp;

/**
 * @description:interface of CertUtil，includes getCertPublicKey， getCertSN， getCertDN，
 *               verifyCertTime getCertNotAfter() getCertNotBefore() verifyCert()，isRevoked()
 */
public interface DCertUtil {
	public byte[] getCertPublicKey(byte[] p12Data) throws PKIException;

	public String getCertSN(byte[] cert) throws PKIException;

	public DNInfo getCertDN(byte[] cert) throws PKIException;

	public Timestamp getCertNotBefore(byte[] cert) throws PKIException;

	public Timestamp getCertNotAfter(byte[] cert) throws PKIException;

	/**
	 * Takes no reference time, so the implementation picks the moment the validity is checked
	 * against.
	 */
	public boolean verifyCertTime(byte[] cert) throws PKIException;

	public boolean verifyCert(byte[] cert, Recipient recipient)
			throws PKIException;

	/**
	 * The serial is a String, the same type getCertSN returns.
	 */
	public boolean isRevoked(String sn, byte[] crldata) throws PKIException;
}
