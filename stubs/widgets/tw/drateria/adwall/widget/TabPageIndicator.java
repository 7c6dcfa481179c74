// Stand-in for the bundled third-party TabPageIndicator widget, written from its callers.
package tw.drateria.adwall.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs for a ViewPager, one TextView per page titled by the adapter's getPageTitle. The
 * indicator is the pager's page-change listener: it keeps the selected tab in step with the pager
 * and forwards every callback to the listener given to setOnPageChangeListener. Tapping a tab
 * moves the pager to that page.
 */
public class TabPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
	/** Plain white strip; the selected tab has accent text and an accent bar under it. */
	public static final int STYLE_UNDERLINE = 0;
	/** Segmented strip with an accent border; the selected tab is filled with the accent colour. */
	public static final int STYLE_BOXED = 1;

	private static final int ACCENT_COLOR = Color.parseColor("#0589B5");
	private static final int TEXT_COLOR = Color.parseColor("#666666");

	private final int style;
	private final Paint barPaint = new Paint();
	private final int barHeight;
	private final int tabPadding;

	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private int selectedIndex = 0;

	private final OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			int index = indexOfChild(view);
			if ( index < 0 )
				return;
			setSelectedTab(index);
			if ( viewPager != null )
				viewPager.setCurrentItem(index);
		}
	};

	public TabPageIndicator(Context context) {
		this(context, STYLE_UNDERLINE);
	}

	/**
	 * @param style 0 for the underlined strip, 1 for the boxed, segmented strip
	 */
	public TabPageIndicator(Context context, int style) {
		super(context);
		this.style = style;
		setOrientation(HORIZONTAL);
		barHeight = dpToPx(3);
		tabPadding = dpToPx(10);
		barPaint.setColor(ACCENT_COLOR);
		barPaint.setStyle(Paint.Style.FILL);
		if ( style == STYLE_BOXED ) {
			GradientDrawable frame = new GradientDrawable();
			frame.setColor(Color.WHITE);
			frame.setStroke(dpToPx(1), ACCENT_COLOR);
			setBackground(frame);
		} else {
			setBackgroundColor(Color.WHITE);
		}
	}

	/**
	 * Binds the indicator to the pager: the indicator becomes the pager's page-change listener and
	 * the tabs are built from the pager's adapter.
	 */
	public void setViewPager(ViewPager pager) {
		if ( viewPager == pager )
			return;
		if ( viewPager != null )
			viewPager.setOnPageChangeListener(null);
		viewPager = pager;
		if ( pager != null )
			pager.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	/** The listener that receives every page-change callback of the bound pager. */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	/** Rebuilds the tabs from the pager adapter's count and page titles. */
	public void notifyDataSetChanged() {
		removeAllViews();
		PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
		if ( adapter == null ) {
			invalidate();
			return;
		}
		int count = adapter.getCount();
		for ( int i = 0; i < count; i++ ) {
			CharSequence title = adapter.getPageTitle(i);
			TextView tab = new TextView(getContext());
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine(true);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tab.setPadding(tabPadding, tabPadding, tabPadding, tabPadding + barHeight);
			tab.setClickable(true);
			tab.setFocusable(true);
			tab.setOnClickListener(tabClickListener);
			addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
		int current = viewPager.getCurrentItem();
		selectedIndex = -1;
		setSelectedTab(current < count ? current : count - 1);
		requestLayout();
	}

	private void setSelectedTab(int index) {
		selectedIndex = index;
		int count = getChildCount();
		for ( int i = 0; i < count; i++ ) {
			TextView tab = (TextView) getChildAt(i);
			boolean selected = i == index;
			tab.setSelected(selected);
			if ( style == STYLE_BOXED ) {
				tab.setBackgroundColor(selected ? ACCENT_COLOR : Color.TRANSPARENT);
				tab.setTextColor(selected ? Color.WHITE : ACCENT_COLOR);
			} else {
				tab.setTextColor(selected ? ACCENT_COLOR : TEXT_COLOR);
			}
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if ( style == STYLE_UNDERLINE && selectedIndex >= 0 && selectedIndex < getChildCount() ) {
			View tab = getChildAt(selectedIndex);
			canvas.drawRect(tab.getLeft(), tab.getBottom() - barHeight, tab.getRight(), tab.getBottom(), barPaint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if ( listener != null )
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		setSelectedTab(position);
		if ( listener != null )
			listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if ( listener != null )
			listener.onPageScrollStateChanged(state);
	}

	private int dpToPx(float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
}
