package com.caltavel.mailbox;

import com.caltavel.message.Message;
import com.caltavel.message.MessageQueueImpl;
import com.caltavel.message.event.MessageEvent;
import com.caltavel.message.event.MessageListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Message queue that notifies listeners, keyed by message type, when messages are added, received
 * and removed.
 */
public class MailboxMsgQueue extends MessageQueueImpl
{
	private static Logger LOG = Logger.getLogger(MailboxMsgQueue.class);

	private static String ANY_MSG = "ANY_MSG";

	/**
	 * Only the map is synchronized; the per-type lists are plain ArrayLists.
	 */
	private Map listenerMap = Collections.synchronizedMap(new HashMap(1));

	private MessageEventThread messageEventThread;

	public MailboxMsgQueue()
	{}

	/**
	 * @see com.caltavel.message.MessageQueueImpl#putMsg(com.caltavel.message.Message)
	 */
	public void putMsg(Message message)
	{
		super.putMsg(message);
		// The added event fires on the caller's thread, right after the message is queued.
		fireMessageAddedEvent(new MessageEvent(this, message));
	}

	public void addMessageListener(String type, MessageListener listener)
	{
		// A null type registers the listener for every message, under the ANY_MSG key.
		type = type == null ? ANY_MSG : type;
		List listeners = (List)listenerMap.get(type);
		if (listeners == null)
		{
			listeners = new ArrayList();
			listenerMap.put(type, listeners);
		}
		listeners.add(listener);
	}

	public void removeMessageListener(String type, MessageListener listener)
	{
		type = type == null ? ANY_MSG : type;
		List listeners = (List)listenerMap.get(type);
		if (listeners != null)
		{
			listeners.remove(listener);
		}
	}

	protected void fireMessageReceivedEvent(MessageEvent event)
	{
		// Type-specific listeners are called first, then the ANY_MSG listeners.
		fireMessageEvent((List)listenerMap.get(event.getType()), event, 0);
		fireMessageEvent((List)listenerMap.get(ANY_MSG), event, 0);
	}

	protected void fireMessageRemovedEvent(MessageEvent event)
	{
		fireMessageEvent((List)listenerMap.get(event.getType()), event, 1);
		fireMessageEvent((List)listenerMap.get(ANY_MSG), event, 1);
	}

	protected void fireMessageAddedEvent(MessageEvent event)
	{
		fireMessageEvent((List)listenerMap.get(event.getType()), event, 2);
		fireMessageEvent((List)listenerMap.get(ANY_MSG), event, 2);
	}

	/**
	 * type selects the callback: 0 received, 1 removed, 2 added; any other value calls nothing.
	 * The listeners are called from a copy, so one added or removed during dispatch does not
	 * change this round.
	 */
	protected void fireMessageEvent(List listeners, MessageEvent event, int type)
	{
		if (listeners != null)
		{
			listeners = new ArrayList(listeners);
			MessageListener listener;
			int last = listeners.size();
			for (int i = 0; i < last; i++)
			{
				listener = (MessageListener)listeners.get(i);
				if (type == 0)
				{
					listener.messageReceived(event);
				}
				else if (type == 1)
				{
					listener.messageRemoved(event);
				}
				else if (type == 2)
				{
					listener.messageAdded(event);
				}
			}
		}
	}

	//	start event generation thread
	public void start()
	{
		// Only one event thread is created; calling start again while it runs does nothing.
		if (messageEventThread == null)
		{
			messageEventThread = new MessageEventThread();
			messageEventThread.start();
		}
	}

	//	stop event generation thread
	public void stop()
	{
		// The thread ends only after its current sleep or drain completes.
		messageEventThread.halt();
		messageEventThread = null;
	}

	/**
	 * This thread will wait for messages and notify any
	 * listeners that a message has been posted. This thread will
	 * consume messages from the queue as well.
	 */
	class MessageEventThread extends Thread
	{
		private boolean halt = false;

		public MessageEventThread()
		{
			super("Message Event Thread");
		}

		public void halt()
		{
			this.halt = true;
		}

		public void run()
		{
			int lastSize = 0;
			while (!halt)
			{
				try
				{
					sleep(1000);
					// Drains once messages have waited across a one-second poll, even if more keep
					// arriving. For example, three messages arriving together are first seen as 3
					// against lastSize 0. They are drained at the next poll, with any that came
					// meanwhile, taking about 250 ms each.
					if ((getLength() > 0) && (lastSize > 0))
					{
						while (getLength() > 0)
						{
							sleep(250);
							Message msg = getMsg();
							LOG.debug("Notifying Message Queue Event Listeners [msg-id=" + msg.getHeader().getMessageID() + "]");
							//Generate the Received event
							fireMessageReceivedEvent(new MessageEvent(MailboxMsgQueue.this, msg));
							//Generate the removed event
							fireMessageRemovedEvent(new MessageEvent(MailboxMsgQueue.this, msg));
						}
					}
					lastSize = getLength();
				}
				catch (Exception e)
				{
					// Errors are logged and polling continues; the thread is never stopped by a
					// failing listener.
					LOG.error("", e);
				}
			}
		}
	}

}
