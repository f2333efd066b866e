/*
 * Stand-in for the signing server that ServerCryption reaches through ServerProc:
 * it serves ServerProc's protocol for real, PKCS#1 v1.5 signatures over MD5 or
 * SHA-1 with the keys it is sent, on the host and port of ConfigFile's settings,
 * one connection a request, and prints one line for each request it serves.
 */
package signserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Signature;

import org.ixbelor.security.pki.utl.cryption.ConfigFile;
import org.ixbelor.security.pki.utl.key.PrivateKeyFromDER;

public class SignServer {
	private ServerSocket server = null;

	public SignServer() throws Exception {
		ConfigFile confile = ConfigFile.getInstance();
		confile.ReadConfig();
		server = new ServerSocket(confile.getPort());
	}

	/** serves requests until close() */
	public void serve() {
		while (!server.isClosed()) {
			try {
				Socket soc = server.accept();
				try {
					serve(new DataInputStream(soc.getInputStream()),
							new DataOutputStream(soc.getOutputStream()));
				} finally {
					soc.close();
				}
			} catch (Exception e) {
				if (!server.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	public void close() throws Exception {
		server.close();
	}

	// request: int length, byte op (1 sign, 2 verify), byte alg (1 MD5_WITH_RSA,
	// 2 SHA1_WITH_RSA), then int-length-prefixed fields
	private void serve(DataInputStream in, DataOutputStream out)
			throws Exception {
		in.readInt();
		int op = in.readByte();
		int alg = in.readByte();
		Signature signature = Signature.getInstance(alg == 1 ? "MD5withRSA"
				: "SHA1withRSA");
		if (op == 1) {
			byte[] plain = field(in);
			signature.initSign(PrivateKeyFromDER.getRPKS(field(in)));
			signature.update(plain);
			byte[] signed = signature.sign();
			System.out.println("SignServer: served sign, alg " + alg);
			out.writeInt(signed.length);
			out.write(signed);
		} else {
			signature.initVerify(PrivateKeyFromDER.getPublicKey(field(in)));
			signature.update(field(in));
			boolean valid = signature.verify(field(in));
			System.out.println("SignServer: served verify, alg " + alg
					+ (valid ? ", valid" : ", not valid"));
			out.writeInt(valid ? 0 : 1);
		}
		out.flush();
	}

	private static byte[] field(DataInputStream in) throws Exception {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return data;
	}

	public static void main(String[] args) throws Exception {
		SignServer server = new SignServer();
		System.out.println("SignServer: listening on port "
				+ ConfigFile.getInstance().getPort());
		server.serve();
	}
}
