package com.brivirex.linkit.util;

import java.io.UnsupportedEncodingException;

/**
 * Outils d'encodage.
 *
 */
public class UnicodeUtil {

	/**
	 * Retourne le même texte dans l'encodage charset, sans marque d'ordre des
	 * octets (BOM) en tête.
	 */
	public static byte[] convert(byte[] bytes, String charset) throws UnsupportedEncodingException {
		String text = new String(bytes, charset);
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		return text.getBytes(charset);
	}
}
