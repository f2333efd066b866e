/*
 * Builds and opens CMS EnvelopedData envelopes. Sealing parses each recipient certificate,
 * encrypts the content once under a fresh random 16-byte session key with the "SDBI" cipher, wraps
 * that key for each recipient with the certificate's RSA public key, and returns the DER envelope
 * Base64-encoded. Both opening methods accept PEM or raw input and read a bare EnvelopedData. They
 * pick the recipient entry whose serial number matches their own certificate, recover the session
 * key and decrypt the content: one takes the private key from a PKCS#12 blob, the other from a
 * SunEpass entry. Software cipher calls go through the static CryptionFactory, which is released
 * and reselected with "SOFT" before each getInstance.
 */
package org.ixbelor.security.pki.utl;

import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.util.encoders.Base64;
import org.ixbelor.security.pki.DSecTransfer;
import org.ixbelor.security.pki.ErrorCodeConst;
import org.ixbelor.security.pki.PKIException;
import org.ixbelor.security.pki.Recipient;
import org.ixbelor.security.pki.utl.certificate.PKCS12;
import org.ixbelor.security.pki.utl.cryption.CryptionFactory;
import org.ixbelor.security.pki.utl.cryption.CryptionInterface;
import org.ixbelor.security.pki.utl.key.RSAKey;
import org.ixbelor.security.pki.utl.key.SymmetricKey;

/**
 * Has no fields, so the methods share no instance state; the only state they touch is the static
 * CryptionFactory selection.
 */
