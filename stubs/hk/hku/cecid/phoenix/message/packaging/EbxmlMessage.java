/*
 * Stand-in for the ebXML packaging library, which no registry serves: an ebXML Message Service
 * 2.0 message built on SAAJ (SOAP 1.1 envelope, eb:MessageHeader and eb:Acknowledgment in the
 * SOAP header, payloads as SOAP attachments), with only the members that the project calls.
 */
package hk.hku.cecid.phoenix.message.packaging;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;

public class EbxmlMessage {

	public static final String NAMESPACE_URI = "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd";
	public static final String NAMESPACE_PREFIX = "eb";
	public static final String TO_PARTY_MSH = "urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH";

	private final SOAPMessage soapMessage;
	private MessageHeader messageHeader;

	/** A new, empty ebXML message. */
	public EbxmlMessage() throws SOAPException {
		this(MessageFactory.newInstance().createMessage());
		soapMessage.getMimeHeaders().setHeader("SOAPAction", "\"ebXML\"");
	}

	/** An ebXML message read from a SOAP message, such as a received one. */
	public EbxmlMessage(SOAPMessage soapMessage) throws SOAPException {
		this.soapMessage = soapMessage;
		SOAPHeader header = soapMessage.getSOAPHeader();
		Iterator<?> it = header == null ? null : header.getChildElements(name("MessageHeader"));
		if (it != null && it.hasNext()) {
			messageHeader = new MessageHeader((SOAPElement) it.next());
		}
	}

	static QName name(String localName) {
		return new QName(NAMESPACE_URI, localName, NAMESPACE_PREFIX);
	}

	public MessageHeader addMessageHeader() throws SOAPException {
		messageHeader = new MessageHeader(addHeaderElement("MessageHeader"));
		return messageHeader;
	}

	public MessageHeader getMessageHeader() {
		return messageHeader;
	}

	public String getMessageId() {
		return messageHeader == null ? null : messageHeader.getMessageId();
	}

	/**
	 * Adds a payload as a SOAP attachment, of the data handler's content type, under the content
	 * id contentId. The description is not carried.
	 */
	public PayloadContainer addPayloadContainer(DataHandler dataHandler, String contentId, String description) {
		AttachmentPart part = soapMessage.createAttachmentPart(dataHandler);
		part.setContentId("<" + contentId + ">");
		soapMessage.addAttachmentPart(part);
		return new PayloadContainer(part);
	}

	public Iterator<PayloadContainer> getPayloadContainers() {
		List<PayloadContainer> ret = new ArrayList<PayloadContainer>();
		Iterator<?> it = soapMessage.getAttachments();
		while (it.hasNext()) {
			ret.add(new PayloadContainer((AttachmentPart) it.next()));
		}
		return ret.iterator();
	}

	/**
	 * Adds an eb:Acknowledgment of refToMessage, made at timestamp by the party fromPartyId.
	 */
	public void addAcknowledgment(String timestamp, EbxmlMessage refToMessage, String fromPartyId)
			throws SOAPException {
		SOAPHeaderElement ack = addHeaderElement("Acknowledgment");
		ack.setActor(TO_PARTY_MSH);
		ack.addChildElement(name("Timestamp")).setValue(timestamp);
		ack.addChildElement(name("RefToMessageId")).setValue(refToMessage.getMessageId());
		ack.addChildElement(name("From")).addChildElement(name("PartyId")).setValue(fromPartyId);
	}

	private SOAPHeaderElement addHeaderElement(String localName) throws SOAPException {
		SOAPHeaderElement element = soapMessage.getSOAPHeader().addHeaderElement(name(localName));
		element.setMustUnderstand(true);
		element.addAttribute(name("version"), "2.0");
		return element;
	}

	public SOAPMessage getSOAPMessage() {
		return soapMessage;
	}

	public boolean saveRequired() {
		return soapMessage.saveRequired();
	}

	public void saveChanges() throws SOAPException {
		soapMessage.saveChanges();
	}

	public void writeTo(OutputStream out) throws SOAPException, IOException {
		soapMessage.writeTo(out);
	}
}
