/*
 * Manual driver for DSign, run on a short string. It first digests the string, signs it with the
 * key.db bytes and checks the signature against cert.cer. It then makes a P7 signature from a .p12
 * file and checks it. Last, it signs through the int-and-string overload and checks that against a
 * second certificate. Each check prints a boolean, and nothing is asserted.
 */
package org.ixbelor.security.pki.test;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.bouncycastle.util.encoders.Base64;
import org.ixbelor.security.pki.DSign;
import org.ixbelor.security.pki.PKIException;
import org.ixbelor.security.pki.PKIFactory;

public class DSignlTest {
	private PKIFactory factory = PKIFactory.createInstance();

	private DSign dsign = factory.getDSign();

	public void test() throws  IOException, PKIException {
		
		FileInputStream prif = new FileInputStream("E:/ceshi/key.db");
		byte[] prikey = new byte[prif.available()];
		FileInputStream cerf = new FileInputStream("E:/ceshi/cert.cer");
		byte[] cer = new byte[cerf.available()];
		prif.read(prikey);
		cerf.read(cer);
		prif.close();
		cerf.close();
		
		String initdata = "abcdefgh";
		byte[] dig = dsign.getDigest(3, initdata.getBytes());
		// The digest bytes are printed as text through the default charset, so binary output may
		// look garbled.
		System.out.println("getDigest=======" + new String(dig));
		// The key file bytes are Base64-encoded before signing. sign and verifyWithCert share the
		// first argument 11, and the check holds only if cert.cer carries the public half of that
		// key.
		byte[] signdata = dsign.sign(11, Base64.encode(prikey), initdata.getBytes());
		boolean b = dsign.verifyWithCert(11, cer, initdata.getBytes(), signdata);
		System.out.println("test sign();verifyWithCert()=================" + b);
		
		FileInputStream cerfp12 = new FileInputStream("E:/ceshi/client.p12");
		byte[] cerp12 = new byte[cerfp12.available()];
		cerfp12.read(cerp12);
		cerfp12.close();
		
		// certlist is left empty and passed to verifyWithCertForP7 as it is.
		ArrayList certlist = new ArrayList();
		
		byte[] p7signdata = dsign.signWithCertForP7(12, initdata.getBytes(), Base64.encode(cerp12), "11111111");
		boolean p7b = dsign.verifyWithCertForP7(p7signdata, initdata.getBytes(), certlist);
		System.out.println("test p7sign,verify==============" + p7b);
		
		
		// cerf and cer are reused for the second certificate, replacing the cert.cer bytes used
		// above.
		cerf = new FileInputStream("E:/ceshi/ukeycert.cer");
		cer = new byte[cerf.available()];
		cerf.read(cer);
		cerf.close();
		
		// This signature comes from the int-and-string overload with first argument 12, and is
		// verified against ukeycert.cer with that same 12.
		signdata = dsign.sign(12, 0, initdata.getBytes(), "1111");
		b = dsign.verifyWithCert(12, cer, initdata.getBytes(), signdata);
		System.out.println("ukeyverify========" + b);
		
	}
	
	public static void main(String[] args) {
		try{
			DSignlTest dsigntest = new DSignlTest();
			dsigntest.test();
		}catch(PKIException ex) {
			ex.printStackTrace();
		}catch(IOException ex) {
			ex.printStackTrace();
		}
			
	}
}
