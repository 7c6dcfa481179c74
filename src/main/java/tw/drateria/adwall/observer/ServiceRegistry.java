/*
 * Lazily creates one Dispatcher per class, calls its init, and caches it in a ConcurrentHashMap,
 * so later calls with the same class return that same object.
 */
package tw.drateria.adwall.observer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistry {
	private static Map<Class<?>, Dispatcher> instances = 
    		new ConcurrentHashMap<Class<?>, Dispatcher>();
	
	@SuppressWarnings("unchecked")
	public static <T extends Dispatcher> T getInstance(Class<? extends Dispatcher> clazz) {
		if (!instances.containsKey(clazz)) {
			initInstance(clazz);
        }
    
        // If construction failed, the stack trace is printed and null is returned; the unchecked
        // cast means the caller's T must match clazz.
        return (T) instances.get(clazz);
    }
	
	/**
	 * newInstance needs an accessible no-argument constructor; the instance is cached only after
	 * init returns.
	 */
	private static void initInstance(Class<? extends Dispatcher> clazz) {
        try {
            Dispatcher dispatcher = clazz.newInstance();
            dispatcher.init();
            instances.put(clazz, dispatcher);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
}
