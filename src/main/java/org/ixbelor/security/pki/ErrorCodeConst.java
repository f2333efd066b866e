/*
 * Holds the int error codes for the PKI operations, numbered 1 to 18 with no gaps or repeats, so
 * each code names one kind of failure.
 */
package org.ixbelor.security.pki;

/**
 * 
 * @description: error code
 */
public class ErrorCodeConst {
	/**
	 * These are compile-time constants, so their values are copied into the classes that use them,
	 * and changing a value needs those classes rebuilt.
	 */
	public final static int CMR_DECRYPT_FAIL = 1;

	public final static int NOT_ALGORITHM = 2;

	public final static int NOT_OPEN_PFX = 3;

	public final static int CKR_SEAL_ENV_FATL = 4;

	public final static int CKE_OPEN_ENV_FATL = 5;

	public final static int NOT_RECIPIENT_INFO = 6;

	public final static int CKR_SEAL_SIGN_FATL = 7;

	public final static int CKR_VERIFY_SIGN_FATL = 8;

	public final static int CKR_DIGEST_FAIL = 9;

	public final static int CERT_GET_PUBLICKEY = 10;

	public final static int CERT_GET_SN = 11;
	
	public final static int CERT_GET_DN = 12;
	
	public final static int CERT_GET_NOTAFTER = 13;

	public final static int CERT_GET_NOTBEFORE = 14;

	public final static int CERT_VERIFY_CERTTIME = 15;

	public final static int CERT_VERIFY_CRL = 16;

	public final static int CERT_VERIFY_CERTLIST = 17;

	/**
	 * This is the highest code in use, so a new code needs 19 or above to stay distinct.
	 */
	public final static int UKEY_AUTHORIZE = 18;
	
}
