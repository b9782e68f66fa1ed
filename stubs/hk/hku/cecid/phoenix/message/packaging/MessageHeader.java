/*
 * Stand-in for the ebXML packaging library, which no registry serves: the eb:MessageHeader of an
 * ebXML Message Service 2.0 message, read and written in the SOAP header itself.
 */
package hk.hku.cecid.phoenix.message.packaging;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Node;

public class MessageHeader {

	/** The children of eb:MessageHeader, then of eb:MessageData, in the schema's order. */
	private static final List<String> ORDER = Arrays.asList("From", "To", "CPAId", "ConversationId",
			"Service", "Action", "MessageData", "MessageId", "Timestamp", "RefToMessageId", "TimeToLive");

	private final SOAPElement element;

	MessageHeader(SOAPElement element) {
		this.element = element;
	}

	public void addFromPartyId(String id, String type) throws SOAPException {
		addPartyId("From", id, type);
	}

	public void addToPartyId(String id, String type) throws SOAPException {
		addPartyId("To", id, type);
	}

	/** @return the From party ids and their types, in order. */
	public Map<String, String> getFromPartyIds() {
		return getPartyIds("From");
	}

	/** @return the To party ids and their types, in order. */
	public Map<String, String> getToPartyIds() {
		return getPartyIds("To");
	}

	public void setCpaId(String cpaId) throws SOAPException {
		child(element, "CPAId").setValue(cpaId);
	}

	public String getCpaId() {
		return value(element, "CPAId");
	}

	public void setConversationId(String conversationId) throws SOAPException {
		child(element, "ConversationId").setValue(conversationId);
	}

	public String getConversationId() {
		return value(element, "ConversationId");
	}

	public void setService(String service) throws SOAPException {
		child(element, "Service").setValue(service);
	}

	public String getService() {
		return value(element, "Service");
	}

	public void setServiceType(String type) throws SOAPException {
		child(element, "Service").addAttribute(EbxmlMessage.name("type"), type);
	}

	public String getServiceType() {
		SOAPElement service = find(element, "Service");
		return service == null ? null : service.getAttributeValue(EbxmlMessage.name("type"));
	}

	public void setAction(String action) throws SOAPException {
		child(element, "Action").setValue(action);
	}

	public String getAction() {
		return value(element, "Action");
	}

	public void setMessageId(String messageId) throws SOAPException {
		setData("MessageId", messageId);
	}

	public String getMessageId() {
		return value(find(element, "MessageData"), "MessageId");
	}

	public void setRefToMessageId(String refToMessageId) throws SOAPException {
		setData("RefToMessageId", refToMessageId);
	}

	public String getRefToMessageId() {
		return value(find(element, "MessageData"), "RefToMessageId");
	}

	public void setTimestamp(String timestamp) throws SOAPException {
		setData("Timestamp", timestamp);
	}

	public String getTimestamp() {
		return value(find(element, "MessageData"), "Timestamp");
	}

	public void setTimeToLive(String timeToLive) throws SOAPException {
		setData("TimeToLive", timeToLive);
	}

	public String getTimeToLive() {
		return value(find(element, "MessageData"), "TimeToLive");
	}

	private void setData(String name, String value) throws SOAPException {
		child(child(element, "MessageData"), name).setValue(value);
	}

	private void addPartyId(String side, String id, String type) throws SOAPException {
		SOAPElement partyId = child(element, side).addChildElement(EbxmlMessage.name("PartyId"));
		partyId.addAttribute(EbxmlMessage.name("type"), type);
		partyId.setValue(id);
	}

	private Map<String, String> getPartyIds(String side) {
		Map<String, String> ret = new LinkedHashMap<String, String>();
		SOAPElement parent = find(element, side);
		if (parent != null) {
			Iterator<?> it = parent.getChildElements(EbxmlMessage.name("PartyId"));
			while (it.hasNext()) {
				SOAPElement partyId = (SOAPElement) it.next();
				ret.put(partyId.getValue(), partyId.getAttributeValue(EbxmlMessage.name("type")));
			}
		}
		return ret;
	}

	/** The named child, added at its place in the schema's order when missing. */
	private static SOAPElement child(SOAPElement parent, String name) throws SOAPException {
		SOAPElement ret = find(parent, name);
		if (ret == null) {
			ret = parent.addChildElement(EbxmlMessage.name(name));
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (ORDER.indexOf(n.getLocalName()) > ORDER.indexOf(name)) {
					parent.insertBefore(ret, n);
					break;
				}
			}
		}
		return ret;
	}

	private static SOAPElement find(SOAPElement parent, String name) {
		Iterator<?> it = parent.getChildElements(EbxmlMessage.name(name));
		return it.hasNext() ? (SOAPElement) it.next() : null;
	}

	private static String value(SOAPElement parent, String name) {
		SOAPElement child = parent == null ? null : find(parent, name);
		return child == null ? null : child.getValue();
	}
}
