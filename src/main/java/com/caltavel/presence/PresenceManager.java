/*
 * Keeps a map of present peers and tells registered listeners when it changes. The map is filled
 * from a PeerPresence at construction, and this object then registers as its presence listener.
 * Removal, change and bulk-add callbacks each start a worker thread (Remove, Change, BulkAdd) that
 * updates the map, sets the matching Person's presence through DataAccess when there is one, and
 * fires a PresenceEvent. Every lookup by ID goes through getMapEntryFor, which scans the whole
 * map.
 */
package com.caltavel.presence;

import com.cluck.jxta.presence.PeerPresence;
import com.cluck.jxta.presence.PresenceData;
import com.cluck.jxta.presence.PresenceListener;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.presence.event.PresenceEvent;
import com.caltavel.user.Person;
import com.caltavel.util.Env;
import com.caltavel.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 
 * <p>
 * Tracks the presence of peers and notifies presence listeners about changes.
 *
 */
public class PresenceManager implements PresenceListener {
	private static transient Logger LOG = Logger.getLogger(PresenceManager.class);
	
	/**
	 * getOnlineUsers clears and refills this same list on every call, so a list returned earlier
	 * changes when the method is called again.
	 */
	private ArrayList onlineUsers = new ArrayList(1);
	private ArrayList onlineUsersData = new ArrayList(1);
	/**
	 * Holds com.caltavel.presence.event.PresenceListener objects, not the JXTA listener type this
	 * class implements.
	 */
	private ArrayList listeners = new ArrayList(1);
	/**
	 * putPresenceData and BulkAdd key entries by the PresenceData's e-mail; the constructors copy
	 * entries with whatever keys the PeerPresence maps use.
	 */
	private Map peerPresenceMap;
	private PeerPresence peerPresence;
	private DataAccess da;
	
	/**
	 * Peer-group peers are copied before local peers, so on a duplicate key the local peer's data
	 * is kept. The listener is registered only after the map is filled.
	 */
	public PresenceManager(DataAccess da, PeerPresence peerPresence) {
		// The worker threads read and change the map at once; it rejects null keys and values.
		peerPresenceMap = new ConcurrentHashMap();
		if(peerPresence != null) {
			peerPresenceMap.putAll(peerPresence.getPeerGroupPeers());
			peerPresenceMap.putAll(peerPresence.getLocalPeers());
			peerPresence.addPresenceListener(this);
		}
		this.peerPresence = peerPresence;
		this.da = da;
	}
	
	/**
	 * da is left null here, so setUserPresence always returns false for this instance.
	 */
	public PresenceManager(PeerPresence peerPresence) {
		if(peerPresence != null) {
			peerPresenceMap = new ConcurrentHashMap(peerPresence.peerGroupPeers());
			peerPresence.addPresenceListener(this);
		}
		this.peerPresence = peerPresence;
	}

	public List getOnlineUsers() {
		onlineUsers.clear();
		onlineUsers.addAll(peerPresenceMap.keySet()); 
	    return onlineUsers;
	}
	
	public List getOnlineUsersData() {
		onlineUsersData.clear();
		onlineUsersData.addAll(peerPresenceMap.values()); 
	    return onlineUsersData;
	}
	
	public List getOfflineUsers() {
		return null;
	}
	
	/**
	 * The local user's public ID is read from the Env property; isOnline compares the status with
	 * "Online" case-sensitively.
	 */
	public boolean isLocalUserOnline() {
		return isOnline(Env.get("com.caltavel.user.public.id"));
	}
	
	/**
	 * Does nothing when the local user has no entry; otherwise it changes the stored object's
	 * status in place and then announces it.
	 */
	public void setLocalPresence(String presence) {
		PresenceData pd = getPresenceDataFor(Env.get("com.caltavel.user.public.id"));
		if(pd != null) {
			pd.setStatus(presence);
			peerPresence.announcePresence(pd);
		}
	}
	
	/**
	 * The given ID matches when it equals either the local entry's ID or its e-mail.
	 */
	public boolean isLocalPresence(String id) {
		PresenceData pd = getPresenceDataFor(Env.get("com.caltavel.user.public.id"));
		if(pd == null) {
			return false;
		}
		
		return pd.getID().equals(id) || pd.getEmail().equals(id);
	}
	
	/**
	 * Runs on the caller's thread and always overwrites any entry with the same e-mail before
	 * firing ADD.
	 */
	public void add(PresenceData presenceData) {
		putPresenceData(presenceData);
		firePresenceEvent(new PresenceEvent(this, presenceData, PresenceEvent.ADD));
	}
	
