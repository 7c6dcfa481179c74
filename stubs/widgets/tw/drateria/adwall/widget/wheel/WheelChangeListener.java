// Stand-in for the bundled third-party wheel widget, written from its callers.
package tw.drateria.adwall.widget.wheel;

/** Told when a WheelView's current item changes. */
public interface WheelChangeListener {
	/**
	 * @param wheel the wheel whose current item changed
	 * @param oldValue the previous current item index
	 * @param newValue the new current item index
	 */
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
