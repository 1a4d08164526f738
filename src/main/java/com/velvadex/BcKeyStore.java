/*
 * Wraps Bouncy Castle's standard BC keystore engine as a KeyStore bound to the given provider,
 * with an empty type string.
 */
package com.velvadex;

import java.security.KeyStore;

import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BcKeyStore extends KeyStore {
	protected BcKeyStore(BouncyCastleProvider provider) {
		super(new BcKeyStoreSpi.Std(), provider, "");
	}
}
