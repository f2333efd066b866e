/*
 * Declares crypto calls whose key is given either as raw bytes or as a slot number with a pin.
 */
package org.ixbelor.security.pki;

/**
 * @description:interface of crypto operation
 */
public interface DCrypto {

	public byte[] crypto(int packageID, byte[] key, boolean isEncode,
			byte[] data) throws PKIException;

	public byte[] crypto(int packageID, int slot, boolean isEncode,
			byte[] data, String pin) throws PKIException;

	public byte[] symEncrypt(int packageID, byte[] key, boolean isEncode,
			byte[] data) throws PKIException;
	
	/**
	 * Takes only a pin, with no slot.
	 */
	public boolean authorizeUser(String pin) throws PKIException;
}
