package org.ixbelor.security.pki.utl.key;

/**
 * @description:key kept on the encryption machine, named by its number
 */
public class MachineKey extends KeyData {
	private int keyNumber = 0;

	public void setKeyNumber(int keyNumber) {
		this.keyNumber = keyNumber;
	}

	public int getKeyNumber() {
		return keyNumber;
	}
}
