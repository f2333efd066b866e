/*
 * Exception carrying a numeric error code with its message, read back through getErrorcode.
 */
package org.ixbelor.security.pki.utl.cryption;

public class CryptionException extends Exception {
	private int errorcode = 0; //错误码

	public CryptionException(int errorcode, String msg) {
		super(msg);
		this.errorcode = errorcode;
	}

	public int getErrorcode() {
		return errorcode;
	}
}
