package tw.drateria.adwall.observer;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Dispatcher {
	public Collection<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	
	public abstract void init();
	
	public<T> void notifyAdded(T obj) {
		notifyAdded(obj, 0);
	}
	
	public<T> void notifyAdded(T obj, int iType) {
		Iterator<Listener> iterator = listeners.iterator(); 
		while(iterator.hasNext())
		{
			iterator.next().onAdded(obj, iType);
		}
	}
	
	public<T> void notifyRemoved(T obj) {
		notifyRemoved(obj, 0);
	}
	
	public<T> void notifyRemoved(T obj, int iType) {
		Iterator<Listener> iterator = listeners.iterator(); 
		while(iterator.hasNext())
		{
			iterator.next().onRemoved(obj, iType);
		}
	}
}
