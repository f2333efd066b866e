/*
 * Holds the signing server's host and port, read from the ConfigFile.properties resource beside
 * this class into one lazily made shared instance; call ReadConfig before getHost and getPort,
 * which give null and 0 until then.
 */
package org.ixbelor.security.pki.utl.cryption;

import java.io.InputStream;
import java.util.Properties;

/**
 * @description:where ServerCryption finds its signing server: host and port in
 *               ConfigFile.properties beside this class
 */
public class ConfigFile {
	private static ConfigFile confile = null;

	private String host = null;

	private int port = 0;

	private ConfigFile() {
	}

	public static ConfigFile getInstance() {
		if (confile == null) {
			confile = new ConfigFile();
		}
		return confile;
	}

	public void ReadConfig() throws Exception {
		Properties props = new Properties();
		InputStream in = ConfigFile.class
				.getResourceAsStream("ConfigFile.properties");
		props.load(in);
		in.close();
		host = props.getProperty("host");
		// A missing or non-numeric port entry throws NumberFormatException after host is already
		// set.
		port = Integer.parseInt(props.getProperty("port"));
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
