/*
 * Implements the cryption operations in software over KeyData keys: SDBI and IDEA go to an Encrypt
 * helper, 3DES goes to the JCE, and RSA with PKCS#1 padding, signing and key generation go to
 * Bouncy Castle and JCA classes. RSA keys are held as raw PKCS#1 DER, which generateKey produces
 * by unwrapping the JCE encodings and which the other methods parse by element index. The BigFile
 * methods stream files in 4096-byte reads: signing and verifying hash the stream and hand the
 * digest to doSign or doVerify, while encryption tags each chunk with a position status for
 * enc_status or dec_status. BigFileEnvelop wraps BigFileEncrypt's output with headers and an
 * RSA-encrypted session key, and BigFileOpen finds that key again before decrypting. The public
 * methods reject unknown names or key types with CryptionException code 2006, or code 4 in several
 * signing paths.
 */
package org.ixbelor.security.pki.utl.cryption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.GeneralDigest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.jce.provider.JDKDigestSignature;
import org.bouncycastle.jce.provider.RSAUtil;
import org.bouncycastle.util.encoders.Base64;
import org.ixbelor.security.pki.utl.MiscTools;
import org.ixbelor.security.pki.utl.certificate.CertTool;
import org.ixbelor.security.pki.utl.key.KeyData;
import org.ixbelor.security.pki.utl.key.PasswordKey;
import org.ixbelor.security.pki.utl.key.PrivateKeyFromDER;
import org.ixbelor.security.pki.utl.key.RSAKey;
import org.ixbelor.security.pki.utl.key.SymmetricKey;

public class SoftCryption extends CryptionInterface
{
    /**
     * Shared Encrypt helper used by encrypt, decrypt, open and envelop for the SDBI/IDEA and
     * envelope paths; enc_status and dec_status build their own instance for every chunk instead.
     */
    Encrypt encobj = new Encrypt();
    Base64 base64 = new Base64();
    CertTool tools = CertTool.getInstance();

    /**
     * Has nothing to set up; the body is empty, as is release below.
     */
    protected static void init()
    {
    }

    protected static void release()
    {
    }

    /**
     * Dispatches on the algorithm name; any name other than SDBI, IDEA, RSAPubKey, RSAPriKey or
     * 3DES, or a KeyData of the wrong subclass, ends in CryptionException 2006. The RSA names pair
     * crosswise with encrypt: RSAPubKey output from encrypt opens with RSAPriKey here, and the
     * reverse. The symmetric names pair with themselves.
     */
    public byte[] decrypt(String alg, KeyData enckey, byte indata[])
        throws Exception
    {
        // SDBI and IDEA take the same path: both hand the password or raw key bytes to the shared
        // Encrypt helper, so the name alone does not pick a different cipher.
        if(alg.equals("SDBI") || alg.equals("IDEA"))
        {
            if(enckey instanceof PasswordKey)
            {
                if(((PasswordKey)enckey).getPassword() == null)
                    throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
                else
                    return encobj.decrypt(((PasswordKey)enckey).getPassword(), indata);
            }
            if(enckey instanceof SymmetricKey)
            {
                if(((SymmetricKey)enckey).getKey() == null)
                    throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
                else
                    return encobj.decrypt(((SymmetricKey)enckey).getKey(), indata);
            } else
            {
                throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
            }
        }
        // Stored public key bytes are a DER SEQUENCE whose first two INTEGERs are the modulus and
        // the public exponent, the layout generateKey saves. With the public key in decrypt mode,
        // PKCS1Encoding removes the padding added by private-key encryption in encrypt's RSAPriKey
        // branch.
        if(alg.equals("RSAPubKey"))
        {
            if(!(enckey instanceof RSAKey) || ((RSAKey)enckey).getPublickey() == null)
                throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
            ByteArrayInputStream bIn = new ByteArrayInputStream(((RSAKey)enckey).getPublickey());
            ASN1InputStream ais = new ASN1InputStream(bIn);
            DERObject dobj = ais.readObject();
            ASN1Sequence ass = (ASN1Sequence)dobj;
            DERInteger dermod = DERInteger.getInstance(ass.getObjectAt(0));
            BigInteger mod = dermod.getValue();
            DERInteger derexp = DERInteger.getInstance(ass.getObjectAt(1));
            BigInteger exp = derexp.getValue();
            RSAKeyParameters pubParameters = new RSAKeyParameters(false, mod, exp);
            AsymmetricBlockCipher eng = new RSAEngine();
            eng = new PKCS1Encoding(eng);
            eng.init(false, pubParameters);
            bIn.close();
            bIn = null;
            // indata must be exactly one RSA block, 128 bytes for a 1024-bit key, and the result
            // is the message with its padding removed.
            return eng.processBlock(indata, 0, indata.length);
        }
        // Private key bytes follow the PKCS#1 RSAPrivateKey order: version at 0, then modulus,
        // public exponent, private exponent, p, q, dP, dQ and the CRT coefficient at 1 to 8.
        if(alg.equals("RSAPriKey"))
        {
            if(!(enckey instanceof RSAKey) || ((RSAKey)enckey).getPrivatekey() == null)
                throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
            ByteArrayInputStream bIn = new ByteArrayInputStream(((RSAKey)enckey).getPrivatekey());
            ASN1InputStream encais = new ASN1InputStream(bIn);
            DERObject encdobj = encais.readObject();
            ASN1Sequence encass = (ASN1Sequence)encdobj;
            DERInteger encdermod = DERInteger.getInstance(encass.getObjectAt(1));
            BigInteger mod = encdermod.getValue();
            DERInteger encderexp = DERInteger.getInstance(encass.getObjectAt(2));
            BigInteger pubexp = encderexp.getValue();
            // The stored private exponent is read but not kept; the exponent passed on is
            // recomputed below from e, p and q.
            DERInteger.getInstance(encass.getObjectAt(3)).getValue();
            BigInteger primeP = DERInteger.getInstance(encass.getObjectAt(4)).getValue();
            BigInteger primeQ = DERInteger.getInstance(encass.getObjectAt(5)).getValue();
            BigInteger DP = DERInteger.getInstance(encass.getObjectAt(6)).getValue();
            BigInteger DQ = DERInteger.getInstance(encass.getObjectAt(7)).getValue();
            BigInteger QmodP = DERInteger.getInstance(encass.getObjectAt(8)).getValue();
            bIn.close();
            bIn = null;
            BigInteger onepar = new BigInteger("1", 16);
            // d = e^-1 mod (p-1)(q-1). Example: p = 5, q = 11, e = 3 gives 4 * 10 = 40, and 3 * 27
            // = 81 = 2 * 40 + 1, so d = 27. modInverse throws ArithmeticException if e shares a
            // factor with that product.
            BigInteger priexp = pubexp.modInverse(primeP.subtract(onepar).multiply(primeQ.subtract(onepar)));
            RSAPrivateCrtKeyParameters parameters = new RSAPrivateCrtKeyParameters(mod, pubexp, priexp, primeP, primeQ, DP, DQ, QmodP);
            AsymmetricBlockCipher eng = new RSAEngine();
            eng = new PKCS1Encoding(eng);
            // Decrypt mode with the private key strips the random padding added by public-key
            // encryption.
            eng.init(false, parameters);
            return eng.processBlock(indata, 0, indata.length);
        }
        // DESedeKeySpec takes the first 24 bytes of the key and throws InvalidKeyException when
        // fewer are given. The bare name TripleDES leaves mode and padding to the provider's
        // defaults, so encrypt and decrypt must run against the same provider settings.
        if(alg.equals("3DES"))
        {
            if(!(enckey instanceof SymmetricKey))
                throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
            DESedeKeySpec deskey = new DESedeKeySpec(((SymmetricKey)enckey).getKey());
            SecretKeyFactory skf = SecretKeyFactory.getInstance("TripleDES");
            SecretKey sk = skf.generateSecret(deskey);
            Cipher c = Cipher.getInstance("TripleDES");
            c.init(Cipher.DECRYPT_MODE, sk);
            return c.doFinal(indata);
        } else
        {
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        }
    }

