package com.caltavel.components.pmfw;

import com.caltavel.components.pmfw.event.FileChangeEvent;
import com.caltavel.concept.Concept;
import com.caltavel.util.PropertyList;
import com.caltavel.util.Utilities;

import java.io.File;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * This class looks for changes on the file system
 * for the nodes given to it by its watch list
 * and notifies the list's listeners of what it finds
 * on disk. Does not magically discover stuff off
 * the file system.
 *
 */
public class PoorMansFileWatcher extends Thread {
	static private Logger LOG = Logger.getLogger(PoorMansFileWatcher.class);

	/**
	 * Static, so it is shared by every watcher. Each constructor replaces it, and the last one
	 * built wins.
	 */
	protected static PropertyList fileSignatures; // unique storage key is the node ID
	
	/**
	 * This is the list of files that we check
	 * to see to see if there is any changes.
	 */
	protected ConceptWatchList watchedNodeList;
	
	/**
	 * Flag what tells us that it is time to 
	 * halt this thread and die gracefully.
	 */
	protected boolean halt = false;
	
	/**
	 * Interval in milliseconds on when it is time 
	 * to wake up and check for some file system action.
	 */
	protected int sleepTime;
	
	/**
	 * The amount of time we should sleep in
	 * between checks of the watchlist. If
	 * there are no items to watch, we will
	 * want to wait a little bit longer.
	 */
	protected int idleSleepTime = 5000;

	/**
	 * Constructs a filewatcher for use with
	 * concepts. The <code>watchedNodeList</code>
	 * and default sleep time is set.
	 * 
	 * @param watchedNodeList the list for each watched nodes.
	 * @param signatures the stored file signatures.
	 */
	public PoorMansFileWatcher(ConceptWatchList watchedNodeList, PropertyList signatures) {
		this(watchedNodeList, 5000, signatures);
	}
	
	/**
	 * Constructs a filewatcher object for 
	 * use with the system. It watches the
	 * nodes of the given list.
	 * 
	 * @param watchedNodeList the list for each watched nodes.
	 * @param sleepPeriod the amount of time that we should sleep in milliseconds until 
	 * 		we wake up to check for file system activity.
	 * @param signatures the stored file signatures.
	 */
	public PoorMansFileWatcher(ConceptWatchList watchedNodeList, int sleepPeriod, PropertyList signatures) {
			sleepTime = sleepPeriod;
    		this.watchedNodeList = watchedNodeList;
			fileSignatures = signatures;
    		// Lowest priority, to stay behind other work.
    		setPriority(Thread.MIN_PRIORITY);
    		setName("PMFW Thread");
	}

	/**
	 * Allows resetting of the amount of time that
	 * we should sleep in between wake ups for
	 * checking the file system. The given
	 * parameter is in milliseconds.
	 *
	 * @param sleepPeriod the amount of time that we should sleep in milliseconds until 
	 * 		we wake up to check for file system activity.
	 */
	public void setSleepPeriod(int sleepPeriod) {
		sleepTime = sleepPeriod;
	}
	
	/**
	 * This method will set a flag inside this
	 * class that will allow the thread
	 * to die gracefully.
	 */
	public void halt() {
		// The loop checks the flag once per pass, so the thread stops only after its current sleep
		// ends.
		halt = true;
	}
	
	/**
	 * Simple method to return the list that
	 * is being watched for changes
	 * 
	 * @return the list used to observe file changes.
	 */
	public ConceptWatchList getWatchedList() {
		return watchedNodeList;
	}
	
	/**
	 * Resets the list that is to be
	 * watched by the file system watcher.
	 * 
	 * @param watchedNodeList the list for nodes that will be observed
	 */
	public void setWatchedList(ConceptWatchList watchedNodeList) {
		this.watchedNodeList = watchedNodeList;
	}
	
