package org.ixbelor.security.pki.test;

import java.io.FileInputStream;
import java.io.IOException;

import org.ixbelor.security.pki.DCertUtil;
import org.ixbelor.security.pki.DCrypto;
import org.ixbelor.security.pki.PKIException;
import org.ixbelor.security.pki.PKIFactory;

public class DCrytoTest {
	private PKIFactory factory = PKIFactory.createInstance();

	private DCrypto dcryto = factory.getDCrypto();

	public void test() throws IOException, PKIException {
		
		FileInputStream pubf = new FileInputStream("E:/ceshi/pubkey.txt");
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
		byte[] crydata = dcryto.crypto(31, pubkey, true, initdata
				.getBytes());
		String retdata = new String(crydata);
		System.out.println(new StringBuffer("非对称crydata====").append(retdata).toString());
		
		byte[] dcrydata = dcryto.crypto(31, prikey, false, crydata);
		retdata = new String(dcrydata);
		System.out.println(new StringBuffer("非对称decrydata====").append(retdata).toString());
		
		System.out.println(new StringBuffer("对称crydata====").append(retdata).toString());
				
		byte[] datas = dcryto.symEncrypt(21, "111111111111111111111111111111".getBytes(), true,
				retdata.getBytes());
		byte[] plain = dcryto.symEncrypt(21, "111111111111111111111111111111".getBytes(), false,
				datas);
		System.out.println(new StringBuffer("对称decrydata====").append(new String(plain)).toString());
		
		crydata = dcryto.crypto(31, 0, true, initdata
				.getBytes(), "1111");
		retdata = new String(crydata);
		System.out.println(new StringBuffer("ukey非对称crydata====").append(retdata).toString());
		
		dcrydata = dcryto.crypto(31, 0, false, crydata, "1111");
		retdata = new String(dcrydata);
		System.out.println(new StringBuffer("ukey非对称decrydata====").append(retdata).toString());
		
		DCertUtil dcertutil = factory.getDCertUtil();
		
		byte[] usbpubkey = dcertutil.getCertPublicKey(usbkeycer);
		
		crydata = dcryto.crypto(31, usbpubkey, true, initdata
				.getBytes());
		
		dcrydata = dcryto.crypto(31, 0, false, crydata, "1111");
		retdata = new String(dcrydata);
		System.out.println(new StringBuffer("ukey非对称decrydata====").append(retdata).toString());
		
		System.out.println(new StringBuffer("ukey 认证======").append(dcryto.authorizeUser("1111")).toString());
		
		
	}

	public static void main(String[] args) {
		try {
			DCrytoTest dcrytotest = new DCrytoTest();
			dcrytotest.test();
		} catch (PKIException ex1) {
			ex1.printStackTrace();
		} catch (IOException ex1) {
			ex1.printStackTrace();
		}
	}
}
