/*
 * Seals one envelope for two recipient certificates and checks that each recipient's PKCS#12 file,
 * with its password, opens it to the same data.
 */
package org.ixbelor.security.pki;

import static org.junit.Assert.assertArrayEquals;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;

public class DSecTransferTest {
	private DSecTransfer dsectransfer = PKIFactory.createInstance().getDSecTransfer();

	@Test
	public void sealsForTwoRecipientsAndEachOpensWithPkcs12() throws Exception {
		byte[] data = "abcdefgh".getBytes();
		Recipient recipients = new Recipient();
		recipients.add(Input.read("cert.cer"));
		recipients.add(Input.read("ukeycert.cer"));
		byte[] seal = dsectransfer.sealEvpWithCertForP7(data, recipients);
		// decryptEvpForP7 takes the PKCS#12 as Base64, hence the encode of the file bytes.
		assertArrayEquals(data, dsectransfer.decryptEvpForP7(seal,
				Base64.encode(Input.read("client.p12")), "11111111"));
		assertArrayEquals(data, dsectransfer.decryptEvpForP7(seal,
				Base64.encode(Input.read("ukey.p12")), "11111111"));
	}
}
