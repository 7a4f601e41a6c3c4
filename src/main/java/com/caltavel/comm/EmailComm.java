package com.caltavel.comm;

import com.caltavel.message.Message;
import com.caltavel.message.MessageQueue;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.log4j.Logger;

/**
 * Sends "EMAIL" messages to people who are not users, through the SMTP server of the settings
 * com.caltavel.email.smtp.host (default localhost) and com.caltavel.email.smtp.port (default
 * 25). The header's sender is the From address and its recipients the To addresses. A body of
 * type 10012 is HTML, with the inline image cid:logo; any other is plain text. The attachment's
 * paths, joined by ';', are attached as files. Nothing arrives through this comm.
 */
public class EmailComm extends AbstractComm {

	private static Logger LOG = Logger.getLogger(EmailComm.class);



	public EmailComm() {
	}


	/**
	 * The SMTP server is reached only when a message is sent, so this needs none.
	 */
	public void start() {
		LOG.info("E-mail comm ready");
	}


	/**
	 * @return true when the SMTP server accepted the message
	 */
	public boolean sendMsg(Message msg) {
		try {
			Properties props = new Properties();
			props.put("mail.smtp.host", setting("com.caltavel.email.smtp.host", "localhost"));
			props.put("mail.smtp.port", setting("com.caltavel.email.smtp.port", "25"));
			props.put("mail.smtp.connectiontimeout", "10000");
			props.put("mail.smtp.timeout", "10000");
			MimeMessage email = new MimeMessage(Session.getInstance(props));

			email.setFrom(new InternetAddress(msg.getHeader().getSender()));
			String[] recipients = msg.getHeader().getRecipients();
			for (int i = 0; i < recipients.length; i++) {
				email.addRecipient(javax.mail.Message.RecipientType.TO, new InternetAddress(recipients[i]));
			}
			String subject = msg.getHeader().getSubject();
			email.setSubject(subject.startsWith("Subject: ") ? subject.substring(9) : subject, "UTF-8");

			MimeMultipart mixed = new MimeMultipart("mixed");
			MimeBodyPart text = new MimeBodyPart();
			if (msg.getBody().getType() == 10012) {
				MimeMultipart related = new MimeMultipart("related");
				MimeBodyPart html = new MimeBodyPart();
				html.setText(msg.getBody().getContent(), "UTF-8", "html");
				related.addBodyPart(html);
				MimeBodyPart logo = new MimeBodyPart();
				try (InputStream in = EmailComm.class.getResourceAsStream("logo.png")) {
					logo.setDataHandler(new DataHandler(new ByteArrayDataSource(in, "image/png")));
				}
				logo.setContentID("<logo>");
				logo.setDisposition(MimeBodyPart.INLINE);
				logo.setFileName("logo.png");
				related.addBodyPart(logo);
				text.setContent(related);
			} else {
				text.setText(msg.getBody().getContent(), "UTF-8");
			}
			mixed.addBodyPart(text);

			String[] paths = msg.hasAttachment() ? msg.getAttachment().getPath().split(";") : new String[0];
			for (int i = 0; i < paths.length; i++) {
				File file = new File(paths[i].trim());
				if (file.isFile()) {
					MimeBodyPart attachment = new MimeBodyPart();
					attachment.attachFile(file);
					mixed.addBodyPart(attachment);
				} else {
					LOG.warn("The e-mail attachment " + file + " does not exist [message id=" + msg.getHeader().getMessageID() + "]");
				}
			}
			email.setContent(mixed);

			Transport.send(email);
			LOG.info("E-mail sent [message id=" + msg.getHeader().getMessageID() + "]");
			return true;
		} catch (Exception e) {
			LOG.warn("Unable to send the e-mail [message id=" + msg.getHeader().getMessageID() + "]", e);
			fireCommEvent("FAILED_TO_SEND", "E-mail " + msg.getHeader().getMessageID() + ": " + e, null);
			return false;
		}
	}


	/**
	 * No message arrives by e-mail, so the queue receives nothing.
	 */
	public void addMessageQueue(MessageQueue queue) {
	}

}
