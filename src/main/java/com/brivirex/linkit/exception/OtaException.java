package com.brivirex.linkit.exception;

/**
 * Erreur utilisateur : contenu invalide, fichier impossible à écrire...
 *
 */
public class OtaException extends Exception {

	private static final long serialVersionUID = 1L;

	public OtaException(String message) {
		super(message);
	}

	public OtaException(String message, Throwable cause) {
		super(message, cause);
	}
}
