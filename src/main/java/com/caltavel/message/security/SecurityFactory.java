package com.caltavel.message.security;

import com.caltavel.message.Header;
import com.caltavel.message.Message;
import com.caltavel.message.MessageImpl;
import com.caltavel.message.SecurityAttributes;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

/**
 * Basic message security: a checksum of the header's id, type, sender, recipients and subject,
 * attached before sending and checked on receipt. It guards against a header that was changed
 * or damaged on the way, not against an attacker.
 */
public class SecurityFactory {

	private static Logger LOG = Logger.getLogger(SecurityFactory.class);

	private static final String CHECKSUM = "checksum";


	/**
	 * Attaches the checksum, replacing any earlier one, so it may be applied more than once.
	 */
	public static Message applyBasicSecurity(Message msg) {
		if (msg instanceof MessageImpl) {
			((MessageImpl)msg).setSecurityAttributes(new SecurityAttributes[] {new SecurityAttributes(CHECKSUM, checksum(msg.getHeader()))});
		}
		return msg;
	}


	/**
	 * The receive-side counterpart of applyBasicSecurity.
	 * @return the message, or null when its checksum does not match its header
	 */
	public static Message checkBasicSecurity(Message msg) {
		if (msg instanceof MessageImpl) {
			SecurityAttributes[] attributes = ((MessageImpl)msg).getSecurityAttributes();
			for (int i = 0; attributes != null && i < attributes.length; i++) {
				if (CHECKSUM.equals(attributes[i].getName()) && !attributes[i].getValue().equals(checksum(msg.getHeader()))) {
					LOG.warn("Dropped a message whose checksum does not match [id=" + msg.getHeader().getMessageID() + "]");
					return null;
				}
			}
		}
		return msg;
	}


	private static String checksum(Header header) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(header.getMessageID()).append('\n').append(header.getMessageType()).append('\n');
		buffer.append(header.getSender()).append('\n').append(header.getSubject()).append('\n');
		String[] recipients = header.getRecipients();
		for (int i = 0; recipients != null && i < recipients.length; i++) {
			buffer.append(recipients[i]).append(';');
		}
		CRC32 crc = new CRC32();
		crc.update(buffer.toString().getBytes(StandardCharsets.UTF_8));
		return Long.toHexString(crc.getValue());
	}

}
