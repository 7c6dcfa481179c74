/*
 * Groups ViewPager page-change listeners under one type without adding any methods.
 */
package tw.drateria.adwall.widget;

import android.support.v4.view.ViewPager;

public abstract interface PageListener extends ViewPager.OnPageChangeListener {
}
