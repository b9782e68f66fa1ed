/*
 * Builds ebXML messages that carry OTA XML payloads, sends them over SOAP and reads the replies.
 * The createEbXMLMessage overloads fill a MessageHeader with party ids, CPA id, conversation and
 * message ids, a UTC timestamp and a one-day time-to-live. They attach the payload as text/xml and
 * can add basic auth. sendEbXMLMessage posts through the static SOAPConnectionFactory set up once
 * in the static block. On the reply side, text/xml attachments are parsed into DOM Documents, and
 * analysingMessage looks for Success, Errors and Warnings under a root name built from the request
 * action.
 */
package com.brivirex.linkit.service;

import com.brivirex.linkit.util.XMLUtils;
import com.sun.net.ssl.internal.ssl.Provider;

import hk.hku.cecid.phoenix.message.packaging.AttachmentDataSource;
import hk.hku.cecid.phoenix.message.packaging.EbxmlMessage;
import hk.hku.cecid.phoenix.message.packaging.MessageHeader;
import hk.hku.cecid.phoenix.message.packaging.PayloadContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.activation.DataHandler;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerException;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xmlbeans.impl.util.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * EBXml Service to create EBXml messages.
 *
 */ 
public class EBXmlService {
	public static final String OTA_HOTEL_AVAIL_RQ = "OTA_HotelAvailRQ";

	/**
	 * These four actions, matched without regard to case, are the only ones retrieveServiceName
	 * maps to the HotelBooking service.
	 */
	public static final String OTA_HOTEL_RES_RQ = "OTA_HotelResRQ";
	public static final String OTA_HOTEL_RES_NOTIF_RQ = "OTA_HotelResNotifRQ";
	public static final String OTA_HOTEL_SEARCH_RQ = "OTA_HotelSearchRQ";

	/**
	 * Not listed in retrieveServiceName, so it falls through to HotelPropertyInformation like any
	 * other action.
	 */
	public static final String OTAIT_HOTEL_DESCRIPTIVE_CONTENT_SENDING_RQ = "OTAIT_HotelDescriptiveContentSendingRQ";
	public final static String OTA_HOTEL_BOOKING = "HotelBooking";
	public final static String OTA_HOTEL_PROPERTY_INFORMATION = "HotelPropertyInformation";

	protected final static Category logger = Logger.getLogger(EBXmlService.class);
	
	/**
	 * Shared by every send; it stays null if newInstance fails in the static block, where the
	 * error is only logged.
	 */
	private static SOAPConnectionFactory conn_factory = null;
	static {
		try {
			conn_factory = SOAPConnectionFactory.newInstance();
		} catch (Exception e) {
			logger.error("can't create a SOAP connection factory", e);
		}

	}

	/**
	 * The 'Z' is literal text, so this pattern is correct only with a formatter set to UTC, as
	 * createEbXMLMessage does.
	 */
	public static final String XML_SCHEMA_TIMEINSTANT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	/**
	 * Service and action used by createAknowledgementMessage in place of the OTA service and
	 * action.
	 */
	public static final String EBXML_AKNOWLEDGEMENT_SERVICE  = "urn:oasis:names:tc:ebxml-msg:service";
	public static final String EBXML_AKNOWLEDGEMENT_ACTION   = "Acknowledgment";

	/**
	 * The id is built from the cpaid, the current millis and a random int from 0 to 99999999; for
	 * cpaid "P1" it reads "CID-P1-<millis>-<random>".
	 */
	private static synchronized String nextConversationId(String cpaid) {
		return new StringBuffer("CID-").append(cpaid).append("-")
				.append(System.currentTimeMillis()).append("-").append(
						(int) (Math.random() * 100000000)).toString();
	}

	private static synchronized String nextMessageId(String cpaid) {
		return new StringBuffer("MID-").append(cpaid).append("-")
				.append(System.currentTimeMillis()).append("-").append(
						(int) (Math.random() * 100000000)).toString();
	}

	public static EbxmlMessage createEbXMLMessage(String action,
			String message, boolean auth, String login, String pwd, String[] fromPartyIds, String toPartyId, String cpaid) throws SOAPException {
		// The service is derived from the action; there is no referenced message, and a fresh
		// conversation id and message id are generated.
		return createEbXMLMessage(retrieveServiceName(action), action, message, null, auth, login, pwd, fromPartyIds, toPartyId, cpaid, nextConversationId(cpaid), nextMessageId(cpaid));
		
	}

