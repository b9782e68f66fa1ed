package com.brivirex.linkit.service;

import com.brivirex.linkit.exception.MessageSendFailedException;
import com.brivirex.linkit.exception.NoConnectionException;
import com.brivirex.linkit.exception.OtaException;
import com.brivirex.linkit.util.ErrorsProps;
import com.brivirex.linkit.util.PingPort;
import com.brivirex.linkit.util.Tracer;

import hk.hku.cecid.phoenix.message.packaging.EbxmlMessage;

import java.io.StringReader;

import javax.xml.soap.SOAPException;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Service de communication avec la plate forme Link iT.
 *
 */
public class HttpService {

	/** {@link Category} for this class. */
	protected static final Category logger = Logger.getLogger(HttpService.class);

	/**
	 * Envoie un contenu de message à Link iT et retourne un
	 * {@link AnalysingBean}.
	 * 
	 * @param content Le contenu de message
	 * @return {@link AnalysingBean}
	 * @throws OtaException
	 * @throws MessageSendFailedException
	 * @throws NoConnectionException
	 * @see HttpService#processMessageSend(String, int, int, String, String,
	 *      String[], String, String, String)
	 */
	public AnalysingBean processMessageSend(String content)
			throws OtaException, MessageSendFailedException, NoConnectionException {
		// The configured sender id is sent together with a fixed second party id.
		return processMessageSend(content, Config.nbRetry, Config.retryInterval, Config.login, Config.pwd,
				new String[] { Config.fromPartyid, "LinkIT-communicator 1.2.2" }, Config.toPartyid, Config.CPAID, Config.url);
	}

	/**
	 * Convertit le contenu un document XML en un objet
	 * {@link org.w3c.dom.Document}.
	 * 
	 * @param content Le contenu du document XML
	 * @throws OtaException
	 */
	public Document convertXMLContentToDocument(String content) throws OtaException {

		try {
			DOMParser parser = new DOMParser();
			parser.setFeature("http://xml.org/sax/features/validation", false);
			// No external entities or DTDs are resolved.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.parse(new InputSource(new StringReader(content)));
			return parser.getDocument();
		} catch (Exception e) {
			// Any parser error, including malformed content, becomes an OtaException that keeps
			// the cause.
			throw new OtaException(ErrorsProps.PARSING_RESPONSE_FAILED, e);
		}

	}

	/**
	 * Envoie un contenu à la plate forme Link iT.
	 * <p>
	 * Ce service retourne un {@link AnalysingBean}.
	 * </p>
	 * 
	 * @param content Contenu du fichier XML sous forme de {@link String}
	 * @param nbRetry Le nombre de réessai
	 * @param retryInterval Delay entre chaque essai
	 * @param login Login Link iT
	 * @param pwd Mot de pass Link iT
	 * @param fromPartyids Tableau des identifiant de participant
	 * @param toPartyid Identifiant de partie destination
	 * @param CPAID Identifiant de CPA
	 * @param url Url Link iT.
	 * @return {@link AnalysingBean}
	 * @throws OtaException
	 *             (Erreur utilisateur)
	 * @throws MessageSendFailedException
	 *             (Erreur technique)
	 * @throws NoConnectionException
	 *             (Erreur technique)
	 */
	public AnalysingBean processMessageSend(String content, int nbRetry, int retryInterval, String login, String pwd,
			String[] fromPartyids, String toPartyid, String CPAID, String url)
			throws OtaException, MessageSendFailedException, NoConnectionException {

		logger.info("content:" + content);

		// The content is parsed before any network access. Malformed XML fails as OtaException and
		// nothing is sent.
		Document d = convertXMLContentToDocument(content);
		// The root element name is used as the ebXML action. Example: a document whose root is <X>
		// is sent with action "X".
		String action = d.getDocumentElement().getNodeName();

		EbxmlMessage ebXmlResponse;
		try {
			ebXmlResponse = processMessageSend(action, content, nbRetry, retryInterval, login, pwd, fromPartyids,
					toPartyid, CPAID, url);
			if (ebXmlResponse == null) {
				return null;
			}
			return new EBXmlService().analysingMessage(d, action, ebXmlResponse.getSOAPMessage());
		} catch (Exception e) {
			// Transport failures pass through unchanged so that FileService can return the file to
			// the send directory. Every other error becomes SEND_ERROR.
			if (e instanceof MessageSendFailedException)
				throw (MessageSendFailedException) e;
			if (e instanceof NoConnectionException)
				throw (NoConnectionException) e;
			logger.error(Tracer.stackTrace(e));
			throw new OtaException(ErrorsProps.SEND_ERROR);
		}

	}

