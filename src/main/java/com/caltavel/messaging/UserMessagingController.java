/*
 * Connects one user's outbox to a transmitter. OutboxController listens to outbox mailbox events
 * and transmits each "Send" message while the network runs and presence reports the user online.
 * OutboxTransmitListener turns transmitter callbacks back into "Failed" or "Sent" outbox events.
 * OutboxController handles those events by clearing its sending flag, or by removing the delivered
 * message and sending the next one. start() must register both listeners before any of this
 * happens, and stop() detaches them and closes the mailboxes.
 */
package com.caltavel.messaging;

import com.caltavel.Network;
import com.caltavel.mailbox.Inbox;
import com.caltavel.mailbox.MailboxMsgQueue;
import com.caltavel.mailbox.Mailboxes;
import com.caltavel.mailbox.Outbox;
import com.caltavel.mailbox.Sentbox;
import com.caltavel.mailbox.event.MailboxEvent;
import com.caltavel.mailbox.event.MailboxListener;
import com.caltavel.message.Message;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.message.event.MessageListener;
import com.caltavel.message.security.SecurityFactory;
import com.caltavel.presence.PresenceManager;
import com.caltavel.transmitter.TransmitEvent;
import com.caltavel.transmitter.TransmitEventListener;
import com.caltavel.transmitter.Transmitter;

import org.apache.log4j.Logger;

/**
 * This class does the following:
 * <br>
 * 1. Routes sent messages from the user to the transmitter.<br>
 * 2. Removes sent messages from the user's out-box.<br>
 */
public class UserMessagingController implements MessagingController {
	private static transient Logger LOG = Logger.getLogger(UserMessagingController.class);

	private Network network;
	private PresenceManager presenceManager;
	private Mailboxes mailboxes;
	private Transmitter transmitter;
	private MailboxMsgQueue msgQueue;

	private MessageListener inboxController;

	private TransmitEventListener outboxTransmitListener;
	private OutboxController outboxController;

	/**
	 * While true, a message added to the outbox and a call to reset() each try to send the next
	 * message without an explicit sendMessages() call.
	 */
	private boolean autoSync = true;
	/**
	 * Guards start() and stop() so each does its work only on a real change of state, and a
	 * repeated call is ignored.
	 */
	private boolean running = false;

	private String id;

	public UserMessagingController(Mailboxes mailboxes, MailboxMsgQueue msgQueue, Transmitter transmitter, Network network,
			PresenceManager presenceManager) {

		// The controller's ID comes from the mailboxes; it is the user whose presence is checked
		// and who becomes the only recipient of outgoing messages.
		this.id = mailboxes.getID();
		this.mailboxes = mailboxes;
		this.msgQueue = msgQueue;
		this.transmitter = transmitter;
		this.network = network;
		this.presenceManager = presenceManager;

		// Both listeners are built here but only attached to the outbox and transmitter by
		// start().
		this.outboxController = new OutboxController(mailboxes.getOutbox(), transmitter);

		outboxTransmitListener = new OutboxTransmitListener(mailboxes.getOutbox(), mailboxes.getSentbox());
	}

	public String getID() {
		 return this.id;
	}

	public Mailboxes getMailboxes() {
		return mailboxes;
	}

	public void stop() {
		if (running) {
			running = false;
			LOG.info("======== STOPPING USER MESSAGING CONTROLLER [" + id + "] ========");

			// Mailbox clean up
			mailboxes.getOutbox().removeMailboxListener(outboxController);
			transmitter.unsubscribeToTransmitEvents(outboxTransmitListener);

			// The mailboxes are closed only after both listeners have been detached.
			mailboxes.close();
		}
	}

	public void start() {
		if (!running) {
			try {
                        LOG.info("======== STARTING USER MESSAGING CONTROLLER [" + id + "] ========");
				mailboxes.getOutbox().addMailboxListener(outboxController);
				transmitter.subscribeToTransmitEvents(outboxTransmitListener);
				// Set only after both registrations return, so a failure in either goes to the
				// catch block.
				running = true;
			} catch (Exception e) {
				LOG.error("", e);

				// stop() does nothing unless running is true, so the flag is raised first. This
				// lets stop() undo any registration that succeeded and close the mailboxes; the
				// controller is then stopped and can be started again.
				running = true;
				stop();
			}
		}
	}

	public void setAutoSync(boolean autoSync) {
		this.autoSync = autoSync;
	}

