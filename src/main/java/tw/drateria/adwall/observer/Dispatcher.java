/*
 * A base for event sources: subclasses supply init, and notifyAdded and notifyRemoved pass an item
 * and an int type (0 when omitted) to every registered Listener, in list order.
 */
package tw.drateria.adwall.observer;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Dispatcher {
	/**
	 * Iteration uses a copy-on-write snapshot, so a listener may register or unregister during a
	 * notification without error.
	 */
	public Collection<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	
	public abstract void init();
	
	public<T> void notifyAdded(T item) {
		notifyAdded(item, 0);
	}
	
	public<T> void notifyAdded(T item, int type) {
		Iterator<Listener> iterator = listeners.iterator(); 
		while(iterator.hasNext())
		{
			iterator.next().onAdded(item, type);
		}
	}
	
	public<T> void notifyRemoved(T item) {
		notifyRemoved(item, 0);
	}
	
	public<T> void notifyRemoved(T item, int type) {
		Iterator<Listener> iterator = listeners.iterator(); 
		while(iterator.hasNext())
		{
			iterator.next().onRemoved(item, type);
		}
	}
}
