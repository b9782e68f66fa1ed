/*
 * Provides small XML helpers: formatting a date as a UTC time instant, serialising a DOM document
 * to a String in a given encoding, and turning an XPath node-set result into a plain list of
 * nodes. Each call builds its own formatter, transformer or XPath object, so the methods share no
 * state between calls.
 */
package com.brivirex.linkit.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.brivirex.linkit.service.EBXmlService;

/**
 * Outils XML.
 *
 */
public class XMLUtils {

	/**
	 * @return La date en UTC au format
	 *         {@link EBXmlService#XML_SCHEMA_TIMEINSTANT_FORMAT}.
	 */
	public static String DateToArmyDate(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat(EBXmlService.XML_SCHEMA_TIMEINSTANT_FORMAT);
		// Forcing UTC keeps the output the same whatever the JVM default time zone is.
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(date);
	}

	/**
	 * Sérialise un document dans l'encodage charset.
	 */
	public static String getString(Document document, boolean indent, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
			// This charset is both the encoding declared in the output and the one used below to
			// decode the bytes back into a String, so non-ASCII characters survive the round trip.
			transformer.setOutputProperty(OutputKeys.ENCODING, charset);
			transformer.transform(new DOMSource(document), new StreamResult(out));
		} catch (TransformerException e) {
			throw new IOException("Unable to serialise the document", e);
		}
		return out.toString(charset);
	}

	/**
	 * @return Les noeuds qui correspondent à l'expression xpath, liste vide si
	 *         aucun.
	 */
	public static List<Node> find(Document document, String xpath) throws TransformerException {
		List<Node> ret = new ArrayList<Node>();
		try {
			NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document,
					XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				ret.add(nodes.item(i));
			}
		} catch (XPathExpressionException e) {
			// An invalid expression surfaces as a TransformerException wrapping the XPath error,
			// while a valid expression that matches nothing returns the empty list.
			throw new TransformerException(e);
		}
		return ret;
	}
}
