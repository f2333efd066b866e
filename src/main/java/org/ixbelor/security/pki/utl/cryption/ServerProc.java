/*
 * Sends a single sign or verify request to a remote server over TCP, using the host and port from
 * a ConfigFile, and reads the reply. The constructor opens the connection, and each method closes
 * the socket after its reply, so an instance serves one request. A request is a 4-byte length, a
 * 1-byte operation (1 to sign, 2 to verify), a 1-byte algorithm (1 for MD5, 2 for SHA-1) and then
 * length-prefixed fields.
 */
package org.ixbelor.security.pki.utl.cryption;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.bouncycastle.util.encoders.Base64;

public class ServerProc {
	private Socket soc = null;

	private DataInputStream in = null;

	private DataOutputStream out = null;

	public ServerProc(ConfigFile confile) throws Exception {
		// init session
		init(confile);
	}

	void init(ConfigFile confile) throws Exception {
		// Connects at once; a refused or unreachable host makes the constructor throw.
		soc = new Socket(confile.getHost(), confile.getPort());

		in = new DataInputStream(soc.getInputStream());
		// The 10-second timeout set below applies to the reply reads, which throw if the server
		// goes silent.
		out = new DataOutputStream(soc.getOutputStream());

		// set timeout 10 seconds;
		soc.setSoTimeout(10000);
	}

	/*
	 * sign data
	 * 
	 * 
	 */
	protected byte[] ServerSign(String alg, byte[] plain, byte[] prikey)
			throws Exception {

		int algint = 0;
		int length = 0;
		byte[] signeddata = null;

		// The length counts the bytes after itself: with a 32-byte plain and a 100-byte key, it is
		// 1+1+4+32+4+100 = 142.
		out.writeInt(1 * 1 + 1 * 1 + 1 * 4 + plain.length * 1 + 1 * 4
				+ prikey.length * 1);
		out.write(1);
		if (alg.equals("MD5_WITH_RSA"))
			algint = 1;
		else if (alg.equals("SHA1_WITH_RSA"))
			algint = 2;
		else
			throw new CryptionException(
					4,
					"wrong sign algorithm or key type not match");

		out.write(algint);
		out.writeInt(plain.length);
		out.write(plain);
		out.writeInt(prikey.length);
		out.write(prikey);
		out.flush();

		// The reply is a 4-byte length followed by that many signature bytes, and readFully waits
		// until all of them arrive.
		length = in.readInt();
		signeddata = new byte[length];
		in.readFully(signeddata);

		// release session
		in.close();
		out.close();
		soc.close();

		return signeddata;
	}

	/*
	 * verify data
	 */
	protected boolean ServerVerify(String alg, byte[] key, byte[] plain,
			byte[] signdata) throws Exception {
		System.out.println(new String (Base64.encode(signdata)));
		int ret = 1;
		int algint = 0;
		// The length is counted as in ServerSign, with three prefixed fields: key, plain and
		// signature.
		out.writeInt(1 * 1 + 1 * 1 + 1 * 4 + key.length * 1 + 1 * 4
				+ plain.length * 1 + 1 * 4 + signdata.length * 1);
		out.write(2);
		if (alg.equals("MD5_WITH_RSA"))
			algint = 1;
		else if (alg.equals("SHA1_WITH_RSA"))
			algint = 2;
		else
			throw new CryptionException(
					4,
					"wrong sign algorithm or key type not match");

		out.write(algint);
		out.writeInt(key.length);
		out.write(key);
		out.writeInt(plain.length);
		out.write(plain);
		out.writeInt(signdata.length);
		out.write(signdata);
		out.flush();

		// A server status of 0 means the signature verified, and any other value gives false.
		ret = in.readInt();

		// end session
		out.close();
		in.close();
		soc.close();

		if (ret == 0)
			return true;
		else
			return false;
	}

}