	/**
	 * Envoie un contenu à la plate forme Link iT.
	 * <p>
	 * Ce service retourne un {@link EbxmlMessage}.
	 * </p>
	 * 
	 * @param action Document TYPE
	 * @param message Contenu du fichier XML sous forme de {@link String}
	 * @param nbRetry Le nombre de réessai
	 * @param retryInterval Delay entre chaque essai
	 * @param login Login Link iT
	 * @param pwd Mot de pass Link iT
	 * @param fromPartyids Tableau des identifiant de participant
	 * @param toPartyid Identifiant de partie destination
	 * @param CPAID Identifiant de CPA
	 * @param url Url Link iT
	 * @throws SOAPException
	 * @throws MessageSendFailedException
	 * @throws NoConnectionException
	 */
	public EbxmlMessage processMessageSend(String action, String message, int nbRetry, int retryInterval, String login,
			String pwd, String[] fromPartyids, String toPartyid, String CPAID, String url)
			throws SOAPException, MessageSendFailedException, NoConnectionException {

		// Connectivity is checked once, before the first attempt, not between retries.
		if (PingPort.testConnection()) {

			int count = 1;
			boolean sent = false;

			EbxmlMessage response = null;
			Exception lastException = null;
			// nbRetry is the total number of attempts, not the retries after the first. Example:
			// nbRetry 3 with interval 5000 and all failures gives 3 sends and about 15 s of
			// waiting, since a pause follows every failure including the last. With nbRetry 0 or
			// less nothing is sent and MessageSendFailedException is thrown with a null cause.
			while (!sent && count <= nbRetry) {
				if (logger.isDebugEnabled())
					logger.debug(new StringBuffer("Sending message ").append(count).append("/").append(nbRetry)
							.append(". ").toString());
				try {
					response = sendMessage(action, message, login, pwd, fromPartyids, toPartyid, CPAID, url);
					sent = true;
				} catch (Exception e) {
					lastException = e;
					logger.warn(new StringBuffer("Failed to send message ").append(count).append("/").append(nbRetry)
							.append(". Retry in ").append(retryInterval).append("ms.").toString());
					try {
						Thread.sleep(retryInterval);
					} catch (InterruptedException e1) {
						// Thread.sleep clears the interrupt flag when it throws, so it is set again
						// and the send is reported as failed below.
						Thread.currentThread().interrupt();
						break;
					}
				}
				count++;
			}

			// A send that completes but returns a null message is also reported as a failure.
			if (response == null) {
				String errorMsg = new StringBuffer("Failed to send message ").append(nbRetry)
						.append(nbRetry > 1 ? " times. " : " time. ").toString();
				logger.error(errorMsg, lastException);
				throw new MessageSendFailedException(errorMsg, lastException);
			}
			return response;

		} else {
			throw new NoConnectionException("No connection to internet");
		}
	}

	/**
	 * Télécharge un document XML sur la plate forme Link iT.
	 * 
	 * @param action Type de document.
	 * @param message Contenu du fichier à envoyé.
	 * @throws SOAPException
	 */
	private EbxmlMessage sendMessage(String action, String message, String login, String pwd, String[] fromPartyids,
			String toPartyid, String CPAID, String url) throws SOAPException {
		EbxmlMessage ebxmlMessage = EBXmlService.createEbXMLMessage(action, message, true, login, pwd, fromPartyids,
				toPartyid, CPAID);

		// Send to Hotel Link iT.
		return EBXmlService.sendEbXMLMessage(ebxmlMessage, url);
	}

}
