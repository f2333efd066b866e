/*
 * Shared tests that run once per engine: a subclass names the engine, and before each test the
 * factory's static engine is released and set to it. They cover symmetric encryption under "SDBI"
 * and "IDEA", RSA with generated pairs, envelopes, and the BigFile calls on files in a temporary
 * folder, including that file output matches the in-memory calls and that failures surface as
 * exceptions.
 */
package org.ixbelor.security.pki.utl.cryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Random;

import org.ixbelor.security.pki.utl.key.KeyData;
import org.ixbelor.security.pki.utl.key.PasswordKey;
import org.ixbelor.security.pki.utl.key.PrivateKeyFromDER;
import org.ixbelor.security.pki.utl.key.RSAKey;
import org.ixbelor.security.pki.utl.key.SymmetricKey;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs that the software engine and the signing-server engine do alike,
 * through CryptionFactory.
 */
public abstract class CryptionEngineTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected CryptionInterface cryption;

	protected byte[] data = "abcdefgh".getBytes();

	/** "SOFT" or "SERVER" */
	protected abstract String engine();

	@Before
	public void invoke() throws Exception {
		// release first runs the release of whatever engine an earlier test class left in the
		// static factory; with none set it does nothing.
		CryptionFactory.release();
		CryptionFactory.invoke(engine());
		cryption = CryptionFactory.getInstance();
	}

	/**
	 * RSAKey starts at 1024 bits, so pairs from here are 1024-bit unless a size is set first.
	 */
	protected RSAKey generatePair() throws Exception {
		RSAKey pair = new RSAKey();
		cryption.generateKey(pair);
		return pair;
	}

	protected File file(String name, int size) throws Exception {
		byte[] content = new byte[size];
		// Seeding Random with the size gives the same content for the same size, so plain9000
		// holds the same bytes each time it is written.
		new Random(size).nextBytes(content);
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content);
		return file;
	}

	private String path(String name) {
		return new File(folder.getRoot(), name).getPath();
	}

	private static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	@Test
	public void encryptsWithPasswordAndSymmetricKey() throws Exception {
		PasswordKey password = new PasswordKey();
		password.setPassword("11111111");
		PasswordKey wrong = new PasswordKey();
		wrong.setPassword("22222222");
		SymmetricKey key = new SymmetricKey();
		key.setKey("0123456789abcdef".getBytes());
		for (String alg : new String[] { "SDBI", "IDEA" }) {
			for (KeyData k : new KeyData[] { password, key }) {
				byte[] enc = cryption.encrypt(alg, k, data);
				assertArrayEquals(data, cryption.decrypt(alg, k, enc));
			}
			byte[] enc = cryption.encrypt(alg, password, data);
			// A wrong password may give null or other bytes; Arrays.equals is false in both cases,
			// so the check does not depend on which.
			assertFalse(Arrays.equals(data, cryption.decrypt(alg, wrong, enc)));
		}
	}

	@Test
	public void generatedPairEncryptsWithPublicKeyAndDecryptsWithPrivateKey() throws Exception {
		RSAKey pair = generatePair();
		// The modulus bit length shows generateKey kept the default size of 1024.
		assertEquals(1024, ((RSAPublicKey) PrivateKeyFromDER.getPublicKey(pair.getPublickey()))
				.getModulus().bitLength());
		byte[] enc = cryption.encrypt("RSAPubKey", pair, data);
		assertArrayEquals(data, cryption.decrypt("RSAPriKey", pair, enc));
	}

	@Test
	public void envelopsAndOpens() throws Exception {
		RSAKey pair = generatePair();
		// open takes no form flag, so it must read envelopes in both forms.
		for (boolean pem : new boolean[] { true, false }) {
			byte[] env = cryption.envelop("SDBI", pair, data, pem);
			assertArrayEquals(data, cryption.open("SDBI", pair, env));
		}
	}

	@Test
	public void encryptsAndDecryptsBigFiles() throws Exception {
		SymmetricKey key = new SymmetricKey();
		key.setKey("0123456789abcdef".getBytes());
		// Sizes fall under one 4096-byte chunk, on exactly one, and over three (4096 + 4096 +
		// 808). The file must equal the one-shot encrypt; the SDBI cipher pads only the last
		// chunk, so 100 bytes grow by 4 to 104 and 9000, a multiple of 8, by a whole block to
		// 9008.
		for (int size : new int[] { 100, 4096, 9000 }) {
			File plain = file("plain" + size, size);
			cryption.BigFileEncrypt("SDBI", plain.getPath(), path("enc" + size), key);
			assertArrayEquals(cryption.encrypt("SDBI", key, read(plain.getPath())),
					read(path("enc" + size)));
			cryption.BigFileDecrypt("SDBI", path("enc" + size), path("dec" + size), key);
			assertArrayEquals(read(plain.getPath()), read(path("dec" + size)));
		}
	}

	@Test
	public void signsAndVerifiesBigFiles() throws Exception {
		RSAKey pair = generatePair();
		File plain = file("plain", 9000);
		for (String alg : new String[] { "MD5_WITH_RSA", "SHA1_WITH_RSA" }) {
			byte[] signed = cryption.BigFileSign(alg, plain.getPath(), pair, true);
			assertTrue(cryption.BigFileVerify(alg, plain.getPath(), pair, signed));
		}
		byte[] signed = cryption.BigFileSign("SHA1_WITH_RSA", plain.getPath(), pair, false);
		byte[] content = read(plain.getPath());
		// Changing one byte past the first 4096 must break a signature made over the whole file.
		content[5000]++;
		Files.write(plain.toPath(), content);
		assertFalse(cryption.BigFileVerify("SHA1_WITH_RSA", plain.getPath(), pair, signed));
	}

	@Test
	public void bigFileJobsPassTheirErrorsOn() throws Exception {
		SymmetricKey key = new SymmetricKey();
		key.setKey("0123456789abcdef".getBytes());
		SymmetricKey wrong = new SymmetricKey();
		wrong.setKey("fedcba9876543210".getBytes());
		RSAKey pair = generatePair();
		RSAKey publicOnly = new RSAKey();
		publicOnly.setPublickey(pair.getPublickey());
		File plain = file("plain", 9000);
		cryption.BigFileEncrypt("SDBI", plain.getPath(), path("enc"), key);
		cryption.BigFileEnvelop("SDBI", plain.getPath(), path("env"), pair);
		// path("none") is never written, so the input file is missing.
		assertThrows(Exception.class, () -> cryption.BigFileEncrypt("SDBI", path("none"), path("enc2"), key));
		assertThrows(Exception.class, () -> cryption.BigFileDecrypt("SDBI", path("enc"), path("dec"), wrong));
		// publicOnly has no private key set, so signing with it must throw.
		assertThrows(Exception.class, () -> cryption.BigFileSign("SHA1_WITH_RSA", plain.getPath(), publicOnly, false));
		assertThrows(Exception.class, () -> cryption.BigFileEnvelop("SDBI", path("none"), path("env2"), pair));
		RSAKey other = generatePair();
		// other is a fresh pair, so its private key cannot recover the session key sealed to pair.
		assertThrows(Exception.class, () -> cryption.BigFileOpen("SDBI", path("env"), path("open"), other));
	}

	@Test
	public void envelopsAndOpensBigFiles() throws Exception {
		RSAKey pair = generatePair();
		for (int size : new int[] { 50, 9000 }) {
			File plain = file("plain" + size, size);
			cryption.BigFileEnvelop("SDBI", plain.getPath(), path("env" + size), pair);
			cryption.BigFileOpen("SDBI", path("env" + size), path("open" + size), pair);
			assertArrayEquals(read(plain.getPath()), read(path("open" + size)));
		}
		// under a 2048-bit key the session key takes 256 bytes
		RSAKey big = new RSAKey();
		// At 2048 bits the encrypted session key is 256 bytes, so its DER OCTET STRING header, as
		// octetHead builds it, is 4 bytes (04 82 01 00) and not 3 (04 81 80) as at 1024 bits.
		big.setKeySizeInBits(2048);
		cryption.generateKey(big);
		// Reuses plain9000 written by the loop above, still in the folder.
		cryption.BigFileEnvelop("SDBI", path("plain9000"), path("env2048"), big);
		cryption.BigFileOpen("SDBI", path("env2048"), path("open2048"), big);
		assertArrayEquals(read(path("plain9000")), read(path("open2048")));
	}
}
