package tw.drateria.adwall.observer;

public abstract class Listener {
	public abstract<T> void onAdded(T obj, int iType);
	public abstract<T> void onRemoved(T obj, int iType);
}
