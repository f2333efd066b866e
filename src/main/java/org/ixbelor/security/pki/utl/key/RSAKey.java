package org.ixbelor.security.pki.utl.key;

/**
 * @description:RSA key pair, the public key as a PKCS#1 RSAPublicKey DER and the
 *               private key as a PKCS#1 RSAPrivateKey DER
 */
public class RSAKey extends KeyData {
	private byte[] publickey = null;

	private byte[] privatekey = null;

	private int keySizeInBits = 1024;

	public void setPublickey(byte[] publickey) {
		this.publickey = publickey;
	}

	public byte[] getPublickey() {
		return publickey;
	}

	/**
	 * @param privatekey
	 *            PKCS#1 RSAPrivateKey DER
	 * @param reserved
	 *            not used: every caller passes null
	 */
	public void setPrivatekey(byte[] privatekey, byte[] reserved) {
		this.privatekey = privatekey;
	}

	public byte[] getPrivatekey() {
		return privatekey;
	}

	public void setKeySizeInBits(int keySizeInBits) {
		this.keySizeInBits = keySizeInBits;
	}

	public int getKeySizeInBits() {
		return keySizeInBits;
	}
}
