package com.caltavel.components.pmfw;

import com.caltavel.concept.Concept;
import com.caltavel.dataaccess.DataAccess;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class is the watch list which
 * is used by the PoorMansFileWatcher thread. It
 * is a helper class that helps the 
 * <code>PoorMansFileWatcher</code> 
 * know what nodes to watch. These nodes will be stored
 * in a <code>List</code> together with their expiration time.
 * <p>This implementation also provides methods to load and save
 * the watched items to/from a file.
 * 
 */
public class DefaultWatchList extends ConceptWatchList {
	static private Logger LOG = Logger.getLogger(DefaultWatchList.class);
	public static final String PROPERTY_LIST_KEY = "watched-items";
	static final long serialVersionUID = 1;

	static final long localSerialVersionUID = 1; 
	
	/**
	 * This is the list of <code>WatchedNodeHolder</code>'s
	 * that get monitored by the thread.
	 */
	protected List conceptsToWatch;
	protected DataAccess da; 

	/**
	 * curIndex marks the entry last returned by getNext. size must match conceptsToWatch.size(),
	 * so every add and remove adjusts it.
	 */
	private int curIndex = 0;
	private int size = 0;
	
	/**
	 * Starts empty. Call loadFromFile to restore saved entries.
	 */
	public DefaultWatchList(DataAccess d) {
		da = d;
		conceptsToWatch = new ArrayList();
	}
	
	/**
	 * Checks whether this list has any
	 * <code>Concept</code> to watch.
	 *  
	 * @return true if there is another node to retrieve, else false.
	 */
	public boolean hasNext() {
		return !conceptsToWatch.isEmpty();
	}

	/**
	 * This function gets the next <code>Concept</code>
	 * from the list and returns it, wrapping around
	 * to the start at the end of the list.
	 *  
	 * @return the next node to monitor.
	 */
	public Concept getNext() {
		// Needs a non-empty list, otherwise get(0) throws. curIndex starts at 0, so with 3 entries
		// successive calls return indexes 1, 2, 0, 1, and so on.
		if(curIndex < size - 1) {
			++curIndex;
		} else {
			curIndex = 0;
		}
		WatchedNodeHolder h = (WatchedNodeHolder) conceptsToWatch.get(curIndex);
		return h.getNode();
	}

	/**
	 * This method will add the node to the 
	 * list to be watched. This method
	 * will remove the other holder objects
	 * from the watch queue if the nodes are equivalent
	 * so that there are no duplicate nodes in the list to be watched.
	 *  
	 * @param n the node to watch for changes.
	 */
	public void add(Concept n) {
		WatchedNodeHolder h = null;
		// indexOf compares through the holder's equals, so a Concept finds its holder.
		int index = indexOf(n);
		if(index > -1) {
			// An existing entry is moved to the end and keeps its holder. Only its expiry is
			// renewed, so a node never appears twice.
			h = (WatchedNodeHolder) conceptsToWatch.remove(index);
			--size;
		}
		if(h == null) {
			h = new WatchedNodeHolder(n,this.getExpiresTime());
		} else {
			h.setExpiresTime(this.getExpiresTime());
		}
		conceptsToWatch.add(h);
		++size;
	}
	
	/**
	 * Removes the current WatchedNodeHolder from
	 * the list and resets the current node pointer
	 * if there is a preceeding node to it.
	 *
	 */
	public void remove() {
		// Throws on an empty list. Stepping curIndex back makes the next getNext return the entry
		// after the removed one: with A B C and B current, removing B leaves A C, and getNext
		// returns C.
		if(conceptsToWatch.remove(curIndex) != null) {
			--size;
			if(curIndex > 0) --curIndex;
		}
	}
	
	/**
	 * Removes the first list entry that
	 * is equal to the given node.
	 * 
	 * @param n the node that should be removed from the list to be watched.
	 */
	public void remove(Concept n) {
		// indexOf compares through the holder's equals, so a Concept finds its holder. curIndex
		// steps back wherever the removed entry was.
		int index = indexOf(n);
		if(index > -1) {
			conceptsToWatch.remove(index);
			--size;
			if(curIndex > 0) --curIndex;
		}
	}
	
	/**
	 * The removes the entry
	 * from a given list position.
	 * 
	 * @param index the index of the node to remove from the list.
	 */
	public void remove(int index) {
		// Any exception, including an index out of range, is swallowed and nothing is removed.
		try {
			Concept n = ((WatchedNodeHolder) conceptsToWatch.get(index)).getNode();
			if(n != null) {
				this.remove(n);
			}
		} catch(Exception e) {
			/* Nothing to to here */
		}
	}
	
	/**
	 * This method will remove the first entry
	 * found for the given id.
	 * @param id the id of the object that should be removed	
	 */
	public void remove(String id) {
		try {
			// A -1 from indexOf reaches remove(int), which ignores it.
			int index = indexOf(id);
			this.remove(index);
		} catch(Exception e) {
			/* Nothing to to here */
		}
	}
	
	/**
	 * Get the size of the list that is squeued up to 
	 * be watched by the <code>PoorMansFileWatcher</code>.
	 * 
	 * @return the size of the queue.
	 */
	public int size() {
		return size;
	}

