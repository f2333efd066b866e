/*
 * Declares digest, raw signature and P7 signature calls, with the signing key given as bytes, a
 * slot with a pin, or p12Data with a pin. All share the digestID selector.
 */
package org.ixbelor.security.pki;

import java.util.ArrayList;

/**
 * @description:interface,includes getDigest() , sign() , verifyWithCert(),signWithCertForP7() ,verifyWithCertForP7().
 */
public interface DSign {
	public byte[] getDigest(int digestID, byte[] indata) throws PKIException;

	public byte[] sign(int digestID, byte[] key, byte[] indata)
			throws PKIException;

	public byte[] sign(int digestID, int slot, byte[] indata, String pin)
			throws PKIException;

	public boolean verifyWithCert(int digestID, byte[] cert, byte[] indata,
			byte[] signdata) throws PKIException;

	public byte[] signWithCertForP7(int digestID, byte[] indata, byte[] p12Data,
			String pin) throws PKIException;
	
	/**
	 * certlist is a raw ArrayList, so its element type is not checked at compile time.
	 */
	public boolean verifyWithCertForP7(byte[] signData, byte[] inData, ArrayList certlist) throws PKIException;

}
