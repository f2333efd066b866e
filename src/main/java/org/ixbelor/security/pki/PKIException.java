package org.ixbelor.security.pki;

/**
 * 
 * @description:PKI Exception。contains getErrorCode（） method to return Exception data.
 */
public class PKIException extends Exception {

	private int errorcode;

	public PKIException(int err) {
		super();
		this.errorcode = err;
	}

	public PKIException(int err, String msg) {
		super(msg);
		this.errorcode = err;
	}

	public int getErrorcode() {
		return errorcode;
	}
}
