package tw.drateria.adwall;

import java.io.Serializable;

/**
 * This abstract class is a callback function invoked with a result.
 * 
 */

public abstract class OLCallback<T> implements Serializable {
	/**
	 * Execute callback after offerwall action.
	 */
	public abstract void callback(T result);
}
