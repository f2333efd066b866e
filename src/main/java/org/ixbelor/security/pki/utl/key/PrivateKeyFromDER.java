package org.ixbelor.security.pki.utl.key;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;

/**
 * @description:makes JCE keys of PKCS#1 DER keys
 */
public class PrivateKeyFromDER {

	/**
	 * @param der
	 *            PKCS#1 RSAPrivateKey DER
	 * @return the RSAPrivateKey it holds
	 */
	public static PrivateKey getRPKS(byte[] der) throws Exception {
		RSAPrivateKeyStructure key = new RSAPrivateKeyStructure(readSequence(der));
		RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(key.getModulus(),
				key.getPublicExponent(), key.getPrivateExponent(),
				key.getPrime1(), key.getPrime2(), key.getExponent1(),
				key.getExponent2(), key.getCoefficient());
		return KeyFactory.getInstance("RSA").generatePrivate(spec);
	}

	/**
	 * @param der
	 *            PKCS#1 RSAPublicKey DER
	 * @return the RSAPublicKey it holds
	 */
	public static PublicKey getPublicKey(byte[] der) throws Exception {
		RSAPublicKeyStructure key = new RSAPublicKeyStructure(readSequence(der));
		RSAPublicKeySpec spec = new RSAPublicKeySpec(key.getModulus(), key
				.getPublicExponent());
		return KeyFactory.getInstance("RSA").generatePublic(spec);
	}

	// ASN1InputStream also takes the long-form lengths that PKCS12.openPfx writes
	private static ASN1Sequence readSequence(byte[] der) throws Exception {
		ASN1InputStream ais = new ASN1InputStream(new ByteArrayInputStream(der));
		ASN1Sequence seq = (ASN1Sequence) ais.readObject();
		ais.close();
		return seq;
	}
}
