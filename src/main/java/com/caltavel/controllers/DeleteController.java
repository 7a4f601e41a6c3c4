/*
 * Removes a set of concepts from their parent in the background after the user confirms. A
 * constructor, setConcept or setConcepts records the concepts and, given a non-null parent, fills
 * itemsToBeRemoved with one DeleteObject per concept; Child entries of type 1004 are unwrapped
 * first. delete() asks the subclass's confirm(), then a Timer runs RemoveConceptTask every 100 ms.
 * Each run removes one queued item, working backwards from the end of the list, through a
 * ProjectController or a ConceptController chosen by the parent's type. Subclasses implement
 * confirm and may override starting, removing and finished to report progress.
 */
package com.caltavel.controllers;

import com.caltavel.DataServices;
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.models.ConceptModel;
import com.caltavel.models.ProjectModel;
import com.caltavel.util.FilteredNodeList;
import com.caltavel.util.UniqueNodeFilter;
import com.caltavel.util.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public abstract class DeleteController
{
	private static transient Logger LOG = Logger.getLogger(DeleteController.class);
	
	protected DataServices ds;
	/**
	 * Stored by reference, so setConcept's clear and add act on the caller's own list when one was
	 * passed in.
	 */
	protected List concepts;
	/**
	 * Null until init runs with a non-null parent, and numberOfItemsToDelete and delete both need
	 * it. A controller built with the no-argument or DataServices-only constructor must first get
	 * a parent through setConcept or setConcepts.
	 */
	protected List itemsToBeRemoved;
	protected Timer timer;
	/**
	 * Set by the outer cancel() and read on each timer run, so a cancel takes effect before the
	 * next queued item.
	 */
	protected boolean cancelled = false;
	
	public DeleteController()
	{
		// Passing a new ArrayList makes this resolve to the List constructor. The null parent
		// makes init return at once.
		this(null, null, new ArrayList());
	}
	
	public DeleteController(DataServices ds)
	{
		this(ds, null, new ArrayList());
	}
	
	public DeleteController(DataServices ds, Concept parent, Concept concept)
	{
		this.ds = ds;
		this.concepts = new ArrayList();
		this.concepts.add(concept);
		init(parent);
	}
	
	public DeleteController(DataServices ds, Concept parent, List concepts)
	{
		this.ds = ds;
		this.concepts = concepts;
		init(parent);
	}
	
	protected void init(Concept parent)
	{
		// Without a parent there is nothing to pair the concepts with, so any earlier queue is
		// left as it was.
		if (parent == null)
		{
			return;
		}
		// Reusing the list means the queue reflects only the latest init; earlier entries are
		// discarded.
		if (itemsToBeRemoved == null)
		{
			itemsToBeRemoved = new ArrayList();
		}
		else
		{
			itemsToBeRemoved.clear();
		}
		Concept concept;
		for (int i=0; i<concepts.size(); i++)
		{
			concept = (Concept)concepts.get(i);
			// A type 1004 concept is a Child wrapper, and the concept it holds is what gets
			// queued.
			if (concept.getType() == 1004)
			{
				concept = ((Child)concept).getConcept();
			}
			createItemsToRemoveList(parent, concept);
		}
	}
	
	// getters and setters
	
	public void setDataServices(DataServices ds) {this.ds = ds;}
	
	public void setConcepts(Concept parent, List concepts)
	{
		this.concepts = concepts;
		init(parent);
	}
	
	public void setConcept(Concept parent, Concept concept)
	{
		// Clears the current list in place, which also empties a list the caller supplied earlier.
		concepts.clear();
		concepts.add(concept);
		init(parent);
	}
	
	public List getConcepts() {return concepts;}
	
	public int numberOfItemsToDelete() {return itemsToBeRemoved.size();}
	
	protected void createItemsToRemoveList(Concept parent, Concept concept)
	{
		// did we already queue this item for removal?
		if (isItemToBeRemoved(concept))
		{
			return;
		}
		
		// addItemToBeRemoved refuses a pair whose parent and concept both equal those of a queued
		// pair. The same concept can therefore still be queued under two different parents.
		addItemToBeRemoved(new DeleteObject(parent, concept));
		
		// we should be deleting this concept, now find out if we need to delete 
		// any of the concepts enclosed in <concept>
		if (getEnclosedItems(concept))
		{
			// Enclosed concepts of type 1003 are not queued. Every other one is queued with the
			// current concept as its parent, and the recursion walks further down.
			List items = getConceptElementsToRemove(concept);
			Concept c;
			for (int i=0; i<items.size(); i++)
			{
				c = (Concept)items.get(i);
				if (c.getType() != 1003)
				{
					createItemsToRemoveList(concept, c);
				}
			}
		}
	}
	
	/**
	 * Both branches return false, so createItemsToRemoveList never descends and only the concepts
	 * passed in are queued.
	 */
	protected boolean getEnclosedItems(Concept concept)
	{
		// items linked to more than one location are not removed
		List locations = concept.getLocations().getConcepts();
		if (locations.size() > 1)
		{
			return false;
		}
		return false;
	}
	
	/**
	 * Collects the nodes reachable from the concept, with duplicates filtered out by
	 * UniqueNodeFilter. It then drops the concept itself, so only enclosed items remain.
	 */
	protected List getConceptElementsToRemove(Concept concept)
	{
		// add all items enclosed in concept
		FilteredNodeList filteredNodeList = new FilteredNodeList(false);
		UniqueNodeFilter uniqueNodeFilter = new UniqueNodeFilter();
		filteredNodeList.addFilter(uniqueNodeFilter);
		filteredNodeList.createList(concept);
		List list = filteredNodeList.getList();
		list.remove(concept); // remove the root
		return list;
	}
	
	/**
	 * Produces a one-line label for toString. Types 1006 and 1005 use the description and other
	 * types the title. Newlines become spaces before Utilities.truncateString cuts the text to a
	 * limit of 30, so a two-line title comes out as one line joined by a space.
	 */
	protected String getText(Concept concept)
	{
		switch (concept.getType())
		{
			case 1006:
			case 1005:
			{
				return Utilities.truncateString(concept.getDescription().replaceAll("\n", " "), 30);
			}
			default:
			{
				return Utilities.truncateString(concept.getTitle().replaceAll("\n", " "), 30);
			}
		}
	}
	
	// remove/add methods
	
	protected boolean addItemToBeRemoved(Object c)
	{
		if (!isItemToBeRemoved(c))
		{
			itemsToBeRemoved.add(c);
			return true;
		}
		return false;
	}
	
	protected boolean removeItemToBeRemoved(Object c)
	{
		return itemsToBeRemoved.remove(c);
	}
	
	protected boolean isItemToBeRemoved(Object c)
	{
		return itemsToBeRemoved.contains(c);
	}
	
	// remove methods
	
	public void delete()
	{
		// Nothing is scheduled unless confirm() returns true. The timer starts at once and fires
		// every 100 ms, so three queued items are removed at about 0, 100 and 200 ms, and the run
		// at about 300 ms finishes up.
		if (confirm())
		{
			timer = new Timer();
			timer.scheduleAtFixedRate(new RemoveConceptTask(), 0, 100);
		}
	}
	
	public abstract boolean confirm();
	
	// timer task that removes the queued items one per run, last queued first
	
	class RemoveConceptTask extends TimerTask
	{
		/**
		 * Each controller is created on first need, reused for every later item, and disposed when
		 * the queue is done.
		 */
		ProjectController pController;
		ConceptController cController;
		int counter;
		int min;
		boolean started;
		
		public RemoveConceptTask()
		{
			super();
			counter = -1;
			min = -1;
			started = false;
			// Starts at the last index and stops once counter reaches min (-1), so items are
			// removed in the reverse of the order they were queued.
			counter = numberOfItemsToDelete() - 1;
		}
		
		public void run()
		{
			System.out.println("-------------------- REMOVE CONCEPT ---------------------");
			try
			{
				// starting() is called once, on the first run, before any removal.
				if (!started)
				{
					starting();
					started = true;
				}
				if ((counter > min) && !cancelled)
				{
					DeleteObject deleteObject = (DeleteObject)itemsToBeRemoved.get(counter);
					// Decremented before the removal, so an item whose removal throws is skipped
					// rather than retried on the next run.
					counter--;
					// call the delete() method with the appropriate controller
					removing(deleteObject.getConcept());
					// A parent of type 1001 or 1008 is handled by a ProjectController and any
					// other parent by a plain ConceptController. Both get a fresh model on the
					// same data services.
					if ((deleteObject.getParent().getType() == 1001) || (deleteObject.getParent().getType() == 1008))
					{
						if (pController == null)
						{
							pController = new ProjectController(new ProjectModel(ds, null));
						}
						deleteObject.delete(pController);
					}
					else
					{
						if (cController == null)
						{
							cController = new ConceptController(new ConceptModel(ds, null));
						}
						deleteObject.delete(cController);
					}
				}
				else
				{
					timer.cancel();
					// Inside this TimerTask, the unqualified cancel() resolves to
					// TimerTask.cancel, not the outer DeleteController.cancel, so it does not set
					// cancelled.
					cancel();
					// finished() runs once, after the timer is cancelled and before the
					// controllers are disposed.
					finished();
					started = false;
					if (pController != null)
					{
						pController.dispose();
					}
					if (cController != null)
					{
						cController.dispose();
					}
				}
			}
			catch (Exception x)
			{
				// The error is printed and the timer keeps running, so the next run moves on to
				// the next item.
				x.printStackTrace();
			}
		}
	}
	
	/**
	 * Only sets the flag. An item already being removed completes, and the next timer run cancels
	 * the timer and calls finished().
	 */
	public void cancel()
	{
		cancelled = true;
	}
	
	// overridables
	
	public void starting() {}
	public void removing(Concept concept) {}
	public void finished() {}
	
	// convenience class for removing items from concepts in an orderly fashion
	
	public class DeleteObject 
	{
		protected Concept parent, concept;
		
		public DeleteObject(Concept parent, Concept concept)
		{
			this.parent = parent;
			this.concept = concept;
		}
		
		public Concept getParent() {return parent;}
		
		public Concept getConcept() {return concept;}
		
		/**
		 * Points the controller's model at the parent first, so that the removal acts on the
		 * parent as the model's current concept.
		 */
		public void delete(ConceptController controller)
		{
			controller.setConcept(parent);
			controller.removeConcept(concept);
		}
		
		/**
		 * A Concept argument matches when it equals the parent. Another DeleteObject matches only
		 * when both its parent and its concept are equal; this is the comparison
		 * ArrayList.contains uses for the duplicate check in addItemToBeRemoved.
		 */
		public boolean equals(Object obj)
		{
			if (obj instanceof Concept)
			{
				return (parent.equals(obj));
			}
			if (obj instanceof DeleteObject)
			{
				return ((parent.equals(((DeleteObject)obj).parent)) && (concept.equals(((DeleteObject)obj).concept)));
			}
			return false;
		}
		
		public String toString()
		{
			return "[parent=" + getText(parent) + ", concept=" + getText(concept) + "]";
		}
	}
}
