/*
 * Stand-in for the ebXML packaging library, which no registry serves: one payload of an ebXML
 * message, carried as a SOAP attachment.
 */
package hk.hku.cecid.phoenix.message.packaging;

import javax.xml.soap.AttachmentPart;

public class PayloadContainer {

	private final AttachmentPart attachmentPart;

	PayloadContainer(AttachmentPart attachmentPart) {
		this.attachmentPart = attachmentPart;
	}

	public AttachmentPart getAttachmentPart() {
		return attachmentPart;
	}
}
