/*
 * Tests the file queue of FileService against the platform server started by PlatformTestCase,
 * with the exchange folders placed under a new temporary folder for each test. A queued file moves
 * from sendDir through processingDir, then to sentDir, to errorDir or back to sendDir depending on
 * the outcome. The tests check each of these paths, along with file naming, writing, copying and
 * folder cleanup.
 */
package com.brivirex.linkit.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.SequenceInputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.brivirex.linkit.exception.ErrorReturnedException;
import com.brivirex.linkit.exception.MessageSendFailedException;
import com.brivirex.linkit.exception.OtaException;
import com.brivirex.linkit.util.ErrorsProps;

public class FileServiceTest extends PlatformTestCase {

	/**
	 * The platform is expected to answer the request with a Version attribute with Success, and
	 * the one without it with an OTA error; this drives the two outcomes.
	 */
	private static final String SUCCESS = "<OTA_HotelResRQ Version=\"1.0\"/>";
	private static final String FAILURE = "<OTA_HotelResRQ/>";

	private final FileService service = new FileService();

	private String queue(String xml) throws Exception {
		service.createNewMessageToSend("OTA_HotelResRQ", "cpa1", xml);
		// Reading index 0 relies on the send folder holding only this file, so each caller queues
		// into an empty send folder.
		return service.getFilesToSend()[0].getName();
	}

	@Test
	public void createNewMessageToSendQueuesAFile() throws Exception {
		assertEquals(0, service.countMessagesToSend());
		String name = queue(SUCCESS);

		// Names are expected as digits, the type, the CPA id, two more digits and .xml, for
		// example 123-OTA_HotelResRQ-cpa1-07.xml.
		assertTrue(name, name.matches("\\d+-OTA_HotelResRQ-cpa1-\\d\\d\\.xml"));
		assertEquals(1, service.countMessagesToSend());
		assertEquals(SUCCESS, FileUtils.readFileToString(new File(Config.sendDir, name), "UTF-8"));
		assertTrue(service.generateFilename("Act").matches("\\d+-Act-\\d\\d\\.xml"));
		assertTrue(service.generateFilenameAck("Act").matches("\\d+-Act-ACK-\\d\\d\\.xml"));
	}

	@Test
	public void foldersAreClearedAndRemoved() throws Exception {
		queue(SUCCESS);
		service.writeMessage("x", Config.sentDir, "a.xml");
		service.writeMessage("x", Config.processingDir + "/sub", "b.xml");
		service.writeMessage("x", Config.processingDir, "c.xml");

		// clearDirectory must remove the send and sent folders themselves. The processing folder
		// is emptied separately by cleanProcessingDir and removed only by deleteDir.
		service.clearDirectory();
		assertFalse(new File(Config.sendDir).exists());
		assertFalse(new File(Config.sentDir).exists());
		assertEquals(0, service.countMessagesToSend());

		service.cleanProcessingDir();
		assertEquals(0, names(Config.processingDir).length);
		assertTrue(FileService.deleteDir(new File(Config.processingDir)));
		assertFalse(new File(Config.processingDir).exists());
		// deleteDir reports false once the folder no longer exists.
		assertFalse(FileService.deleteDir(new File(Config.processingDir)));
	}

	@Test
	public void filesAreWrittenAndCopied() throws Exception {
		File dir = folder.newFolder("out");
		// The leading byte order mark is dropped on write, so the file holds exactly the UTF-8
		// bytes of the text that follows it.
		service.writeMessage("\uFEFF<a>é</a>", dir.getPath(), "bom.xml");
		assertArrayEquals("<a>é</a>".getBytes("UTF-8"), FileUtils.readFileToByteArray(new File(dir, "bom.xml")));

		// writeFile must create the missing new subfolder and keep all 5000 bytes.
		service.writeFile(new ByteArrayInputStream(new byte[5000]), dir.getPath() + "/new", "big.bin");
		File big = new File(dir, "new/big.bin");
		assertEquals(5000, big.length());

		File copy = new File(dir, "copy.bin");
		FileService.copyFile(big, copy);
		assertEquals(5000, copy.length());
		File copy2 = new File(dir, "copy2.xml");
		FileService.copyFile(new FileInputStream(new File(dir, "bom.xml")), copy2);
		assertEquals("<a>é</a>", FileUtils.readFileToString(copy2, "UTF-8"));
		// A stream that has only part of its content available at first is copied whole.
		FileService.copyFile(new SequenceInputStream(new ByteArrayInputStream("ab".getBytes()),
				new ByteArrayInputStream("cd".getBytes())), copy2);
		assertEquals("abcd", FileUtils.readFileToString(copy2, "UTF-8"));

		// CRLF and a lone CR both become LF, and every line, including the last, ends with LF.
		assertEquals("l1\nl2\nl3\n", service.convertStreamToString(new ByteArrayInputStream("l1\r\nl2\rl3".getBytes())));
	}

