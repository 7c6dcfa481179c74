/*
 * Hosts three tabs in a ViewPager under a boxed tab indicator and tells the pages when they are
 * shown or hidden. onCreateView loads the three titles, builds the views, then has the indicator
 * refresh its tabs. The adapter creates AdwallFragment, ExchangeListFragment or ShopListFragment
 * by index and records each in pages under that index. When a page is selected, every recorded
 * page other than the selected one gets onPageHidden, and the selected one gets refreshIfStale.
 */
package tw.drateria.adwall.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.list.ShopListFragment;

public class TabsFragment extends Fragment implements Refreshable {
  private ViewPager viewPager;
  private TabPageIndicator tabIndicator;

  private StatefulPanel contentLayout;

  private String[] tabTitles;

  /**
   * Maps tab index to page; it is filled only in getItem, so a page not created yet receives no
   * notifications.
   */
  private SparseArray<Refreshable> pages;

  public TabsFragment() {
    pages = new SparseArray<Refreshable>();
  }

  private void initViews() {
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    contentLayout = new StatefulPanel(getActivity());

    // Uses the activity's fragment manager.
    TabPagerAdapter adapter = new TabPagerAdapter(getActivity()
        .getSupportFragmentManager());

    viewPager = new ViewPager(getActivity());
    // FragmentPagerAdapter needs the container to have an id; the pager's hash code supplies one
    // at runtime.
    viewPager.setId(viewPager.hashCode());
    viewPager.setLayoutParams(params);
    viewPager.setAdapter(adapter);

    LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    indicatorParams.setMargins(10, 10, 10, 0);

    tabIndicator = new TabPageIndicator(getActivity(), TabPageIndicator.STYLE_BOXED);
    tabIndicator.setLayoutParams(indicatorParams);
    contentLayout.addContent(tabIndicator);
    tabIndicator.setViewPager(viewPager);
    tabIndicator.setPadding(0, 0, 0, 0);
    // Page changes reach pageChangeListener through the indicator, which receives it here.
    tabIndicator.setOnPageChangeListener(pageChangeListener);

    contentLayout.addContent(viewPager);

    // Hiding all states reveals the tab content.
    contentLayout.hideAll();
  }

  private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
      Refreshable page;
      int pageIndex;
      int k;
      // notify the pages that are not selected
      for (k = 0; k < pages.size(); k++) {
        pageIndex = pages.keyAt(k);
        if (position != pageIndex) {
          page = pages.get(pageIndex);
          page.onPageHidden();
        }
      }

      // tell current page to fetch newer data
      int selectedIndex = pages.indexOfKey(position);
      // A negative index means the selected page has not been recorded yet, so there is nothing to
      // refresh.
      if (selectedIndex >= 0) {
        page = pages.get(position);
        page.refreshIfStale();
      }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
  };

  /**
   * Empty because this fragment only forwards to its own pages.
   */
  @Override
  public void refreshIfStale() {
  }

  @Override
  public void onPageHidden() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The title count sets the adapter's page count, and the order must match the indexes in
    // getItem.
    tabTitles = new String[] { StringResources.getString(126), StringResources.getString(127),
        StringResources.getString(146) };

    initViews();

    // Rebuilds the tabs once the titles and adapter are in place.
    tabIndicator.notifyDataSetChanged();

    return contentLayout;
  }

  class TabPagerAdapter extends FragmentPagerAdapter {
    public TabPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getCount() {
      return tabTitles.length;
    }

    @Override
    public Fragment getItem(int index) {
      Fragment page;
      // Index 0 and 1 choose fixed pages; every other index gives ShopListFragment.
      if (index == 0) {
        page = new AdwallFragment();
      } else if (index == 1) {
        page = new ExchangeListFragment();
      } else {
        page = new ShopListFragment();
      }
      // The cast needs every page class to implement Refreshable.
      pages.put(index, (Refreshable) page);
      return page;

    }

    @Override
    public CharSequence getPageTitle(int position) {
      return tabTitles[position];
    }
  }
}
