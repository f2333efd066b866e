/*
 * Holds raw symmetric key bytes, stored and returned as the same array without copying.
 */
package org.ixbelor.security.pki.utl.key;

/**
 * @description:symmetric key
 */
public class SymmetricKey extends KeyData {
	private byte[] key = null;

	public void setKey(byte[] key) {
		this.key = key;
	}

	public byte[] getKey() {
		return key;
	}
}
