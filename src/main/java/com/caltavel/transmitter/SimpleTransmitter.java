package com.caltavel.transmitter;

import com.caltavel.comm.Comm;
import com.caltavel.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Hands each message to the comm's sendMsg, one at a time and in order, on its own thread, and
 * reports "SUCCESS" when the comm delivered it to every recipient, else "FAILED". transmitMsg
 * returns at once; the outcome arrives later on the transmitter's thread.
 */
class SimpleTransmitter implements Transmitter {

	private static Logger LOG = Logger.getLogger(SimpleTransmitter.class);

	private String id;
	private Comm comm;
	private List listeners = new ArrayList();
	private ThreadPoolExecutor executor;


	SimpleTransmitter(String id, Comm comm) {
		this.id = id;
		this.comm = comm;
		// one thread at most, which ends when it has been idle for a minute
		executor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue(), r -> {
			Thread t = new Thread(r, "Transmitter " + getName());
			t.setDaemon(true);
			return t;
		});
	}


	public String getName() {
		return id == null ? "SIMPLE" : id;
	}


	public void transmitMsg(final Message msg) {
		executor.execute(() -> {
			boolean sent = false;
			try {
				sent = comm.sendMsg(msg);
			} catch (Exception e) {
				LOG.error("Unable to send the message [id=" + msg.getHeader().getMessageID() + "]", e);
			}
			fireTransmitEvent(new TransmitEvent(this, sent ? "SUCCESS" : "FAILED", id, msg.getHeader().getMessageID()));
		});
	}


	public synchronized void subscribeToTransmitEvents(TransmitEventListener listener) {
		listeners.add(listener);
	}


	public synchronized void unsubscribeToTransmitEvents(TransmitEventListener listener) {
		listeners.remove(listener);
	}


	protected void fireTransmitEvent(TransmitEvent e) {
		Object[] targets;
		synchronized (this) {
			targets = listeners.toArray();
		}
		for (int i = 0; i < targets.length; i++) {
			((TransmitEventListener)targets[i]).transmitCallback(e);
		}
	}

}
