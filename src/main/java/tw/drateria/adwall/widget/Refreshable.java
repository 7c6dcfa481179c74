package tw.drateria.adwall.widget;

/**
 * For pages that reload on demand; AdListFragment leaves onPageHidden empty.
 */
public abstract interface Refreshable {
	void refreshIfStale();

	void onPageHidden();
}
