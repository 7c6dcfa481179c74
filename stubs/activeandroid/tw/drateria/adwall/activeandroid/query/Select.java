// Stand-in for the bundled ActiveAndroid ORM, written from its callers.
package tw.drateria.adwall.activeandroid.query;

import tw.drateria.adwall.activeandroid.Model;

/** new Select().from(Type.class)... selects whole rows of a model table. */
public class Select {
	public <T extends Model> From<T> from(Class<T> type) {
		return new From<T>(type);
	}
}
