/*
 * Runs the main offer-wall screen. onCreate decrypts a package name and finishes if
 * getApplicationInfo finds that package; the screen is built only in the catch branch, when the
 * lookup throws. There it builds the layout and pager, starts the remote-config load and the
 * unread-message task, and sends "onCreate" to any callback from CallbackHolder. The pager starts
 * with no titles, so it has no pages until the config success handler sets one or two titles,
 * depending on offer mode, and notifies the adapter. Both handlers pass results to handleResult,
 * which opens a signed "jump" URL in OLWebViewActivity or loads a "popup" URL into an overlay
 * WebView.
 */
package tw.drateria.adwall.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.drateria.adwall.OLCallback;
import tw.drateria.adwall.OLOfferWall;
import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.comm.OfferwallConfig;
import tw.drateria.adwall.comm.ParamCache;
import tw.drateria.adwall.comm.WebSdkBridge;
import tw.drateria.adwall.image.ImageAssets;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.task.CommandExecutor;
import tw.drateria.adwall.task.CommandListener;
import tw.drateria.adwall.task.LoadRemoteConfigTask;
import tw.drateria.adwall.task.Result;
import tw.drateria.adwall.task.UnreadMessageTask;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.util.CryptoUtil;
import tw.drateria.adwall.util.DensityUtil;
import tw.drateria.adwall.util.StringUtil;
import tw.drateria.adwall.widget.AdListFragment;
import tw.drateria.adwall.widget.CallbackHolder;
import tw.drateria.adwall.widget.Refreshable;
import tw.drateria.adwall.widget.StatefulPanel;
import tw.drateria.adwall.widget.TabPageIndicator;
import tw.drateria.adwall.widget.TabsFragment;
import tw.drateria.adwall.widget.Topbar;

public class OLOfferWallActivity extends FragmentActivity
{
	private String[] titles;
	/**
	 * Pages keyed by pager position, filled by instantiateItem and read by pageListener.
	 */
	private SparseArray<Refreshable> fragments = new SparseArray<Refreshable>();
	private ViewPager pager;
	/**
	 * Overlay frame covering the whole screen that holds the popup WebView and its close button;
	 * hidden unless a "popup" result arrives.
	 */
	private FrameLayout webContainer;
	private StatefulPanel offerWidget;
	private FrameLayout rootFrame;
	private LinearLayout contentLayout;
	private Topbar topbar;
	private WebView webView;
	/**
	 * Guards loadOffers so that only one LoadRemoteConfigTask runs at a time; both handlers clear
	 * it.
	 */
	private boolean loading = false;
	private TextView notice;

	/**
	 * Taken from CallbackHolder in onCreate and told "onCreate" and "onDestroy"; stays null when
	 * the activity finishes early.
	 */
	private OLCallback callback;