	public boolean isAutoSync() {
		return autoSync;
	}

	/**
	 * Sends only if the user is online; unlike an "Added" event, this does not check the sending
	 * flag or autoSync.
	 */
	public void sendMessages() {
		outboxController.sendNext();
	}

	/**
	 * Clears the sending flag and, with autoSync on, immediately tries the next message.
	 */
	public void reset() {
		outboxController.reset();
	}


	public boolean isLocked() {
		return outboxController.isLocked();
	}


	/**
	 * This inner class routes sent messages to the correct transmitter.
	 */
	class OutboxController implements MailboxListener {
		/**
		 * Guards only the writes to sending; isLocked() reads the flag without taking this lock.
		 */
		private Object lock = new Object() {};

		private Outbox outbox;
		private Transmitter transmitter;

		/**
		 * Raised just before transmitMsg and cleared when it returns or when a "Failed" event
		 * arrives; while it is raised, "Added" events start no send.
		 */
		private boolean sending = false;

		private String lastMailBoxEvent;

		public OutboxController(Outbox outbox, Transmitter transmitter) {
			this.outbox = outbox;
			this.transmitter = transmitter;
		}

		public void setLock() {
			synchronized(lock) {
				sending = true;
			}
		}

		public void removeLock() {
			synchronized(lock) {
				sending = false;
			}
		}

		public boolean isLocked() {
			return sending;
		}

		public void sendNext() {
			if (canSendNextMessage()) {
				outbox.sendNext();
			}
		}

		public void reset() {
			removeLock();
			if (isAutoSync()) {
				sendNext();
			}
		}

		/**
		 * Depends only on the presence of the outer controller's ID, not on the network or the
		 * sending flag.
		 */
		public boolean canSendNextMessage() {
			return (presenceManager.isOnline(id));
		}


		// Called whenever an addition or subtraction is made to the Outbox, informing the O.C. that the
		// current sending attempt has failed or been successful, so we can (potentially) try to send the
		// next message.
		public void mailboxEvent(MailboxEvent e) {
			// The event type string selects the branch; types other than those below, and
			// "Removed", "Loaded" and "Saved", do nothing.
			String type = e.getType();

			if (type.equals("Send")) {
				Message msg = e.getMessage();

				// A "Send" is transmitted only when the network is running and the user is online;
				// otherwise it is just logged.
				if (network.isRunning()) {
					if (canSendNextMessage()) {
						LOG.info("SEND MSG [recipient=" + id
							 + ", msgId=" + msg.getHeader().getMessageID()
							+ ", current-thread-name=" + Thread.currentThread().getName()
							 + "]");

						setLock();

						// The header's recipients are replaced by a one-element array holding this
						// user's ID before basic security is applied to the event's message.
						msg.getHeader().setRecipients(new String[] {getID()});
						msg = SecurityFactory.applyBasicSecurity(e.getMessage());

						transmitter.transmitMsg(msg);

						// Clears the flag as soon as transmitMsg returns, so the flag marks only
						// the transmit call itself.
						removeLock();

					} else {
						LOG.info("User is unavailable to receive messages. [id=" + id + "]");
					}
				} else {
					LOG.info("Network is not running.");
				}

			} else if (type.equals("Sent")) {
				Message msg = e.getMessage();
				LOG.info("SENT MSG [recipient=" + id
					 + ", msg-id=" + (msg != null ? msg.getHeader().getMessageID() : null) + "], current-thread-name=" + Thread.currentThread().getName() + "]");


				// A "Sent" message is removed from the outbox, then the next is sent if the user
				// is online, whatever the sending flag or autoSync say.
				if (!outbox.removeMsg(e.getMessage())) {
					LOG.info("Failed to remove sent msg from outbox.");
				}

				if (canSendNextMessage()) {
					outbox.sendNext();
				}

			} else if (type.equals("Failed")) {
				Message msg = e.getMessage();
				LOG.info("FAILED TO SEND MSG [recipient=" + id
					 + ", msg-id=" + (msg != null ? msg.getHeader().getMessageID() : null) + "], current-thread-name=" + Thread.currentThread().getName() + "]");
				// A failure only clears the flag; the message is not removed here, and no next
				// send is started.
				removeLock();


			} else if (type.equals("Added")) {
				Message msg = e.getMessage();
				LOG.info("ADDED MSG TO OUTBOX [recipient=" + id
					 + ", msg-id=" + (msg != null ? msg.getHeader().getMessageID() : null)
					 + ", sending=" + sending
					 + ", autoSync=" + autoSync
					 + ", current-thread-name=" + Thread.currentThread().getName() + "]");

				// All three checks must pass: nothing in flight, autoSync on, and user online.
				if (!isLocked() && isAutoSync() && canSendNextMessage()) {
					outbox.sendNext();
				}


			} else if (type.equals("Removed")) {

			} else if (type.equals("Loaded")) {

			} else if (type.equals("Saved")) {

			} else if (type.equals("Done")) {
				lastMailBoxEvent = type;
			}
		}
	}