	/**
	 * refToMessage must be non-null because its header is read; the reply keeps that conversation
	 * id but gets a new message id.
	 */
	public static EbxmlMessage createAknowledgementMessage(
			String message, EbxmlMessage refToMessage, boolean auth, String login, String pwd, String[] fromPartyIds, String toPartyId, String cpaid) throws SOAPException {
		return createEbXMLMessage(EBXML_AKNOWLEDGEMENT_SERVICE, EBXML_AKNOWLEDGEMENT_ACTION,
				message, refToMessage, auth, login, pwd, fromPartyIds, toPartyId, cpaid,
				refToMessage.getMessageHeader().getConversationId(), nextMessageId(cpaid));
		
	}

	/**
	 * For example, "ota_hotelresrq" gives HotelBooking, and any unlisted action gives
	 * HotelPropertyInformation.
	 */
	private static String retrieveServiceName(String action) {
		if (	action.equalsIgnoreCase(OTA_HOTEL_AVAIL_RQ)
		||	action.equalsIgnoreCase(OTA_HOTEL_RES_RQ)
		||	action.equalsIgnoreCase(OTA_HOTEL_RES_NOTIF_RQ)
		||	action.equalsIgnoreCase(OTA_HOTEL_SEARCH_RQ))
			return OTA_HOTEL_BOOKING;
		return OTA_HOTEL_PROPERTY_INFORMATION;
	}

	/**
	 * The message must not already have an XML declaration, because one naming Config.charset is
	 * prepended here.
	 */
	public static EbxmlMessage createEbXMLMessage(String service, String action,
			String message, EbxmlMessage refToMessage, boolean auth, String login, String pwd, String[] fromPartyIds, String toPartyId, String cpaid, String conversationId, String messageId) throws SOAPException {
		message = "<?xml version=\"1.0\" encoding=\""+Config.charset+"\"?>\n"+message;
		
		EbxmlMessage ebxmlMessage = new EbxmlMessage();
		MessageHeader msgHeader = ebxmlMessage.addMessageHeader();

		// fromPartyIds must be non-null; each id uses the same type URN as the single To party.
		for(int i=0;i<fromPartyIds.length; i++) {
			
			msgHeader.addFromPartyId(fromPartyIds[i], "urn:x12.org:I05:01");
		}
		msgHeader.addToPartyId(toPartyId, "urn:x12.org:I05:01");
		msgHeader.setCpaId(cpaid);
		msgHeader.setConversationId(conversationId);
		
		msgHeader.setService(service);
		msgHeader.setServiceType("OTA");
		msgHeader.setAction(action);
		
		msgHeader.setMessageId(messageId);
		//if true, its not a new conversation but an response of message, so set refToMessageId
		if (refToMessage!=null) 
			msgHeader.setRefToMessageId(refToMessage.getMessageId());
		
		// A new formatter is made on each call, so no SimpleDateFormat instance is shared between
		// threads.
		SimpleDateFormat formatter
		= new SimpleDateFormat (XML_SCHEMA_TIMEINSTANT_FORMAT);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		////// retrieving the current date, written in UTC
		GregorianCalendar now = new GregorianCalendar();
		String timestamp = formatter.format(now.getTime());
		msgHeader.setTimestamp(timestamp);
		////// TTL of 1 day
		now.add(Calendar.DATE, 1);
		timestamp = formatter.format(now.getTime());
		msgHeader.setTimeToLive(timestamp); 

		String type = "text/xml";

		AttachmentDataSource ads = null;
		try {
			// The bytes use the same charset named in the prepended declaration, so the prolog
			// matches the content; an unknown charset is rethrown as SOAPException.
			ads = new AttachmentDataSource(message.getBytes(Config.charset), type);
		} catch (UnsupportedEncodingException e1) {
			throw new SOAPException("unable to send message", e1);
		}

		DataHandler dataHandler = new DataHandler(ads);

		// The single payload always gets the content id "payload-1".
		ebxmlMessage.addPayloadContainer(dataHandler, "payload-1", null);
		// The acknowledgment element is added only when building a reply to refToMessage.
		if (refToMessage!=null)
			ebxmlMessage.addAcknowledgment(XMLUtils.DateToArmyDate(new Date()), refToMessage, toPartyId);
		
		if(auth) {
			String value = login+":"+pwd;
			// value.getBytes() uses the platform default charset, so non-ASCII logins depend on
			// the JVM.
			String encoded = new String(Base64.encode(value.getBytes()));
			
			ebxmlMessage.getSOAPMessage().getMimeHeaders().addHeader("Authorization", "Basic "+encoded);
		}

		// On a 1.6 runtime the message is serialized into a throwaway buffer instead of calling
		// saveChanges; the bytes are discarded and write errors are ignored.
		if(!System.getProperty("java.specification.version").equals("1.6")) {
			if (ebxmlMessage.saveRequired())
				ebxmlMessage.saveChanges();
		}
		else {
			ByteArrayOutputStream baos =new ByteArrayOutputStream();
			try {
				ebxmlMessage.getSOAPMessage().writeTo(baos);
			} catch (Exception e) {
			}
			finally {
				try {
					baos.close();
				} catch (IOException e) {
				}
			}
			
		}
		return ebxmlMessage;
	}

