/*
 * Shows the URL from the launching intent in a full-screen WebView under a top bar, with a thin
 * progress bar and a load timeout. onCreate reads the "title", "url", "package" and "topLoading"
 * extras and picks one of two WebViewClient subclasses. It then calls startLoading, which resets
 * the flags, shows the loading panel, starts a one-second timer and loads the page. Both clients
 * share the pageFinished and redirecting fields to tell a redirect from a finished page, and they
 * hide the panel only when the final page is done. With a "package" extra, the first URL for which
 * AppUtils.formatMarketUrl returns non-null opens the market, marks the mission obtained and
 * closes the activity.
 */
package tw.drateria.adwall.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import tw.drateria.adwall.OLOfferWall;
import tw.drateria.adwall.comm.MissionStore;
import tw.drateria.adwall.comm.WebSdkBridge;
import tw.drateria.adwall.data.Mission;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.util.Logger;
import tw.drateria.adwall.util.StringUtil;
import tw.drateria.adwall.widget.LoadingView;
import tw.drateria.adwall.widget.StatefulPanel;
import tw.drateria.adwall.widget.Topbar;

@SuppressLint("SetJavaScriptEnabled")
public class OLWebViewActivity extends Activity
{

	protected WebView webView;
	private LinearLayout rootLayout;
	private StatefulPanel container;
	private Topbar topbar;
	private String title;
	private String url;
	private LoadingView loadingView;
	/**
	 * Replaced on each startTimer call and set to null by the timer thread once the timeout fires,
	 * so readers take a local copy first.
	 */
	private Timer timer;

	/**
	 * Kept so timeoutHandler can call onReceivedError on the active client; it stays null when the
	 * url extra is empty, and then no timer is started either.
	 */
	private WebViewClient webClient;
	private ProgressBar progressBar;

