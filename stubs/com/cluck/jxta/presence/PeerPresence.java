/*
 * Stand-in for com.cluck.jxta.presence.PeerPresence of a JXTA presence library that is not
 * served; written from its callers (presence/PresenceManager, Messaging, comm/JxtaComm).
 * It runs on the JXSE peer group that JxtaComm hands it: every peer sends its PresenceData on
 * one propagate pipe of the group at a fixed interval (the rendezvous carries it to the edges),
 * and a peer that has not been heard for the timeout, or that said goodbye, is removed.
 */
package com.cluck.jxta.presence;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.jxta.document.AdvertisementFactory;
import net.jxta.endpoint.Message;
import net.jxta.endpoint.MessageElement;
import net.jxta.endpoint.StringMessageElement;
import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroup;
import net.jxta.pipe.InputPipe;
import net.jxta.pipe.OutputPipe;
import net.jxta.pipe.PipeMsgEvent;
import net.jxta.pipe.PipeMsgListener;
import net.jxta.pipe.PipeService;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.rendezvous.RendezvousEvent;
import net.jxta.rendezvous.RendezvousListener;

import org.apache.log4j.Logger;

public class PeerPresence implements PipeMsgListener, RendezvousListener {

	private static Logger LOG = Logger.getLogger(PeerPresence.class);

	private static final String NAMESPACE = "caltavel";
	private static final String ALIVE = "alive";
	private static final String BYE = "bye";

	private List listeners = new ArrayList();
	/** e-mail to PresenceData of the other peers */
	private Map peers = new HashMap();
	/** e-mail to the time (ms) it was last heard */
	private Map lastHeard = new HashMap();
	private String presenceFile;
	private PresenceData local;

	private PeerGroup group;
	private InputPipe inputPipe;
	private OutputPipe outputPipe;
	private Timer timer;
	private long timeout;
	/** set while stopping: only the goodbye is sent */
	private boolean leaving;


	public PeerPresence() {
	}


	/**
	 * Names the file, written at login as "presence=" + PresenceData, that describes the local
	 * peer.
	 */
	public synchronized void setPresenceFile(String path) {
		this.presenceFile = path;
	}


	public synchronized Map getPeerGroupPeers() {
		return new HashMap(peers);
	}


	public Map peerGroupPeers() {
		return getPeerGroupPeers();
	}


	/**
	 * @return the local peer, keyed by its e-mail, once it is known
	 */
	public synchronized Map getLocalPeers() {
		Map map = new HashMap();
		if (group == null) {
			readPresenceFile();
		}
		if (local != null) {
			map.put(local.getEmail(), local);
		}
		return map;
	}


	public synchronized void addPresenceListener(PresenceListener listener) {
		listeners.add(listener);
	}


	/**
	 * Announces the local peer's data (its status, for one) when it is the local peer's.
	 */
	public void announcePresence(PresenceData presenceData) {
		synchronized (this) {
			if (local != null && !local.getEmail().equals(presenceData.getEmail())) {
				return;
			}
			local = presenceData;
		}
		send(ALIVE);
	}


	/**
	 * Starts announcing the local peer, every interval ms, and listening for the other peers.
	 * The local peer is the one of the presence file, else the one given.
	 */
	public void start(PeerGroup group, PresenceData otherwise, long interval, long timeout) throws IOException {
		PipeAdvertisement adv = (PipeAdvertisement)AdvertisementFactory.newAdvertisement(PipeAdvertisement.getAdvertisementType());
		adv.setPipeID(IDFactory.newPipeID(group.getPeerGroupID(), "com.caltavel.presence".getBytes("UTF-8")));
		adv.setType(PipeService.PropagateType);
		adv.setName("com.caltavel.presence");
		synchronized (this) {
			readPresenceFile();
			if (local == null || !local.getEmail().equals(otherwise.getEmail())) {
				local = otherwise;
			}
			local.setStatus("Online");
			this.group = group;
			this.timeout = timeout;
			leaving = false;
			inputPipe = group.getPipeService().createInputPipe(adv, this);
			outputPipe = group.getPipeService().createOutputPipe(adv, timeout);
			timer = new Timer("Presence " + local.getEmail(), true);
		}
		group.getRendezVousService().addListener(this);
		timer.schedule(new TimerTask() {
			public void run() {
				send(ALIVE);
				removeSilentPeers();
			}
		}, 0, interval);
	}


