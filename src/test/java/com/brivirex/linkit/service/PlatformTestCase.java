/*
 * Starts one platform server per test class and resets the static Config before every test. Each
 * test gets its own exchange folders and the default ids, URL and credentials, so values changed
 * by one test never leak into the next.
 */
package com.brivirex.linkit.service;

import java.io.File;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import platform.PlatformServer;

import com.sun.net.httpserver.HttpServer;

/**
 * Points Config at the platform stand-in, started on a free port, and at new exchange folders.
 */
public abstract class PlatformTestCase {

	protected static HttpServer server;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startPlatform() throws Exception {
		// Port 0 lets the system choose a free port; configure reads the real one back from the
		// server address.
		server = PlatformServer.start(0, "hotel", "secret");
	}

	@AfterClass
	public static void stopPlatform() {
		server.stop(0);
	}

	@Before
	public void configure() {
		String root = folder.getRoot().getAbsolutePath();
		Config.sendDir = root + "/send";
		Config.sentDir = root + "/sent";
		Config.processingDir = root + "/processing";
		Config.errorDir = root + "/error";
		Config.responseDir = root + "/response";
		Config.url = "http://localhost:" + server.getAddress().getPort() + "/";
		Config.login = "hotel";
		Config.pwd = "secret";
		Config.fromPartyid = "hotel-1";
		Config.toPartyid = "platform";
		Config.CPAID = "cpa1";
		// Two tries ten milliseconds apart keep the failure tests fast, and FileServiceTest
		// expects this count in its error message.
		Config.nbRetry = 2;
		Config.retryInterval = 10;
	}

	/**
	 * File.list gives null for a missing folder, so this returns an empty array in that case.
	 */
	protected static String[] names(String dir) {
		String[] names = new File(dir).list();
		return names == null ? new String[0] : names;
	}
}
