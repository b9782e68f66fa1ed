/*
 * Tests HttpService and the raw ebXML send against the platform server of PlatformTestCase. A
 * valid request comes back analysed, malformed XML is refused, and a closed port gives
 * NoConnectionException. Sending the same message twice returns the reply and then null, and bad
 * credentials make the send throw.
 */
package com.brivirex.linkit.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hk.hku.cecid.phoenix.message.packaging.EbxmlMessage;
import hk.hku.cecid.phoenix.message.packaging.MessageHeader;

import java.net.ServerSocket;

import javax.xml.soap.SOAPException;

import org.junit.Test;

import com.brivirex.linkit.exception.NoConnectionException;
import com.brivirex.linkit.exception.OtaException;

public class HttpServiceTest extends PlatformTestCase {

	@Test
	public void processMessageSendReturnsTheAnalysedReply() throws Exception {
		AnalysingBean bean = new HttpService().processMessageSend("<OTA_HotelResRQ Version=\"1.0\"/>");
		assertEquals("OTA_HotelResRQ", bean.getAction());
		assertTrue(bean.isSuccess());
		assertFalse(bean.hasError());
		// The bean carries both the parsed reply payloads and the parsed request.
		assertEquals("OTA_HotelResRS", bean.getDocuments()[0].getDocumentElement().getNodeName());
		assertEquals("OTA_HotelResRQ", bean.getRequest().getDocumentElement().getNodeName());
	}

	@Test
	public void malformedXmlIsRefusedBeforeAnyConnection() throws Exception {
		// Since the port is closed, any connection attempt would fail, so getting an OtaException
		// with a cause shows the XML is parsed before connecting.
		Config.url = "http://localhost:" + closedPort() + "/";
		try {
			new HttpService().processMessageSend("<OTA_HotelResRQ>");
			fail();
		} catch (OtaException e) {
			assertTrue(e.getCause() != null);
		}
	}

	@Test(expected = NoConnectionException.class)
	public void closedPortGivesNoConnection() throws Exception {
		Config.url = "http://localhost:" + closedPort() + "/";
		new HttpService().processMessageSend("<OTA_HotelResRQ Version=\"1.0\"/>");
	}

	@Test
	public void sendEbXMLMessageReturnsTheReplyThenNullForADuplicate() throws Exception {
		// The credentials hotel and secret match those the platform server was started with.
		EbxmlMessage message = EBXmlService.createEbXMLMessage("OTA_HotelAvailRQ", "<OTA_HotelAvailRQ/>", true,
				"hotel", "secret", new String[] { "hotel-1" }, "platform", "cpa1");
		EbxmlMessage reply = EBXmlService.sendEbXMLMessage(message, Config.url);
		MessageHeader header = reply.getMessageHeader();

		// The reply answers the sent message: it refers to its id, keeps its conversation and
		// swaps the from and to parties.
		assertEquals(message.getMessageId(), header.getRefToMessageId());
		assertTrue(header.getFromPartyIds().containsKey("platform"));
		assertTrue(header.getToPartyIds().containsKey("hotel-1"));
		assertEquals(message.getMessageHeader().getConversationId(), header.getConversationId());
		assertEquals(1, EBXmlService.extractMessage(reply).size());

		// Sending the same message, with the same message id, a second time yields null.
		assertNull(EBXmlService.sendEbXMLMessage(message, Config.url));
	}

	@Test(expected = SOAPException.class)
	public void sendEbXMLMessageWithWrongPasswordThrows() throws Exception {
		EbxmlMessage message = EBXmlService.createEbXMLMessage("OTA_HotelAvailRQ", "<OTA_HotelAvailRQ/>", true,
				"hotel", "wrong", new String[] { "hotel-1" }, "platform", "cpa1");
		EBXmlService.sendEbXMLMessage(message, Config.url);
	}

	private static int closedPort() throws Exception {
		// Binding port 0 picks a free port, and closing it at once leaves that port with nothing
		// listening.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}
}
