/*
 * Carries one Errors/Error entry of an OTA reply as three strings (type, code and message), fixed
 * at construction because there are no setters.
 */
package com.brivirex.linkit.service;

/**
 * Erreur OTA retournée dans une réponse (élément Errors/Error).
 *
 */
public class OTAError {

	private String type;
	private String code;
	private String message;

	public OTAError(String type, String code, String message) {
		this.type = type;
		this.code = code;
		this.message = message;
	}

	public String getType() {
		return type;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
