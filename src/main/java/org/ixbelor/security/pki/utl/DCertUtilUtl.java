/*
 * Reads fields out of X.509 certificates and checks certificates against signers and CRLs. Each
 * certificate method accepts DER bytes, or Base64-decodes the result of MiscTools.checkPEM when
 * that result is non-null. It then parses one ASN.1 sequence into a Bouncy Castle
 * X509CertificateStructure and reads a single field from it. No state is kept between calls, so
 * the methods can be called in any order. Parse failures are wrapped in PKIException with a
 * per-method error code, and getCertSN yields the lowercase hex serial that isRevoked expects as
 * its SN argument.
 */
package org.ixbelor.security.pki.utl;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.x509.TBSCertificateStructure;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Base64;
import org.ixbelor.security.pki.DCertUtil;
import org.ixbelor.security.pki.DNInfo;
import org.ixbelor.security.pki.ErrorCodeConst;
import org.ixbelor.security.pki.PKIException;
import org.ixbelor.security.pki.Recipient;
import org.ixbelor.security.pki.utl.certificate.CertTool;

/**
 * 证书的API类
 */
public class DCertUtilUtl implements DCertUtil
{

	/**
	 * Returns the Base64 encoding of the subject public key bit string only, without the algorithm
	 * identifier; any parse error, including a top-level object that is not a sequence, becomes
	 * CERT_GET_PUBLICKEY with a fixed message.
	 */
	public byte[] getCertPublicKey(byte[] cert) throws PKIException
	{
		byte[] publicKey = null;

		byte[] certpem = MiscTools.checkPEM(cert);
		if (certpem != null) {
			cert = Base64.decode(certpem);
		}

		try
		{

			ByteArrayInputStream bIn = new ByteArrayInputStream(cert);
			ASN1InputStream ais = new ASN1InputStream(bIn);

			// Only the first ASN.1 object is read, so any bytes after it are ignored; a
			// non-sequence object fails at the cast and is wrapped by the catch below.
			DERObject dobj = ais.readObject();
			ASN1Sequence ass = (ASN1Sequence) dobj;

			ais.close();
			bIn.close();
			bIn = null;

			X509CertificateStructure x509cert = new X509CertificateStructure(
					ass);
			publicKey = x509cert.getSubjectPublicKeyInfo().getPublicKeyData()
					.getBytes();

			return Base64.encode(publicKey);
		}
		catch (Exception e)
		{

			throw new PKIException(ErrorCodeConst.CERT_GET_PUBLICKEY, "get pulbic key from cert");
		}

	}

	public String getCertSN(byte[] cert) throws PKIException
	{
		String sn = "";

		byte[] certpem = MiscTools.checkPEM(cert);
		if (certpem != null) {
			cert = Base64.decode(certpem);
		}

		try
		{

			ByteArrayInputStream bIn = new ByteArrayInputStream(cert);
			ASN1InputStream ais = new ASN1InputStream(bIn);

			DERObject dobj = ais.readObject();
			ASN1Sequence ass = (ASN1Sequence) dobj;

			ais.close();
			bIn.close();
			bIn = null;

			X509CertificateStructure x509cert = new X509CertificateStructure(
					ass);

			TBSCertificateStructure tbs = x509cert.getTBSCertificate();

			// getPositiveValue drops the sign, so the result is lowercase hex without leading
			// zeros; a serial of 255 gives "ff", which isRevoked parses back with radix 16.
			sn = tbs.getSerialNumber().getPositiveValue().toString(16);

			return sn;
		}
		catch (Exception e)
		{
			throw new PKIException(ErrorCodeConst.CERT_GET_SN, e.getMessage());
		}

	}

