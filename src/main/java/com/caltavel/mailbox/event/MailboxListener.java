package com.caltavel.mailbox.event;

import java.util.EventListener;

/**
 * Listener for Mailbox Events.
 */
public interface MailboxListener extends EventListener {

	public void mailboxEvent(MailboxEvent event);

}
