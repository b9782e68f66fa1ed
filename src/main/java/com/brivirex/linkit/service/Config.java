package com.brivirex.linkit.service;

/**
 * Paramètres des services : encodage, répertoires d'échange, envoi et
 * identifiants Link iT. Chaque valeur peut être changée par l'appelant.
 *
 */
public class Config {

	/** Encodage des messages. */
	public static String charset = "UTF-8";

	/** Répertoires d'échange, relatifs au répertoire de travail. */
	public static String sendDir = "send";
	public static String sentDir = "sent";
	public static String processingDir = "processing";
	public static String errorDir = "error";
	public static String responseDir = "response";

	/** Le fichier est déplacé dans processingDir avant son envoi. */
	public static boolean MOVE_FILE_TO_PROCESSING_DIR = true;
	/** Le fichier envoyé est déplacé ou supprimé après l'envoi. */
	public static boolean ALTER_FILE_WHEN_SENT_SUCCESS = true;
	/** Le fichier envoyé est déplacé dans sentDir plutôt que supprimé. */
	public static boolean moveSentFile = true;
	/** Les réponses sont écrites dans responseDir. */
	public static boolean writeToFileResponse = true;

	/** Nombre d'essais d'envoi, et délai entre deux essais (ms). */
	public static int nbRetry = 3;
	public static int retryInterval = 5000;

	/** Identifiants Link iT. */
	public static String login;
	public static String pwd;
	public static String fromPartyid;
	public static String toPartyid;
	public static String CPAID;
	/** Url de la plate forme Link iT. */
	public static String url;
}