	/**
	 * Copies the first value of each of E, CN, O, OU, L, ST and C from the subject name into
	 * DNInfo; a missing attribute leaves its setter uncalled, and a repeated attribute keeps only
	 * its earliest occurrence because indexOf returns the first match.
	 */
	public DNInfo getCertDN(byte[] cert) throws PKIException
	{
		try
		{

			DNInfo dn = new DNInfo();
			byte[] certpem = MiscTools.checkPEM(cert);
			if (certpem != null) {
				cert = Base64.decode(certpem);
			}

			ByteArrayInputStream bIn = new ByteArrayInputStream(cert);
			ASN1InputStream ais = new ASN1InputStream(bIn);

			DERObject dobj = ais.readObject();
			ASN1Sequence ass = (ASN1Sequence) dobj;

			ais.close();
			bIn.close();
			bIn = null;

			X509CertificateStructure x509cert = new X509CertificateStructure(
					ass);

			{
				Vector oids = x509cert.getSubject().getOIDs();
				Vector values = null;
				if (oids.indexOf(X509Name.E) != -1)
				{
					// OIDs and values are parallel vectors, so the index of the OID picks its
					// matching value.
					values = x509cert.getSubject().getValues();
					oids = x509cert.getSubject().getOIDs();
					dn.setEMail(values.get(oids.indexOf(X509Name.E)).toString());
				}

				oids = x509cert.getSubject().getOIDs();
				values = null;
				if (oids.indexOf(X509Name.CN) != -1)
				{
					values = x509cert.getSubject().getValues();
					oids = x509cert.getSubject().getOIDs();
					dn.setCN(values.get(oids.indexOf(X509Name.CN)).toString());
				}

				oids = x509cert.getSubject().getOIDs();
				values = null;
				if (oids.indexOf(X509Name.O) != -1)
				{
					values = x509cert.getSubject().getValues();
					oids = x509cert.getSubject().getOIDs();
					dn.setO(values.get(oids.indexOf(X509Name.O)).toString());
				}

				oids = x509cert.getSubject().getOIDs();
				values = null;
				if (oids.indexOf(X509Name.OU) != -1)
				{
					values = x509cert.getSubject().getValues();
					oids = x509cert.getSubject().getOIDs();
					dn.setOU(values.get(oids.indexOf(X509Name.OU)).toString());
				}

				oids = x509cert.getSubject().getOIDs();
				values = null;
				if (oids.indexOf(X509Name.L) != -1)
				{
					values = x509cert.getSubject().getValues();
					oids = x509cert.getSubject().getOIDs();
					dn.setL(values.get(oids.indexOf(X509Name.L)).toString());
				}

				oids = x509cert.getSubject().getOIDs();
				values = null;
				if (oids.indexOf(X509Name.ST) != -1)
				{
					values = x509cert.getSubject().getValues();
					oids = x509cert.getSubject().getOIDs();
					// The ST attribute is stored through setS.
					dn.setS(values.get(oids.indexOf(X509Name.ST)).toString());
				}

				oids = x509cert.getSubject().getOIDs();
				values = null;
				if (oids.indexOf(X509Name.C) != -1)
				{
					values = x509cert.getSubject().getValues();
					oids = x509cert.getSubject().getOIDs();
					dn.setC(values.get(oids.indexOf(X509Name.C)).toString());
				}
			}

			return dn;
		}
		catch (Exception e)
		{

			throw new PKIException(ErrorCodeConst.CERT_GET_DN, e.getMessage());
		}
	}

	public Timestamp getCertNotBefore(byte[] cert) throws PKIException
	{
		Timestamp notBefore = null;

		byte[] certpem = MiscTools.checkPEM(cert);
		if (certpem != null) {
			cert = Base64.decode(certpem);
		}

		try
		{

			ByteArrayInputStream bIn = new ByteArrayInputStream(cert);
			ASN1InputStream ais = new ASN1InputStream(bIn);

			DERObject dobj = ais.readObject();
			ASN1Sequence ass = (ASN1Sequence) dobj;

			ais.close();
			bIn.close();
			bIn = null;

			X509CertificateStructure x509cert = new X509CertificateStructure(
					ass);

			// The Timestamp is built from epoch milliseconds, so it holds the same instant as the
			// certificate's notBefore.
			notBefore = new Timestamp(x509cert.getStartDate().getDate()
					.getTime());

			return notBefore;
		}
		catch (Exception e) {
			throw new PKIException(ErrorCodeConst.CERT_GET_NOTBEFORE);
		}
	}

