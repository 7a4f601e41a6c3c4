package com.caltavel.comm;

import com.caltavel.comm.event.CommEventListener;
import com.caltavel.message.Message;
import com.caltavel.message.MessageQueue;

/**
 * A way to send messages: JXTA between peers, or e-mail.
 */
public interface Comm {

	public void start();

	/**
	 * Sends the message to each of its header's recipients.
	 * @return true when every recipient got it
	 */
	public boolean sendMsg(Message msg);

	/**
	 * Registers a queue that receives every incoming message.
	 */
	public void addMessageQueue(MessageQueue queue);

	public void addCommEventListener(CommEventListener listener);

}
