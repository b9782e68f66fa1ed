/*
 * Tests the ebXML message helpers of EBXmlService with no network. Messages are built locally with
 * createEbXMLMessage, and their SOAP form is then fed back to extraction, printing and analysis as
 * if it were a received reply. The tests cover header fields and authorization, acknowledgements
 * that point at the received message, which attachments count as payloads, and how the Success,
 * Errors and Warnings of an OTA reply fill an AnalysingBean.
 */
package com.brivirex.linkit.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import hk.hku.cecid.phoenix.message.packaging.AttachmentDataSource;
import hk.hku.cecid.phoenix.message.packaging.EbxmlMessage;
import hk.hku.cecid.phoenix.message.packaging.MessageHeader;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.activation.DataHandler;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.junit.Test;
import org.w3c.dom.Document;

public class EBXmlServiceTest {

	/**
	 * Two from-party ids let the header test check that every id is kept, in the given order.
	 */
	private static final String[] FROM = { "hotel-1", "client" };

	private static EbxmlMessage message(String action, String xml) throws Exception {
		// Every message asks for authorization with credentials a and b, to party platform and CPA
		// id cpa1, so each test varies only the action and the payload.
		return EBXmlService.createEbXMLMessage(action, xml, true, "a", "b", FROM, "platform", "cpa1");
	}