	private void putPresenceData(PresenceData presenceData) {
		this.peerPresenceMap.put(presenceData.getEmail(), presenceData);
	}
	
	public PresenceData getOnlineUsersPresenceData(String id) {
		return getPresenceDataFor(id);
	}
	
	public boolean isOnline(String id) {
		return getStatus(id).equals("Online");		
	}
	
	/**
	 * Returns "Offline" for an ID with no entry, so unknown peers read as offline.
	 */
	public String getStatus(String id) {
		PresenceData pd = getPresenceDataFor(id);
		if(pd != null) {
			return pd.getStatus();
		}
		return "Offline";
	}
	
	// a public ID is looked up by map key, any other ID by the PresenceData's ID
	private Map.Entry getMapEntryFor(String id) {
		
		// Decides whether id is compared with map keys or with each PresenceData's ID; the first
		// match wins.
		boolean isPublicID = Utilities.isPublicID(id);
		
		// ConcurrentHashMap iteration is weakly consistent, so scanning while worker threads
		// change the map throws no ConcurrentModificationException.
		Set entrySet = peerPresenceMap.entrySet();
		Iterator itr = entrySet.iterator();
		
		Map.Entry entry = null;
		
		while(itr.hasNext()) {
			entry = (Map.Entry)itr.next();
			if(isPublicID) {
				if(entry.getKey().equals(id)) {
					return entry;
				}
			} else {
				PresenceData pd = (PresenceData)entry.getValue();
				if(pd.getID().equals(id)) {
					return entry;
				}
			}
		}
		return null;
	}
	
	private PresenceData getPresenceDataFor(String id) {
		PresenceData pd = null;
		Map.Entry entry = getMapEntryFor(id);
		if(entry != null) {
			pd = (PresenceData)entry.getValue();
		}
		return pd;
	}
	
	private void removePresenceDataFor(String id) {
		Map.Entry entry = getMapEntryFor(id);
		if(entry != null) {
			// Removes by the entry's own key, so a lookup by non-public ID still removes the right
			// entry.
			peerPresenceMap.remove(entry.getKey());
		}
	}
	
	protected boolean setUserPresence(String id, String presence) {
		
		// Returns false when DataAccess has no such user, or there is no DataAccess (the
		// one-argument constructor). Add relies on this to skip updateUserInfo.
		Person p = da == null ? null : (Person)da.select().user(id);
		if(p != null) {
			p.setPresence(presence);
			return true;
		}
		return false;
	}
	
	// subclasses should update information in the user. 
	protected void updateUserInfo(PresenceData presenceData) {
	}
	
	public void addPresenceListener(com.caltavel.presence.event.PresenceListener listener) {
		listeners.add(listener);
	}
	
