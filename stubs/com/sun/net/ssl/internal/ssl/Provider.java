/*
 * Stand-in for JDK 8's JSSE provider class, which JDK 17 no longer has. It carries the name of
 * the JDK's own JSSE provider, SunJSSE, so that Security.addProvider(new Provider()) finds that
 * name installed and leaves the installed provider alone.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

	private static final long serialVersionUID = 1L;

	public Provider() {
		super("SunJSSE", "1.0", "Stand-in for the JDK's JSSE provider");
	}
}
