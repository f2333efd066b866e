/*
 * Gives out one shared instance of each of the four operation interfaces through a single factory
 * object. Each getter builds its implementation only when its static cache is null. createInstance
 * clears all four caches on every call, so the next getter call builds a fresh object.
 */
package org.ixbelor.security.pki;

import org.ixbelor.security.pki.utl.DCertUtilUtl;
import org.ixbelor.security.pki.utl.DCryptoUtl;
import org.ixbelor.security.pki.utl.DSecTransferUtl;
import org.ixbelor.security.pki.utl.DSignUtl;

/**
 * @description:a factory class provide some interface
 */
public class PKIFactory {
	/**
	 * Created on the first createInstance call and reused after that.
	 */
	private static PKIFactory factory = null;

	private PKIFactory() {
	}

	private static DSign dsign = null;

	private static DCertUtil dcertutil = null;

	private static DSecTransfer dsectransfer = null;
	
	private static DCrypto dcrypto = null;

	public static PKIFactory createInstance() {
		if (factory == null) {
			factory = new PKIFactory();
		}
		// The caches are static, so clearing them affects every factory reference, old or new.
		dsign = null;
		dcertutil = null;
		dsectransfer = null;
		dcrypto = null;
		return factory;
	}

	/**
	 * Returns the cached DSignUtl, or builds one if the cache is null, as it is after
	 * createInstance.
	 */
	public DSign getDSign() {
		if (dsign == null) {
			dsign = new DSignUtl();
		}
		return dsign;
	}

	public DCrypto getDCrypto() {
		if (dcrypto == null) {
			dcrypto = new DCryptoUtl();
		}
		return dcrypto;
	}

	public DCertUtil getDCertUtil() {
		if (dcertutil == null) {
			dcertutil = new DCertUtilUtl();
		}
		return dcertutil;
	}

	public DSecTransfer getDSecTransfer() {
		if (dsectransfer == null) {
			dsectransfer = new DSecTransferUtl();
		}
		return dsectransfer;
	}
}
