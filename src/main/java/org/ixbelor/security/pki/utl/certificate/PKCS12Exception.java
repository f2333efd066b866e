/*
 * Checked exception carrying an integer error code, optionally with a message, read back through
 * getErrorcode.
 */
package org.ixbelor.security.pki.utl.certificate;

public class PKCS12Exception extends Exception {
	private int errorcode = 0; //错误码
    public PKCS12Exception(int errorcode) {
    	this.errorcode = errorcode;
    }
    
    public PKCS12Exception(int errorcode, String msg) {
    	super(msg);
    	this.errorcode = errorcode;
    }
    
    public int getErrorcode() {
    	return errorcode;
    }
}
