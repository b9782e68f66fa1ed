package com.brivirex.linkit.exception;

/**
 * Erreur technique : tous les essais d'envoi ont échoué.
 *
 */
public class MessageSendFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageSendFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
