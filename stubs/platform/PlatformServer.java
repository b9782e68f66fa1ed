/*
 * Stand-in for the remote ebXML platform at Config.url, which cannot be had here: a small HTTP
 * server that checks Basic authentication, drops duplicate messages, and answers each OTA request
 * payload with an OTA response computed from it.
 *
 * Usage: java platform.PlatformServer <port> <login> <password>
 */
package platform;

import hk.hku.cecid.phoenix.message.packaging.AttachmentDataSource;
import hk.hku.cecid.phoenix.message.packaging.EbxmlMessage;
import hk.hku.cecid.phoenix.message.packaging.MessageHeader;
import hk.hku.cecid.phoenix.message.packaging.PayloadContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.activation.DataHandler;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PlatformServer implements HttpHandler {

	private final String authorization;
	/** MessageIds already received, for duplicate elimination. */
	private final Set<String> received = new HashSet<String>();
	private int messageCount = 0;

	public PlatformServer(String login, String pwd) throws Exception {
		authorization = "Basic " + Base64.getEncoder().encodeToString((login + ":" + pwd).getBytes("UTF-8"));
	}

	/** Starts a server on the loopback address; port 0 takes a free port. */
	public static HttpServer start(int port, String login, String pwd) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new PlatformServer(login, pwd));
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Platform listening on http://localhost:" + server.getAddress().getPort() + "/");
	}

	public void handle(HttpExchange exchange) throws IOException {
		try {
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				send(exchange, 401, null, null);
				return;
			}
			MimeHeaders headers = new MimeHeaders();
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
				for (String value : header.getValue()) {
					headers.addHeader(header.getKey(), value);
				}
			}
			EbxmlMessage request = new EbxmlMessage(
					MessageFactory.newInstance().createMessage(headers, exchange.getRequestBody()));
			synchronized (received) {
				if (!received.add(request.getMessageId())) {
					send(exchange, 409, null, null);
					return;
				}
			}
			EbxmlMessage reply = reply(request);
			reply.saveChanges();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			reply.writeTo(out);
			send(exchange, 200, reply.getSOAPMessage().getMimeHeaders().getHeader("Content-Type")[0], out.toByteArray());
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private synchronized EbxmlMessage reply(EbxmlMessage request) throws Exception {
		MessageHeader in = request.getMessageHeader();
		EbxmlMessage reply = new EbxmlMessage();
		MessageHeader out = reply.addMessageHeader();
		for (Map.Entry<String, String> party : in.getToPartyIds().entrySet()) {
			out.addFromPartyId(party.getKey(), party.getValue());
		}
		for (Map.Entry<String, String> party : in.getFromPartyIds().entrySet()) {
			out.addToPartyId(party.getKey(), party.getValue());
		}
		out.setCpaId(in.getCpaId());
		out.setConversationId(in.getConversationId());
		out.setService(in.getService());
		out.setServiceType(in.getServiceType());
		out.setAction(in.getAction().replaceAll("RQ", "RS"));
		out.setMessageId("MID-platform-" + System.currentTimeMillis() + "-" + (++messageCount));
		out.setRefToMessageId(request.getMessageId());
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		out.setTimestamp(formatter.format(new Date()));

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		int n = 0;
		for (Iterator<PayloadContainer> it = request.getPayloadContainers(); it.hasNext();) {
			AttachmentPart part = it.next().getAttachmentPart();
			if (!"text/xml".equals(part.getContentType())) {
				continue;
			}
			Element rq = builder.parse(part.getDataHandler().getInputStream()).getDocumentElement();
			Document rs = builder.newDocument();
			Element root = rs.createElement(rq.getLocalName().replaceAll("RQ", "RS"));
			rs.appendChild(root);
			if (rq.hasAttribute("Version")) {
				root.appendChild(rs.createElement("Success"));
			} else {
				Element error = rs.createElement("Error");
				error.setAttribute("Type", "10");
				error.setAttribute("Code", "321");
				error.setTextContent("Required attribute Version is missing in " + rq.getLocalName());
				root.appendChild(rs.createElement("Errors")).appendChild(error);
			}
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(rs), new StreamResult(xml));
			reply.addPayloadContainer(new DataHandler(new AttachmentDataSource(xml.toByteArray(), "text/xml")),
					"payload-" + (++n), null);
		}
		return reply;
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		if (body != null) {
			out.write(body);
		}
		out.close();
	}
}
