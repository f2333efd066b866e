/*
 * Runs the encryption machine engine through CryptionFactory. One RSA pair is generated once for
 * the class and each test names it by a MachineKey, whose number starts at 0; machine signatures
 * are also checked in software with the returned RSAKey, and concurrent calls on separate
 * instances must not mix results.
 */
package org.ixbelor.security.pki.utl.cryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.ixbelor.security.pki.utl.key.KeyData;
import org.ixbelor.security.pki.utl.key.MachineKey;
import org.ixbelor.security.pki.utl.key.RSAKey;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The encryption machine's jobs, on its stand-in stubs/machine/MachineCryption.c.
 */
public class MachineCryptionTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static RSAKey pair = new RSAKey();

	private static CryptionInterface cryption;

	/**
	 * JUnit makes a new instance per test, so setting 99 in one test leaves the others at 0.
	 */
	private MachineKey key = new MachineKey();

	private byte[] data = "abcdefgh".getBytes();

	@BeforeClass
	public static void generateKey() throws Exception {
		CryptionFactory.release();
		CryptionFactory.invoke("MACHINE");
		cryption = CryptionFactory.getInstance();
		// the machine's first pair: key number 0, a new MachineKey's number
		cryption.generateKey(pair);
	}

	@Test
	public void encryptsWithPublicKeyAndDecryptsWithPrivateKey() throws Exception {
		byte[] enc = cryption.encrypt("ATTRIB_RSA_PUBLIC_KEY", key, data);
		assertArrayEquals(data, cryption.decrypt("ATTRIB_RSA_PRIVATE_KEY", key, enc));
	}

	@Test
	public void signsAndVerifiesAlsoInSoftware() throws Exception {
		for (String alg : new String[] { "SHA1_WITH_RSA", "MD5_WITH_RSA" }) {
			for (boolean pem : new boolean[] { true, false }) {
				byte[] signed = cryption.sign(alg, key, data, pem);
				assertTrue(cryption.verify(alg, key, data, signed));
				assertFalse(cryption.verify(alg, key, "other".getBytes(), signed));
				// A machine signature must also verify in software against the pair's public key.
				assertTrue(new SoftCryption().verify(alg, pair, data, signed));
			}
		}
	}

	@Test
	public void keepsResultsOfConcurrentCallsApart() throws Exception {
		AtomicInteger mixed = new AtomicInteger();
		Thread[] threads = new Thread[2];
		for (int n = 0; n < threads.length; n++) {
			// Each thread gets its own MachineCryption; the ciphertext is made before the thread
			// starts, and the lambda captures plain, enc and own, which are fresh on each loop
			// pass.
			CryptionInterface own = new MachineCryption();
			byte[] plain = ("thread " + n).getBytes();
			// Encrypts with the private key and decrypts with the public key, the reverse of the
			// first test.
			byte[] enc = own.encrypt("ATTRIB_RSA_PRIVATE_KEY", key, plain);
			threads[n] = new Thread(() -> {
				try {
					// 20000 decryptions per thread; any wrong result or any exception adds to
					// mixed, which must end at 0.
					for (int i = 0; i < 20000; i++) {
						if (!Arrays.equals(plain, own.decrypt("ATTRIB_RSA_PUBLIC_KEY", key, enc))) {
							mixed.incrementAndGet();
						}
					}
				} catch (Exception e) {
					mixed.incrementAndGet();
				}
			});
			threads[n].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(0, mixed.get());
	}

	@Test
	public void envelopsAndOpens() throws Exception {
		byte[] env = cryption.envelop("SDBI", key, data, true);
		assertArrayEquals(data, cryption.open("SDBI", key, env));
	}

	@Test
	public void signsAndVerifiesBigFiles() throws Exception {
		File file = folder.newFile();
		byte[] content = new byte[9000];
		Files.write(file.toPath(), content);
		byte[] signed = cryption.BigFileSign("SHA1_WITH_RSA", file.getPath(), key, true);
		assertTrue(cryption.BigFileVerify("SHA1_WITH_RSA", file.getPath(), key, signed));
		// The file held 9000 zero bytes; setting byte 100 to 1 must make verification fail.
		content[100] = 1;
		Files.write(file.toPath(), content);
		assertFalse(cryption.BigFileVerify("SHA1_WITH_RSA", file.getPath(), key, signed));
	}

	@Test
	public void refusesUnknownKeyNumberAndOtherKeys() throws Exception {
		key.setKeyNumber(99);
		// Number 99 names no pair, and an RSAKey is not a MachineKey, so signing must throw
		// CryptionException for each.
		for (KeyData k : new KeyData[] { key, pair }) {
			try {
				cryption.sign("SHA1_WITH_RSA", k, data, false);
				fail();
			} catch (CryptionException e) {
			}
		}
	}
}