	/**
	 * Adds a received message to its inbox only when the event's sender equals the stored ID; all
	 * other messages are only logged.
	 */
	class InboxController implements MessageListener {
		private String id;
		private Inbox inbox;

		public InboxController(String id, Inbox inbox) {
			this.id = id;
			this.inbox = inbox;
		}

		// Called whenever a message is received.
		public void messageReceived(MessageEvent e) {
			LOG.info(" Msg added to inbox. [sender=" + e.getMessage().getHeader().getSender()
				 + ", msg-id=" + e.getMessage().getHeader().getMessageID() + "]"
				+ ", current-thread-name=" + Thread.currentThread().getName() + "]");

			String sender = e.getSender();
			// Compares the event's sender, not the sender in the message header used for logging
			// above.
			if (sender.equals(id)) {
				inbox.addMsg(e.getMessage());
			}
		}

		public void messageAdded(MessageEvent e) {
		}

		public void messageRemoved(MessageEvent e) {
		}
	}



	/**
	 * This inner class monitors attempts made to send messages. Attempts are sorted into "success", "failed"
	 * and "timed-out" callbacks by the transmitter.<br>
	 *
	 * This process is verified by firing mailbox events: attempts that failed remain in the outbox; attempts
	 * that were successful or timed-out are removed from the outbox.
	 */
	class OutboxTransmitListener implements TransmitEventListener {
		private Outbox outbox;
		private Sentbox sentbox;

		public OutboxTransmitListener(Outbox outbox, Sentbox sentbox) {
			this.outbox = outbox;
			this.sentbox = sentbox;
		}

		public void transmitCallback(TransmitEvent e) {
			LOG.debug("Transmit Callback [transmitter-name=" + transmitter.getName() + ", sender=" + e.getUserID()
				+ ", msg-id=" + e.getMessageID()
				+ ", outbox-owner=" + id
				+ "]");

			String type = e.getType();

			// The message is looked up in the outbox by the callback's ID; if it is absent, msg is
			// null, the logs print null, and the fired event carries null.
			Message msg = outbox.getMsg(e.getMessageID());
			if (type.equals("FAILED")) {
				LOG.info("Msg failed to send. [recipient=" + id + ", id=" + (msg != null ? msg.getHeader().getMessageID() : null)
					+ ", current-thread-name=" + Thread.currentThread().getName() + "]");
				// FAILED becomes a "Failed" event, so OutboxController clears its sending flag.
				outbox.fireMailboxEvent(new MailboxEvent(outbox, msg, "Failed"));
			} else if (type.equals("SUCCESS")) {
				LOG.info("Msg successfully sent. [recipient=" + id + ", id=" + (msg != null ? msg.getHeader().getMessageID() : null)
					+ ", current-thread-name=" + Thread.currentThread().getName() + "]");
				outbox.fireMailboxEvent(new MailboxEvent(outbox, msg, "Sent"));

			} else if (type.equals("TIMED_OUT")) {
				LOG.info("Msg transmitter timed out. [recipient=" + id + ", id=" + (msg != null ? msg.getHeader().getMessageID() : null)
					+ ", current-thread-name=" + Thread.currentThread().getName() + "]");
				// A time-out is reported as "Sent", just like SUCCESS, so the message is removed
				// from the outbox and the next one is sent.
				outbox.fireMailboxEvent(new MailboxEvent(outbox, msg, "Sent"));

			} else {
				// Any other callback type is only logged at debug level.
				LOG.debug("The transmit event was not handled. [type=" + type
					+ ", sender=" + e.getUserID()
					+ ", msg-id=" + e.getMessageID()
					+ ", outbox-owner=" + id
					+ "]");
			}
		}
	}
}
