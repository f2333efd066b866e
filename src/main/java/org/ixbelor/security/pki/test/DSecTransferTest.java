/*
 * Manual driver for DSecTransfer envelopes. It seals a short string for the certificates held in a
 * Recipient. It then opens the result either with a Base64-encoded .p12 file and its password, or
 * with the int-and-string overload. The opened bytes are printed so the round trip can be checked
 * by eye.
 */
package org.ixbelor.security.pki.test;

import java.io.FileInputStream;
import java.io.IOException;

import org.bouncycastle.util.encoders.Base64;
import org.ixbelor.security.pki.DSecTransfer;
import org.ixbelor.security.pki.PKIException;
import org.ixbelor.security.pki.PKIFactory;
import org.ixbelor.security.pki.Recipient;

public class DSecTransferTest {

	private PKIFactory factory = PKIFactory.createInstance();

	private DSecTransfer dsectransfer = factory.getDSecTransfer();

	public void test() throws IOException, PKIException {
		
		
		FileInputStream cerf = new FileInputStream("E:/ceshi/cert.cer");
		byte[] cer = new byte[cerf.available()];
		cerf.read(cer);
		cerf.close();
		
		FileInputStream cerfp12 = new FileInputStream("E:/ceshi/client.p12");
		byte[] cerp12 = new byte[cerfp12.available()];
		cerfp12.read(cerp12);
		cerfp12.close();
		
		Recipient recip = new Recipient();
		// The envelope is sealed for this certificate, so opening it with client.p12 works only if
		// that file holds the matching key.
		recip.add(cer);
		
		String initdata = "abcdefgh";
		byte[] seal = dsectransfer.sealEvpWithCertForP7(initdata.getBytes(),
				recip);
		// The .p12 bytes are Base64-encoded before the call, so decryptEvpForP7 receives encoded
		// text together with the file's password string.
		byte[] deseal = dsectransfer.decryptEvpForP7(seal,Base64.encode(cerp12), "11111111");
		System.out.println("deseal===========" + new String(deseal));
		
		FileInputStream usbcer = new FileInputStream("E:/ceshi/ukeycert.cer");
		byte[] usbkeycer = new byte[usbcer.available()];
		usbcer.read(usbkeycer);
		usbcer.close();
		
		Recipient recip1 = new Recipient();
		recip1.add(usbkeycer);
		
		seal = dsectransfer.sealEvpWithCertForP7(initdata.getBytes(),recip1);
		// This open uses the int-and-string overload, so it returns the input only when that key
		// matches the certificate in recip1.
		deseal = dsectransfer.decryptEvpForP7(seal, 0, "1111");
		System.out.println("ukeyDeseal===========" + new String(deseal));
	}

	public static void main(String[] args) {
		DSecTransferTest dsectransfertest = new DSecTransferTest();
		try {
			dsectransfertest.test();
		} catch (PKIException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
}
