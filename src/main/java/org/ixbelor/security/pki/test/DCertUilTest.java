/*
 * Manual driver for the certificate helper from PKIFactory. It reads certificate files from fixed
 * local paths and prints the public key, serial number, subject DN, validity bounds and time
 * check. It then runs chain verification and a CRL revocation lookup. Results are only printed and
 * nothing is asserted, so they must be checked by eye. Any exception ends test at the failing
 * call.
 */
package org.ixbelor.security.pki.test;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Timestamp;

import org.bouncycastle.util.encoders.Base64;
import org.ixbelor.security.pki.DCertUtil;
import org.ixbelor.security.pki.DNInfo;
import org.ixbelor.security.pki.PKIException;
import org.ixbelor.security.pki.PKIFactory;
import org.ixbelor.security.pki.Recipient;

public class DCertUilTest {
	/**
	 * Both fields are set when the object is built, so the factory and helper exist before test
	 * runs.
	 */
	private PKIFactory factory = PKIFactory.createInstance();

	private DCertUtil dcertutil = factory.getDCertUtil();

	public void test() throws FileNotFoundException, IOException, PKIException {
		FileInputStream fis = new FileInputStream("e:/ceshi/cert.cer");
		byte[] cert = new byte[fis.available()];
		fis.read(cert);
		fis.close();

		byte[] pubkey = dcertutil.getCertPublicKey(cert);
		// The key bytes are turned into text through the platform default charset, so binary
		// output may look garbled.
		System.out.println("pubkey=" + new String(pubkey));

		String certsn = dcertutil.getCertSN(cert);
		System.out.println("certsn=" + certsn);
		
		DNInfo certdn = dcertutil.getCertDN(cert);
		System.out.println("certdn=" + certdn.getDN());
		
		Timestamp notBefore = dcertutil.getCertNotBefore(cert);
		System.out.println("notBefore" + notBefore);
		
		Timestamp notAfter = dcertutil.getCertNotAfter(cert);
		System.out.println("notAfter" + notAfter);
		
		System.out.println("verify certificate time" + dcertutil.verifyCertTime(cert));
		
		FileInputStream fiscer = new FileInputStream("e:/ceshi/cer.cer");
		byte[] cer = new byte[fiscer.available()];
		fiscer.read(cer);
		fiscer.close();
		
		FileInputStream fissupercer1 = new FileInputStream("e:/ceshi/supercer1.cer");
		byte[] supercer1 = new byte[fissupercer1.available()];
		fissupercer1.read(supercer1);
		fissupercer1.close();
		// recip holds supercer1 and recip1 holds cert. cer is verified against each list in turn,
		// and the two results are printed under the labels correct and wrong.
		Recipient recip = new Recipient();
		
		recip.add(supercer1);
		Recipient recip1 = new Recipient();
		recip1.add(cert);
		boolean correct = dcertutil.verifyCert(cer, recip);
		System.out.println("correct==" + correct);
	
	
		boolean wrong = dcertutil.verifyCert(cer, recip1);
		System.out.println("wrong==" + wrong);
		
		FileInputStream fiscrl = new FileInputStream("e:/ceshi/5.crl");
		byte[] crl = new byte[fiscrl.available()];
		fiscrl.read(crl);
		fiscrl.close();
		// The serial is passed as the text "03ed". The CRL file's raw bytes are Base64-encoded
		// first, so isRevoked receives encoded text rather than the file bytes.
		boolean b = dcertutil.isRevoked("03ed", Base64.encode(crl));
		System.out.println(b);
		
		
	}

	public static void main(String[] args) {
		DCertUilTest dcerttest = new DCertUilTest();
		try {
			dcerttest.test();
		} catch (PKIException ex) {
			ex.printStackTrace();
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