	/**
	 * Returns null when the SOAP call gives no response or when the 409 case below occurs; other
	 * SOAP failures propagate.
	 */
	public static EbxmlMessage sendEbXMLMessage(EbxmlMessage message, String url) throws SOAPException  {
		SOAPConnection con = null;
		SOAPMessage response = null;
		EbxmlMessage ret = null;
		Object endPoint = null;
		try {
		    // Called on every send; Security.addProvider does not add a provider whose name is
		    // already installed.
		    Security.addProvider(new Provider());
		    endPoint = url;
			con = conn_factory.createConnection();
		   
			// The buffer is never read; a failed write is only logged, and the call below goes
			// ahead anyway.
			ByteArrayOutputStream baos =new ByteArrayOutputStream();
			try {
				message.writeTo(baos);
			} catch (Exception e) {
				logger.error("ERROR : Impossible to write message to baos (Exception :"+e.getMessage()+")");
			}
			finally {
				if (baos!=null) try {baos.close();} catch (Exception e) {}
			}
		    
		    response = con.call(message.getSOAPMessage(), endPoint);

			if (response != null) {
		    ret = new EbxmlMessage(response);
		   
			}
			return ret;

		} 
		
		
		catch (SOAPException e) {
			// A message containing both "Bad response" and "409" is logged and turned into a null
			// result. A "Bad endpoint type" message logs the endpoint's class and is rethrown, as
			// is anything else.
			if (e.getMessage().indexOf("Bad response")!=-1 &&e.getMessage().indexOf("409")!=-1) {
				logger.error("Server  problem.", e);
				return null;
			}
			else if (e.getMessage().indexOf("Bad endpoint type ")!=-1) {
				logger.error("End point class used: " + endPoint.getClass().getName());
				throw e;
			}
			else
				throw e;
		}
		finally {
			// Runs on every exit path, including the null return and rethrows.
			if (con != null)
				con.close();
		}
	}
	
	/**
	 * Concatenates the pretty-printed text of every attachment whose content type is exactly
	 * "text/xml"; a type carrying parameters does not match. A null reply gives an empty string.
	 */
	public String printReply(SOAPMessage reply) throws UnsupportedEncodingException, SOAPException, IOException, SAXException {
		
		StringBuffer ret = new StringBuffer();
		
		if (reply != null) {

			// Retrieve attachment part
			Iterator<?> it = reply.getAttachments();
			int idx = 0;
			while (it.hasNext()) {
				// Counts every attachment, not only the parsed ones, so the logged total includes
				// non-XML parts.
				idx++;
				AttachmentPart attachment = (AttachmentPart) it.next();
				attachment.getContentId();
				if (attachment.getContentType().equals("text/xml")) {
					java.io.InputStream attachement_is = attachment
							.getDataHandler().getInputStream();
					InputSource input = new InputSource(attachement_is);
					DOMParser parser = new DOMParser();
					// no external entities in received payloads
					parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
					parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					parser.parse(input);
					Document payload_doc = parser.getDocument();
					
					ret.append(XMLUtils.getString(payload_doc, true, Config.charset));
					
				}
			}
			if(logger.isInfoEnabled()) logger.info("number of attachement:in soap message "+idx);
		}
		return ret.toString();
	}
	
	/**
	 * Reads payload containers instead of raw attachments, parsing each text/xml part with one
	 * builder and logging its content before adding it to the list.
	 */
	public static List<Document> extractMessage(EbxmlMessage ebxmlMessage) throws SOAPException, IOException, SAXException, ParserConfigurationException {

		List<Document> ret = new ArrayList<Document>();
		
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance(); 
		// no external entities in received payloads
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

    	Iterator<?> it = null;

    	if(logger.isInfoEnabled()) logger.info("Get all Payloads");
			it = ebxmlMessage.getPayloadContainers();
		
		while(it.hasNext()) {
			PayloadContainer container = (PayloadContainer) it.next();
			AttachmentPart attachment = container.getAttachmentPart();
			attachment.getContentId();
			if (attachment.getContentType().equals("text/xml")) {
				java.io.InputStream attachement_is = attachment
						.getDataHandler().getInputStream();
				InputSource input = new InputSource(attachement_is);
				Document payload_doc = docBuilder.parse(input);
				if(logger.isInfoEnabled()) logger.info("received message: "+XMLUtils.getString(payload_doc, true, Config.charset));
				ret.add(payload_doc);
			}
		}
		return ret;
	}
	