public class DSecTransferUtl
    implements DSecTransfer
{
    
    /**
     * Returns the Base64 text of a DER EnvelopedData with one key-transport RecipientInfo per
     * entry of recipient, in recipient order; any failure, including a bad certificate, becomes
     * CKR_SEAL_ENV_FATL.
     */
    public byte[] sealEvpWithCertForP7(byte[] plainData, Recipient recipient)
        throws PKIException
    {
        try {
            // issuers and certs are parallel arrays indexed by recipient position; the second loop
            // relies on both being filled for every index.
            IssuerAndSerialNumber[] issuers = new IssuerAndSerialNumber[recipient.size()];
            X509Certificate[] certs = new X509Certificate[recipient.size()];
            for (int i=0;i<recipient.size();i++){
                byte[] recipientBytes = recipient.get(i);
                // A non-null result from checkPEM is Base64 text that still needs decoding; a null
                // result means the bytes are used as DER directly.
                byte[] pemDecoded = MiscTools.checkPEM(recipientBytes);
                if (pemDecoded != null) {
                    recipientBytes = Base64.decode(pemDecoded);
                }
                java.io.ByteArrayInputStream bIn = 
                    new java.io.ByteArrayInputStream(recipientBytes);
                    CertificateFactory fact 
                        = CertificateFactory
                          .getInstance("X.509");
                    certs[i] 
                        = (X509Certificate)fact
                            .generateCertificate(bIn);
                     // The certificate is re-read from its encoding as a Bouncy Castle structure,
                     // because IssuerAndSerialNumber needs the ASN.1 issuer name and serial.
                     bIn = new java.io.ByteArrayInputStream(certs[i].getEncoded());
                     ASN1InputStream is = new ASN1InputStream(bIn);
                    DERObject obj = is.readObject();
                    ASN1Sequence sequence 
                        = (ASN1Sequence)obj;  
                    X509CertificateStructure cert = 
                        new X509CertificateStructure(sequence); 
                     is.close();
                    X509Name issuer = cert.getIssuer(); 
                    DERInteger serial = cert.getSerialNumber(); 
                    issuers[i] = new IssuerAndSerialNumber(issuer,serial); 
                    bIn.close();
               }
            // random session key for the content encryption
            byte[] sessionKey = new byte[16];
            // 16 random bytes give a 128-bit session key; the same key is wrapped for every
            // recipient below.
            new SecureRandom().nextBytes(sessionKey);
            SymmetricKey symmetricKey = new SymmetricKey();
            symmetricKey.setKey(sessionKey);
            // Releasing before invoke resets whatever implementation an earlier call selected, so
            // getInstance returns the "SOFT" one.
            CryptionFactory.release();
            CryptionFactory.invoke("SOFT");
            CryptionInterface cryption = CryptionFactory.getInstance();
            
            byte[] encryptedData = cryption.encrypt("SDBI",symmetricKey, plainData);
              // The content type is plain data and the algorithm identifier is the fixed OID with
              // NULL parameters; both decrypt methods test this same OID string before using
              // "SDBI".
              EncryptedContentInfo eContent = new EncryptedContentInfo( 
                    PKCSObjectIdentifiers.data,
                         new AlgorithmIdentifier( 
                    new DERObjectIdentifier("1.3.6.1.4.1.188.7.1.1.1"),                         
                    new DERNull()),                         
                new BERConstructedOctetString(encryptedData));             
            
            DERSet set; 
            
            RecipientInfo[] recInfos 
               = new RecipientInfo[certs.length]; 
            for(int i = 0;i<certs.length;i++){ 
        
                // Every recipient wraps the same session key, so any one recipient can recover the
                // content.
                byte[] keyDataByte = symmetricKey.getKey();
                PublicKey publicKey = certs[i].getPublicKey();
                RSAKey rsaKey = new RSAKey();
              // PublicKey.getEncoded gives a SubjectPublicKeyInfo SEQUENCE of algorithm then a BIT
              // STRING, so element 1 holds the RSA public key DER that RSAKey is given.
              java.io.ByteArrayInputStream in = 
                      new java.io.ByteArrayInputStream(publicKey.getEncoded());
                  ASN1InputStream is = new ASN1InputStream(in);
                 DERObject obj = is.readObject();
                 ASN1Sequence sequence 
                     = (ASN1Sequence)obj;
                 is.close();
                 in.close();
                 in = null;
               DERBitString modkey = DERBitString.getInstance(sequence.getObjectAt(1));
              rsaKey.setPublickey(modkey.getBytes());
                  rsaKey.setKeySizeInBits(1024);
                  CryptionFactory.release();
                  CryptionFactory.invoke("SOFT");
                  CryptionInterface cryption1 = CryptionFactory.getInstance();
                  byte[] keyData = cryption1.encrypt("RSAPubKey",rsaKey, keyDataByte);
                  // The recipient is identified by issuer and serial, and the wrap algorithm is
                  // recorded as rsaEncryption with NULL parameters.
                  KeyTransRecipientInfo ktr = new KeyTransRecipientInfo(
                          new RecipientIdentifier(issuers[i]),
                          new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption,
                              new DERNull()),
                          new DEROctetString(keyData)); 

                  recInfos[i] = new RecipientInfo(ktr); 
            } 
            DEREncodableVector v = new DEREncodableVector(); 
            for(int i = 0;i<recInfos.length;i++){ 
                v.add(recInfos[i]); 
            } 
            set = new DERSet(v); 
            // No originator info and no unprotected attributes are written, so the envelope holds
            // only recipients and encrypted content.
            EnvelopedData ed = new EnvelopedData(
                    null,
                    set,
                    eContent,
                    null); 
            // The bit string's content bytes are the DER encoding of the EnvelopedData, so
            // asn1data is that encoding without any ContentInfo wrapper.
            DERBitString edBitString = new DERBitString(ed);
            byte[] asn1data = edBitString.getBytes();
            
            return Base64.encode(asn1data);
        } catch (Exception e) {
            throw new PKIException(ErrorCodeConst.CKR_SEAL_ENV_FATL);
        }
    }   
    
    /**
     * Opens an envelope made by sealEvpWithCertForP7 using the first certificate and the private
     * key from a PKCS#12 blob; it returns the plaintext, or null when the content algorithm OID
     * differs.
     */
    public byte[] decryptEvpForP7(byte[] digitalEvp, byte[] pkcs12Data, String passwd)
        throws PKIException
    {
        try {
            // PEM input is unwrapped to DER; raw bytes pass through unchanged.
            byte[] pemDecoded = MiscTools.checkPEM(pkcs12Data);
            if (pemDecoded != null) {
                pkcs12Data = Base64.decode(pemDecoded);
            }
            ArrayList certList = new ArrayList();
            byte[] privateKey = null;
            PKCS12 pfx = new PKCS12();
            // openPfx fills certList and returns the private key; a null key stops the method with
            // NOT_OPEN_PFX, which the first catch rethrows unchanged.
            privateKey = pfx.openPfx(pkcs12Data, passwd, certList);
            if(privateKey == null)
              throw new PKIException(ErrorCodeConst.NOT_OPEN_PFX); 
            // Only the first list entry is used, and its string form is Base64-decoded; an empty
            // list throws here and surfaces as CKE_OPEN_ENV_FATL.
            java.io.ByteArrayInputStream bIn = new java.io.ByteArrayInputStream(Base64.decode(certList.get(0).toString().getBytes()));
              ASN1InputStream is = new ASN1InputStream(bIn);
            DERObject obj = is.readObject();
            ASN1Sequence sequence 
                = (ASN1Sequence)obj;    
            is.close();
            bIn.close();
            bIn = null;
            X509CertificateStructure cert = 
                new X509CertificateStructure(sequence);  
            X509Name issuer = cert.getIssuer(); 
            DERInteger serial = cert.getSerialNumber(); 
            // This identifier is compared against each RecipientInfo to find the entry encrypted
            // for this certificate.
            IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(issuer,serial); 
            RSAKey rsaKey = new RSAKey();
            rsaKey.setPrivatekey(privateKey,null);
            byte[] digitalEvpBinary = MiscTools.checkPEM(digitalEvp);
            if (digitalEvpBinary != null) {
                digitalEvp = Base64.decode(digitalEvpBinary);
            }
            java.io.ByteArrayInputStream inp7 = new java.io.ByteArrayInputStream(digitalEvp);
            ASN1InputStream ais = new ASN1InputStream(inp7);
            DERObject data = ais.readObject();
            // The top-level object is cast straight to a SEQUENCE and read as EnvelopedData,
            // matching the bare envelope the sealing method emits.
            EnvelopedData ed = EnvelopedData.getInstance((ASN1Sequence)data);
            
            EncryptedContentInfo infos = ed.getEncryptedContentInfo(); 
            ASN1OctetString temp = infos.getEncryptedContent();
         
            AlgorithmIdentifier algorithmId = infos.getContentEncryptionAlgorithm();
            
            KeyTransRecipientInfo ktri = null; 
            // Only serial numbers are compared, so the first entry with an equal serial is chosen
            // even if its issuer differs. The cast requires every entry before the match to name
            // its recipient by issuer and serial, as the sealing method writes them.
            for(int i=0;i<ed.getRecipientInfos().size();i++){
              RecipientInfo rInfo = new RecipientInfo((DERObject)ed.getRecipientInfos() 
                            .getObjectAt(i)); 
                 ktri = KeyTransRecipientInfo.getInstance(rInfo.getInfo()); 
                 IssuerAndSerialNumber iasn1 = 
                     (IssuerAndSerialNumber)ktri.getRecipientIdentifier().getId(); 
                 if(iasn1.getSerialNumber().equals(iasn.getSerialNumber())) break;
                 // Resetting ktri on a mismatch leaves it null after the loop when no entry
                 // matched.
                 ktri = null;
            }
            if(ktri == null)
              throw new PKIException(ErrorCodeConst.NOT_RECIPIENT_INFO);
            ASN1OctetString os = ktri.getEncryptedKey();
            CryptionFactory.release();
            CryptionFactory.invoke("SOFT");
            CryptionInterface cryption = CryptionFactory.getInstance();
            // RSA private-key decryption of the wrapped key yields the session key that sealing
            // encrypted.
            byte[] tmp = cryption.decrypt("RSAPriKey",rsaKey, os.getOctets());            
            SymmetricKey sk = new SymmetricKey();
            sk.setKey(tmp);            
            byte[] cont = null;
            
            // Only the fixed OID from sealing is decrypted; for any other algorithm cont stays
            // null and the factory is not released.
            if (algorithmId.getObjectId().getId().equalsIgnoreCase("1.3.6.1.4.1.188.7.1.1.1")) {
                cont = cryption.decrypt("SDBI", sk,temp.getOctets());           
                CryptionFactory.release();
            }
      
            return cont;
        } catch (PKIException e) {
            throw e;
        } catch (Exception e) {
            throw new PKIException(ErrorCodeConst.CKE_OPEN_ENV_FATL);
        }
    }   
    /**
     * Same flow as the PKCS#12 variant, but the certificate and the key unwrap come from the
     * SunEpass entry at index privateKeyID, opened with password.
     */
    public byte[] decryptEvpForP7(byte[] digitalEvp, int privateKeyID, String password)
        throws PKIException
    {
        try {
          
            SunEpass epass = SunEpass.getInstance(password);
            
            // privateKeyID indexes the entry array directly; an index out of range throws and ends
            // as PKIException(7).
            byte[] cert = epass.getEpassEntryArray()[privateKeyID].getCert().getEncoded();
            byte[] pemDecoded = MiscTools.checkPEM(cert);
            if (pemDecoded != null) {
                cert = Base64.decode(pemDecoded);
            }
            java.io.ByteArrayInputStream bIn = new java.io.ByteArrayInputStream(cert);

            ASN1InputStream is = new ASN1InputStream(bIn);
            DERObject obj = is.readObject();
            ASN1Sequence sequence = (ASN1Sequence)obj;
            is.close();
            bIn.close();
            bIn = null;
            X509CertificateStructure cert1 = 
                new X509CertificateStructure(sequence);  
            X509Name issuer = cert1.getIssuer(); 
            DERInteger serial = cert1.getSerialNumber(); 
            IssuerAndSerialNumber iasn = 
                new IssuerAndSerialNumber(issuer,serial); 
    
            byte[] digitalEvpBinary = MiscTools.checkPEM(digitalEvp);
            if (digitalEvpBinary != null) {
                digitalEvp = Base64.decode(digitalEvpBinary);
            }
            java.io.ByteArrayInputStream inp7 = new java.io.ByteArrayInputStream(digitalEvp);
            ASN1InputStream ais = new ASN1InputStream(inp7);
            DERObject data = ais.readObject();
            
            EnvelopedData ed=EnvelopedData.getInstance((ASN1Sequence)data);
            
            
            EncryptedContentInfo infos = ed.getEncryptedContentInfo(); 
            ASN1OctetString temp = infos.getEncryptedContent();
            AlgorithmIdentifier algorithmId = infos.getContentEncryptionAlgorithm();
            
            KeyTransRecipientInfo ktri = null; 
            for(int i=0;i<ed.getRecipientInfos().size();i++){
              RecipientInfo rInfo = new RecipientInfo((DERObject)ed.getRecipientInfos() 
                            .getObjectAt(i)); 
                 ktri = KeyTransRecipientInfo.getInstance(rInfo.getInfo()); 
                 IssuerAndSerialNumber iasn1 = (IssuerAndSerialNumber)ktri.getRecipientIdentifier().getId(); 
                 // As above, the match uses the serial number only, and a null ktri after the loop
                 // means no entry is for this certificate.
                 if(iasn1.getSerialNumber().equals(iasn.getSerialNumber())) break;
                 ktri = null;
            }
            
            if(ktri == null)
              throw new PKIException(ErrorCodeConst.NOT_RECIPIENT_INFO);
            
            ASN1OctetString os = ktri.getEncryptedKey();
            CryptionFactory.release();
            CryptionFactory.invoke("SOFT");
            // This instance is used only for the "SDBI" content decryption; the session key itself
            // is unwrapped by epass.
            CryptionInterface cryption = CryptionFactory.getInstance();
            
            // epass.crypto receives the same entry index and password, and its result is used as
            // the session key.
            byte[] tmp = epass.crypto(privateKeyID, false,os.getOctets(), password);


            SymmetricKey sk = new SymmetricKey();
            sk.setKey(tmp);            
            byte[] cont = null;
            
            // Other content algorithms leave cont null, and the method returns null without
            // releasing the factory.
            if (algorithmId.getObjectId().getId().equalsIgnoreCase("1.3.6.1.4.1.188.7.1.1.1")) {
                cont = cryption.decrypt("SDBI",sk,temp.getOctets());           
                CryptionFactory.release();
            }
            
            return cont;
        } catch (PKIException e) {
            throw e;
        } catch (Exception ex) {
            // Non-PKI failures map to code 7, while the NOT_RECIPIENT_INFO exception passes
            // through the catch above unchanged.
            throw new PKIException(7);
        }
    }
    
   
}
