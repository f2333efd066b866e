/*
 * Pairs a private key with its certificate; the constructor stores both without null checks, and
 * the getters only read them back.
 */
package org.ixbelor.security.pki.utl;

import java.security.PrivateKey;
import java.security.cert.Certificate;

class EpassEntry
{
	/**
	 * Private, so entries are created only through the two-argument constructor.
	 */
	private EpassEntry()
	{
		
	}
	
	public EpassEntry(PrivateKey priKey,Certificate cert)
	{
		this.priKey = priKey;
		this.cert = cert;
	}
	
	private PrivateKey priKey=null;
	
	private Certificate cert=null;

	public final Certificate getCert() {
		return cert;
	}

	public final PrivateKey getPriKey() {
		return priKey;
	}
}