	/**
	 * Says goodbye to the other peers, stops, and reports every known peer as removed.
	 */
	public void stop() {
		synchronized (this) {
			if (group == null) {
				return;
			}
			leaving = true;
			timer.cancel();
		}
		send(BYE);
		try {
			// time for the goodbye to leave before the network stops
			Thread.sleep(250);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		group.getRendezVousService().removeListener(this);
		List gone;
		synchronized (this) {
			inputPipe.close();
			outputPipe.close();
			group = null;
			gone = new ArrayList(peers.values());
			peers.clear();
			lastHeard.clear();
		}
		for (int i = 0; i < gone.size(); i++) {
			firePeerRemoved((PresenceData)gone.get(i));
		}
	}


	/**
	 * A newly connected rendezvous or edge hears the local peer soon.
	 */
	public void rendezvousEvent(RendezvousEvent event) {
		if (event.getType() == RendezvousEvent.RDVCONNECT || event.getType() == RendezvousEvent.CLIENTCONNECT) {
			announceSoon();
		}
	}


	public void pipeMsgEvent(PipeMsgEvent event) {
		MessageElement presence = event.getMessage().getMessageElement(NAMESPACE, "presence");
		MessageElement state = event.getMessage().getMessageElement(NAMESPACE, "state");
		PresenceData data = presence == null ? null : PresenceData.parse(presence.toString());
		if (data == null || state == null) {
			return;
		}
		PresenceData known;
		synchronized (this) {
			if (group == null || data.getEmail().equals(local.getEmail())) {
				return;
			}
			if (BYE.equals(state.toString())) {
				lastHeard.remove(data.getEmail());
				known = (PresenceData)peers.remove(data.getEmail());
			} else {
				lastHeard.put(data.getEmail(), Long.valueOf(System.currentTimeMillis()));
				known = (PresenceData)peers.put(data.getEmail(), data);
			}
		}
		if (BYE.equals(state.toString())) {
			if (known != null) {
				firePeerRemoved(data);
			}
		} else if (known == null) {
			LOG.debug("Found peer " + data.getEmail());
			HashMap found = new HashMap();
			found.put(data.getEmail(), data);
			fireBulkPeerAdd(found);
			announceSoon();
		} else if (!String.valueOf(known.getStatus()).equals(data.getStatus())) {
			firePeerPresenceChanged(data);
		}
	}


	/**
	 * A newly connected peer hears the local peer without waiting for the next interval. The
	 * rendezvous drops what it propagates to a new edge for about a second, so this is repeated.
	 */
	private void announceSoon() {
		send(ALIVE);
		for (int delay = 500; delay <= 1500; delay += 500) {
			synchronized (this) {
				if (group == null || leaving) {
					return;
				}
				timer.schedule(new TimerTask() {
					public void run() {
						send(ALIVE);
					}
				}, delay);
			}
		}
	}


	private void removeSilentPeers() {
		List gone = new ArrayList();
		synchronized (this) {
			long now = System.currentTimeMillis();
			for (Iterator i = lastHeard.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry)i.next();
				if (now - ((Long)entry.getValue()).longValue() > timeout) {
					i.remove();
					gone.add(peers.remove(entry.getKey()));
				}
			}
		}
		for (int i = 0; i < gone.size(); i++) {
			LOG.debug("Lost peer " + ((PresenceData)gone.get(i)).getEmail());
			firePeerRemoved((PresenceData)gone.get(i));
		}
	}


	private void send(String state) {
		OutputPipe pipe;
		String data;
		synchronized (this) {
			if (group == null || (leaving && !BYE.equals(state))) {
				return;
			}
			pipe = outputPipe;
			data = local.toString();
		}
		Message msg = new Message();
		msg.addMessageElement(NAMESPACE, new StringMessageElement("presence", data, null));
		msg.addMessageElement(NAMESPACE, new StringMessageElement("state", state, null));
		try {
			pipe.send(msg);
		} catch (IOException e) {
			LOG.debug("Unable to announce the presence", e);
		}
	}


	private void readPresenceFile() {
		try {
			if (presenceFile != null && new File(presenceFile).isFile()) {
				String text = new String(Files.readAllBytes(new File(presenceFile).toPath())).trim();
				PresenceData data = PresenceData.parse(text.startsWith("presence=") ? text.substring(9) : text);
				if (data != null && (local == null || !local.getEmail().equals(data.getEmail()))) {
					local = data;
				}
			}
		} catch (IOException e) {
			LOG.warn("Unable to read the presence file " + presenceFile, e);
		}
	}


	private Object[] listeners() {
		synchronized (this) {
			return listeners.toArray();
		}
	}

	private void fireBulkPeerAdd(HashMap found) {
		Object[] targets = listeners();
		for (int i = 0; i < targets.length; i++) {
			((PresenceListener)targets[i]).bulkPeerAdd(new HashMap(found));
		}
	}

	private void firePeerRemoved(PresenceData data) {
		Object[] targets = listeners();
		for (int i = 0; i < targets.length; i++) {
			((PresenceListener)targets[i]).peerRemoved(data);
		}
	}

	private void firePeerPresenceChanged(PresenceData data) {
		Object[] targets = listeners();
		for (int i = 0; i < targets.length; i++) {
			((PresenceListener)targets[i]).peerPresenceChanged(data);
		}
	}

}
