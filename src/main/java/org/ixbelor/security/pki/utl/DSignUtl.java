/*
 * Signs, verifies and hashes data with RSA keys, and returns signatures and digests as Base64.
 * Each input may be raw DER or Base64 text: MiscTools.checkPEM tells which, and Base64 input is
 * decoded first. Software operations use CryptionFactory, a static factory that each use releases
 * and resets to the "SOFT" engine before taking its instance. Signing with a token key goes
 * through the shared SunEpass instance, and verifyWithCert uses the JDK Signature API. The PKCS#7
 * pair builds and checks a detached SignedData with Bouncy Castle ASN.1 classes.
 */
package org.ixbelor.security.pki.utl;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.util.encoders.Base64;
import org.ixbelor.security.pki.DSign;
import org.ixbelor.security.pki.ErrorCodeConst;
import org.ixbelor.security.pki.PKIException;
import org.ixbelor.security.pki.utl.alg.Algorithm;
import org.ixbelor.security.pki.utl.certificate.PKCS12;
import org.ixbelor.security.pki.utl.cryption.CryptionFactory;
import org.ixbelor.security.pki.utl.cryption.CryptionInterface;
import org.ixbelor.security.pki.utl.cryption.Digest;
import org.ixbelor.security.pki.utl.key.RSAKey;

public class DSignUtl implements DSign
{
	/**
	 * A null result from Digest.digest is reported as NOT_ALGORITHM. Every other failure becomes
	 * CKR_DIGEST_FAIL.
	 */
	public byte[] getDigest(int digestAlg,byte[] inData) throws PKIException  
	{
		try
		{
			byte[] digest = Digest.digest(inData,digestAlg);
			if(digest == null)
			{
				throw new PKIException(ErrorCodeConst.NOT_ALGORITHM);
			}
			return Base64.encode(digest);			
		}
		catch(PKIException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new PKIException(ErrorCodeConst.CKR_DIGEST_FAIL);
		}
	}

	/**
	 * Signs inData through the soft engine with a DER or Base64 RSA private key, using the
	 * algorithm name that Algorithm.getAlg gives for signAlg. Any exception becomes
	 * CKR_SEAL_SIGN_FATL.
	 */
	public byte[] sign(int signAlg,
			byte[] keyDERString, byte[] inData) throws PKIException
	{
	
		byte[] signData = null;

		try
		{
		
			CryptionFactory.release();
			CryptionFactory.invoke("SOFT");
			CryptionInterface cryobj = CryptionFactory.getInstance();

			// checkPEM returns non-null only when every byte is Base64 text, so DER input passes
			// through unchanged.
			byte[] keypem = MiscTools.checkPEM(keyDERString);
			if(keypem != null) 
			{
				keyDERString = Base64.decode(keypem);	
			}
			
		
			RSAKey key = new RSAKey();			
			key.setPrivatekey(keyDERString, null);

			signData = cryobj.sign(Algorithm.getAlg(signAlg), key, inData, false);
		
		}
		catch(Exception e)
		{
			throw new PKIException(ErrorCodeConst.CKR_SEAL_SIGN_FATL);
		}
		finally
		{  
		 
		 // signData is set only by the last step of the try, so a Base64 result is returned only
		 // when the engine produced a signature. Otherwise the method returns null.
		 if(signData != null)
		 {
			return Base64.encode(signData);
		 }
		}
		
		return null;

	}

	
	/**
	 * Signs with the private key at keyIndex on the PKCS#11 token. Code 11 selects MD5withRSA, 12
	 * selects SHA1withRSA, and any other code gives NOT_ALGORITHM. Unlike the soft overload, the
	 * raw signature bytes are returned without Base64.
	 */
	public byte[] sign(int signAlg, int keyIndex, 
		byte[] inData, String password)
		throws PKIException	
		{
		
			
			byte [] rs = null;
			try
			{
			  String alg = null;
			  if(signAlg == 11)
			  {
				alg = "MD5withRSA";
			  }
			  else if(signAlg == 12)
			  {
				alg = "SHA1withRSA";
			  }
			else throw new PKIException(ErrorCodeConst.NOT_ALGORITHM);
			  
			  // A password that differs from the one that first opened the token raises an
			  // IOException, which is reported as CKR_SEAL_SIGN_FATL.
			  SunEpass epass = SunEpass.getInstance(password);
			  rs = epass.sign(alg, keyIndex, inData, password);
			  
			  return rs;
		}
		catch(PKIException ex)
		{
			throw ex;
		}
		catch(Exception ex)
		{
			throw new PKIException(ErrorCodeConst.CKR_SEAL_SIGN_FATL);
		}
		
	}

	
	/**
	 * Verifies sd through the soft engine with the public key of a DER or Base64 certificate. sd
	 * is used as given, with no Base64 check.
	 */
	public boolean verifyWithCert1(int signAlg,
			byte[] certDERString, byte[] inData, byte[] sd)
			throws PKIException
	{
		try
		{
			byte[] certpem = MiscTools.checkPEM(certDERString);
			if(certpem != null) 
			{
				certDERString = Base64.decode(certpem);	
			}
				
	
			ByteArrayInputStream bIn = new ByteArrayInputStream(certDERString);
	 
	        CertificateFactory fact = CertificateFactory.getInstance("X.509");
	        
	     
	        X509Certificate cert = (X509Certificate) fact.generateCertificate(bIn);
	        
	       
	        RSAKey key = new RSAKey();
	        
	        PublicKey pubkey = cert.getPublicKey();
	        
	      
	        // The encoded key is a SubjectPublicKeyInfo SEQUENCE. Its element 1 is the BIT STRING
	        // holding the bare RSA key, and those bytes go to RSAKey.
	        bIn = new ByteArrayInputStream(pubkey.getEncoded());
	        ASN1InputStream ais = new ASN1InputStream(bIn);
	        DERObject dobj = ais.readObject();
	        ASN1Sequence ass = (ASN1Sequence)dobj;
	        ais.close();
	        bIn.close();
	        bIn = null;
	        DERBitString pubbit = DERBitString.getInstance(ass.getObjectAt(1));
	     	      
	        key.setPublickey(pubbit.getBytes());
	        
	  
	        CryptionFactory.release();
			CryptionFactory.invoke("SOFT");
			CryptionInterface cryobj = CryptionFactory.getInstance();
	        
			if(!cryobj.verify(Algorithm.getAlg(signAlg), key, inData, sd))
			{
				return false;
			}
			else
			{
				return true;
			}
				
		}
		catch(Exception e)
		{
			throw new PKIException(ErrorCodeConst.CKR_VERIFY_SIGN_FATL);
		
		}
	}