	@Test
	public void createEbXMLMessageFillsHeaderPayloadAndAuthorization() throws Exception {
		EbxmlMessage message = message(EBXmlService.OTA_HOTEL_RES_RQ, "<OTA_HotelResRQ/>");
		MessageHeader header = message.getMessageHeader();

		assertEquals("HotelBooking", header.getService());
		assertEquals("OTA", header.getServiceType());
		assertEquals("OTA_HotelResRQ", header.getAction());
		assertEquals(Arrays.asList(FROM), Arrays.asList(header.getFromPartyIds().keySet().toArray()));
		assertEquals("urn:x12.org:I05:01", header.getToPartyIds().get("platform"));
		assertEquals("cpa1", header.getCpaId());
		// Conversation and message ids are expected to start with a fixed prefix followed by the
		// CPA id, so only that prefix is checked.
		assertTrue(header.getConversationId().startsWith("CID-cpa1-"));
		assertTrue(header.getMessageId().startsWith("MID-cpa1-"));
		assertNull(header.getRefToMessageId());
		// The timestamp must have second precision and a trailing Z. The time to live is then
		// compared as a String, which orders times correctly only while both values share this
		// fixed-width layout.
		assertTrue(header.getTimestamp().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
		assertTrue(header.getTimeToLive().compareTo(header.getTimestamp()) > 0);
		// The credentials a and b must yield exactly one Authorization header with this Basic
		// value.
		assertArrayEquals(new String[] { "Basic YTpi" },
				message.getSOAPMessage().getMimeHeaders().getHeader("Authorization"));

		// One attachment must parse back into exactly one DOM document whose root is the request
		// element.
		List<Document> payloads = EBXmlService.extractMessage(message);
		assertEquals(1, payloads.size());
		assertEquals("OTA_HotelResRQ", payloads.get(0).getDocumentElement().getNodeName());

		// Any other action is property information, and no auth means no header.
		EbxmlMessage other = EBXmlService.createEbXMLMessage(EBXmlService.OTAIT_HOTEL_DESCRIPTIVE_CONTENT_SENDING_RQ,
				"<x/>", false, "a", "b", FROM, "platform", "cpa1");
		assertEquals("HotelPropertyInformation", other.getMessageHeader().getService());
		assertEquals("OTAIT_HotelDescriptiveContentSendingRQ", other.getMessageHeader().getAction());
		assertNull(other.getSOAPMessage().getMimeHeaders().getHeader("Authorization"));

		// The timestamp is the current time in UTC, whatever the default time zone.
		TimeZone zone = TimeZone.getDefault();
		// With the default zone shifted five hours, a timestamp written in local time would differ
		// from the UTC clock by five hours, far outside the one-minute tolerance below.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		try {
			SimpleDateFormat utc = new SimpleDateFormat(EBXmlService.XML_SCHEMA_TIMEINSTANT_FORMAT);
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date stamp = utc.parse(message("x", "<x/>").getMessageHeader().getTimestamp());
			assertTrue(Math.abs(stamp.getTime() - System.currentTimeMillis()) < 60000);
		} finally {
			// The default time zone is JVM-wide state, so it is restored even when an assertion
			// fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void createAknowledgementMessageAnswersTheReceivedMessage() throws Exception {
		EbxmlMessage received = message(EBXmlService.OTA_HOTEL_AVAIL_RQ, "<OTA_HotelAvailRQ/>");
		EbxmlMessage ack = EBXmlService.createAknowledgementMessage("<Ack/>", received, false, "a", "b", FROM,
				"platform", "cpa1");
		MessageHeader header = ack.getMessageHeader();

		assertEquals(EBXmlService.EBXML_AKNOWLEDGEMENT_SERVICE, header.getService());
		assertEquals(EBXmlService.EBXML_AKNOWLEDGEMENT_ACTION, header.getAction());
		// The acknowledgement stays in the received conversation and refers to the received
		// message id, while getting a new message id of its own.
		assertEquals(received.getMessageHeader().getConversationId(), header.getConversationId());
		assertEquals(received.getMessageId(), header.getRefToMessageId());
		assertTrue(header.getMessageId().startsWith("MID-cpa1-"));
		assertFalse(header.getMessageId().equals(received.getMessageId()));

		// The acknowledgement must also carry an eb:Acknowledgment header element, looked up in
		// the ebXML namespace, whose RefToMessageId repeats the received id.
		Iterator<?> it = ack.getSOAPMessage().getSOAPHeader()
				.getChildElements(new javax.xml.namespace.QName(EbxmlMessage.NAMESPACE_URI, "Acknowledgment"));
		SOAPElement acknowledgment = (SOAPElement) it.next();
		SOAPElement ref = (SOAPElement) acknowledgment.getChildElements(
				new javax.xml.namespace.QName(EbxmlMessage.NAMESPACE_URI, "RefToMessageId")).next();
		assertEquals(received.getMessageId(), ref.getValue());
	}

	@Test
	public void extractMessagesKeepsOnlyPayloadsTypedTextXml() throws Exception {
		EbxmlMessage message = message("OTA_HotelResRS", "<OTA_HotelResRS><Success/></OTA_HotelResRS>");
		// A second payload typed text/xml; charset=UTF-8 is added, and the counts below expect
		// every extraction path to leave it out.
		message.addPayloadContainer(new DataHandler(new AttachmentDataSource("<skipped/>".getBytes("UTF-8"),
				"text/xml; charset=UTF-8")), "payload-2", null);
		SOAPMessage reply = message.getSOAPMessage();

		// The static extractMessage on the ebXML message and extractMessages on the raw SOAP reply
		// must agree on a single document.
		assertEquals(1, EBXmlService.extractMessage(message).size());
		List<Document> documents = new EBXmlService().extractMessages(reply);
		assertEquals(1, documents.size());
		assertEquals("OTA_HotelResRS", documents.get(0).getDocumentElement().getNodeName());
		// printReply must show the kept payload and nothing of the skipped one.
		String printed = new EBXmlService().printReply(reply);
		assertTrue(printed, printed.contains("<Success/>"));
		assertFalse(printed.contains("skipped"));
	}

	@Test
	public void analysingMessageReadsSuccessErrorsAndWarnings() throws Exception {
		// The reply carries Success together with two errors and one warning, so the success flag
		// and the error list are checked independently of each other.
		SOAPMessage reply = message("OTA_HotelResRS", "<OTA_HotelResRS><Success/>"
				+ "<Errors><Error Type=\"3\" Code=\"15\">Bad date</Error><Error Type=\"10\">No code</Error></Errors>"
				+ "<Warnings><Warning Type=\"1\" Code=\"7\">Late</Warning></Warnings></OTA_HotelResRS>")
				.getSOAPMessage();
		// The request document may be null here. The action given is the request's, and the second
		// call below shows that the reply is read only when it fits that action.
		AnalysingBean bean = new EBXmlService().analysingMessage(null, "OTA_HotelResRQ", reply);

		assertEquals("OTA_HotelResRQ", bean.getAction());
		assertTrue(bean.isSuccess());
		assertTrue(bean.hasError());
		assertEquals(2, bean.getErrors().size());
		OTAError error = bean.getErrors().get(0);
		assertEquals("3", error.getType());
		assertEquals("15", error.getCode());
		assertEquals("Bad date", error.getMessage());
		// The second Error has no Code attribute and is expected to get the code -1.
		assertEquals("-1", bean.getErrors().get(1).getCode());
		// Warnings are kept as formatted strings of code, type and message rather than as OTAError
		// objects.
		assertEquals(Arrays.asList("Code: 7\nType: 1\nMessage:Late"), bean.getWarnings());

		// A reply of another action, or no reply, gives nothing.
		AnalysingBean other = new EBXmlService().analysingMessage(null, "OTA_HotelAvailRQ", reply);
		assertFalse(other.isSuccess());
		assertFalse(other.hasError());
		// With no reply at all a bean is still returned, only without documents.
		assertNull(new EBXmlService().analysingMessage(null, "OTA_HotelAvailRQ", null).getDocuments());
	}
}