	class OfferWallPagerAdapter extends FragmentPagerAdapter
	{
		public OfferWallPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			// Zero until the config load succeeds, so until then the pager shows no pages.
			return titles.length;
		}

		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment;
			if (position == 0)
				fragment = new AdListFragment();
			else
				fragment = new TabsFragment();
			return fragment;
		}

		// Also reached for the pages a recreated activity restores, which getItem never builds.
		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			Object fragment = super.instantiateItem(container, position);
			// The cast requires every page fragment to implement Refreshable.
			fragments.put(position, (Refreshable) fragment);
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return titles[position];
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void buildLayout()
	{
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Paddings are given in dp and converted to pixels for this screen's density.
		int padding15 = DensityUtil.dpToPx(this, 15);
		int padding10 = DensityUtil.dpToPx(this, 10);
		rootFrame = new FrameLayout(this);
		rootFrame.setLayoutParams(params);
		setContentView(rootFrame);

		contentLayout = new LinearLayout(this);
		contentLayout.setLayoutParams(params);
		contentLayout.setBackgroundColor(Color.parseColor("#e9ebe6"));
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		rootFrame.addView(contentLayout);

		// 頁面交互效果用對話框
		webContainer = new FrameLayout(this);
		webContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Semi-transparent black dims the content beneath while the popup is shown.
		webContainer.setBackgroundColor(Color.parseColor("#88000000"));
		webContainer.setPadding(padding10, 60, padding10, padding15);
		// Any touch that reaches the overlay itself hides it and is consumed, so the content
		// underneath never receives it.
		webContainer.setOnTouchListener(new View.OnTouchListener()
		{
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event)
			{
				webContainer.setVisibility(View.GONE);
				return true;
			}
		});
		webView = new WebView(this);
		webView.setLayoutParams(params);
		webView.requestFocus();
		webView.requestFocusFromTouch();
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		// Webview設定
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// The WebView stores neither form data nor passwords.
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		WebSdkBridge bridge = new WebSdkBridge(this);
		webView.addJavascriptInterface(bridge, "android_web_sdk");
		LinearLayout webLayout = new LinearLayout(this);
		webLayout.setPadding(padding15, padding15, padding15, padding15);
		webLayout.setLayoutParams(params);
		webLayout.addView(webView);
		webContainer.addView(webLayout);
		rootFrame.addView(webContainer);
		// Added last over the content layout, so when visible it covers everything but the
		// test-mode notice added later.
		webContainer.setVisibility(View.GONE);

		ImageView closeBtn = new ImageView(this);
		closeBtn.setBackgroundDrawable(ImageAssets.loadDrawableSafe(this, "ol_sdk_close_icon.png"));
		closeBtn.setLayoutParams(new ViewGroup.LayoutParams(DensityUtil.dpToPx(this, 30), DensityUtil.dpToPx(this, 30)));
		closeBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				webContainer.setVisibility(View.GONE);
			}
		});
		// Added after the WebView layout, so in the FrameLayout the close icon is drawn on top of
		// the page.
		webContainer.addView(closeBtn);

		topbar = new Topbar(this);
		topbar.setBackListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
		// Menu stays off until the config load succeeds; it then opens the user center through
		// OLCommActivity with the "userProfile" widget.
		topbar.setEnableMenu(false);
		topbar.setMenuListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(OLOfferWallActivity.this, OLCommActivity.class);
				intent.putExtra("widget", "userProfile");
				startActivity(intent);
			}
		});
		contentLayout.addView(topbar);

		// Panel that switches between a loading state, a title message and the pager content.
		offerWidget = new StatefulPanel(this);
		contentLayout.addView(offerWidget, params);
		//提醒文字
		FrameLayout.LayoutParams noticeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		noticeParams.gravity = Gravity.BOTTOM;
		notice = new TextView(this);
		notice.setText(StringResources.getString(116));
		notice.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		notice.setTextColor(Color.RED);
		notice.setPadding(10, 10, 10, 10);
		notice.setBackgroundColor(Color.parseColor("#FBEEB5"));
		notice.setLayoutParams(noticeParams);
		rootFrame.addView(notice);
		// Notice shows only when SdkConfig.testMode is 1; onSuccess checks it again after the
		// config load.
		if(SdkConfig.testMode == 1)
		{
			notice.setVisibility(View.VISIBLE);
		}else
		{
			notice.setVisibility(View.GONE);
		}
	}

	/**
	 * Hidden by buildPager and shown only in two-tab offer mode.
	 */
	private TabPageIndicator indicator;

	private void handleResult(Result result)
	{
		// "jump" takes precedence over "popup"; a result with neither key changes nothing.
		if (result.has("jump"))
		{
			Intent intent = new Intent(this, OLWebViewActivity.class);
			// The jump URL is signed with parameters from buildSignedParams before
			// OLWebViewActivity opens it.
			intent.putExtra("url", AppUtils.signUrl(result.getString("jump", ""), AppUtils.buildSignedParams(null)));
			startActivity(intent);
		}
		else if (result.has("popup"))
		{
			String url = result.getString("popup", "");
			webView.loadUrl(url);
			webContainer.setVisibility(View.VISIBLE);
		}
	}

	private void buildPager()
	{
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		OfferWallPagerAdapter pagerAdapter = new OfferWallPagerAdapter(getSupportFragmentManager());
		pager = new ViewPager(this);
		// FragmentPagerAdapter needs its pager to have a view id, which it uses in its fragment
		// tags.
		pager.setId(android.R.id.background);
		pager.setLayoutParams(params);
		pager.setAdapter(pagerAdapter);

		indicator = new TabPageIndicator(this);
		indicator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		offerWidget.addContent(indicator);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(pageListener);
		indicator.setVisibility(View.GONE);
		offerWidget.addContent(pager);
	}

	private void loadOffers()
	{
		// Calls made while a load is running are ignored, for example a retry tap on the error
		// message during loading.
		if (!loading)
		{
			loading = true;
			CommandExecutor.getInstance().execute(LoadRemoteConfigTask.class, requestCallback);
		}
	}

	// 頁面標題Bar
	public Topbar getTopbar()
	{
		return topbar;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		OLOfferWall.resume(this.getApplicationContext());
		try
		{
			// 判斷程式是否為黑名單內
			String s = CryptoUtil.decrypt("B3687888C0D14AE3735585EC85119BAF763AB6576DC92339");
			// GET_UNINSTALLED_PACKAGES also matches a package removed with its data kept; a match
			// finishes the activity without building any view.
			if (getPackageManager().getApplicationInfo(s, PackageManager.GET_UNINSTALLED_PACKAGES) != null)
				finish();
		}
		catch (Exception notInstalled)
		{
			// 找不到該程式時才建立畫面
			titles = new String[] {};
			buildLayout();
			buildPager();
			loadOffers();
			CommandExecutor.getInstance().execute(UnreadMessageTask.class, new CommandListener()
			{
				@Override
				public void onSuccess(Result result)
				{
					// Reads the cached "mycenter" flag; only the value "1" turns on the unread
					// mark.
					if (getTopbar() != null)
					{
						String s = ParamCache.getInstance().getString("mycenter", "0");
						if (StringUtil.isEqual(s, "1"))
							getTopbar().setUnread(true);
						else
							getTopbar().setUnread(false);
					}

				}
			});
			callback = CallbackHolder.getCallback();
			if (callback != null)
				try
				{
					// Exceptions from the host callback are swallowed so they cannot break
					// creation or destruction.
					callback.callback("onCreate");
				}
				catch (Exception ignore)
				{
				}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// webView is null when onCreate finished early, since buildLayout never ran.
		if (webView != null)
		{
			webView.stopLoading();
			webView.destroy();
		}
		if (callback != null)
			try
			{
				callback.callback("onDestroy");
			}
			catch (Exception ignore)
			{
			}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	private CommandListener requestCallback = new CommandListener()
	{
		@Override
		public void onFailure(Result result)
		{
			// A "message" is shown as is; with no message and code 0, a generic text is shown and
			// touching the panel retries loadOffers; any other code leaves the panel empty.
			offerWidget.hideAll();
			if (result.has("message"))
			{
				String msg = result.getString("message", StringResources.getString(19));
				offerWidget.setTitle(msg);
				offerWidget.showTitle();
			}
			else if (result.getCode() == 0)
			{
				offerWidget.setTitle(StringResources.getString(19));
				offerWidget.showTitle();
				offerWidget.setTouchCallback(new StatefulPanel.TouchCallback()
				{
					@Override
					public void onTouched(View v, MotionEvent event)
					{
						loadOffers();
					}
				});
			}
			// loading is cleared before handleResult, so a failure result can still trigger a jump
			// or popup.
			loading = false;
			handleResult(result);
		}

		@Override
		public void onStart()
		{
			offerWidget.showLoading(false);
		}

		@Override
		public void onSuccess(Result result)
		{
			offerWidget.hideAll();
			topbar.enableUserCenterMenuBtn();
			// the unread flags (1024) may have come before the dot existed
			topbar.setUnread(StringUtil.isEqual(ParamCache.getInstance().getString("mycenter", "0"), "1"));
			topbar.setEnableMenu(true);
			// Mode 1 gives two tabs (AdListFragment, TabsFragment) with the indicator visible; any
			// other mode gives one tab, whose title also goes in the top bar.
			if (OfferwallConfig.getInstance().getOfferMode() == 1)
			{
				titles = new String[] { StringResources.getString(7), StringResources.getString(8) };
				indicator.setVisibility(View.VISIBLE);
			}
			else
			{
				titles = new String[] { StringResources.getString(7) };
				topbar.setTitle(StringResources.getString(7));
			}
			// The adapter must be notified so getCount's new length takes effect; the indicator is
			// notified so it redraws its tabs.
			pager.getAdapter().notifyDataSetChanged();
			if (indicator != null)
				indicator.notifyDataSetChanged();
			if(SdkConfig.testMode == 1)
			{
				notice.setVisibility(View.VISIBLE);
			}else
			{
				notice.setVisibility(View.GONE);
			}
			handleResult(result);
			loading = false;
		}
	};

	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener()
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
			int pagerPos;
			// Iterates by keyAt, so positions never instantiated are simply skipped.
			for (int i = 0; i < fragments.size(); i++)
			{
				pagerPos = fragments.keyAt(i);
				if (position != pagerPos)
					fragments.get(pagerPos).onPageHidden();
			}

			// Refreshes only when the selected position has a recorded fragment, avoiding a null
			// lookup.
			if (fragments.indexOfKey(position) >= 0)
			{
				fragments.get(position).refreshIfStale();
			}
		}
	};
}