	/**
	 * This is the main part of this class. On each wake up it
	 * takes the next node of the watch list and checks whether
	 * its file is missing, whether a file changed since the node
	 * was modified (by comparing file signatures), or whether the
	 * number of children of a directory changed.
	 */
	public void run() {
		try {
			// The thread sleeps before the first check.
			int runSleepTime = sleepTime;
    		LOG.info("--------- STARTED " + getName() + " ---------");
	    	while(!halt) {
				try {
					// Interruption is swallowed, so an interrupt only cuts the current sleep
					// short.
					this.sleep(runSleepTime);
				} catch(Exception e) {
					/* just swallow that exception */
				}

				// For a GlobalWatchList this may rebuild the list first.
				if(watchedNodeList.hasNext()) {
					// One node is checked per wake-up. For example, 100 nodes at 5000 ms take
					// about 500 s for a full round.
					runSleepTime = sleepTime;
					Concept concept = watchedNodeList.getNext();
					if(concept != null) {
						String path = concept.getDocumentPath();
				    	// A null file means the path did not resolve, and the node is skipped.
				    	File file = Utilities.resolveLink(path);
				    	if(file != null) {
				    		if(!file.exists()) {
								// resource missing
								sendNotification(FileChangeEvent.MISSING_FILE, concept, file);
				    		} else {
								long modified = file.lastModified();
								file.length();
		    					// Only a file newer than the node's modified date is examined.
		    					// Otherwise nothing is sent.
		    					if(concept.getModifiedDate() < modified) {
		    						// plain file node
		    						if (concept.getType() == 1002) {
		    							// The stored signature defaults to empty. If signing
		    							// fails, the new one stays empty too, and two empties
		    							// count as unchanged.
		    							byte[] storedFileSignature = fileSignatures.getData(concept.getID(),new byte[0]);
		    							byte[] fileSignature = new byte[0];
		    							try {
		    								fileSignature = Utilities.signature(file);
		    							} catch (Exception x) {
		    								x.printStackTrace();
		    							}
		    							if (!Arrays.equals(storedFileSignature, fileSignature)) {
			    							// Stored before notifying so the next pass compares
			    							// against it. While the file stays newer than the
			    							// node, each pass re-signs it and reports 6 until the
			    							// node's date is updated.
			    							fileSignatures.putData(concept.getID(), fileSignature);
					    		    		// resource changed
					    		    		sendNotification(FileChangeEvent.MODIFIED_FILE, concept, file);
			    	        			} else {
					    		    		// resource unchanged
					    		    		sendNotification(FileChangeEvent.FILE_MODIFIED_DATE_CHANGED, concept, file);			    								
		    							}
		    						} else {
								    	if(file.isDirectory()) {
								    		// The child count is compared with getSize. A folder that
								    		// cannot be listed gives null and is skipped.
								    		String[] children = file.list();
								    		if(children != null && concept.getSize() != children.length) {
					    			    		// children changed
					    			    		sendNotification(FileChangeEvent.DIR_CONTENT_CHG, concept, file);
								    		}
								    	}
		    						}
		    					}
				    	    }
				    	}
					}
				} else {
					runSleepTime = idleSleepTime;
				}
	    	}
		} catch(Throwable t) {
			// Any Throwable ends the thread and is only printed.
			t.printStackTrace();
		}
	}

	/**
	 * Notifies the watch list's listeners on a separate thread.
	 * 
	 * @param type the type of the change
	 * @param concept the node that was checked
	 * @param file the file of the node
	 */
	protected void sendNotification(int type, Concept concept, File file) {
		(new Notify(type,concept,file)).start();
	}
	
	/**
	 * Each notification gets its own new thread, so listeners run alongside the watcher and events
	 * may arrive out of order.
	 */
	class Notify extends Thread {
		int type;
		Concept concept;
		File file;
		
		public Notify(int type, Concept concept, File file) {
			this.type = type;
			this.concept = concept;
			this.file = file;
		}
		
		public void run() {
			// The watcher's list is read when this thread runs, so setWatchedList in between
			// redirects the event.
			watchedNodeList.notifyFileChangeListeners(type, concept, file);
		}
	}
}
