/*
 * Declares sealing data for a Recipient and opening it again with p12Data bytes or a slot, plus a
 * pin.
 */
package org.ixbelor.security.pki;

/**
 * @description:interface ，includes sealEvpWithCertForP7(), decryptEvpForP7().
 */
public interface DSecTransfer {

	public byte[] sealEvpWithCertForP7(byte[] src, Recipient recipient)
			throws PKIException;

	public byte[] decryptEvpForP7(byte[] src, byte[] p12Data, String pin)
			throws PKIException;
	
	public byte[] decryptEvpForP7(byte[] src, int slot, String pin)
			throws PKIException;
}