	@Test
	public void sendingMessageWritesTheReplyAndMovesTheFile() throws Exception {
		// A name absent from the send folder gives null rather than an exception.
		assertNull(service.sendingMessage("missing.xml", "r.xml", false));

		String name = queue(SUCCESS);
		AnalysingBean bean = service.sendingMessage(name, "reply.xml", false);
		assertTrue(bean.isSuccess());
		String reply = FileUtils.readFileToString(new File(Config.responseDir, "reply.xml"), "UTF-8");
		assertTrue(reply, reply.contains("<Success/>"));
		// After a successful send the file is found only in sentDir, and processingDir is left
		// empty.
		assertArrayEquals(new String[] { name }, names(Config.sentDir));
		assertEquals(0, service.countMessagesToSend());
		assertEquals(0, names(Config.processingDir).length);
	}

	@Test
	public void sendingMessageReturnsTheFileWhenAskedOnError() throws Exception {
		String name = queue(FAILURE);
		// Passing true puts the file back in sendDir when the reply holds an OTA error, so it can
		// be sent again.
		AnalysingBean bean = service.sendingMessage(name, "reply.xml", true);
		OTAError error = bean.getErrors().get(0);
		assertEquals("10", error.getType());
		assertEquals("321", error.getCode());
		assertArrayEquals(new String[] { name }, names(Config.sendDir));

		// Without the flag the file counts as sent.
		service.sendingMessage(name, "reply.xml", false);
		assertArrayEquals(new String[] { name }, names(Config.sentDir));
	}

	@Test
	public void sendingMessageFailuresMoveTheFile() throws Exception {
		String name = queue(SUCCESS);
		// A wrong password makes both tries set by PlatformTestCase fail, hence the count of 2 in
		// the message, and the file is returned to sendDir.
		Config.pwd = "wrong";
		try {
			service.sendingMessage(name, "reply.xml", false);
			fail();
		} catch (MessageSendFailedException e) {
			assertEquals("Failed to send message 2 times. ", e.getMessage());
		}
		assertArrayEquals(new String[] { name }, names(Config.sendDir));

		// The failed file is deleted so that queue finds the new one at index 0.
		FileUtils.deleteQuietly(new File(Config.sendDir, name));
		// A malformed payload fails with the parsing message, and its file ends up in errorDir.
		String bad = queue("<Bad>");
		try {
			service.sendingMessage(bad, "reply.xml", false);
			fail();
		} catch (OtaException e) {
			assertEquals(ErrorsProps.PARSING_RESPONSE_FAILED, e.getMessage());
		}
		assertArrayEquals(new String[] { bad }, names(Config.errorDir));
	}

	@Test
	public void sendingAllMessageSendsEveryQueuedFile() throws Exception {
		service.createNewMessageToSend("OTA_HotelResRQ", "cpa1", SUCCESS);
		service.createNewMessageToSend("OTA_HotelAvailRQ", "cpa1", "<OTA_HotelAvailRQ Version=\"2\"/>");

		// Both queued files are sent: the counters report two queued and two sent, and one reply
		// per file is written to responseDir.
		List results = service.sendingAllMessage(true, false);
		assertEquals(2, results.size());
		assertEquals(2, service.getNbMessageToSend());
		assertEquals(2, service.getNbMessageSent());
		assertEquals(2, names(Config.responseDir).length);
		assertEquals(0, service.countMessagesToSend());

		String name = queue(FAILURE);
		try {
			// With the second flag true, an OTA error stops the run with ErrorReturnedException.
			// The exception carries the failing bean and the results gathered before it, here
			// none.
			service.sendingAllMessage(true, true);
			fail();
		} catch (ErrorReturnedException e) {
			assertTrue(e.getAnalysingBean().hasError());
			assertTrue(e.getResults().isEmpty());
		}
		// The failing file ends up back in sendDir.
		assertArrayEquals(new String[] { name }, names(Config.sendDir));
	}
}
