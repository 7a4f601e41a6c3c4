package com.caltavel.components.pmfw;

import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.dataaccess.DataAccess;

import java.util.List;
import java.util.Vector;

/**
 * This class is a <code>ConceptWatchList</code>
 * that watches all documents which have a local
 * document path and are not in the trash.
 * 
 */
public class GlobalWatchList extends ConceptWatchList {
	/**
	 * This is the list of <code>Concept</code>
	 * objects that get monitored by the thread.
	 */
	protected List conceptsToWatch;
	protected DataAccess da;

	/**
	 * setDirty only marks the list. The rebuild happens lazily on the next hasNext.
	 */
	private boolean isDirty = false;
	private int curIndex = 0;
	private int size = 0;
	
	public GlobalWatchList(DataAccess d) {
		da = d;
		conceptsToWatch = new Vector(1);
		// Queries immediately, so d must already be usable.
		generateTheWatchList();
	}
	
	/**
	 * Checks whether this list has any
	 * <code>Concept</code> to watch, rebuilding
	 * the list first if it was marked dirty.
	 *  
	 * @return true if there is another node to retrieve, else false.
	 */
	public boolean hasNext() {
		if(isDirty) generateTheWatchList();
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
		// Same wrap-around as DefaultWatchList. Needs a non-empty list.
		if(curIndex < size - 1) {
			++curIndex;
		} else {
			curIndex = 0;
		}
		return (Concept) conceptsToWatch.get(curIndex);
	}

	/**
	 * This method generates the list of files
	 * to be watched. It is a query for the 
	 * documents that have a local document path.
	 *
	 */
	protected void generateTheWatchList() {
		conceptsToWatch.clear();
		// Documents with a non-blank path that are not URLs or email and are not in the trash.
		conceptsToWatch.addAll(da.select().query(Document.class,"getDocumentPath().trim().length() > 0 && !isURL() && !isEmail() && !inTrash()"));
		size = conceptsToWatch.size();
		// If the list shrank below curIndex, restart at 0. For example, curIndex 5 with a new size
		// of 3 becomes 0.
		if(size < curIndex) curIndex = 0;
		isDirty = false;
	}
	
	public void setDirty() {
		isDirty = true;
	}
	
	/**
	 * Not a valid function to support in this
	 * subclass. Does nothing
	 */
	public void add(Concept n) {
	}
	
	/**
	 * Removes the current node from
	 * the list and resets the current node pointer
	 * if there is a preceeding node to it.
	 *
	 */
	public void remove() {
		// Removals change only this copy. The next rebuild after setDirty brings matching
		// documents back.
		if(conceptsToWatch.remove(curIndex) != null) {
			--size;
			if(curIndex > 0) --curIndex;
		}
	}
	
	/**
	 * Removes the first node that
	 * is equal to the given node.
	 * 
	 * @param n the node that should be removed from the list to be watched.
	 */
	public void remove(Concept n) {
		if(conceptsToWatch.remove(n)) {
			--size;
			if(curIndex > 0) --curIndex;
		}
	}
	
	/**
	 * The removes the node
	 * from a given list position.
	 * 
	 * @param index the index of the node to remove from the list.
	 */
	public void remove(int index) {
		// Any exception, including an index out of range, is swallowed and nothing is removed.
		try {
			Concept n = (Concept) conceptsToWatch.get(index);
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
			// The entries are Concepts, so the first one with this ID is looked for. A -1 reaches
			// remove(int), which ignores it.
			int index = -1;
			for(int i = 0; i < conceptsToWatch.size() && index < 0; ++i) {
				if(id.equals(((Concept) conceptsToWatch.get(i)).getID())) index = i;
			}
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
}