    /**
     * Rebuilds a JCE PublicKey from the stored modulus and exponent, then checks the signature
     * over the whole plain array with the Bouncy Castle MD5 or SHA-1 RSA signature classes. An
     * unknown algorithm is rejected only after the key has been parsed, so a malformed key fails
     * first.
     */
    public boolean verify(String alg, KeyData pubkey, byte plain[], byte signdata[])
        throws Exception
    {
        boolean rc = false;
        if(!(pubkey instanceof RSAKey) || ((RSAKey)pubkey).getPublickey() == null)
            throw new CryptionException(4, "wrong sign algorithm or key type not match");
        ByteArrayInputStream bIn = new ByteArrayInputStream(((RSAKey)pubkey).getPublickey());
        ASN1InputStream ais = new ASN1InputStream(bIn);
        DERObject dobj = ais.readObject();
        ASN1Sequence ass = (ASN1Sequence)dobj;
        bIn.close();
        bIn = null;
        DERInteger dermod = DERInteger.getInstance(ass.getObjectAt(0));
        BigInteger mod = dermod.getValue();
        DERInteger derexp = DERInteger.getInstance(ass.getObjectAt(1));
        BigInteger exp = derexp.getValue();
        RSAPublicKeySpec pubkeyspec = new RSAPublicKeySpec(mod, exp);
        KeyFactory pubkeyfact = KeyFactory.getInstance("RSA");
        PublicKey publickey = pubkeyfact.generatePublic(pubkeyspec);
        // When checkPEM returns bytes, they are Base64-decoded into the raw signature; a null
        // result means signdata is taken as already raw.
        byte signaturepem[] = MiscTools.checkPEM(signdata);
        if(signaturepem != null)
            signdata = Base64.decode(signaturepem);
        if(alg.equals("MD5_WITH_RSA"))
        {
            JDKDigestSignature.MD5WithRSAEncryption jd = new JDKDigestSignature.MD5WithRSAEncryption();
            jd.initVerify(publickey);
            jd.update(plain);
            rc = jd.verify(signdata);
        } else
        if(alg.equals("SHA1_WITH_RSA"))
        {
            JDKDigestSignature.SHA1WithRSAEncryption jd = new JDKDigestSignature.SHA1WithRSAEncryption();
            jd.initVerify(publickey);
            jd.update(plain);
            rc = jd.verify(signdata);
        } else
        {
            throw new CryptionException(4, "wrong sign algorithm or key type not match");
        }
        return rc;
    }

    /**
     * Turns the stored private key bytes into a JCE PrivateKey with getRPKS and signs plain with
     * the JCA Signature of the chosen name. With pem set the signature is only Base64-encoded,
     * with no header lines; verify decodes it again when checkPEM recognises it.
     */
    public byte[] sign(String alg, KeyData prikey, byte plain[], boolean pem)
        throws Exception
    {
        if(!(prikey instanceof RSAKey) || ((RSAKey)prikey).getPrivatekey() == null)
            throw new CryptionException(4, "wrong sign algorithm or key type not match");
        Signature jd = null;
        PrivateKey privatekey = PrivateKeyFromDER.getRPKS(((RSAKey)prikey).getPrivatekey());
        byte sVal[] = null;
        if(alg.equals("SHA1_WITH_RSA"))
        {
            jd = Signature.getInstance("SHA1WITHRSA");
            jd.initSign(privatekey);
            jd.update(plain);
            sVal = jd.sign();
        } else
        if(alg.equals("MD5_WITH_RSA"))
        {
            jd = Signature.getInstance("MD5WITHRSA");
            jd.initSign(privatekey);
            jd.update(plain);
            sVal = jd.sign();
        } else
        {
            System.out.println("alg=" + alg + ", length = " + alg.length());
            throw new CryptionException(4, "wrong sign algorithm or key type not match");
        }
        if(pem)
            return Base64.encode(sVal);
        else
            return sVal;
    }

