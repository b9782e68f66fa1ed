/*
 * Stand-in for the ebXML packaging library, which no registry serves: the content of one
 * payload, in memory.
 */
package hk.hku.cecid.phoenix.message.packaging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

public class AttachmentDataSource implements DataSource {

	private final byte[] data;
	private final String contentType;

	public AttachmentDataSource(byte[] data, String contentType) {
		this.data = data;
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(data);
	}

	public String getName() {
		return null;
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("read only data source");
	}
}
