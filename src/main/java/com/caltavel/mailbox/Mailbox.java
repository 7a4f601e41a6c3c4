package com.caltavel.mailbox;

import com.caltavel.mailbox.event.MailboxEvent;
import com.caltavel.mailbox.event.MailboxListener;
import com.caltavel.message.Message;

/**
 * The Mailbox interface
 */
public interface Mailbox
{
    /**
     * The "inbox" constant
     */
	public static final String INBOX = "inbox";

    /**
     * The "outbox" constant
     */
	public static final String OUTBOX = "outbox";

    /**
     * The "sentbox" constant
     */
	public static final String SENTBOX = "sentbox";

    /**
     * Set the ID of this mailbox
     * @param id
     */
    public void setID(String id);


    /**
     * Return the ID of this mailbox
     * @return
     */
    public String getID();

    /**
     * Return the mailbox type
     * @return
     */
    public  String getType();

    /**
     * Add a message to the mailbox
     * @param msg
     */
    public  void addMsg(Message msg);

    /**
     * Remove a message from the mailbox
     * @param msg
     * @return
     */
    public  boolean removeMsg(Message msg);

    /**
     * Remove a message from the mailbox
     * @param id
     * @return
     */
    public  boolean removeMsg(String id);

    /**
     * Remove a message from the mailbox
     * @param index
     * @return
     */
    public  Message removeMsg(int index);

    /**
     * Return a message stored in the mailbox
     * @param index the index of the message
     * @return
     */
    public  Message getMsg(int index);

    /**
     * Return a message stored in the mailbox
     * @param id the ID of the message
     * @return
     */
    public  Message getMsg(String id);

    /**
     * Return a list of messages in the mailbox
     * @return a list of messages
     */
    public  Message[] getMsgs();

    /**
     * Indicates if the mailbox is empty
     * @return
     */
    public  boolean isEmpty();

    /**
     * Indicates the size of the mailbox
     * @return
     */
    public  int size();

    /**
     * Clear all messages in the mailbox
     */
    public  void clear();

    /**
     * Close the mailbox file
     */
    public  void close();

    /**
     * Called to fire a mailboxEvent
     */
    public  void fireMailboxEvent(MailboxEvent event);

    /**
     * Register a mailboxListener
     * @param listener
     */
    public  void addMailboxListener(MailboxListener listener);

    /**
     * Unregister the mailboxListener
     * @param listener
     */
    public  void removeMailboxListener(MailboxListener listener);
}
