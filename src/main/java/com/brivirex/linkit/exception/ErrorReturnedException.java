package com.brivirex.linkit.exception;

import java.util.List;

import com.brivirex.linkit.service.AnalysingBean;

/**
 * Une réponse a retourné des erreurs OTA et l'envoi a été arrêté.
 *
 */
public class ErrorReturnedException extends Exception {

	private static final long serialVersionUID = 1L;

	/** La réponse qui contient les erreurs. */
	private AnalysingBean analysingBean;
	/** Les résultats obtenus avant elle. */
	private List results;

	public ErrorReturnedException(AnalysingBean analysingBean, List results) {
		super("Error returned for action " + analysingBean.getAction());
		this.analysingBean = analysingBean;
		this.results = results;
	}

	public AnalysingBean getAnalysingBean() {
		return analysingBean;
	}

	public List getResults() {
		return results;
	}
}