	/**
	 * Verifies with the JDK Signature API, using the same 11/12 algorithm codes as the token sign.
	 * A mismatch returns false, while a parsing or provider failure becomes CKR_VERIFY_SIGN_FATL.
	 */
	public boolean verifyWithCert(int signAlg, byte[] certDERString,
			byte[] inData, byte[] sd) throws PKIException 
	{
		try
		{
			byte[] certpem = MiscTools.checkPEM(certDERString);
			if(certpem != null) 
			{
				certDERString = Base64.decode(certpem);	
			}
			
		 
            // A Base64 signature from the soft sign overload can be passed straight back, because
            // it is decoded here.
            byte[] signaturepem = MiscTools.checkPEM(sd);
			if(signaturepem != null) 
			{
				sd = Base64.decode(signaturepem);	
			}

		            
			ByteArrayInputStream bIn = new ByteArrayInputStream(certDERString);
			CertificateFactory fact = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) fact
					.generateCertificate(bIn);
			PublicKey pubkey = cert.getPublicKey();

			String alg = null;
			if (signAlg == 11) 
			{
				alg = "MD5withRSA";
			} 
			else if (signAlg == 12)
			{
				alg = "SHA1withRSA";
			} 
			else 
			{
				throw new PKIException(ErrorCodeConst.NOT_ALGORITHM);
			}

		
			Signature sign = Signature.getInstance(alg);

			sign.initVerify(pubkey);

			sign.update(inData);
			return sign.verify(sd);

		}
		catch(PKIException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new PKIException(ErrorCodeConst.CKR_VERIFY_SIGN_FATL);  
		}
	}

	
	/**
	 * Builds a detached PKCS#7 SignedData for plain from a PKCS#12 bundle. The bundle's private
	 * key signs, and its first certificate gives the issuer and serial of the single SignerInfo
	 * and is embedded too. The result is returned as Base64.
	 */
	public byte[] signWithCertForP7(int signAlg, byte[] plain, byte[] p12Data,
			String passwd) throws PKIException 
	{
	
		try
		{
		
           byte[] p12pem = MiscTools.checkPEM(p12Data);
		   if(p12pem != null) 
		   {
			  p12Data = Base64.decode(p12pem);	
		   }
		
		 ArrayList certlist = new ArrayList();
		 byte[] privateKey = null;
		 
		 PKCS12 pfx = new PKCS12();
		 // openPfx fills certlist with the bundle's certificates as Base64 strings and returns the
		 // private key. A null key means NOT_OPEN_PFX.
		 privateKey = pfx.openPfx(p12Data, passwd, certlist);
		 
		 if(privateKey == null) throw new PKIException(ErrorCodeConst.NOT_OPEN_PFX);

		 pfx = null;
		 
		
		 ByteArrayInputStream bIn = new ByteArrayInputStream(Base64.decode(certlist.get(0).toString().getBytes()));
		 ASN1InputStream encais = new ASN1InputStream(bIn);
		 DERObject encdobj = encais.readObject();
		 ASN1Sequence encass = (ASN1Sequence)encdobj;
		 encais.close();
		 bIn.close();
		 bIn = null;
		 X509CertificateStructure getcertobj = new X509CertificateStructure(encass); 
		 
		 
		 
		 X509Name asndat = getcertobj.getIssuer();
		 DERInteger seinum = getcertobj.getSerialNumber();
		 IssuerAndSerialNumber issuer = new IssuerAndSerialNumber(asndat, seinum);
		 
		 

		 CryptionFactory.release();
	     CryptionFactory.invoke("SOFT");
	     CryptionInterface cryobj = CryptionFactory.getInstance();
	     RSAKey key = new RSAKey();
	     key.setPrivatekey(privateKey,null);	
		
	     // The signature is made directly over plain, with no signed attributes, so this raw
	     // signature is the SignerInfo's encrypted digest.
	     byte[] signed = cryobj.sign(Algorithm.getAlg(signAlg), key, plain, false);
	      
	     AlgorithmIdentifier digestalgor;
	     // The SHA-1 OID is chosen only for "SHA1_WITH_RSA". Any other name gets the MD5 OID.
	     if(Algorithm.getAlg(signAlg).equals("SHA1_WITH_RSA"))
	     {
	    	digestalgor = new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1);
	     }
	     else
	     {
	    	  digestalgor = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5);
	     }
	     
	     AlgorithmIdentifier encalg = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);
	     DEROctetString encdig = new DEROctetString(signed);
		 DERInteger version = new DERInteger(1);
		 
        SignerInfo signerinfo = new SignerInfo(version, issuer, digestalgor, null, encalg, encdig, null);


         
		 DERInteger versi = new DERInteger(1);
		 
		 DEREncodableVector digalg = new DEREncodableVector();
		 
		 digalg.add(digestalgor);
		 
		 DERSet algset = new DERSet(digalg);

	     // Type data with no content leaves the signature detached, so a verifier must be given
	     // plain separately.
	     ContentInfo coninfo = new ContentInfo(PKCSObjectIdentifiers.data,null);
	     
	     DEREncodableVector certvec = new DEREncodableVector();
	     certvec.add(encass);
	     DERSet certset = new DERSet(certvec);
	     DERTaggedObject certtag = new DERTaggedObject(false, 0, certset);
	     
	    
	     DEREncodableVector signinfovec = new DEREncodableVector();
	     signinfovec.add(signerinfo);
	     DERSet signset = new DERSet(signinfovec);
	     
	     // The elements follow SignedData order: version, digest algorithms, content info,
	     // certificates as implicit [0], signer infos.
	     DEREncodableVector signdatavec = new DEREncodableVector();
	     signdatavec.add(versi);
	     signdatavec.add(algset);
	     signdatavec.add(coninfo);
	     signdatavec.add(certtag);
	     signdatavec.add(signset);
	     DERSequence signdata = new DERSequence(signdatavec);
	     
	     
	     ContentInfo contentof = new ContentInfo(PKCSObjectIdentifiers.signedData, signdata);
	     // A DERBitString built from an ASN.1 object holds that object's DER encoding, which
	     // getBytes returns.
	     DERBitString p7 = new DERBitString(contentof);

	     byte[] abyte1 = p7.getBytes();
	     CryptionFactory.release();
	 
	     return Base64.encode(abyte1);

		}
		catch(PKIException e)
		{
			throw e;
		}
		catch(Exception e)
		{
		 throw new PKIException(ErrorCodeConst.CKR_SEAL_SIGN_FATL);
		}

	}

	
	/**
	 * Verifies a DER or Base64 PKCS#7 SignedData against the separate content plain. It returns
	 * false when certificates or signers are absent, when there are more signers than
	 * certificates, or when any signature fails. Each matched signer certificate is appended to
	 * certarray as Base64 before its check, so these entries stay even when the result is false.
	 */
	public boolean verifyWithCertForP7(
			byte[] p7SignPack, 
			byte[] plain,ArrayList certarray) throws PKIException 
	{

		
		try
		{
			
		byte[] signaturepem = MiscTools.checkPEM(p7SignPack);
		if(signaturepem != null) 
		{
		  p7SignPack = Base64.decode(signaturepem);	
		}
		
		ByteArrayInputStream bIn = new ByteArrayInputStream(p7SignPack);
		ASN1InputStream p7in = new ASN1InputStream(bIn);
		DERObject p7obj = p7in.readObject();
		
		ContentInfo p7seq = ContentInfo.getInstance((ASN1Sequence) p7obj);
		// Wrapping the content in a one-element sequence and reading element 0 back gives the
		// SignedData SEQUENCE.
		DERSequence p7signdata = new DERSequence(p7seq.getContent());
		ASN1Sequence p7asnsign = (ASN1Sequence) p7signdata.getObjectAt(0);
		SignedData signdataobj = new SignedData(p7asnsign);

		ASN1Set p7cert = signdataobj.getCertificates();
		ASN1Set p7sign = signdataobj.getSignerInfos();
		if ((p7cert == null) || (p7sign == null))
			return false;
	         
		p7in.close();
		bIn.close();
		bIn = null;
		
		int certnumb = p7cert.size();
		int signnumb = p7sign.size();
		
		CertificateFactory fact = CertificateFactory.getInstance("X.509");

		X509Certificate[] certlist = new X509Certificate[certnumb];
		SignerInfo[] signlist = new SignerInfo[signnumb];
		
		if (signnumb > certnumb) return false;
		
		for (int i = 0; i < certnumb; i++) {
		  // The bit string's bytes are the certificate's DER encoding, which CertificateFactory
		  // parses.
		  DERBitString listderbit = new DERBitString(p7cert.getObjectAt(i));
		  bIn = new ByteArrayInputStream(listderbit.getBytes());
		  
		  certlist[i] = (X509Certificate)fact.generateCertificate(bIn);
	      bIn.close();
		  bIn = null;	
		}
			
		for (int i = 0; i < signnumb; i++) 
		{
			RSAKey key = new RSAKey();
			String alg = "";
		  signlist[i] = SignerInfo.getInstance(p7sign.getObjectAt(i));
		
		  for (int j = 0; j < certnumb; ) {
			
		  	// The issuer is compared as an X509Name built from the JDK issuer DN string, and the
		  	// serial is compared as a BigInteger. The first matching certificate supplies the key.
		  	if ((signlist[i].getIssuerAndSerialNumber().getName()
					.equals(new X509Name(certlist[j].getIssuerDN().getName())))
					&& (signlist[i].getIssuerAndSerialNumber()
							.getCertificateSerialNumber().getValue().equals(
									certlist[j].getSerialNumber()))) {
				
				byte[] pemcert = Base64.encode(certlist[j].getEncoded());
				certarray.add(new String(pemcert));
				
				PublicKey pubkey = certlist[j].getPublicKey();
				bIn = new ByteArrayInputStream(pubkey.getEncoded());
				ASN1InputStream ais = new ASN1InputStream(bIn);
				DERObject dobj = ais.readObject();
				ASN1Sequence ass = (ASN1Sequence) dobj;
				ais.close();
				bIn.close();
				bIn = null;
				DERBitString pubbit = DERBitString.getInstance(ass
						.getObjectAt(1));
				key.setPublickey(pubbit.getBytes());

				break;
			}
			if (j == certnumb)
				return false;
			j++;
		  }
		  

		  // Only the MD5 and SHA-1 digest OIDs are mapped. Any other OID leaves alg empty.
		  if (signlist[i].getDigestAlgorithm().getObjectId().getId().equals(
				PKCSObjectIdentifiers.md5.getId())) 
		  {
			alg = "MD5_WITH_RSA";
		  }   
		 else if(signlist[i].getDigestAlgorithm().getObjectId().getId().equals(
				X509ObjectIdentifiers.id_SHA1.getId())) {
				alg = "SHA1_WITH_RSA";
			} 
		
		
	    CryptionFactory.release();
	    CryptionFactory.invoke("SOFT");
	    CryptionInterface cryobj = CryptionFactory.getInstance();
		
	    // The first signer that fails verification ends the whole check with false.
	    if(!cryobj.verify(alg, key, plain, signlist[i].getEncryptedDigest()
					.getOctets()))
		{
	    	return false;
	    }
	}

	return true;
		}
		catch(Exception e)
		{
			 throw new PKIException(ErrorCodeConst.CKR_VERIFY_SIGN_FATL);
			  
		}
	}
}
