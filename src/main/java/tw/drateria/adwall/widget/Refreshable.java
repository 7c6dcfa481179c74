package tw.drateria.adwall.widget;

/**
 * For pages that reload on demand; AdListFragment leaves onScrollEnd empty.
 */
public abstract interface Refreshable {
	void refreshIfStale();

	void onScrollEnd();
}