	/**
	 * Constructs the time which the object
	 * will be safe to delete and should not be
	 * checked for changes anymore.
	 * 
	 * @return the time which the object will expire.
	 */
	protected long getExpiresTime() {
		// Seven calendar days from now in the default time zone, rolling over month ends. For
		// example, the 28th plus 7 lands in the next month.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, 7);
		return cal.getTimeInMillis();
	}

	/**
	 * Checks if the list contains node
	 * that is equivalent to the given object or id. This
	 * method accepts one of the following:
	 * <code>WatchedNodeHolder</code>, <code>Concept</code>,
	 * <code>String</code>			
	 * 
	 * @param obj the object used in the comparision.
	 * @return the index of the item in the list, -1 if not found.
	 */
	protected int indexOf(Object obj) {
		// Uses the entry's equals, so obj may be a holder, a Concept or a String ID. Null gives
		// -1.
		Object o;
		int count = conceptsToWatch.size(); 
		for(int index = 0; index < count; ++index) {
			o = conceptsToWatch.get(index);
			if(o.equals(obj)) return index;
		}
		return -1;
	}

	/**
	 * This class is a container class used to hold the node
	 * that is to be watched and the expiration time so we can
	 * safely delete the node.
	 * 
	 */
	class WatchedNodeHolder {
		/**
		 * The time in the future that this node should be safe to be
		 * delete from the watch list.
		 */
		protected long timeExpires;
		
		/**
		 * The node which the we want to watch for changes.
		 */
		protected Concept watchedNode;
		
		public WatchedNodeHolder(Concept watchedNode, long timeExpires) {
			this.watchedNode = watchedNode;
			this.timeExpires = timeExpires;
		}
		
		public Concept getNode() {
			return watchedNode;
		}
		
		public void setNode(Concept n) {
			watchedNode = n;
		}
		
		public long getExpiresTime() {
			return this.timeExpires;
		}
		
		public void setExpiresTime(long time) {
			this.timeExpires = time;
		}
		
		/**
		 * Compares by watched node. A String is compared with the node's ID. The reverse
		 * comparison, such as concept.equals(holder), is not covered here.
		 */
		public boolean equals(Object obj) {
			if(obj instanceof WatchedNodeHolder) {
				WatchedNodeHolder o = (WatchedNodeHolder) obj;
				return (o.watchedNode.equals(watchedNode));
			}
			if(obj instanceof Concept) {
				Concept o = (Concept) obj;
				return (o.equals(watchedNode));
			}
			if(obj instanceof String) {
				String o = (String) obj;
				return (o.equals(watchedNode.getID()));
			}
			return false;
		}
	}
	
	/**
	 * This method writes the list of watched nodes
	 * to the property list of the given file. Each entry
	 * is a map holding the id of the node, its resolved
	 * document path and the expiration time as a long.
	 * 
	 * @param file the file backing the property list
	 */
	public void saveToFile(File file) {
		PropertyList plist = new PropertyList(file);
		// Iterates over a copy of the list. The stored list replaces any earlier value under
		// PROPERTY_LIST_KEY. loadFromFile reads only "id" and "expires".
		List clone = new ArrayList(conceptsToWatch);
		int size = clone.size();
		ArrayList conceptids = new ArrayList(size);
		WatchedNodeHolder h;
		Map m;
		for (int i = 0; i < size; i++) {
			h = (WatchedNodeHolder) clone.get(i);
			m = new HashMap();
			m.put("id", h.getNode().getID());
			m.put("path", Utilities.resolvePath(h.getNode().getDocumentPath()));
			m.put("expires", new Long(h.getExpiresTime()));
			conceptids.add(m);
		}
		plist.put(PROPERTY_LIST_KEY, conceptids);
	}
	
	/**
	 * This method reads the list of nodes to be monitored
	 * from the property list of the given file. Only
	 * entries that have not expired and whose node can
	 * still be found are added.
	 * The format is the same as <code>saveToFile</code>.
	 * 
	 * @param file the file backing the property list
	 */
	public void loadFromFile(File file) {
		PropertyList plist = new PropertyList(file);
		// A missing key gives an empty list.
		ArrayList conceptids = new ArrayList(plist.get(PROPERTY_LIST_KEY,new ArrayList()));
		int count = conceptids.size();
		long currentTime = Calendar.getInstance().getTimeInMillis();
		Map m;
		Concept n;
		for (int i = 0; i < count; i++) {
			m = (Map) conceptids.get(i);
			// Read as Number, so any stored numeric type works. A missing "expires" throws
			// NullPointerException. Entries expiring at or before now are dropped.
			long expires = ((Number) m.get("expires")).longValue();
			if (expires > currentTime) {
				String id = (String) m.get("id");
				n = da.select().concept(id);
				if (n != null) {
					WatchedNodeHolder h = new WatchedNodeHolder(n,expires);
					// Appended without a duplicate check and without going through add().
					conceptsToWatch.add(h);
				}
			}
		}
		// Resynced here because entries were added directly.
		size = conceptsToWatch.size();
	}
}