    /**
     * Only RSAKey is accepted, and its key size in bits drives the generator. The JCE encodings
     * are unwrapped so that the key stores raw PKCS#1 structures, the layouts that decrypt,
     * encrypt and verify parse by index.
     */
    public void generateKey(KeyData key)
        throws Exception
    {
        if(key instanceof RSAKey)
        {
            KeyPairGenerator kg = KeyPairGenerator.getInstance("RSA");
            kg.initialize(((RSAKey)key).getKeySizeInBits());
            KeyPair kp = kg.generateKeyPair();
            Key pub = kp.getPublic();
            Key pri = kp.getPrivate();
            // getEncoded gives X.509 SubjectPublicKeyInfo for the public key and PKCS#8
            // PrivateKeyInfo for the private key.
            byte pubkeybyte[] = pub.getEncoded();
            byte prikeybyte[] = pri.getEncoded();
            ByteArrayInputStream bIn = new ByteArrayInputStream(pubkeybyte);
            ASN1InputStream ais = new ASN1InputStream(bIn);
            DERObject dobj = ais.readObject();
            DERSequence ass = (DERSequence)dobj;
            bIn.close();
            bIn = null;
            // Element 1 of SubjectPublicKeyInfo is a BIT STRING whose bytes are the PKCS#1
            // RSAPublicKey SEQUENCE of modulus and exponent.
            DERBitString pubOct = DERBitString.getInstance(ass.getObjectAt(1));
            ((RSAKey)key).setPublickey(pubOct.getBytes());
            bIn = new ByteArrayInputStream(prikeybyte);
            ASN1InputStream ais1 = new ASN1InputStream(bIn);
            DERObject dobj1 = ais1.readObject();
            DERSequence ass1 = (DERSequence)dobj1;
            bIn.close();
            bIn = null;
            // Element 2 of PrivateKeyInfo, after the version and the algorithm identifier, is an
            // OCTET STRING holding the PKCS#1 RSAPrivateKey.
            ASN1OctetString priOct = DEROctetString.getInstance(ass1.getObjectAt(2));
            ((RSAKey)key).setPrivatekey(priOct.getOctets(), null);
        } else
        {
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        }
    }

    /**
     * Counterpart of decrypt with the same names and the same key parsing; the cipher direction is
     * what differs.
     */
    public byte[] encrypt(String alg, KeyData enckey, byte indata[])
        throws Exception
    {
        if(alg.equals("SDBI") || alg.equals("IDEA"))
        {
            if(enckey instanceof PasswordKey)
            {
                if(((PasswordKey)enckey).getPassword() == null)
                    throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
                else
                    return encobj.encrypt(((PasswordKey)enckey).getPassword(), indata);
            }
            if(enckey instanceof SymmetricKey)
                return encobj.encrypt(((SymmetricKey)enckey).getKey(), indata);
            else
                throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        }
        if(alg.equals("RSAPubKey"))
        {
            if(!(enckey instanceof RSAKey) || ((RSAKey)enckey).getPublickey() == null)
                throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
            ByteArrayInputStream bIn = new ByteArrayInputStream(((RSAKey)enckey).getPublickey());
            ASN1InputStream ais = new ASN1InputStream(bIn);
            DERObject dobj = ais.readObject();
            ASN1Sequence ass = (ASN1Sequence)dobj;
            DERInteger dermod = DERInteger.getInstance(ass.getObjectAt(0));
            BigInteger mod = dermod.getValue();
            DERInteger derexp = DERInteger.getInstance(ass.getObjectAt(1));
            BigInteger exp = derexp.getValue();
            RSAKeyParameters pubParameters = new RSAKeyParameters(false, mod, exp);
            AsymmetricBlockCipher eng = new RSAEngine();
            eng = new PKCS1Encoding(eng);
            // Public-key encryption with PKCS#1 v1.5 padding: for a 1024-bit key at most 128 - 11
            // = 117 input bytes fit and the output is 128 bytes; longer input makes processBlock
            // throw.
            eng.init(true, pubParameters);
            bIn.close();
            bIn = null;
            return eng.processBlock(indata, 0, indata.length);
        }
        if(alg.equals("RSAPriKey"))
        {
            if(!(enckey instanceof RSAKey) || ((RSAKey)enckey).getPrivatekey() == null)
                throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
            ByteArrayInputStream bIn = new ByteArrayInputStream(((RSAKey)enckey).getPrivatekey());
            ASN1InputStream encais = new ASN1InputStream(bIn);
            DERObject encdobj = encais.readObject();
            ASN1Sequence encass = (ASN1Sequence)encdobj;
            DERInteger encdermod = DERInteger.getInstance(encass.getObjectAt(1));
            BigInteger mod = encdermod.getValue();
            DERInteger encderexp = DERInteger.getInstance(encass.getObjectAt(2));
            BigInteger pubexp = encderexp.getValue();
            DERInteger.getInstance(encass.getObjectAt(3)).getValue();
            BigInteger primeP = DERInteger.getInstance(encass.getObjectAt(4)).getValue();
            BigInteger primeQ = DERInteger.getInstance(encass.getObjectAt(5)).getValue();
            BigInteger DP = DERInteger.getInstance(encass.getObjectAt(6)).getValue();
            BigInteger DQ = DERInteger.getInstance(encass.getObjectAt(7)).getValue();
            BigInteger QmodP = DERInteger.getInstance(encass.getObjectAt(8)).getValue();
            bIn.close();
            bIn = null;
            BigInteger onepar = new BigInteger("1", 16);
            BigInteger priexp = pubexp.modInverse(primeP.subtract(onepar).multiply(primeQ.subtract(onepar)));
            RSAPrivateCrtKeyParameters parameters = new RSAPrivateCrtKeyParameters(mod, pubexp, priexp, primeP, primeQ, DP, DQ, QmodP);
            AsymmetricBlockCipher eng = new RSAEngine();
            eng = new PKCS1Encoding(eng);
            // Private-key encryption uses signature-style PKCS#1 padding, so anyone holding the
            // public key can recover the result through decrypt's RSAPubKey branch.
            eng.init(true, parameters);
            return eng.processBlock(indata, 0, indata.length);
        }
        if(alg.equals("3DES"))
        {
            if(!(enckey instanceof SymmetricKey))
                throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
            DESedeKeySpec deskey = new DESedeKeySpec(((SymmetricKey)enckey).getKey());
            SecretKeyFactory skf = SecretKeyFactory.getInstance("TripleDES");
            SecretKey sk = skf.generateSecret(deskey);
            Cipher c = Cipher.getInstance("TripleDES");
            c.init(Cipher.ENCRYPT_MODE, sk);
            return c.doFinal(indata);
        } else
        {
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        }
    }

