/*
 * Shows a login screen with two swipeable tabs, login and register, under a top bar whose back
 * button finishes the activity. The adapter builds LoginFragment at position 0 and
 * RegisterFragment at any other position, and records every page it instantiates in pages, keyed
 * by position. When a tab is selected, the listener tells each other recorded page it is hidden
 * and asks the selected page to refresh if stale. The intent's "type" extra picks the starting
 * tab. titles must be set before the adapter is attached, since its count and labels read it.
 */
package tw.drateria.adwall.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import tw.drateria.adwall.OLOfferWall;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.widget.LoginFragment;
import tw.drateria.adwall.widget.RegisterFragment;
import tw.drateria.adwall.widget.Refreshable;
import tw.drateria.adwall.widget.TabPageIndicator;
import tw.drateria.adwall.widget.Topbar;

public class OLLoginActivity extends FragmentActivity
{
	/**
	 * Set in buildLayout before the adapter is attached; getCount and getPageTitle read it, so its
	 * length is the number of tabs.
	 */
	private String[] titles;
	private Topbar topbar;
	private LinearLayout rootLayout;
	/**
	 * Filled only by instantiateItem, with the page position as key.
	 */
	private SparseArray<Refreshable> pages = new SparseArray<Refreshable>();
	/**
	 * Last position reported by onPageSelected.
	 */
	private int currentPage = 0;

	public String phone = "";
	public String password = "";

	class LoginPagerAdapter extends FragmentPagerAdapter
	{

		public LoginPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			return titles.length;
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment;
			if (position == 0)
				fragment = new LoginFragment();
			else
				fragment = new RegisterFragment();
			return fragment;
		}

		// Also reached for the pages a recreated activity restores, which getItem never builds.
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			Object fragment = super.instantiateItem(container, position);
			// The cast requires every page fragment to implement Refreshable.
			pages.put(position, (Refreshable) fragment);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return titles[position];
		}
	}

	private void buildLayout()
	{
		rootLayout = new LinearLayout(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(params);
		rootLayout.setBackgroundColor(Color.parseColor("#e9ebe6"));
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		// Root view is attached first; the top bar, indicator and pager are then stacked
		// vertically inside it in that order.
		setContentView(rootLayout);

		topbar = new Topbar(this);
		topbar.setEnableMenu(false);
		topbar.setBackListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		// Title and both tab labels come from StringResources by index.
		topbar.setTitle(StringResources.getString(58));
		rootLayout.addView(topbar);

		titles = new String[] { StringResources.getString(57), StringResources.getString(59) };
		ViewPager pager = new ViewPager(this);
		// FragmentPagerAdapter needs its pager to have a view id, which it uses in its fragment
		// tags; a framework id is used for that.
		pager.setId(android.R.id.background);
		pager.setLayoutParams(params);
		pager.setAdapter(new LoginPagerAdapter(getSupportFragmentManager()));
		TabPageIndicator indicator = new TabPageIndicator(this);
		indicator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		rootLayout.addView(indicator);
		indicator.setViewPager(pager);
		// Page changes are observed through the indicator, which is bound to the pager just above.
		indicator.setOnPageChangeListener(pageChangeListener);
		rootLayout.addView(pager);

		// Defaults to 0, the login tab; for example type 1 opens the register tab, while 2 or more
		// fails the check and leaves the first tab.
		int type = getIntent().getIntExtra("type", 0);
		if (type < titles.length)
			pager.setCurrentItem(type);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The SDK is resumed with the application context before any view is built.
		OLOfferWall.resume(this.getApplicationContext());
		buildLayout();
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrollStateChanged(int state)
		{

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{

		}

		@Override
		public void onPageSelected(int position)
		{
			currentPage = position;
			int activePosition = -1;
			int count = pages.size();
			// The loop uses i both as index and as position, which lines up while positions 0 to
			// size-1 are all recorded; e.g. with pages 0 and 1 and position 1 selected, page 0
			// gets onPageHidden and page 1 is refreshed.
			for (int i = 0; i < count; i++)
				if (currentPage == i)
					activePosition = currentPage;
				else
				// 通知頁面不再顯示
					pages.get(i).onPageHidden();
			// Stays -1 when the selected position lies outside the recorded range, and then
			// nothing is refreshed.
			if (activePosition > -1)
				pages.get(activePosition).refreshIfStale();
		}
	};
}
