package org.ixbelor.security.pki;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The input that examples/make-input.sh makes (the build runs it before the tests).
 */
public class Input {
	public static byte[] read(String name) throws Exception {
		// Reads from the fixed folder E:/ceshi, whatever the working directory.
		return Files.readAllBytes(Paths.get("E:/ceshi", name));
	}
}
