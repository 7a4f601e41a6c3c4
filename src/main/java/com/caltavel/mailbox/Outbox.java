package com.caltavel.mailbox;

import com.caltavel.mailbox.event.MailboxEvent;
import com.caltavel.mailbox.event.MailboxListener;
import com.caltavel.message.Message;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * @see Mailbox
 *
 */
public class Outbox extends AbstractMailbox
{
	private static final long serialVersionUID = 1L;
	
	private static transient Logger LOG = Logger.getLogger(Outbox.class);

	/**
	 * The queue is used to keep track of the messages along with their
	 * send state.
	 */
	private transient List queue = new Vector();

	/**
	 * The queue is transient and rebuilt from the stored messages, with every token unsent. A
	 * reloaded outbox therefore sends again any message still in it.
	 */
	public Outbox()
	{
		allowDuplicateMsgs(false);
		this.addMailboxListener(new DupeMessageListener());
		loadQueue();
	}
	
	public Outbox(String id, String dir)
	{
		super(id, dir);
		allowDuplicateMsgs(false);
		this.addMailboxListener(new DupeMessageListener());
		loadQueue();
	}

	public String getType() 
	{
		return "outbox";
	}

	/**
	 * Add the message to the list and place a queue token into
	 * the queue object.
	 * @see com.caltavel.mailbox.Mailbox#addMsg(com.caltavel.message.Message)
	 */
	public synchronized void addMsg(Message message)
	{
		// The token is queued before the message is stored, so that an "Added" listener can send
		// it. A "Removed Dupe" event from storing drops the older token of the removed message and
		// keeps this one, even when both have the same id.
		queue.add(new QueueToken(message.getHeader().getMessageID()));
		LOG.debug("Storing Message - Queue Size: [" + queue.size()+"]");
		LOG.debug("Storing Message - Msg ID: [" + message.getHeader().getMessageID()+"]");	
		super.addMsg(message);
	}

	/**
	 * Marks the token as sent and sends the message
	 * with the token's message id.
	 * @param token
	 */
	protected synchronized void sendNextMessageUsingQueueToken(QueueToken token)
	{
		//Indicate that the message is in the process of being sent
		token.setMessageSent(true);
		//Find the message with the appropriate ID from the box
		Message msg = getMsg(token.getMessageID());
		//Send the message to the parent object.
		send(msg);
	}

	/**
	 * Fires a send event for the message; a null message
	 * is skipped and the next one is sent instead.
	 */
	public synchronized void send(Message msg)
	{
		if (msg != null)
		{
			fireMailboxEvent(new MailboxEvent(this, msg, "Send"));
		}
		else
		{
			LOG.warn("The message requesting to be send is null, it may have been a duplicate. The request was ignored.");
			// Moves on to the next unsent token, because the caller already marked this one sent.
			sendNext();
		}
	}

	/**
	 * This is reponsible to sending the next message
	 * in the queue. The order of delivery is determined
	 * by the order in which the messages were added
	 * to the queue.
	 * 
	 * Each message will be dispatched to registered listeners
	 * so that they can execute whatever action needed.
	 */
	public synchronized void sendNext()
	{
		if (!queue.isEmpty())
		{
			LOG.info("Messages left to be sent - Queue Size: " + queue.size());
			QueueToken token = null;
			// Picks the first unsent token in insertion order. token is reset to null on every
			// sent one, so null after the loop means all were sent. Tokens stay queued after
			// sending; only removeMsg drops them.
			for (int i = 0; i < queue.size(); i++)
			{
				token = (QueueToken)queue.get(i);
				LOG.info("Queue token has been sent: " + token.getMessageSent());
				if (!token.getMessageSent())
				{
					break;
				}
				else
				{
					token = null; //no tokens found
				}
			}

			if (token != null)
			{
				// The token is marked sent before its message is looked up. A missing message
				// makes send(null) call sendNext, which then skips this token instead of retrying
				// it.
				sendNextMessageUsingQueueToken(token);
			}
			else
			{
				//If all are queues have been sent, tell the parent
				fireMailboxEvent(new MailboxEvent(this, null, "Done"));
			}
		}
		else
		{
			LOG.info("All messages have been sent to the comm object - Queue Size:" + queue.size() + " Box Size:" + size());
			// An empty queue and a fully sent queue both end with a "Done" event that carries no
			// message.
			fireMailboxEvent(new MailboxEvent(this, null, "Done"));
		}
	}

