/*
 * Keeps a list of observers and delivers each model update event to them on the Swing event
 * dispatch thread. When called on that thread it updates each observer directly. From any other
 * thread it queues one Runnable per observer through SwingUtilities.invokeLater.
 */
package com.caltavel.models;

import com.caltavel.Model;
import com.caltavel.Observer;
import com.caltavel.event.ModelUpdateEvent;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public abstract class AbstractModel implements Model {
	private static transient Logger LOG = Logger.getLogger(AbstractModel.class);

	/**
	 * Stays null until the first addObserver; duplicates are kept, so an observer added twice is
	 * updated twice per event.
	 */
	private List observers;


	public boolean hasObservers() {
		if (observers != null) {
			return !observers.isEmpty();
		}
		return false;
	}

	public void addObserver(Observer o) {
		if (observers == null) {
			observers = new ArrayList();
		}
		observers.add(o);
	}

	public void removeObserver(Observer o) {
		if (observers != null) {
			observers.remove(o);
		}
	}

	public void notifyObservers(ModelUpdateEvent e) {
		// A null event, or a model with no observer list yet, notifies nobody.
		if (observers != null) {
			if (e != null) {
				// A copy, so an observer may remove itself (or another) during its update.
				List list = new ArrayList(observers);
				int size = list.size();
				for (int i = 0; i < size; i++) {

					Observer o = (Observer) list.get(i);
					if (EventQueue.isDispatchThread()) {
						if (o != null) {
							o.update(e);
						}
					} else {
						// Queued updates run later on the dispatch thread, one per observer, in
						// list order.
						SwingUtilities.invokeLater(new ModelUpdateEventDispatchThread(o, e));
					}
				}
			}
		}
	}

	class ModelUpdateEventDispatchThread implements Runnable {
		Observer o;
		ModelUpdateEvent e;

		public ModelUpdateEventDispatchThread(Observer o, ModelUpdateEvent e) {
			this.o = o;
			this.e = e;
		}

		public void run() {
			o.update(e);
		}
	}

}
