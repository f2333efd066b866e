/*
 * Verifies X.509 certificates against an issuer certificate, verifies RSA signatures over SHA-1 or
 * MD5 digests, and creates such signatures from a DER private key. Each input may be PEM text:
 * when MiscTools.checkPEM gives a non-null body, that body is Base64-decoded to DER before
 * parsing. Results are reported as integer status codes or null, not as exceptions, so callers
 * must check the return value. getInstance builds the one CertTool whose constructor fills the
 * shared static helpers, and the password form of sign relies on them.
 */
package org.ixbelor.security.pki.utl.certificate;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.JDKDigestSignature;
import org.bouncycastle.util.encoders.Base64;
import org.ixbelor.security.pki.utl.MiscTools;
import org.ixbelor.security.pki.utl.cryption.Encrypt;
import org.ixbelor.security.pki.utl.key.PrivateKeyFromDER;

/**
 * 
 * @ClassName: CertTool
 * @Description: 数字证书、签名等的验证工具类
 * 
 */
public class CertTool {
	private static Base64 base64 = null;
	
	private static Encrypt tool = null;
	
	private static CertTool certTool = null;
	
	static {
		// Registers the BouncyCastle provider once at class load, so the JCA lookups in this class
		// can find its algorithms.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	
	/**
	 * 
	 * @Title: CertTool
	 * @Description: 构造方法
	 */
	private CertTool(){
		// These are static fields, so every caller shares one Base64 and one Encrypt. The private
		// constructor means getInstance is the only way to set them.
		base64 = new Base64();
		tool = new Encrypt();
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static CertTool getInstance() {
		if(certTool == null){
			certTool = new CertTool();
		}
		return certTool;
	}
	
	
	/**
	 * 
	 * @Title: VerifyCert
	 * @Description: 验证证书
	 * @param certToBeCheck
	 *            待验证的证书
	 * @param rootCert
	 *            证书链的根证书
	 * @return int 0 证书验证通过 1 签名值验证无效 2 证书过期 3 颁发机构不匹配 5 证书格式无效 6 未找到颁发机构与待验证证书匹配的证书
	 */
	public int VerifyCert(byte[] certToBeCheck, byte[] rootCert) {
		// A non-null result is treated as Base64 and replaces the input with decoded DER. On null
		// the bytes are parsed exactly as given.
		byte[] certpem = MiscTools.checkPEM(certToBeCheck);
		if (certpem != null) {
			certToBeCheck = Base64.decode(certpem);
		}
		byte[] rcertpem = MiscTools.checkPEM(rootCert);
		if (rcertpem != null) {
			rootCert = Base64.decode(rcertpem);
		}
		try {
			PublicKey k = null;
			boolean singlecert = false;
			boolean p7list = false;
			ByteArrayInputStream bIn = new ByteArrayInputStream(certToBeCheck);
			CertificateFactory fact = CertificateFactory.getInstance("X.509");
			// A parse failure of either certificate reaches the generic catch and returns 5.
			X509Certificate certobj = (X509Certificate) fact
					.generateCertificate(bIn);
			bIn.close();
			bIn = null;
			bIn = new ByteArrayInputStream(rootCert);
			X509Certificate rcertobj = (X509Certificate) fact
					.generateCertificate(bIn);
			// k is the issuer public key against which certobj's signature is finally verified.
			k = rcertobj.getPublicKey();
			singlecert = true;
			if (bIn != null) {
				bIn.close();
			}
			bIn = null;

			// 当不是证书链而是P7的情形
			if (!singlecert) {
				// Reads rootCert as a PKCS#7 ContentInfo and loads every certificate in its
				// SignedData set into objarray.
				ASN1Sequence inSquen = null;
				try {
					ASN1InputStream asn1in;
					DERObject inobj;
					ContentInfo conobj = null;
					bIn = new ByteArrayInputStream(rootCert);
					asn1in = new ASN1InputStream(bIn);
					inobj = asn1in.readObject();

					inSquen = (ASN1Sequence) inobj;
					conobj = new ContentInfo(inSquen);

					SignedData asndata = SignedData.getInstance(conobj
							.getContent());
					ASN1Set listdata = asndata.getCertificates();
					bIn.close();
					bIn = null;
					int certaccount = listdata.size(); // 用于确定证书数量
					int certindex = 0;
					X509Certificate[] objarray = new X509Certificate[certaccount];
					for (int i = 0; i < certaccount; i++) {
						DERBitString listderbit = new DERBitString(listdata
								.getObjectAt(i));
						bIn = new ByteArrayInputStream(listderbit.getBytes());
						objarray[i] = (X509Certificate) fact
								.generateCertificate(bIn);
						bIn.close();
						bIn = null;
					}
					// certindex ends as the last certificate whose subject is the issuer of none
					// in the set. With [B self-signed, A issued by B], B matches itself at j=0 and
					// breaks. A matches nothing, so j reaches 1 and certindex becomes 1. If every
					// subject matches, certindex stays 0.
					for (int i = 0; i < certaccount; i++) {
						for (int j = 0; j < certaccount; j++) {
							if (objarray[i].getSubjectDN().equals(
									objarray[j].getIssuerDN())) {
								break;
							} else {
								if (j == certaccount - 1) {
									certindex = i;
								}
								continue;
							}
						}
					}

					rcertobj = objarray[certindex];
					k = rcertobj.getPublicKey();
					p7list = true;
				} catch (Exception xe) {
					// Any failure in the PKCS#7 parse leaves p7list false, so the code falls
					// through to reading rootCert as a bare DER sequence of certificates.
					if (bIn != null) {
						bIn.close();
					}
					bIn = null;
				}
				if (p7list == false && singlecert == false) {
					try {
						ASN1InputStream asn1in;
						DERObject inobj;
						bIn = new ByteArrayInputStream(rootCert);
						asn1in = new ASN1InputStream(bIn);
						inobj = asn1in.readObject();
						inSquen = (ASN1Sequence) inobj;
						bIn.close();
						bIn = null;
						// Each element of the sequence is parsed as one certificate, and the
						// issuer is then chosen with the same subject/issuer scan as the PKCS#7
						// branch.
						int certaccount = inSquen.size(); // 用于确定证书数量
						int certindex = 0;
						X509Certificate[] objarray = new X509Certificate[certaccount];
						for (int i = 0; i < certaccount; i++) {
							DERBitString listderbit = new DERBitString(inSquen
									.getObjectAt(i));
							bIn = new ByteArrayInputStream(listderbit
									.getBytes());
							objarray[i] = (X509Certificate) fact
									.generateCertificate(bIn);
							bIn.close();
							bIn = null;
						}
						for (int i = 0; i < certaccount; i++) {
							for (int j = 0; j < certaccount; j++) {
								if (objarray[i].getSubjectDN().equals(
										objarray[j].getIssuerDN())) {
									break;
								} else {
									if (j == certaccount - 1) {
										certindex = i;
									}
									continue;
								}
							}
						}
						rcertobj = objarray[certindex];
						k = rcertobj.getPublicKey();
					} catch (Exception e) {
						if (bIn != null) {
							bIn.close();
						}
						bIn = null;
					}
				}
			}
			// Returns 6 only when no issuer certificate object is available at this point.
			if (rcertobj == null) {
				return 6;
			}

			// The order fixes which code wins. Validity is checked first, so a certificate outside
			// its dates returns 2 even if the issuer or signature is also wrong. A mismatch
			// between the issuer DN and the chosen subject DN then returns 3 before any signature
			// work.
			certobj.checkValidity();
			if (!(certobj.getIssuerDN().equals(rcertobj.getSubjectDN()))) {
				return 3;
			}
			// A bad signature throws SignatureException, which maps to 1. Other verify failures,
			// such as an unusable key, fall to the generic catch and return 5.
			certobj.verify(k);

		} catch (CertificateExpiredException e) {
			return 2;
		} catch (CertificateNotYetValidException e) {
			// A certificate that is not yet valid gets the same code 2 as an expired one.
			return 2;
		} catch (SignatureException e) {
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 5;
		}
		return 0;
	}

	/**
	 * 
	 * @Title: VerifyCert
	 * @Description: 验证证书
	 * @param certToBeCheck
	 *            待验证的证书
	 * @param rootCert
	 *            证书链的根证书
	 * @return int 0 证书验证通过 1 签名值验证无效 2 证书过期 3 颁发机构不匹配 5 证书格式无效 6 未找到颁发机构与待验证证书匹配的证书
	 */
	public int VerifyCert(String certToBeCheck, String rootCert) {
		// The strings are converted with the platform default charset. PEM text is ASCII, so it
		// arrives unchanged for the byte form to decode.
		return VerifyCert(certToBeCheck.getBytes(), rootCert.getBytes());
	}

	/**
	 * 
	 * @Title: VerifySignature
	 * @Description: 验证签名，按照算法对签名值进行验证
	 * @param signature
	 *            被签名的签名值
	 * @param plain
	 *            原文
	 * @param cert
	 *            签名者证书
	 * @param algorithm
	 *            签名算法 1 SHA1WITHRSA 2 MD5WITHRSA
	 * @return int 0 验证通过 1 验证失败 4 摘要算法不支持 5 证书格式无效
	 */
	public int VerifySignature(byte[] signature, byte[] plain, byte[] cert,
			int algorithm) {

		byte[] signaturepem = MiscTools.checkPEM(signature);

		if (signaturepem != null) {
			signature = Base64.decode(signaturepem);
		}
		byte[] certpem = MiscTools.checkPEM(cert);

		if (certpem != null) {
			cert = Base64.decode(certpem);
		}

		boolean rc;
		rc = false;
		ByteArrayInputStream bIn = new ByteArrayInputStream(cert);
		try {
			CertificateFactory fact = CertificateFactory.getInstance("X.509");
			X509Certificate certobj = (X509Certificate) fact
					.generateCertificate(bIn);
			PublicKey k = certobj.getPublicKey();
			bIn.close();
			bIn = null;
			// These codes differ from Algorithm's numbering: here 1 is SHA-1 with RSA and 2 is MD5
			// with RSA. The certificate is parsed before this check, so a bad certificate returns
			// 5 even when the code is also unsupported.
			if (algorithm == 2) {
				JDKDigestSignature.MD5WithRSAEncryption jd = new JDKDigestSignature.MD5WithRSAEncryption();
				jd.initVerify(k);
				jd.update(plain);
				rc = jd.verify(signature);
			} else if (algorithm == 1) {
				JDKDigestSignature.SHA1WithRSAEncryption jd = new JDKDigestSignature.SHA1WithRSAEncryption();
				jd.initVerify(k);
				jd.update(plain);
				rc = jd.verify(signature);
			} else {
				return 4;
			}
			// A false result from verify means the signature does not match the data. Exceptions
			// thrown while verifying go to the catch and return 5, not 1.
			if (rc == false) {
				return 1;
			}
		} catch (Exception e) {
			try {
				if (bIn != null) {
					bIn.close();
				}
			} catch (Exception e1) {
			}
			e.printStackTrace();
			return 5;
		}
		return 0;
	}

	/**
	 * 
	 * @Title: VerifySignature
	 * @Description: 验证签名，按照算法对签名值进行验证
	 * @param signature
	 *            被签名的签名值
	 * @param plain
	 *            原文
	 * @param cert
	 *            签名者证书
	 * @param algorithm
	 *            签名算法 1 SHA1WITHRSA 2 MD5WITHRSA
	 * @return int 0 验证通过 1 验证失败 4 摘要算法不支持 5 证书格式无效
	 */
	public int VerifySignature(String signature, byte[] plain, String cert,
			int algorithm) {
		// Only the signature and certificate are converted from String; the plain bytes are passed
		// through untouched.
		return VerifySignature(signature.getBytes(), plain, cert.getBytes(),
				algorithm);
	}

	/**
	 * 
	 * @Title: VerifySignature
	 * @Description: 验证签名，按照算法对签名值进行验证
	 * @param signature
	 *            被签名的签名值
	 * @param plain
	 *            原文
	 * @param cert
	 *            签名者证书
	 * @param algorithm
	 *            签名算法 1 SHA1WITHRSA 2 MD5WITHRSA
	 * @return int 0 验证通过 1 验证失败 4 摘要算法不支持 5 证书格式无效
	 */
	public int VerifySignature(String signature, String plain, String cert,
			int algorithm) {
		return VerifySignature(signature.getBytes(), plain.getBytes(),
				cert.getBytes(), algorithm);
	}

	/**
	 * 
	 * @Title: sign
	 * @Description: 使用标准签名算法对数据进行签名（对于以加密形式存储的私钥，需先用密码解密）
	 * @param plain
	 *            待签名的数据
	 * @param key
	 *            私钥
	 * @param password
     *            私钥密码
	 * @param algorithm
	 *            签名算法 1 SHA1WITHRSA 2 MD5WITHRSA
	 * @return Base64 编码的签名值，失败时返回 null
	 */
	public String sign(byte[] plain, byte[] key, String password,int algorithm) {

	    //key是加密过的，首先得用密码进行解密然后才能使用
	    if (password == null || password.length() == 0) {
	        // A null or empty password means key is taken as an unencrypted DER private key.
	        return sign(plain,key,algorithm);
	    } else {
	        // Decrypts the stored key with the password through the shared Encrypt helper. A null
	        // result ends the call with null instead of an exception.
	        byte[] t_key = tool.decrypt(password,key);
	        if (t_key == null) {
	            return null;
	        } else {
	            return sign(plain,t_key,algorithm);
	        }
	    }
	}

	private String sign(byte[] plain, byte[] key, int algorithm) {
        PrivateKey privatekey = null;
        try {
            // A key that cannot be parsed prints its stack trace and returns null.
            privatekey = PrivateKeyFromDER.getRPKS(key);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        byte[] sVal = null; // 签名值
        try {
        	// Uses the same codes as VerifySignature, so a signature made here with code 1
        	// verifies there with code 1. Any other code leaves sVal null.
        	if (algorithm == 1) { // sha1withrsa
        		Signature jd = Signature.getInstance("SHA1WITHRSA");
				jd.initSign(privatekey);
				jd.update(plain);
				sVal = jd.sign();
        	}else if (algorithm == 2) { // md5withrsa
        		Signature jd = Signature.getInstance("MD5WITHRSA");
				jd.initSign(privatekey);
				jd.update(plain);
				sVal = jd.sign();
        	}
		} catch (Exception e) {
			// Provider, key or signing errors also return null, indistinguishable from an
			// unsupported algorithm code.
			return null;
		}
        // 不支持的算法
        if (sVal == null) {
        	return null;
        }
        // Base64 output is ASCII, so turning it into a String with the default charset loses no
        // characters.
        return new String(Base64.encode(sVal));

	}

}
