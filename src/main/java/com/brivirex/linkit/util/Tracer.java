package com.brivirex.linkit.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Outils de trace.
 *
 */
public class Tracer {

	/**
	 * @return La pile d'appel de l'exception sous forme de String.
	 */
	public static String stackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