	/**
	 * reply must be non-null; one parser is reused, and getDocument after each parse returns only
	 * the document just parsed, so each list entry is distinct.
	 */
	public List<Document> extractMessages(SOAPMessage reply) throws UnsupportedEncodingException, SOAPException, IOException, SAXException, TransformerException {
		List<Document> ret = new ArrayList<Document>();
		
		// Retrieve attachment part
		Iterator<?> it = reply.getAttachments();
		int idx = 0;
		DOMParser parser = new DOMParser();
		parser.setFeature("http://xml.org/sax/features/validation",false);
		// no external entities in received payloads
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		while(it.hasNext()) {
			idx++;
			AttachmentPart attachment = (AttachmentPart) it
			.next();
			attachment.getContentId();
			if(attachment.getContentType().equals("text/xml")) {
				java.io.InputStream attachement_is = attachment
				.getDataHandler()
				.getInputStream();
				InputSource input = new InputSource(attachement_is);
				parser.parse(input);
				Document d = parser.getDocument();
				ret.add(d);
			}
		}
		return ret;
	}

	/**
	 * printReply runs before the null check and is safe with a null reply, because it returns an
	 * empty string.
	 */
	public AnalysingBean analysingMessage(Document request, String actionRQ, SOAPMessage reply) throws UnsupportedEncodingException, SOAPException, IOException, SAXException, TransformerException {
		if (logger.isInfoEnabled())
			logger.info("Analysing ebxml response.");
		
		
		
		AnalysingBean analysingBean = new AnalysingBean();
		if(logger.isInfoEnabled()) logger.info("Soap message received: "+printReply(reply));

		
		analysingBean.setAction(actionRQ);
		
		// Every "RQ" is replaced, so "OTA_HotelAvailRQ" becomes "OTA_HotelAvailRS", the expected
		// root element of the response.
		String actionRS = actionRQ.replaceAll("RQ", "RS");
		
		if(reply != null) {
			List<Document> documents = extractMessages(reply);
			analysingBean.setDocuments(documents.toArray(new Document[0]));
			analysingBean.setRequest(request);
			for(int j=0;j<documents.size();j++) {
				Document document = documents.get(j);
				String xpathSuccess = "/"+actionRS+"/Success"; 
				String xpathError = "/"+actionRS+"/Errors/Error";
				String xpathWarning = "/"+actionRS+"/Warnings/Warning";

				List nodeSuccess = XMLUtils.find(document, xpathSuccess);
				// Success is only ever set to true, so one document with a Success element marks
				// the whole reply successful.
				if (nodeSuccess!=null && nodeSuccess.size() > 0) {
					analysingBean.setSuccess(true);
				}
				List nodeErrorList = XMLUtils.find(document, xpathError);
				if(	nodeErrorList != null && nodeErrorList.size() > 0) {
					Node current ;
					Element elem;
					String message;
					String type;
					String code;
					for(int i=0;i<nodeErrorList.size();i++) {
					current = (Node) nodeErrorList.get(i);
					elem = (Element) current;
					// The text comes from the element's last child, or "" when the element is
					// empty; a missing Code attribute becomes "-1".
					message = elem.getLastChild() != null ? elem.getLastChild().getNodeValue():"";
					type = current.getAttributes().getNamedItem("Type").getNodeValue();
					code = current.getAttributes().getNamedItem("Code") != null ? current.getAttributes().getNamedItem("Code").getNodeValue() : "-1";
						
					analysingBean.addError(new OTAError(type, code, message));
					}
				}

				List nodeWarningList = XMLUtils.find(document, xpathWarning);
				if(	nodeWarningList != null && nodeWarningList.size() > 0) {

					Node current ;
					Element elem;
					String value;
					String codeTxt;
					String typeTxt;
					
					for(int i=0;i<nodeWarningList.size();i++) {
					current = (Node) nodeWarningList.get(i);
					elem = (Element) current;
					value = elem.getLastChild() != null ? elem.getLastChild().getNodeValue():"";
					typeTxt = current.getAttributes().getNamedItem("Type").getNodeValue();
					codeTxt = current.getAttributes().getNamedItem("Code") != null ? current.getAttributes().getNamedItem("Code").getNodeValue() : "-1";
	
					// Warnings are stored as formatted strings; passing strings keeps
					// MessageFormat from number-formatting the code, so code 123 with type 3 gives
					// "Code: 123\nType: 3\nMessage:" followed by the text.
					analysingBean.addWarning(MessageFormat.format("Code: {0}\nType: {1}\nMessage:{2}", ""+codeTxt, ""+typeTxt, ""+value));
					}
				}
			}
		}
		return analysingBean;
	}


}