	/**
	 * Remove the queue token from the queue.
	 * The queue is being used to keep track of the order
	 * in which messages are sent.
	 * @see com.caltavel.mailbox.Mailbox#removeMsg(java.lang.String)
	 */
	public synchronized boolean removeMsg(String id)
	{
		removeQueueToken(id);
		return super.removeMsg(id);
	}

	/**
	 * Remove the queue token from the queue.
	 * The queue is being used to keep track of the order
	 * in which messages are sent.
	 * @see com.caltavel.mailbox.Mailbox#removeMsg(int)
	 */
	public synchronized Message removeMsg(int index)
	{
		// Relies on queue position index holding the token of box message index.
		queue.remove(index);
		return super.removeMsg(index);
	}

	/**
	 * Remove the queue token from the queue.
	 * The queue is being used to keep track of the order
	 * in which messages are sent.
	 * @see com.caltavel.mailbox.Mailbox#removeMsg(com.caltavel.message.Message)
	 */
	public synchronized boolean removeMsg(Message message)
	{
		removeQueueToken(message.getHeader().getMessageID());
		return super.removeMsg(message);
	}

	public synchronized void loadQueue()
	{
		Message msgs[] = getMsgs();
		for (int i = 0; i < msgs.length; i++)
		{
			QueueToken token = new QueueToken(msgs[i].getHeader().getMessageID());
			if(!queue.contains(token))
			{
				queue.add(token);
			}
		}
	}

	/**
	 * Remove the queue token associated with the message id.
	 * @param msgid
	 */
	protected synchronized void removeQueueToken(String msgid)
	{
		LOG.info("removeMsg queue size before:" + queue.size());
		Iterator itr = queue.iterator();
		QueueToken token = null;
		while (itr.hasNext())
		{
			token = (QueueToken)itr.next();
			// QueueToken.equals compares its id with the argument, so a token matches a plain
			// message-id String. All matching tokens are removed.
			if (token.equals(msgid))
			{
				itr.remove();
			}
		}
		LOG.info("removeMsg queue size after:" + queue.size());
	}

	/**
	 * Remove the queue token from the queue object.
	 * @param token
	 */
	protected synchronized void removeQueueToken(QueueToken token)
	{
		queue.remove(token);
	}

	/**
	 * Queue tokens are placed in the queue list to keep track
	 * of the order in which messages were added.
	 *
	 */
	class QueueToken
	{
		private String msgid;
		boolean sent = false;

		public QueueToken(String msgid)
		{
			this.msgid = msgid;
		}

		public String getMessageID()
		{
			return msgid;
		}

		public void setMessageSent(boolean sent)
		{
			this.sent = sent;
		}

		public boolean getMessageSent()
		{
			return sent;
		}

		public String toString()
		{
			return msgid;
		}

		/**
		 * Equal to any object equal to msgid, i.e. a message-id String; the sent state is ignored.
		 */
		public boolean equals(Object obj)
		{
			return this.msgid.equals(obj);
		}
	}

	/**
	 * Removes the queue token of a message removed as a duplicate: the first one with its id. The
	 * last token, that of the message being added, stays.
	 *
	 */
	class DupeMessageListener implements MailboxListener
	{
		public void mailboxEvent(MailboxEvent event)
		{
			String type = event.getType();
			// Keeps the send queue in step when the box discards a duplicate message.
			if(type.equals("Removed Dupe"))
			{
				String msgid = event.getMessage().getHeader().getMessageID();
				for (int i = 0; i < queue.size() - 1; i++)
				{
					if (queue.get(i).equals(msgid))
					{
						queue.remove(i);
						break;
					}
				}
			}
		}
	}
}
