package com.caltavel.components.pmfw;

import com.caltavel.components.pmfw.event.FileChangeEvent;
import com.caltavel.components.pmfw.event.FileChangeListener;
import com.caltavel.concept.Concept;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This base class is the the watch list which
 * is used by the PoorMansFileWatcher thread. It
 * is a helper class that helps the 
 * <code>PoorMansFileWatcher</code> 
 * know what nodes to watch
 * 
 */
public abstract class ConceptWatchList {
	/**
	 * This is the list of <code>FileChangeListener</code>
	 * listeners that get notified of any changes
	 * that occur to the <code>Concept</code>
	 * s in the watch list.
	 */
	protected List listeners = new ArrayList(1);

	/**
	 * Subclasses should implement this method to tell
	 * the <code>PoorMansFileWatcher</code> if there is 
	 * another node to look at.
	 *  
	 * @return true if there is another node to retrieve, else false.
	 */
	public abstract boolean hasNext();
	
	/**
	 * Implement this method to return the next node
	 * to which the <code>PoorMansFileWatcher</code>
	 * needs to look at.
	 *  
	 * @return the next node to monitor.
	 */
	public abstract Concept getNext();
	
	public abstract void add(Concept n);
	
	/**
	 * Subclasses remove the entry at the current position, which is the one last returned by
	 * getNext.
	 */
	public abstract void remove();

	public abstract void remove(Concept n);
	
	public abstract void remove(int index);
	
	public abstract void remove(String id);

	public abstract int size();
	
	public void addFileChangeListener(FileChangeListener l) {
		listeners.add(l);
	}
	
	/**
	 * Only the first equal registration is removed, so a listener added twice stays registered
	 * once.
	 */
	public void removeFileChangeListener(FileChangeListener l) {
		listeners.remove(l);
	}
	
	public void notifyFileChangeListeners(int type, Concept c, File f) {
		// This list is the source of the event.
		fireFileChangeEvent(new FileChangeEvent(this,type,c,f));
	}
	
	public void fireFileChangeEvent(FileChangeEvent e) {
		// The size is read once before the loop. Listeners run in registration order on the
		// caller's thread, and an exception from one skips the rest.
		int size = listeners.size();
		FileChangeListener l;
		for(int ii = 0; ii < size; ++ii) {
			l = (FileChangeListener) listeners.get(ii);
			l.fileChangeEvent(e);
		}
	}
}
