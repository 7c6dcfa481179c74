package tw.drateria.adwall.util;

import java.lang.reflect.Field;

public class ReflectUtil {

	/** Sets a field, private ones and those of superclasses too; false when there is none. */
	public static boolean setField(Object target, String name, Object value) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				field.set(target, value);
				return true;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (Exception e) {
				Logger.log("setField " + name + ": " + e.getMessage());
				return false;
			}
		}
		return false;
	}
}
