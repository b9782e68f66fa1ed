package com.brivirex.linkit.util;

/**
 * Messages d'erreur des services.
 *
 */
public class ErrorsProps {

	/** Suivi du répertoire concerné. */
	public static final String CREATE_FILE_ERROR = "Unable to create the file in the directory ";
	public static final String PARSING_RESPONSE_FAILED = "Unable to parse the XML content.";
	public static final String SEND_ERROR = "Error while sending the message.";
}