	public void removePresenceListener(com.caltavel.presence.event.PresenceListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Listeners run one after another on the calling thread, which for callbacks is a worker
	 * thread.
	 */
	public void firePresenceEvent(PresenceEvent event) {
		if(listeners == null) {
			return;
		}
		
		int size = listeners.size();
		for(int i=0; i<size; i++) {
			com.caltavel.presence.event.PresenceListener listener = (com.caltavel.presence.event.PresenceListener)listeners.get(i);
			listener.presenceEvent(event);
		}
	}
	
	// ==========================================================================
	
	class Add extends Thread {
		
		PresenceData presenceData;
		String id;
		
		Add(PresenceData presenceData) {
			this.presenceData = presenceData;
			this.id = presenceData.getEmail();
		}
		
		public void run() {
			PresenceData pd  = getPresenceDataFor(id);
			// Replaces stored data only when id has an '@' after its first character and the
			// stored e-mail contains '@'; for example "a@b" replaces, "@b" keeps the old data.
			if(pd == null) {
				// put the new PresenceData
				putPresenceData(presenceData);
			} else {
				// it must be a change
				// so only update the PresenceData, if
				// it has more information than the PresenceData 
				// that was already stored.
				if(id.indexOf('@') > 0) {
					// replace the data here also
					pd  = getPresenceDataFor(id);
					if(pd.getEmail().indexOf('@') != -1) {
						putPresenceData(presenceData);
					}
				}
			}
			
			
			// updateUserInfo runs only when DataAccess found a Person for the ID.
			if(PresenceManager.this.setUserPresence(presenceData.getID(), presenceData.getStatus())) {
				PresenceManager.this.updateUserInfo(presenceData);
			}
			// ADD is fired even when the stored data was kept.
			firePresenceEvent(new PresenceEvent(PresenceManager.this, presenceData, PresenceEvent.ADD));
		}
	}
	
	// ==========================================================================
	
	class Remove extends Thread {
		
		PresenceData presenceData;
		String id;
		
		Remove(PresenceData presenceData) {
			this.presenceData = presenceData;
			// The caller's PresenceData is marked "Offline" before the thread starts, so listeners
			// see that status.
			this.presenceData.setStatus("Offline");
			this.id = presenceData.getEmail();
		}
		
		public void run() {
			PresenceData pd = getPresenceDataFor(id);
			if(pd != null) {
				// remove it here
				removePresenceDataFor(id);
			}
			// we don't want to update user info here since it might have been offline
			PresenceManager.this.setUserPresence(presenceData.getID(), "Offline");
			firePresenceEvent(new PresenceEvent(PresenceManager.this, presenceData, PresenceEvent.REMOVE));
		}
	}
	
	// ==========================================================================
	
	class BulkAdd extends Thread {
		
		HashMap peers;
		/**
		 * Reset for each peer in the loop, so it only reflects the peer being handled.
		 */
		boolean fireEvent = false;
		
		BulkAdd(HashMap peers) {
			this.peers = peers;
		}
		
		public void run() {
			
			PresenceData pd  = null;
			Iterator iter = peers.values().iterator();
			while(iter.hasNext()) {
				
				PresenceData next = (PresenceData)iter.next();
				String id = next.getEmail();
				
				pd  = getPresenceDataFor(id);
				// Only peers with no existing entry fire BULK_ADD; known peers fire nothing even
				// if their data is replaced, though setUserPresence still runs for every peer.
				if(pd == null) {
					// put the new PresenceData
					fireEvent = true;
					peerPresenceMap.put(id, next);
				} else {
					// it must be a change
					// so only update the PresenceData, if
					// it has more information than the PresenceData 
					// that was already stored.
					fireEvent = false;
					if(id.indexOf('@') > 0) {
						// replace the data here also
						pd  = getPresenceDataFor(id);
						if(pd.getEmail().indexOf('@') != -1) {
							putPresenceData(next);
						}
					}
				}
				
				LOG.debug("======= PRESENCE BULK [id=" + next.getEmail() + "; name=" + next.getName() + ", fire-event=" + fireEvent + "] =======");
				setUserPresence(next.getID(), next.getStatus());
				if(fireEvent) {
					firePresenceEvent(new PresenceEvent(PresenceManager.this, next, PresenceEvent.BULK_ADD));
				}
			}
		}
	}
	
	// ==========================================================================
	
	class Change extends Thread {
		
		PresenceData presenceData;
		String id;
		boolean fireEvent = false;
		
		Change(PresenceData presenceData) {
			this.presenceData = presenceData;
			this.id = presenceData.getEmail();
		}
		
		public void run() {
			
			PresenceData pd  = getPresenceDataFor(id);
			// A change for a peer never added is logged and dropped: no map update, no DataAccess
			// update, no event.
			if(pd != null) {
				// only replace the stored PresenceData if the id is an e-mail address
				if(id.indexOf('@') > 0) {
					// replace the data here also
					fireEvent = true;
					putPresenceData(presenceData);
				}
			} else {
				// just log it, but don't add it 
				LOG.debug("======= PRESENCE CHANGED BUT IT WAS NEVER ADDED [" + presenceData.getEmail() + "] =======");
			}
			
			// DataAccess is updated only when the stored data was replaced, so both steps are
			// skipped together.
			if(fireEvent) {
				setUserPresence(presenceData.getID(), presenceData.getStatus());
				firePresenceEvent(new PresenceEvent(PresenceManager.this, presenceData, PresenceEvent.CHANGE));
			}
		}
	}
	
	/**
	 * Returns at once; the map updates and events happen later on the new thread.
	 */
	public void bulkPeerAdd(HashMap peers) {
		LOG.debug("======= BULK ADD =======");
		new BulkAdd(peers).start();
	}
	
	public void peerAdded(PresenceData presenceData) {
	}
	
	/**
	 * Each callback starts its own thread, so a Remove and a Change for the same peer may run in
	 * either order.
	 */
	public void peerRemoved(PresenceData presenceData) {
		LOG.debug("======= PRESENCE REMOVED [" + presenceData.getEmail() + "] =======");
		new Remove(presenceData).start();
	}
	
	public void peerPresenceChanged(PresenceData presenceData) {
		LOG.debug("======= PRESENCE CHANGED [" + presenceData.getEmail() + "] =======");
		new Change(presenceData).start();
	}
}
