package com.velvadex;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

/**
 * Prepares the process before the HTTP server starts: registers, once, the BouncyCastle JSSE
 * provider that the HTTPS connector selects by name.
 */
public class Bootstrap {

	public static synchronized void init() {
		if (Security.getProvider("BCJSSE") == null) {
			Security.addProvider(new BouncyCastleJsseProvider(new BouncyCastleProvider()));
		}
	}

}
