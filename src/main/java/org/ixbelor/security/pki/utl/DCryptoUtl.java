/*
 * Runs RSA and 3DES encryption and decryption, either in software through CryptionFactory or on a
 * token through SunEpass. In every method the encryption output is Base64-encoded, while
 * decryption first Base64-decodes its input when MiscTools.checkPEM returns non-null and then
 * returns raw bytes. Unsupported type codes raise NOT_ALGORITHM, and any other failure, even while
 * encrypting, becomes CMR_DECRYPT_FAIL.
 */
package org.ixbelor.security.pki.utl;

import org.bouncycastle.util.encoders.Base64;
import org.ixbelor.security.pki.DCrypto;
import org.ixbelor.security.pki.ErrorCodeConst;
import org.ixbelor.security.pki.PKIException;
import org.ixbelor.security.pki.utl.cryption.CryptionFactory;
import org.ixbelor.security.pki.utl.cryption.CryptionInterface;
import org.ixbelor.security.pki.utl.key.RSAKey;
import org.ixbelor.security.pki.utl.key.SymmetricKey;

/**
 * 密码的API类
 */
public class DCryptoUtl implements DCrypto
{

	/**
	 * Only type 31 is accepted: encryption loads keyDERString as an RSA public key, and decryption
	 * loads it as a private key with null as setPrivatekey's second argument; the key bytes are
	 * decoded first when checkPEM returns non-null.
	 */
	public byte[] crypto(int type, byte[] keyDERString, boolean bEncrypto,
			byte[] inData) throws PKIException
	{

		byte[] rs = null;
		String alg = null;
		try {
			byte[] keypem = MiscTools.checkPEM(keyDERString);
			if (keypem != null)
				keyDERString = Base64.decode(keypem);
			RSAKey keydata = new RSAKey();

			// The factory is released and re-invoked with "SOFT" on every call, and getInstance is
			// called only after that, so each call uses the instance selected by this sequence.
			CryptionFactory.release();
			CryptionFactory.invoke("SOFT");
			CryptionInterface cryobj = CryptionFactory.getInstance();
			switch (type) {
			case 31:
				if (bEncrypto) {

					alg = "RSAPubKey";
					keydata.setPublickey(keyDERString);
					rs = cryobj.encrypt(alg, keydata, inData);
					rs = Base64.encode(rs);
				} else {
					byte[] datapem = MiscTools.checkPEM(inData);
					if (datapem != null) {
						inData = Base64.decode(datapem);
					}

					alg = "RSAPriKey";
					keydata.setPrivatekey(keyDERString, null);
					rs = cryobj.decrypt(alg, keydata, inData);

				}
				break;
			default:
				throw new PKIException(ErrorCodeConst.NOT_ALGORITHM);
			}

		}
		catch (PKIException e)
		{
			// PKIException is rethrown unchanged so NOT_ALGORITHM reaches the caller instead of
			// being replaced with CMR_DECRYPT_FAIL by the generic handler below.
			throw e;
		}
		catch (Exception e)
		{
			throw new PKIException(ErrorCodeConst.CMR_DECRYPT_FAIL);
		}

		return rs;
	}

	/**
	 * Follows the same flow as the byte-key variant, but the key is identified by the int keyDER
	 * and the operation runs through the SunEpass instance obtained with password, which is also
	 * passed to each crypto call.
	 */
	public byte[] crypto(int type, int keyDER, boolean bEncrypto,
			byte[] inData, String password) throws PKIException
	{

		byte[] rs = null;
		try {
			SunEpass epass = SunEpass.getInstance(password);
			switch (type) {
			case 31:
				if (bEncrypto) {

					rs = epass.crypto(keyDER, bEncrypto, inData, password);
					rs = Base64.encode(rs);
				} else {
					byte[] datapem = MiscTools.checkPEM(inData);
					if (datapem != null) {
						inData = Base64.decode(datapem);
					}

					rs = epass.crypto(keyDER, bEncrypto, inData, password);

				}
				break;
			default:
				throw new PKIException(ErrorCodeConst.NOT_ALGORITHM);
			}

		}
		catch (PKIException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new PKIException(ErrorCodeConst.CMR_DECRYPT_FAIL);
		}

		return rs;
	}

	/**
	 * Type 21 selects "3DES"; the key is wrapped as a SymmetricKey and the factory is reset before
	 * the type is checked, so other types raise NOT_ALGORITHM only after that setup.
	 */
	public byte[] symEncrypt(int type, byte[] key, boolean bEncrypto,
			byte[] inData) throws PKIException
	{

		byte[] rs = null;
		String alg = null;
		try {
			SymmetricKey keydata = new SymmetricKey();
			keydata.setKey(key);
			CryptionFactory.release();
			CryptionFactory.invoke("SOFT");
			CryptionInterface cryobj = CryptionFactory.getInstance();
			switch (type) {
			case 21:
				alg = "3DES";
				if (bEncrypto) {
					rs = cryobj.encrypt(alg, keydata, inData);
					rs = Base64.encode(rs);
				} else {
					byte[] datapem = MiscTools.checkPEM(inData);
					if (datapem != null) {
						inData = Base64.decode(datapem);
					}
					rs = cryobj.decrypt(alg, keydata, inData);

				}
				break;
			default:
				throw new PKIException(ErrorCodeConst.NOT_ALGORITHM);
			}

		}
		catch (PKIException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new PKIException(ErrorCodeConst.CMR_DECRYPT_FAIL);
		}

		return rs;
	}

	/**
	 * Any exception from obtaining or querying the SunEpass instance becomes UKEY_AUTHORIZE;
	 * otherwise the token's own boolean answer is returned.
	 */
	public boolean authorizeUser(String password) throws PKIException
	{
		boolean b = false;
		try {
			SunEpass epass = SunEpass.getInstance(password);
			b = epass.authorizeUser(password);
		}
		catch (Exception e) {
			throw new PKIException(ErrorCodeConst.UKEY_AUTHORIZE);
		}

		return b;
	}

}