	private void setupViews() {
		rootLayout = new LinearLayout(this);
		// One fill-parent parameter object is shared by the root layout, the container and the
		// WebView.
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		rootLayout.setLayoutParams(layoutParams);
		rootLayout.setBackgroundColor(Color.parseColor("#e9ebe6"));
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		setContentView(rootLayout);
		
		topbar = new Topbar(this);
		topbar.setBackListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rootLayout.addView(topbar);
		container = new StatefulPanel(this);
		rootLayout.addView(container, layoutParams);
		container.getContentPanel().setBackgroundColor(Color.WHITE);
		
		webView = new WebView(this);
		webView.setLayoutParams(layoutParams);

		webView.requestFocus();
		webView.requestFocusFromTouch();
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		webView.addJavascriptInterface(new WebSdkBridge(this), "android_web_sdk");
		// Takes focus back on each press and release if the view lost it; returning false lets the
		// WebView still handle the touch as usual.
		webView.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
	        public boolean onTouch(View v, MotionEvent event) {
	            switch (event.getAction()) { 
	            case MotionEvent.ACTION_DOWN:
	            case MotionEvent.ACTION_UP:
	                if (!v.hasFocus()) {
	                    v.requestFocus();
	                }
	                break;
	            }
	            return false;
	        }
		});
		
		container.addContent(webView);
		
		// A bar 5 pixels high across the container's full width, added to the container itself
		// after the web view.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, 5);
        progressBar = new ProgressBar(OLWebViewActivity.this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setIndeterminate(false);
        progressBar.setProgressDrawable(getResources().getDrawable(android.R.drawable.progress_horizontal));

        container.addView(progressBar, params);
        
        // Progress runs 0 to 100; the bar hides at 100 and shows again as soon as a later load
        // reports less.
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            	progressBar.setProgress(progress);
                if (progress >= 100) {
                	progressBar.setVisibility(View.GONE);
                } else {
                	progressBar.setVisibility(View.VISIBLE);
                }
            }
            
        });
	}

	/**
	 * Used when the intent has no "package" extra, which also enables back navigation inside the
	 * page history.
	 */
	private class DefaultWebClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			if (isFinishing())
				return;

			// A redirect sets redirecting in shouldOverrideUrlLoading while pageFinished is still
			// false. For example, page A starts (both flags false), then A redirects to B
			// (redirecting becomes true). A finishing is then ignored, B starting clears
			// redirecting, and only B finishing hides the panel.
			if (redirecting == false) {
				OLWebViewActivity.this.pageFinished = true;
			}

			if (OLWebViewActivity.this.pageFinished && redirecting == false) {
				OLWebViewActivity.this.container.hideAll();
				if (loadingView != null) {
					loadingView.setVisibility(View.INVISIBLE);
				}
				// The page's own title is used only when no title extra was given.
				if (StringUtil.isEmpty(title)) {
					topbar.setTitle(webView.getTitle());
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			if (isFinishing())
				return;

			OLWebViewActivity.this.pageFinished = false;
			//Keeps track of if we're currently in a redirect or not
			if (OLWebViewActivity.this.redirecting == false) {
				OLWebViewActivity.this.container.hideAll();
			}
			OLWebViewActivity.this.redirecting = false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			if (isFinishing())
				return;

			// Any load error shows a fixed resource string as the panel's title message.
			OLWebViewActivity.this.container.setTitle(StringResources.getString(20));
			OLWebViewActivity.this.container.showTitle();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			//We've begun a redirect
			if (OLWebViewActivity.this.pageFinished == false) {
				OLWebViewActivity.this.redirecting = true;

			}
			OLWebViewActivity.this.pageFinished = false;
			try {
				URL requestUrl = new URL(url);
				String query = requestUrl.getQuery();
				// Links marked with browser=1 are opened in the external browser
				if (query != null && query.indexOf("browser=1") >= 0) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					return true;

				}
			} catch (MalformedURLException e) {

			}

			// Loading the URL here and returning true routes every link through this method, so
			// the top-bar loading view shows for each navigation.
			view.loadUrl(url);
			if (loadingView != null) {
				loadingView.setVisibility(View.VISIBLE);
			}

			return true;
		}
	}

	/**
	 * Sends the user to the market the first time a market URL appears; offerDone stops any later
	 * page from doing it again.
	 */
	private class PackageWebClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			if (isFinishing())
				return;

			if (redirecting == false) {
				OLWebViewActivity.this.pageFinished = true;
			}
			// Once the offer is done, the panel is left as it is while the activity closes.
			if (OLWebViewActivity.this.pageFinished && redirecting == false && !offerDone) {
				container.hideAll();
			}

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (isFinishing())
				return;

			OLWebViewActivity.this.pageFinished = false;
			OLWebViewActivity.this.redirecting = false;
			if (!offerDone) {
				// Checked here as well because the first URL, loaded by startLoading, does not
				// pass through shouldOverrideUrlLoading.
				String marketUrl = AppUtils.formatMarketUrl(url);
				if (marketUrl != null) {

					AppUtils.openMarket(OLWebViewActivity.this, marketUrl, true);
					webView.stopLoading();
					offerDone = true;	
					// finish only schedules the close, so the mission is still marked obtained
					// after it.
					finish();

					if (mission != null) {
						MissionStore.getInstance().setObtained(mission.packageName, true);
					}
				}

			}

		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

			if (isFinishing())
				return;
			container.setTitle(StringResources.getString(20));
			container.showTitle();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			//We've begun a redirect
			if (OLWebViewActivity.this.pageFinished == false) {
				OLWebViewActivity.this.redirecting = true;
			}
			OLWebViewActivity.this.pageFinished = false;

			boolean handled = false;

			if (!offerDone) {
				String marketUrl = AppUtils.formatMarketUrl(url);
				if (marketUrl != null) {			

					AppUtils.openMarket(OLWebViewActivity.this, marketUrl, true);
					webView.stopLoading();
					offerDone = true;
					finish();

					if (mission != null) {
						MissionStore.getInstance().setObtained(mission.packageName, true);
					}
						
				} else {
					view.loadUrl(url);
					handled = true;
				}

			}

			// This is true only when the URL was loaded here. For a market URL or after offerDone,
			// it returns false and the WebView handles the URL itself.
			return handled;
		}
	}
	@Override
	public void onBackPressed() {
		// browserBackEnabled is set only with DefaultWebClient, so a package offer closes on back
		// instead of stepping through history.
		if(browserBackEnabled && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();			
		}
	}

	/**
	 * Must run after webView and container exist and after webClient is set, since the timer's
	 * timeout path calls webClient.
	 */
	private void startLoading()
	{
		redirecting = false;
		offerDone = false;
		container.showLoading(false);
		container.hideContent();
		startTimer();
		Logger.info("webview: " + url);
		webView.loadUrl(url);
	}
	
	/**
	 * When pageFinished is true and redirecting is false, no load is in progress.
	 */
	private boolean pageFinished = true;
	private boolean redirecting = false;
	private boolean offerDone = false;
	private Mission mission;
	
	private boolean browserBackEnabled = false;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		OLOfferWall.resume(this);
		setupViews();
		// A missing extra becomes an empty string, so a missing url shows a message panel instead
		// of loading anything.
		title = getIntent().hasExtra("title")? getIntent().getStringExtra("title"): "";
		url = getIntent().hasExtra("url")? getIntent().getStringExtra("url"): "";
		topbar.setTitle(title);
    	if (StringUtil.isEmpty(url)) {
    		container.setTitle(StringResources.getString(44));
    		container.showTitle();
    	} else {
    		if (getIntent().hasExtra("package")) {
    			webClient = new PackageWebClient();
    			mission = MissionStore.getInstance().getMission(getIntent().getStringExtra("package"));
    		} else {
        		webClient = new DefaultWebClient();
        		browserBackEnabled = true;
    		}
        	
        	webView.setWebViewClient(webClient);
        	// Only the presence of the extra matters; its loading view is shown only by
        	// DefaultWebClient while it follows links.
        	if (getIntent().hasExtra("topLoading")) {
        		loadingView = new LoadingView(this);
        		loadingView.setVisibility(View.INVISIBLE);
        		topbar.setMenuView(loadingView);
        		topbar.setEnableMenu(true);
        		topbar.setMenuCanClick(false);
        		
        	}
        	
			startLoading();
    	}
	}
	

	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// One read: the timer thread nulls the field when the load times out.
		Timer current = timer;
		if (current != null) {
			current.cancel();
		}
	}

	/**
	 * The task runs at once and then every second, and it counts up on each run. Elapsed reaches
	 * 35 on the run at 34 s, so the run at 35 s sends the timeout.
	 */
	private int timeoutSeconds = 35;
	private int elapsedSeconds = 0;
	
	/**
	 * Created when the activity is constructed on the main thread, so messages from the timer
	 * thread are handled on the UI thread. Message 0 shows the loading panel and 1 is the timeout;
	 * 2 is a tick that falls into default.
	 */
	@SuppressLint("HandlerLeak")
	private Handler timeoutHandler = new Handler() {

		public void handleMessage(Message msg) {

			if (isFinishing()) {
				return;
			}

			switch (msg.what) {
			case 0:
				container.showLoading(false);
				break;
			case 1:
				// A page at 85% or more is kept and only stopped. Below that, the timeout is
				// reported through the active client's error path, which shows the error title.
				if (webView.getProgress() >= 85) {
					webView.stopLoading();
				} else {
					webClient.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "The connection to the server was unsuccessful.", url);
				}

				break;
			default:
				break;
			}
		}

	};

	

	// Ticks once per second; after timeoutSeconds ticks the load is treated as timed out
	private void startTimer() {
		// Resets the count before the new task starts, and message 0 puts the loading panel back
		// up.
		elapsedSeconds = 0;
		timeoutHandler.sendEmptyMessage(0);
		// Cancels any earlier timer so that only one countdown runs.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();		
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (elapsedSeconds >= timeoutSeconds) {
					timeoutHandler.sendEmptyMessage(1);
					// Cancels itself and clears the field, so onDestroy finds nothing left to
					// cancel.
					timer.cancel();
					timer.purge();
					timer = null;
				} else {
					elapsedSeconds++;
					timeoutHandler.sendEmptyMessage(2);
				}
			}
		}, 0, 1000);
	}

}
