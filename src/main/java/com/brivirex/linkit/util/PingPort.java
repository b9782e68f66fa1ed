package com.brivirex.linkit.util;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

import com.brivirex.linkit.service.Config;

/**
 * Teste la connexion à la plate forme Link iT.
 *
 */
public class PingPort {

	protected static final Category logger = Logger.getLogger(PingPort.class);

	/** Délai maximum d'ouverture de la connexion (ms). */
	private static final int TIMEOUT = 5000;

	/**
	 * @return true si une connexion TCP s'ouvre vers l'hôte et le port de
	 *         Config.url.
	 */
	public static boolean testConnection() {
		Socket socket = new Socket();
		try {
			URL url = new URL(Config.url);
			int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
			socket.connect(new InetSocketAddress(url.getHost(), port), TIMEOUT);
			return true;
		} catch (Exception e) {
			logger.warn("No connection to " + Config.url + ": " + e.getMessage());
			return false;
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}
}
