/*
 * Holds the result of analysing one OTA reply: the requested action, the reply and request
 * documents, a success flag, and the OTA errors and warnings found. Errors and warnings start as
 * empty lists, so their getters never return null, and hasError is true as soon as one error has
 * been added.
 */
package com.brivirex.linkit.service;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Résultat de l'analyse d'une réponse OTA.
 *
 * @see EBXmlService#analysingMessage(Document, String, javax.xml.soap.SOAPMessage)
 */
public class AnalysingBean {

	private String action;
	private Document[] documents;
	private Document request;
	/**
	 * Stays false until a caller sets it, so a bean built for an unmatched or missing reply reads
	 * as not successful.
	 */
	private boolean success = false;
	private List<OTAError> errors = new ArrayList<OTAError>();
	private List<String> warnings = new ArrayList<String>();

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Document[] getDocuments() {
		return documents;
	}

	public void setDocuments(Document[] documents) {
		this.documents = documents;
	}

	public Document getRequest() {
		return request;
	}

	public void setRequest(Document request) {
		this.request = request;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public List<OTAError> getErrors() {
		return errors;
	}

	public void addError(OTAError error) {
		errors.add(error);
	}

	public List<String> getWarnings() {
		return warnings;
	}

	public void addWarning(String warning) {
		warnings.add(warning);
	}

	/**
	 * @return true dès qu'une erreur a été ajoutée.
	 */
	public boolean hasError() {
		return !errors.isEmpty();
	}
}