    /**
     * Accepts the envelope raw or as recognised PEM and passes the stored private key bytes to
     * EnvelopProc with mode 1; envelop uses mode 0 with the public key for the reverse step.
     */
    public byte[] open(String alg, KeyData prikey, byte indata[])
        throws Exception
    {
        if(!(prikey instanceof RSAKey) || ((RSAKey)prikey).getPrivatekey() == null)
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        byte envelopepem[] = MiscTools.checkPEM(indata);
        if(envelopepem != null)
            indata = Base64.decode(envelopepem);
        return encobj.EnvelopProc(((RSAKey)prikey).getPrivatekey(), 1, indata);
    }

    /**
     * With pem set the envelope bytes are Base64-encoded, which open decodes again through
     * checkPEM.
     */
    public byte[] envelop(String alg, KeyData pubkey, byte indata[], boolean pem)
        throws Exception
    {
        if(!(pubkey instanceof RSAKey) || ((RSAKey)pubkey).getPublickey() == null)
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        if(!pem)
            return encobj.EnvelopProc(((RSAKey)pubkey).getPublickey(), 0, indata);
        else
            return Base64.encode(encobj.EnvelopProc(((RSAKey)pubkey).getPublickey(), 0, indata));
    }

    /**
     * Hashes the file in 4096-byte reads, so the file never has to fit in memory, then signs the
     * finished digest through doSign; pem only Base64-encodes the signature. BigFileVerify hashes
     * the same way and rebuilds the same DigestInfo, so signatures from here check there.
     */
    public byte[] BigFileSign(String algorithm, String filename, KeyData key, boolean pem)
        throws Exception
    {
        try
        {
            byte readdata[] = new byte[4096];
            File signfile = new File(filename);
            FileInputStream insignfile = new FileInputStream(signfile);
            long filelen = signfile.length();
            byte hashencode[] = null;
            if(algorithm.equals("MD5_WITH_RSA"))
            {
                byte hashed[] = new byte[16];
                GeneralDigest sign = new MD5Digest();
                sign.reset();
                // Each pass asks for at most 4096 bytes and never reads past filelen. Example for
                // filelen 10000: i = 0 and 1 read 4096 each, i = 2 reads the remaining 1808, and
                // at i = 3 the test 12288 < 10000 fails. An empty file skips the loop and signs
                // the digest of no data.
                for(long i = 0; i * 4096 < filelen; i++)
                {
                    int readlen = 0;
                    if(filelen - i * 4096 < 4096L)
                        readlen = insignfile.read(readdata, 0, (int)(filelen - i * 4096));
                    else
                        readlen = insignfile.read(readdata, 0, 4096);
                    byte hashdata[] = new byte[readlen];
                    System.arraycopy(readdata, 0, hashdata, 0, readlen);
                    // Only readlen bytes are hashed, so a short read still feeds exactly the bytes
                    // received.
                    sign.update(hashdata, 0, readlen);
                }

                insignfile.close();
                // doFinal writes the 16-byte MD5 value into hashed and resets the digest.
                sign.doFinal(hashed, 0);
                hashencode = doSign(algorithm, hashed, key);
            } else
            if(algorithm.equals("SHA1_WITH_RSA"))
            {
                byte hashed[] = new byte[20];
                GeneralDigest sign = new SHA1Digest();
                sign.reset();
                for(long i = 0; i * 4096 < filelen; i++)
                {
                    int readlen = 0;
                    if(filelen - i * 4096 < 4096L)
                        readlen = insignfile.read(readdata, 0, (int)(filelen - i * 4096));
                    else
                        readlen = insignfile.read(readdata, 0, 4096);
                    byte hashdata[] = new byte[readlen];
                    System.arraycopy(readdata, 0, hashdata, 0, readlen);
                    sign.update(hashdata, 0, readlen);
                }

                insignfile.close();
                // SHA-1 output is 20 bytes, which matches the array size above.
                sign.doFinal(hashed, 0);
                hashencode = doSign(algorithm, hashed, key);
            } else
            {
                throw new CryptionException(4, "wrong sign algorithm or key type not match");
            }
            if(pem)
            {
                byte temp[] = Base64.encode(hashencode);
                return temp;
            } else
            {
                return hashencode;
            }
        }
        catch(Exception e)
        {
            // Failures are printed and then rethrown unchanged, so callers still see the original
            // exception.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Accepts signdata raw or as recognised PEM, hashes the file exactly as BigFileSign does, and
     * lets doVerify compare the DigestInfo recovered from the signature with the fresh hash. A
     * wrong signature yields false rather than an exception.
     */
    public boolean BigFileVerify(String algorithm, String filename, KeyData key, byte signdata[])
        throws Exception
    {
        try
        {
            byte signaturepem[] = MiscTools.checkPEM(signdata);
            if(signaturepem != null)
                signdata = Base64.decode(signaturepem);
            byte readdata[] = new byte[4096];
            File signfile = new File(filename);
            FileInputStream insignfile = new FileInputStream(signfile);
            long filelen = signfile.length();
            if(algorithm.equals("MD5_WITH_RSA"))
            {
                byte hashed[] = new byte[16];
                GeneralDigest sign = new MD5Digest();
                sign.reset();
                for(long i = 0; i * 4096 < filelen; i++)
                {
                    int readlen = 0;
                    if(filelen - i * 4096 < 4096L)
                        readlen = insignfile.read(readdata, 0, (int)(filelen - i * 4096));
                    else
                        readlen = insignfile.read(readdata, 0, 4096);
                    byte hashdata[] = new byte[readlen];
                    System.arraycopy(readdata, 0, hashdata, 0, readlen);
                    sign.update(hashdata, 0, readlen);
                }

                insignfile.close();
                sign.doFinal(hashed, 0);
                return doVerify(algorithm, hashed, key, signdata);
            }
            if(algorithm.equals("SHA1_WITH_RSA"))
            {
                byte hashed[] = new byte[20];
                GeneralDigest sign = new SHA1Digest();
                sign.reset();
                for(long i = 0; i * 4096 < filelen; i++)
                {
                    int readlen = 0;
                    if(filelen - i * 4096 < 4096L)
                        readlen = insignfile.read(readdata, 0, (int)(filelen - i * 4096));
                    else
                        readlen = insignfile.read(readdata, 0, 4096);
                    byte hashdata[] = new byte[readlen];
                    System.arraycopy(readdata, 0, hashdata, 0, readlen);
                    sign.update(hashdata, 0, readlen);
                }

                insignfile.close();
                sign.doFinal(hashed, 0);
                return doVerify(algorithm, hashed, key, signdata);
            } else
            {
                throw new CryptionException(4, "wrong sign algorithm or key type not match");
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Only SDBI and IDEA are allowed, and the name does not reach enc_status; the key alone
     * decides the processing. The file is cut into 4096-byte chunks, and each chunk is encrypted
     * on its own with a status telling enc_status where it sits. The results are written back to
     * back in input order.
     */
    public void BigFileEncrypt(String algorithm, String inFile, String outFile, KeyData key)
        throws Exception
    {
        if(!algorithm.equals("SDBI") && !algorithm.equals("IDEA"))
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        try
        {
            byte readdata[] = new byte[4096];
            File encfile = new File(inFile);
            File encout = new File(outFile);
            FileInputStream inencfile = new FileInputStream(encfile);
            FileOutputStream outencfile = new FileOutputStream(encout);
            long filelen = encfile.length();
            for(long i = 0; i * 4096 < filelen; i++)
            {
                int readlen = 0;
                if(filelen - i * 4096 < 4096L)
                    readlen = inencfile.read(readdata, 0, (int)(filelen - i * 4096));
                else
                    readlen = inencfile.read(readdata, 0, 4096);
                // block status: 1 first of many, 2 middle, 3 last, 4 only block
                int status = 0;
                // Worked cases: filelen 10000 gives status 1, 2 and 3 for i = 0, 1 and 2, since 2
                // * 4096 = 8192 < 10000 but 3 * 4096 >= 10000. Filelen 8192 gives 1 and then 3.
                // Filelen 4096 or less gives a single chunk with status 4.
                if(i == 0 && filelen > 4096L)
                    status = 1;
                else
                if(i != 0 && (i + 1) * 4096 < filelen)
                    status = 2;
                else
                if(i != 0 && (i + 1) * 4096 >= filelen)
                    status = 3;
                else
                if(i == 0 && filelen <= 4096L)
                    status = 4;
                else
                    throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
                byte encdata[] = new byte[readlen];
                System.arraycopy(readdata, 0, encdata, 0, readlen);
                // BigFileDecrypt splits its input at 4096-byte boundaries again, and dec_status
                // demands exactly 4096 bytes for status 1 and 2. Decryption therefore lines up
                // only if each non-final encrypted chunk is also 4096 bytes long.
                byte enceddata[] = enc_status(status, key, encdata);
                outencfile.write(enceddata);
            }

            inencfile.close();
            outencfile.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Mirrors BigFileEncrypt: the encrypted file is read in 4096-byte chunks and given status
     * codes derived from its own length. Each chunk is decrypted by dec_status and written out in
     * order.
     */
    public void BigFileDecrypt(String algorithm, String inFile, String outFile, KeyData key)
        throws Exception
    {
        if(!algorithm.equals("SDBI") && !algorithm.equals("IDEA"))
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        try
        {
            byte readdata[] = new byte[4096];
            File encfile = new File(inFile);
            File encout = new File(outFile);
            FileInputStream inencfile = new FileInputStream(encfile);
            FileOutputStream outencfile = new FileOutputStream(encout);
            long filelen = encfile.length();
            int status = 0;
            for(long i = 0; i * 4096 < filelen; i++)
            {
                int readlen = 0;
                if(filelen - i * 4096 < 4096L)
                    readlen = inencfile.read(readdata, 0, (int)(filelen - i * 4096));
                else
                    readlen = inencfile.read(readdata, 0, 4096);
                byte encdata[] = new byte[readlen];
                if(i == 0 && filelen > 4096L)
                    status = 1;
                else
                if(i != 0 && (i + 1) * 4096 < filelen)
                    status = 2;
                else
                if(i != 0 && (i + 1) * 4096 >= filelen)
                    status = 3;
                else
                if(i == 0 && filelen <= 4096L)
                    status = 4;
                else
                    throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
                System.arraycopy(readdata, 0, encdata, 0, readlen);
                byte enceddata[] = dec_status(status, key, encdata);
                outencfile.write(enceddata);
            }

            inencfile.close();
            outencfile.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds a file envelope. A fresh session key is RSA-encrypted with the public key, and the
     * content is encrypted with that session key by BigFileEncrypt into a temporary file named
     * outFile plus tp. The output is a DER-style SEQUENCE holding fixed algorithm bytes, the
     * encrypted key, and an OCTET STRING with the encrypted content copied from the temporary
     * file, which is deleted at the end.
     */
    public void BigFileEnvelop(String alg, String inFile, String outFile, KeyData pubkey)
        throws Exception
    {
        if(!(pubkey instanceof RSAKey) || ((RSAKey)pubkey).getPublickey() == null)
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        if(!alg.equals("SDBI") && !alg.equals("IDEA"))
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        try
        {
            byte readdata[] = new byte[4096];
            File envout = new File(outFile);
            FileOutputStream outencfile = new FileOutputStream(envout);
            // createRandomKey returns the digest of 100 random bytes, which serves as the session
            // key here.
            byte rankey[] = createRandomKey();
            byte encrandom[] = encrypt("RSAPubKey", pubkey, rankey);
            // BigFileOpen rebuilds this header from the private key's modulus size to find the
            // encrypted key again, so both sides must use octetHead with the same length.
            byte keyhead[] = encobj.octetHead(encrandom.length);
            SymmetricKey enckey = new SymmetricKey();
            enckey.setKey(rankey);
            // encrypt the content into a temporary file next to the output
            BigFileEncrypt(alg, inFile, outFile + "tp", enckey);
            File tempfilein = new File(outFile + "tp");
            FileInputStream intempfile = new FileInputStream(tempfilein);
            long filelen = tempfilein.length();
            BigInteger tempfilelen = BigInteger.valueOf(filelen);
            // toByteArray is signed, so a value whose top bit is set gains a leading zero byte;
            // dropping that byte leaves the unsigned big-endian length. Example: filelen 200 gives
            // {0x00, 0xC8}, kept as {0xC8}; filelen 5000 gives {0x13, 0x88}, kept whole.
            byte filelenbyte[] = tempfilelen.toByteArray();
            byte filebyte[];
            if(filelenbyte[0] == 0)
            {
                filebyte = new byte[filelenbyte.length - 1];
                System.arraycopy(filelenbyte, 1, filebyte, 0, filelenbyte.length - 1);
            } else
            {
                filebyte = new byte[filelenbyte.length];
                System.arraycopy(filelenbyte, 0, filebyte, 0, filelenbyte.length);
            }
            int filelenbytelen = filebyte.length;
            byte signlenbyte[] = null;
            long alllen;
            // Only signlenbyte's size is used further on. It equals the size of the content header
            // written later: above 128 that is the tag, the length-count byte and the length
            // bytes; otherwise it is the tag and the single length byte.
            if(filelen > 128L)
            {
                byte signlenhead[] = {
                    4, (byte)(128 + filelenbytelen)
                };
                signlenbyte = new byte[2 + filelenbytelen];
                System.arraycopy(signlenbyte, 0, signlenbyte, 0, 2);
                System.arraycopy(signlenbyte, 2, filelenbyte, 0, filelenbytelen);
                // alllen is the SEQUENCE body length: 13 for envalg, plus the key header, the
                // encrypted key, the content header and the encrypted file. Example: a k-byte key
                // header, a 128-byte encrypted key and a 5000-byte file give 13 + k + 128 + 4 +
                // 5000.
                alllen = 13 + keyhead.length + encrandom.length + signlenbyte.length + filelen;
            } else
            {
                byte signlenhead[] = {
                    4
                };
                signlenbyte = new byte[1 + filelenbytelen];
                System.arraycopy(signlenbyte, 0, signlenbyte, 0, 1);
                System.arraycopy(signlenbyte, 1, filelenbyte, 0, filelenbytelen);
                alllen = 13 + keyhead.length + encrandom.length + signlenbyte.length + filelen;
            }
            BigInteger alllength = BigInteger.valueOf(alllen);
            byte alllengthbyte[] = alllength.toByteArray();
            byte allbyte[];
            // Same leading-zero stripping as for filelen, so allbyte holds the minimal unsigned
            // length bytes whose count goes into firsthead.
            if(alllengthbyte[0] == 0)
            {
                allbyte = new byte[alllengthbyte.length - 1];
                System.arraycopy(alllengthbyte, 1, allbyte, 0, alllengthbyte.length - 1);
            } else
            {
                allbyte = new byte[alllengthbyte.length];
                System.arraycopy(alllengthbyte, 0, allbyte, 0, alllengthbyte.length);
            }
            // outer SEQUENCE header and algorithm tag; the encrypted key's header follows
            byte firsthead[] = {
                48, (byte)(128 + allbyte.length)
            };
            // Thirteen fixed bytes, the 13 counted in alllen, written between the outer length and
            // the key header.
            byte envalg[] = {
                2, 1, 1, 7, 8, 73, 68, 69, 65, 45, 
                82, 83, 65
            };
            // The write order is the layout BigFileOpen parses: outer header and length, envalg,
            // key header, encrypted key, content header, content length bytes, then the encrypted
            // content.
            outencfile.write(firsthead);
            outencfile.write(allbyte);
            outencfile.write(envalg);
            outencfile.write(keyhead);
            outencfile.write(encrandom);
            // Example for a 5000-byte encrypted file: tag 4, then 0x82, then 0x13 0x88 from
            // filebyte. A 100-byte file gets tag 4 followed by the single byte 0x64.
            if(filelen > 128L)
            {
                byte enchead[] = {
                    4, (byte)(128 + filelenbytelen)
                };
                outencfile.write(enchead);
            } else
            {
                byte enchead[] = {
                    4
                };
                outencfile.write(enchead);
            }
            outencfile.write(filebyte);
            // Copies the temporary file in 4096-byte pieces, writing only the bytes each read
            // returned.
            for(long i = 0; i * 4096 < filelen; i++)
            {
                int readlen = 0;
                if(filelen - i * 4096 < 4096L)
                    readlen = intempfile.read(readdata, 0, (int)(filelen - i * 4096));
                else
                    readlen = intempfile.read(readdata, 0, 4096);
                outencfile.write(readdata, 0, readlen);
            }

            intempfile.close();
            outencfile.close();
            // The temporary file is removed only after both streams are closed.
            tempfilein.delete();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Reverses BigFileEnvelop: it finds and RSA-decrypts the session key near the start of the
     * file and skips past the content header. The rest is then decrypted in 4096-byte chunks with
     * dec_status, as BigFileDecrypt does.
     */
    public void BigFileOpen(String alg, String inFile, String outFile, KeyData prikey)
        throws Exception
    {
        if(!(prikey instanceof RSAKey) || ((RSAKey)prikey).getPrivatekey() == null)
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        if(!alg.equals("SDBI") && !alg.equals("IDEA"))
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        try
        {
            byte readdata[] = new byte[4096];
            File encfile = new File(inFile);
            File encout = new File(outFile);
            FileInputStream infile = new FileInputStream(encfile);
            // A second stream over the same file rereads from the start; it is moved past the
            // whole header before the content loop.
            FileInputStream inencfile = new FileInputStream(encfile);
            FileOutputStream outencfile = new FileOutputStream(encout);
            // the encrypted session key is as long as the RSA key's modulus
            int keylen = (((RSAPrivateKey)PrivateKeyFromDER.getRPKS(((RSAKey)prikey).getPrivatekey())).getModulus().bitLength() + 7) / 8;
            byte keyhead[] = encobj.octetHead(keylen);
            byte randomkey[] = new byte[keylen];
            // This buffer is filled in one read and must reach past the encrypted key to the
            // content tag and its first length byte, which are inspected below. Example: a
            // 1024-bit key gives keylen 128 and a 200-byte buffer.
            byte enckey[] = new byte[72 + keylen];
            infile.read(enckey);
            int ic = 0;
            // locate the header of the encrypted session key
            for(ic = 0; ic < 200; ic++)
            {
                if(Arrays.equals(Arrays.copyOfRange(enckey, ic, ic + keyhead.length), keyhead))
                {
                    System.arraycopy(enckey, ic + keyhead.length, randomkey, 0, keylen);
                    break;
                }
            }

            // A header found after offset 30, or never found so that ic ends at 200, rejects the
            // file as a wrong envelope.
            if(ic > 30)
                throw new CryptionException(2006, "wrong envelopfile");
            infile.close();
            // The session key comes back from decrypt's RSAPriKey branch, undoing BigFileEnvelop's
            // public-key encryption.
            byte syskey[] = decrypt("RSAPriKey", prikey, randomkey);
            // ic now points at the content OCTET STRING tag right after the encrypted key.
            ic += keyhead.length + keylen;
            if(enckey[ic] != 4)
                throw new CryptionException(2006, "wrong envelopfile");
            // A non-negative length byte is the short form, so the header is the tag plus one
            // byte. Otherwise the byte is 0x80 plus n, read as the signed value n - 128, and n
            // length bytes follow: 0x82 is -126, giving ic += 2 + 2.
            if(enckey[ic + 1] >= 0)
                ic += 2;
            else
                ic = ic + 2 + (enckey[ic + 1] + 128);
            SymmetricKey key = new SymmetricKey();
            key.setKey(syskey);
            long filelen = encfile.length();
            // What remains after the header is the encrypted content, and its length drives the
            // status codes just as in BigFileDecrypt.
            filelen -= ic;
            // Skips the header on the second stream; this relies on ic fitting in the 4096-byte
            // buffer.
            inencfile.read(readdata, 0, ic);
            int status = 0;
            for(long i = 0; i * 4096 < filelen; i++)
            {
                int readlen = 0;
                if(filelen - i * 4096 < 4096L)
                    readlen = inencfile.read(readdata, 0, (int)(filelen - i * 4096));
                else
                    readlen = inencfile.read(readdata, 0, 4096);
                byte encdata[] = new byte[readlen];
                if(i == 0 && filelen > 4096L)
                    status = 1;
                else
                if(i != 0 && (i + 1) * 4096 < filelen)
                    status = 2;
                else
                if(i != 0 && (i + 1) * 4096 >= filelen)
                    status = 3;
                else
                if(i == 0 && filelen <= 4096L)
                    status = 4;
                else
                    throw new CryptionException(2006, "wrong file status");
                System.arraycopy(readdata, 0, encdata, 0, readlen);
                byte enceddata[] = dec_status(status, key, encdata);
                outencfile.write(enceddata);
            }

            outencfile.close();
            inencfile.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Demonstration run: creates a 1024-bit key pair and writes both DER forms to files. A
     * four-byte sample then goes through RSA encryption, an envelope, an MD5 signature and
     * password encryption, and each result is printed.
     */
    public static void main(String args[])
    {
        SoftCryption crypt = new SoftCryption();
        try
        {
            byte indata[] = {
                72, 72, 72, 72
            };
            RSAKey keypair = new RSAKey();
            keypair.setKeySizeInBits(1024);
            crypt.generateKey(keypair);
            PasswordKey pass = new PasswordKey();
            pass.setPassword("11111111");
            FileOutputStream publicKeyFile = new FileOutputStream("e:/pubkey.der");
            publicKeyFile.write(keypair.getPublickey());
            publicKeyFile.close();
            FileOutputStream privateKeyFile = new FileOutputStream("e:/prikey.der");
            privateKeyFile.write(keypair.getPrivatekey());
            privateKeyFile.close();
            byte encdata[] = crypt.encrypt("RSAPubKey", keypair, indata);
            byte decdata[] = crypt.decrypt("RSAPriKey", keypair, encdata);
            System.out.println(new String(decdata));
            byte envdata[] = crypt.envelop("SDBI", keypair, indata, true);
            decdata = crypt.open("SDBI", keypair, envdata);
            System.out.println(new String(decdata));
            byte signdata[] = crypt.sign("MD5_WITH_RSA", keypair, indata, true);
            if(crypt.verify("MD5_WITH_RSA", keypair, indata, signdata))
                System.out.println("verify sign ok");
            byte encpass[] = crypt.encrypt("SDBI", pass, indata);
            byte decpass[] = crypt.decrypt("SDBI", pass, encpass);
            System.out.println(new String(decpass));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Signs a precomputed digest: the hash is wrapped in a DER DigestInfo with the SHA-1 or MD5
     * identifier, and that encoding is encrypted with the private key under PKCS#1 padding. The
     * hash length is not checked, so the hash must come from the digest the name announces.
     */
    private byte[] doSign(String alg, byte hash[], KeyData key)
        throws Exception
    {
        try
        {
            if(!(key instanceof RSAKey) || ((RSAKey)key).getPrivatekey() == null)
                throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
            CipherParameters param = null;
            AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSAEngine());
            PrivateKey prikey = PrivateKeyFromDER.getRPKS(((RSAKey)key).getPrivatekey());
            // RSAUtil turns the JCE private key into Bouncy Castle cipher parameters for the
            // engine.
            param = RSAUtil.generatePrivateKeyParameter((RSAPrivateKey)prikey);
            AlgorithmIdentifier identifier = null;
            if(alg.equals("SHA1_WITH_RSA"))
                identifier = new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, null);
            else
            if(alg.equals("MD5_WITH_RSA"))
                identifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, null);
            else
                throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
            // sign the DER-encoded DigestInfo of the precomputed hash
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DEROutputStream dOut = new DEROutputStream(bOut);
            DigestInfo dInfo = new DigestInfo(identifier, hash);
            dOut.writeObject(dInfo);
            byte cipherdata[] = bOut.toByteArray();
            cipher.init(true, param);
            byte signature[] = cipher.processBlock(cipherdata, 0, cipherdata.length);
            return signature;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Recovers the padded block from the signature with the public key and compares it byte by
     * byte with a freshly encoded DigestInfo of hash. Every exception in the try, including the
     * CryptionException for a wrong key or algorithm name, is printed and turned into false.
     */
    private boolean doVerify(String alg, byte hash[], KeyData key, byte signdata[])
        throws Exception
    {
        try
        {
            if(!(key instanceof RSAKey) || ((RSAKey)key).getPublickey() == null)
                throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
            CipherParameters param = null;
            AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSAEngine());
            PublicKey pubkey = PrivateKeyFromDER.getPublicKey(((RSAKey)key).getPublickey());
            param = RSAUtil.generatePublicKeyParameter((RSAPublicKey)pubkey);
            AlgorithmIdentifier identifier = null;
            if(alg.equals("SHA1_WITH_RSA"))
                identifier = new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1, null);
            else
            if(alg.equals("MD5_WITH_RSA"))
                identifier = new AlgorithmIdentifier(PKCSObjectIdentifiers.md5, null);
            else
                throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DEROutputStream dOut = new DEROutputStream(bOut);
            DigestInfo dInfo = new DigestInfo(identifier, hash);
            dOut.writeObject(dInfo);
            byte cipherdata[] = bOut.toByteArray();
            cipher.init(false, param);
            byte decdata[] = cipher.processBlock(signdata, 0, signdata.length);
            // A length difference means a different DigestInfo, for example an MD5 identifier
            // against a SHA-1 one, and fails at once.
            if(cipherdata.length != decdata.length)
                return false;
            int i;
            // The empty loop stops at the first differing byte; i reaches decdata.length only when
            // all bytes match.
            for(i = 0; i < decdata.length && cipherdata[i] == decdata[i]; i++);
            if(i != decdata.length)
                return false;
            else
                return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Decrypts one chunk with a key derived by Digest.digestWithMD5, either from the bytes
     * CreateKeyFromPassword gives for a PasswordKey or straight from a SymmetricKey's bytes. Size
     * errors return null instead of throwing: a length that is not a multiple of 8, status 1 or 2
     * not exactly 4096 bytes, or status 3 or 4 over 4096. Example: a final chunk of 1808 bytes,
     * 226 blocks of 8, passes; one of 1810 does not.
     */
    private byte[] dec_status(int status, KeyData key, byte cipher[])
        throws Exception
    {
        Encrypt encobj = new Encrypt();
        if(key instanceof PasswordKey)
        {
            if(((PasswordKey)key).getPassword() == null)
                throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
            byte enckey[] = encobj.CreateKeyFromPassword(new String(((PasswordKey)key).getPassword()));
            byte md[] = Digest.digestWithMD5(enckey);
            if(md == null)
                return null;
            if(cipher.length % 8 != 0)
                return null;
            if((status == 2 || status == 1) && cipher.length != 4096)
                return null;
            if((status == 3 || status == 4) && cipher.length > 4096)
                return null;
            else
                return encobj.dec_message_da(status, cipher, md);
        }
        if(key instanceof SymmetricKey)
        {
            if(((SymmetricKey)key).getKey() == null)
                throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
            byte md[] = Digest.digestWithMD5(((SymmetricKey)key).getKey());
            if(cipher.length % 8 != 0)
                return null;
            if((status == 2 || status == 1) && cipher.length != 4096)
                return null;
            if((status == 3 || status == 4) && cipher.length > 4096)
                return null;
            else
                return encobj.dec_message_da(status, cipher, md);
        } else
        {
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        }
    }

    /**
     * Same key derivation and chunk size checks as dec_status, minus the multiple-of-8 rule, so
     * plaintext chunks of any length up to 4096 are allowed for status 3 and 4.
     */
    private byte[] enc_status(int status, KeyData key, byte cipher[])
        throws Exception
    {
        Encrypt encobj = new Encrypt();
        if(key instanceof PasswordKey)
        {
            if(((PasswordKey)key).getPassword() == null)
                throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
            byte enckey[] = encobj.CreateKeyFromPassword(new String(((PasswordKey)key).getPassword()));
            byte md[] = Digest.digestWithMD5(enckey);
            if(md == null)
                return null;
            if((status == 2 || status == 1) && cipher.length != 4096)
                return null;
            if((status == 3 || status == 4) && cipher.length > 4096)
                return null;
            else
                return encobj.enc_message_da(status, cipher, md);
        }
        if(key instanceof SymmetricKey)
        {
            if(((SymmetricKey)key).getKey() == null)
                throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
            byte md[] = Digest.digestWithMD5(((SymmetricKey)key).getKey());
            if((status == 2 || status == 1) && cipher.length != 4096)
                return null;
            if((status == 3 || status == 4) && cipher.length > 4096)
                return null;
            else
                return encobj.enc_message_da(status, cipher, md);
        } else
        {
            throw new CryptionException(2006, "wrong alg or key type not adopt to the alg");
        }
    }

    /**
     * Draws 100 bytes from a fresh SecureRandom and returns their Digest.digestWithMD5 value as
     * the session key.
     */
    private byte[] createRandomKey()
    {
        byte randombytes[] = new byte[100];
        SecureRandom rad = new SecureRandom();
        rad.nextBytes(randombytes);
        return Digest.digestWithMD5(randombytes);
    }
}
