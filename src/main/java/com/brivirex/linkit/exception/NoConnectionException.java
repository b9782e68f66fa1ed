package com.brivirex.linkit.exception;

/**
 * Erreur technique : la plate forme ne peut être jointe.
 *
 */
public class NoConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoConnectionException(String message) {
		super(message);
	}
}
