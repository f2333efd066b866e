/*
 * Manual driver for the DCrypto service, run on a short string. It round-trips the string through
 * asymmetric encryption with key files, then through symmetric encryption with a fixed key, then
 * through the overload that takes an int and a string in place of key bytes. Last, it encrypts
 * with the public key taken from a certificate and decrypts through that same overload. Results
 * are printed, not asserted.
 */
package org.ixbelor.security.pki.test;

import java.io.FileInputStream;
import java.io.IOException;

import org.ixbelor.security.pki.DCertUtil;
import org.ixbelor.security.pki.DCrypto;
import org.ixbelor.security.pki.PKIException;
import org.ixbelor.security.pki.PKIFactory;

public class DCrytoTest {
	private PKIFactory factory = PKIFactory.createInstance();

	private DCrypto dcrypto = factory.getDCrypto();

	public void test() throws IOException, PKIException {
		
		FileInputStream pubf = new FileInputStream("E:/ceshi/pubkey.txt");
		// Each buffer is sized from available() before reading, and the bytes are passed on as
		// stored in the files.
		byte[] pubkey = new byte[pubf.available()];
		FileInputStream prif = new FileInputStream("E:/ceshi/prikey.txt");
		byte[] prikey = new byte[prif.available()];
		FileInputStream usbcer = new FileInputStream("E:/ceshi/ukeycert.cer");
		byte[] usbkeycer = new byte[usbcer.available()];
		pubf.read(pubkey);
		prif.read(prikey);
		usbcer.read(usbkeycer);
		usbcer.close();
		pubf.close();
		prif.close();
		
		String initdata = "abcdefgh";
		// The true call gets the public key bytes and the plaintext. The false call below gets the
		// private key bytes and this call's result, both under the same first argument 31.
		byte[] crydata = dcrypto.crypto(31, pubkey, true, initdata
				.getBytes());
		String retdata = new String(crydata);
		System.out.println("非对称crydata====" + retdata);
		
		byte[] dcrydata = dcrypto.crypto(31, prikey, false, crydata);
		retdata = new String(dcrydata);
		System.out.println("非对称decrydata====" + retdata);
		
		// retdata still holds the text from the asymmetric decryption, and that text, not
		// initdata, is what goes into symEncrypt.
		System.out.println("对称crydata====" + retdata);
				
		// The same key bytes and first argument are used both ways; only the boolean differs
		// between the two calls.
		byte[] datas = dcrypto.symEncrypt(21, "111111111111111111111111111111".getBytes(), true,
				retdata.getBytes());
		byte[] plain = dcrypto.symEncrypt(21, "111111111111111111111111111111".getBytes(), false,
				datas);
		System.out.println("对称decrydata====" + new String(plain));
		
		// This overload takes an int and a string instead of key bytes. The same string is later
		// passed to authorizeUser.
		crydata = dcrypto.crypto(31, 0, true, initdata
				.getBytes(), "1111");
		retdata = new String(crydata);
		System.out.println("ukey非对称crydata====" + retdata);
		
		dcrydata = dcrypto.crypto(31, 0, false, crydata, "1111");
		retdata = new String(dcrydata);
		System.out.println("ukey非对称decrydata====" + retdata);
		
		DCertUtil dcertutil = factory.getDCertUtil();
		
		// Encrypting with this certificate's public key and decrypting through the int-and-string
		// overload gives back the input only if both refer to the same key pair.
		byte[] usbpubkey = dcertutil.getCertPublicKey(usbkeycer);
		
		crydata = dcrypto.crypto(31, usbpubkey, true, initdata
				.getBytes());
		
		dcrydata = dcrypto.crypto(31, 0, false, crydata, "1111");
		retdata = new String(dcrydata);
		System.out.println("ukey非对称decrydata====" + retdata);
		
		System.out.println("ukey 认证======" + dcrypto.authorizeUser("1111"));
		
		
	}

	public static void main(String[] args) {
		// Only PKIException and IOException are caught, so a runtime exception from the service
		// escapes main.
		try {
			DCrytoTest dcryptotest = new DCrytoTest();
			dcryptotest.test();
		} catch (PKIException ex1) {
			ex1.printStackTrace();
		} catch (IOException ex1) {
			ex1.printStackTrace();
		}
	}
}