	public Timestamp getCertNotAfter(byte[] cert) throws PKIException
	{
		Timestamp notAfter = null;

		byte[] certpem = MiscTools.checkPEM(cert);
		if (certpem != null) {
			cert = Base64.decode(certpem);
		}

		try
		{

			ByteArrayInputStream bIn = new ByteArrayInputStream(cert);
			ASN1InputStream ais = new ASN1InputStream(bIn);

			DERObject dobj = ais.readObject();
			ASN1Sequence ass = (ASN1Sequence) dobj;

			ais.close();
			bIn.close();
			bIn = null;

			X509CertificateStructure x509cert = new X509CertificateStructure(
					ass);

			notAfter = new Timestamp(x509cert.getEndDate().getDate().getTime());

			return notAfter;
		}
		catch (Exception e)
		{
			throw new PKIException(ErrorCodeConst.CERT_GET_NOTAFTER);
		}

	}

	/**
	 * Returns true when the current time lies within notBefore..notAfter with both ends inclusive;
	 * a certificate whose notAfter equals the current millisecond still passes.
	 */
	public boolean verifyCertTime(byte[] cert) throws PKIException
	{
		boolean rs = false;

		byte[] certpem = MiscTools.checkPEM(cert);
		if (certpem != null) {
			cert = Base64.decode(certpem);
		}

		try
		{

			ByteArrayInputStream bIn = new ByteArrayInputStream(cert);
			ASN1InputStream ais = new ASN1InputStream(bIn);

			DERObject dobj = ais.readObject();
			ASN1Sequence ass = (ASN1Sequence) dobj;

			ais.close();
			bIn.close();
			bIn = null;

			X509CertificateStructure x509cert = new X509CertificateStructure(
					ass);

			Date notBefore = x509cert.getStartDate().getDate();
			Date notAfter = x509cert.getEndDate().getDate();
			Date systemdate = new Date();

			if ((notBefore.getTime() <= systemdate.getTime())
					&& (systemdate.getTime() <= notAfter.getTime()))
				rs = true;

			return rs;
		}
		catch (Exception e)
		{

			throw new PKIException(ErrorCodeConst.CERT_VERIFY_CERTTIME);
		}

	}

	/**
	 * Tries each signer in list order and returns true at the first one for which
	 * CertTool.VerifyCert returns 0; an empty list returns false without calling CertTool.
	 */
	public boolean verifyCert(byte[] cert, Recipient signerList)
			throws PKIException
	{
		for (int i = 0; i < signerList.size(); i++) {

			CertTool certTool = CertTool.getInstance();
			if (certTool.VerifyCert(cert, signerList.get(i)) == 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Decodes the CRL with the JDK X.509 CertificateFactory rather than Bouncy Castle ASN.1, and
	 * any failure, including an SN that is not valid hex, becomes CERT_VERIFY_CRL.
	 */
	public boolean isRevoked(String SN, byte[] crl) throws PKIException {
		try {
			byte[] crlpem = MiscTools.checkPEM(crl);
			if (crlpem != null) {
				crl = Base64.decode(crlpem);
			}

			ByteArrayInputStream bIn = new ByteArrayInputStream(crl);
			CertificateFactory fact = CertificateFactory
					.getInstance("X.509");
			X509CRL x509crl = (X509CRL) fact.generateCRL(bIn);

			// SN is read as hex to match getCertSN, so "1a2f" becomes 6703.
			BigInteger serialNumber = new BigInteger(SN, 16);

			Date systemDate = new Date();

			if (x509crl.getRevokedCertificate(serialNumber) != null)
				return true;

			// a listed serial is revoked whatever the CRL's dates; outside the CRL's
			// validity window an unlisted one is not reported as revoked
			if (systemDate.compareTo(x509crl.getThisUpdate()) == -1) return false;
			if (systemDate.compareTo(x509crl.getNextUpdate()) == 1) return false;
		} catch (Exception e) {
			throw new PKIException(ErrorCodeConst.CERT_VERIFY_CRL);
		}

		// Reached when the serial is unlisted, whether or not the current time is inside the CRL
		// window, so the result is false either way.
		return false;
	}
}
