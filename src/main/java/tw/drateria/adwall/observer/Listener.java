/*
 * A callback pair that Dispatcher calls for each added or removed item, along with its type code.
 */
package tw.drateria.adwall.observer;

public abstract class Listener {
	public abstract<T> void onAdded(T item, int type);
	public abstract<T> void onRemoved(T item, int type);
}
