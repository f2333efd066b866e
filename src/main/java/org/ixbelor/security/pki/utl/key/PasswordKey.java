package org.ixbelor.security.pki.utl.key;

/**
 * @description:password from which the symmetric key is made
 */
public class PasswordKey extends KeyData {
	private String password = null;

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}
}
