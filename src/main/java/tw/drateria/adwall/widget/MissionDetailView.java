/*
 * Shows the detail screen for one offer-wall mission and drives its start, open and claim actions.
 * The constructor works out the package name and mission id, then fetchMission asks
 * PackageInfoTask for data, and missionInfoCallback reads the mission back from MissionStore.
 * refreshInfo then fills the views and updateActionButton binds the action button to one listener,
 * chosen from the mission's state flags. Opening a mission loads its URL in a hidden WebView, and
 * webClient catches market links, browser links and apk downloads there. A Timer counts
 * installCount down once a second and posts each tick to a main-looper Handler. The view registers
 * on the event bus when it is built, and dismissDialogs unregisters it and stops the timer.
 */
package tw.drateria.adwall.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.activity.OLLoginActivity;
import tw.drateria.adwall.activity.OLWebViewActivity;
import tw.drateria.adwall.comm.AdapterClassResolver;
import tw.drateria.adwall.comm.EventBusHolder;
import tw.drateria.adwall.comm.ImageFadeListener;
import tw.drateria.adwall.comm.ImageLoaderProxy;
import tw.drateria.adwall.comm.ImageOptions;
import tw.drateria.adwall.comm.InstallProgressCache;
import tw.drateria.adwall.comm.MissionStore;
import tw.drateria.adwall.comm.OfferwallConfig;
import tw.drateria.adwall.comm.UserSession;
import tw.drateria.adwall.data.Mission;
import tw.drateria.adwall.event.MissionRunProgressEvent;
import tw.drateria.adwall.event.PackageChangeEvent;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.imageloader.core.listener.ImageLoadingListener;
import tw.drateria.adwall.observer.PackageTracker;
import tw.drateria.adwall.observer.ServiceRegistry;
import tw.drateria.adwall.task.CommandExecutor;
import tw.drateria.adwall.task.CommandListener;
import tw.drateria.adwall.task.MissionRunTimeTask;
import tw.drateria.adwall.task.MissionStartTask;
import tw.drateria.adwall.task.MissionSubmitCommand;
import tw.drateria.adwall.task.PackageInfoTask;
import tw.drateria.adwall.task.Params;
import tw.drateria.adwall.task.Result;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.util.DensityUtil;
import tw.drateria.adwall.util.DialogUtil;
import tw.drateria.adwall.util.Logger;
import tw.drateria.adwall.util.ReflectUtil;
import tw.drateria.adwall.util.StringUtil;

/**
 * dismissDialogs is the only place that unregisters from the event bus and cancels the countdown
 * timer.
 */
public class MissionDetailView extends BaseWidget {

	private LinearLayout rootLayout;
	private Topbar topbar;
	private StatefulPanel panel;
	private ImageView iconView;
	private TextView titleView;
	private TextView subtitleView;
	private TextView priceView;
	/**
	 * Created by startCountdown only while timerIdle is true. It is cancelled when installCount
	 * reaches zero or in dismissDialogs.
	 */
	private Timer countdownTimer;
	private TextView descView;
	private TextView bonusTimeView;
	private TextView hintView;
	private ActionButton actionButton;
	private WebView webView;
	private RelativeLayout progressContainer;
	private ProgressBar progressBar;

	/**
	 * Null until the constructor or missionInfoCallback sets it. updateActionButton binds no
	 * listener while it is null, so the bound listeners can assume it is set.
	 */
	private Mission mission;
	/**
	 * Set by refreshInfo and loaded by openMission. A non-empty url beats a non-empty appUrl, and
	 * if both are empty the package name is used.
	 */
	private String targetUrl;

	/**
	 * Default dialog texts used by openMission and webClient. startCallback swaps dialogTitle for
	 * a moment and then puts the default back.
	 */
	private String dialogTitle;
	private String dialogMessage;
	/**
	 * Becomes true once the WebView flow has been handed off to a market link, an external browser
	 * or a download. While it is true, webClient stops acting on further pages. openMission clears
	 * it before each load.
	 */
	private boolean marketRedirected;
	/**
	 * pageFinished and userNavigated together tell a page that really finished apart from one that
	 * was cut short by a redirect mid-load.
	 */
	private boolean pageFinished = true;
	private boolean userNavigated = false;

	/**
	 * The single shared dialog. DialogUtil.showDialog receives the current one and returns the one
	 * to keep, and dismissDialogs dismisses it.
	 */
	private Dialog dialog;
	/**
	 * In AppUtils.nowSeconds units. fetchMission sets it 60 seconds ahead. While it is 0, no fetch
	 * has started, so onResume does not refetch.
	 */
	private int nextRefreshTime = 0;
	private String packageName;
	/**
	 * A value of 0 means the id is unknown, and the constructor then takes it from the stored
	 * mission for the package.
	 */
	private int missionId = 0;
	/**
	 * Keeps fetchMission from starting a second request while one is in flight. Both callback
	 * paths clear it.
	 */
	private boolean loading = false;
	/**
	 * True while no countdown timer is running, so startCountdown never starts two timers.
	 */
	private boolean timerIdle = true;

	/**
	 * Handles the result of the PackageInfoTask started by fetchMission.
	 */
	private CommandListener missionInfoCallback = new CommandListener() {

		@Override
		public void onFailure(Result result) {
			// Cleared first, so that the retry below can start a new fetch.
			loading = false;
			// Shows the server's message, or a default string if the result has none.
			panel.setTitle(result.getString("message",
					StringResources.getString(19)));
			panel.showTitle();
			// Tapping the panel retries, and the panel shows loading until the callback runs
			// again.
			panel.setTouchCallback(new StatefulPanel.TouchCallback() {

				@Override
				public void onTouched(View v, MotionEvent event) {
					panel.showLoading(false);
					fetchMission();
				}
			});
		}

		@Override
		public void onSuccess(Result result) {
			loading = false;
			// The result itself is not read. The mission is taken from MissionStore under
			// packageName, so the stored entry is what gets shown.
			mission = MissionStore.getInstance().getMission(packageName);
			// refreshInfo must run before updateActionButton, because it sets targetUrl and starts
			// the countdown that the button states depend on.
			refreshInfo();
			updateActionButton();
			panel.hideAll();
		}

	};

	/**
	 * The init bundle is checked first and the activity intent second. Example: a bundle with a
	 * package but missionId 0 leads to a store lookup, which must find a mission with tier 0; that
	 * mission's id is then used. Any other result shows an error title and skips the fetch.
	 */
	public MissionDetailView(Activity activity, Bundle initParams) {
		super(activity, initParams);
		initViews();
		// Registration happens before every early return, so each path needs dismissDialogs to
		// unregister.
		EventBusHolder.getEventBus().register(this);

		if (initParams != null) {
			packageName = initParams.getString("package");
			missionId = initParams.getInt("missionId");
		}

		// Intent extras are read only when the bundle gave no package name.
		if (packageName == null) {
			if (!getActivity().getIntent().hasExtra("package")) {
				panel.setTitle(StringResources.getString(44));
				panel.showTitle();
				return;
			}
			packageName = getActivity().getIntent().getStringExtra("package");
			missionId = getActivity().getIntent().getIntExtra("missionId", 0);
		}

		if (missionId == 0) {
			mission = MissionStore.getInstance().getMission(packageName);
			// Only the id is needed here. The views are filled only after fetchMission succeeds.
			if(mission == null || mission.tier != 0) {
				panel.setTitle(StringResources.getString(44));
				panel.showTitle();
				return;
			}
			missionId = mission.missionId;
		}
		
		// The intent extra may still be an empty string, and that case ends with the error title.
		if (!StringUtil.isEmpty(packageName)) {
			fetchMission();
		} else {
			panel.setTitle(StringResources.getString(44));
			panel.showTitle();
		}
	}

	/**
	 * Builds the layout. A vertical root holds the topbar and the panel. The panel's content, in
	 * order of addContent, is the header (icon, a label column with title, subtitle and progress,
	 * then price), the button row, the bonus-time line, the hint, the description and the WebView.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		rootLayout = new LinearLayout(getActivity());
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(layoutParams);
		rootLayout.setBackgroundColor(Color.parseColor("#e9ebe6"));
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		addView(rootLayout);

		topbar = new Topbar(getActivity());
		topbar.setEnableMenu(false);

		topbar.setBackListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		rootLayout.addView(topbar);

		panel = new StatefulPanel(getActivity());
		rootLayout.addView(panel, layoutParams);
		panel.getContentPanel().setPadding(20, 20, 20, 20);
		panel.getContentPanel().setBackgroundColor(Color.WHITE);

		LinearLayout header = new LinearLayout(getActivity());
		header.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);

		iconView = new ImageView(getActivity());
		// A square icon of 55 dp.
		iconView.setLayoutParams(new ViewGroup.LayoutParams(DensityUtil.dpToPx(
				getActivity(), 55), DensityUtil.dpToPx(getActivity(), 55)));

		header.addView(iconView);

		titleView = new TextView(getActivity());
		titleView.setTextSize(16);
		titleView.setTextColor(Color.parseColor("#444444"));

		subtitleView = new TextView(getActivity());
		subtitleView.setTextSize(12);
		subtitleView.setTextColor(Color.RED);

		LinearLayout labels = new LinearLayout(getActivity());
		// A weight of 1 lets the label column take the width left over by the icon and the price.
		labels.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		labels.setOrientation(LinearLayout.VERTICAL);
		labels.addView(titleView);
		labels.addView(subtitleView);
		labels.setPadding(10, 0, 0, 0);

		header.addView(labels);

		priceView = new TextView(getActivity());
		priceView.setTextSize(14);
		priceView.setTextColor(Color.parseColor("#444444"));
		header.addView(priceView);

		progressBar = new ProgressBar(getActivity(), null,
				android.R.attr.progressBarStyleHorizontal);
		progressBar.setIndeterminate(false);
		// Writes the ProgressBar field of this name through reflection. ProgressBar ignores
		// setIndeterminate(false) while that field is true.
		ReflectUtil.setField(progressBar, "mOnlyIndeterminate", false);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(
						getActivity(), 10)));
		// A max of 100 reads the value from InstallProgressCache.getProgress on a 0 to 100 scale.
		progressBar.setMax(100);
		TextView progressText = new TextView(getActivity());
		progressText.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		progressText.setText(StringResources.getString(135));
		progressText.setGravity(Gravity.CENTER);
		progressText.setTextSize(9);
		progressText.setTextColor(Color.parseColor("#FFFFFF"));

		progressContainer = new RelativeLayout(getActivity());
		progressContainer.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		progressContainer.addView(progressBar);
		// The text is added after the bar, so in the RelativeLayout it draws on top of it.
		progressContainer.addView(progressText);
		progressContainer.setPadding(0, 10, 0, 0);

		labels.addView(progressContainer);
		// Stays hidden until updateProgress finds a mission with a positive limit.
		progressContainer.setVisibility(View.GONE);

		panel.addContent(header);

		actionButton = new ActionButton(getActivity());
		actionButton.setButtonPadding(10, 20, 10, 20);

		LinearLayout buttons = new LinearLayout(getActivity());
		buttons.setPadding(0, 15, 0, 15);
		buttons.setOrientation(LinearLayout.VERTICAL);
		buttons.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		buttons.addView(actionButton);

		panel.addContent(buttons);

		bonusTimeView = new TextView(getActivity());
		bonusTimeView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		bonusTimeView.setTextColor(Color.parseColor("#333333"));
		bonusTimeView.setTextSize(14);
		bonusTimeView.setVisibility(View.GONE);
		bonusTimeView.setPadding(0, 0, 0, 10);
		panel.addContent(bonusTimeView);

		hintView = new TextView(getActivity());
		hintView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		hintView.setText(StringResources.getString(43));
		hintView.setTextColor(Color.RED);
		hintView.setPadding(0, 0, 0, 10);
		panel.addContent(hintView);

		descView = new TextView(getActivity());
		descView.setTextSize(14);
		descView.setTextColor(Color.parseColor("#444444"));
		panel.addContent(descView);

		// The WebView stays invisible and one pixel tall. It only follows the target URL, and
		// webClient intercepts the redirects.
		webView = new WebView(getActivity());
		webView.requestFocus();
		webView.requestFocusFromTouch();
		webView.setWebViewClient(webClient);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		// Form data and passwords typed in the redirect pages are not saved.
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		webView.setVisibility(View.INVISIBLE);
		webView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1));
		panel.addContent(webView);

		dialogTitle = StringResources.getString(25);
		dialogMessage = StringResources.getString(28);
	}

	/**
	 * Handles the command that claimListener chooses by typeId. On failure, code 3 reopens the
	 * mission, code 1 launches the app and starts run-time tracking, and code 2 asks the user to
	 * run the app first. On success, code 1 also launches the app, and then every success submits
	 * for the bonus.
	 */
	private CommandListener claimCallback = new CommandListener() {

		@Override
		public void onFailure(Result result) {
			actionButton.hideOverlay();
			// Clearing reserved keeps updateActionButton from putting the overlay back.
			mission.reserved = 0;

			if (result.getCode() == 3) {
				openMission();
			} else if (result.getCode() == 1) {

				AppUtils.launchApp(mission.packageName);
				// Run-time tracking starts only for missions with a positive limit.
				// setRunLimitIfAbsent keeps an entry that is already cached.
				if (mission.limit > 0) {
					InstallProgressCache.setRunLimitIfAbsent(
							mission.packageName, mission.limit);
					CommandExecutor.getInstance().execute(
							MissionRunTimeTask.class);
				}
			} else if (result.getCode() == 2) {
				// Integer division, so a limit of 180 gives 3 and a limit of 90 gives 1. A limit
				// of zero or less gives 5.
				int wait = mission.limit > 0 ? mission.limit / 60 : 5;
				String message = String.format(
						StringResources.getString(39),
						mission.name, wait);
				OnClickListener listener = new OnClickListener() {

					@Override
					public void onClick(View v) {

						AppUtils.launchApp(mission.packageName);
						if (mission.limit > 0) {
							InstallProgressCache.setRunLimitIfAbsent(
									mission.packageName,
									mission.limit);
							CommandExecutor.getInstance().execute(
									MissionRunTimeTask.class);
						}
					}
				};
				// The second button has no listener, so it only closes the dialog.
				dialog = DialogUtil.showDialog(getActivity(), dialog, message,
						StringResources.getString(40), listener,
						StringResources.getString(23), null);
			}
		}

		@Override
		public void onSuccess(Result result) {
			if (result.getCode() == 1) {
				AppUtils.launchApp(mission.packageName);
			}
			// getBonus runs for every success code, after the optional launch.
			getBonus();
		}
	};

	/**
	 * Bound nowhere in updateActionButton. openMission uses it as the dialog action when the
	 * mission has neither url nor appUrl.
	 */
	private OnClickListener launchListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			AppUtils.openMarket(getActivity(), mission.packageName, false);
		}
	};

	/**
	 * Marks the package as obtained before opening it. The typeId 239/256 and installCount
	 * branches of updateActionButton read that flag.
	 */
	private OnClickListener openListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (!checkLogin())
				return;

			if (mission != null) {
				MissionStore.getInstance().setObtained(mission.packageName,
						true);
				openMission();
			}
		}
	};

	private WebViewClient webClient = new WebViewClient() {
		
		// Stops the load and sets marketRedirected, so later callbacks for the same chain do
		// nothing. It then offers a dialog whose confirm button marks the package obtained and
		// opens the market with the URL that formatMarketUrl produced.
		private void handleMarketRedirect(WebView view, final String url, final String marketUrl) {
			
			actionButton.hideOverlay();
			refreshInfo();
			updateActionButton();
			Logger.log(" marketRedirectSucc : " + url);

			view.stopLoading();
			marketRedirected = true;

			dialog = DialogUtil.showDialog(getActivity(), dialog, dialogTitle, dialogMessage, new OnClickListener() {

				@Override
				public void onClick(View v) {
					MissionStore.getInstance().setObtained(mission.packageName, true);
					AppUtils.openMarket(getActivity(), marketUrl, true);
				}
			});
		}

		@Override
		public void onPageFinished(WebView view, final String url) {
			
		    // The same guard is in each callback, so nothing touches views or dialogs once the
		    // activity is finishing.
		    if (getActivity().isFinishing())
                return;
		    
			// A finish that follows a redirect mid-load does not count as the chain's end.
			if(!userNavigated) {
				pageFinished = true;
			}
			// The chain stopped on a real page without reaching a market link. The user is offered
			// the page in OLWebViewActivity instead.
			if (pageFinished && !userNavigated && !marketRedirected) {
				actionButton.hideOverlay();
				
				Logger.log("marketRedirectFail : " + url);

				OnClickListener listener = new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), OLWebViewActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("url", url);
						intent.putExtra("title", mission.name);
						intent.putExtra("package", mission.packageName);
						getActivity().startActivity(intent);
					}
				};
				dialog = DialogUtil.showDialog(getActivity(), dialog, dialogTitle, dialogMessage, listener);
			} else {
				// Example: a redirect arrives before the first page finishes and sets
				// userNavigated. That page's finish then lands here and clears the flag, so the
				// next finish can raise the dialog.
				userNavigated = false;
			}
		}

		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favicon) {
		    if (getActivity().isFinishing())
                return;
		    
			// Each new page counts as unfinished until onPageFinished runs.
			pageFinished = false;
			Logger.debug("onPageStarted: " + url);

			// Also catches market URLs in loads that never pass through shouldOverrideUrlLoading,
			// such as the first loadUrl call.
			if (!marketRedirected) {
				String marketUrl = AppUtils.formatMarketUrl(url);
				if (marketUrl != null) {
					handleMarketRedirect(view, url, marketUrl);
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		    if (getActivity().isFinishing())
                return;
		    
			// On a load error the overlay goes away and the button state is rebuilt from the
			// current mission.
			actionButton.hideOverlay();
			refreshInfo();
			updateActionButton();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Returning true cancels the navigation, so the finishing activity does no more
			// loading.
			if (getActivity().isFinishing()) {
				return true;
			}

			Logger.log("shouldOverrideUrlLoading: " + url, true);

			// A redirect before the current page finished marks the coming finish as one to skip.
			if(!pageFinished) {
				userNavigated = true;
			}

			pageFinished = false;

			// After a handoff, every further navigation is dropped.
			if (marketRedirected) {
				return true;
			}

			String marketUrl = AppUtils.formatMarketUrl(url);
			if (marketUrl != null) {
				handleMarketRedirect(view, url, marketUrl);
				return true;
			} else if (url.indexOf("browser=1") >= 0) {
				Uri uri = Uri.parse(url);

				try {
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					i.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
					getActivity().startActivity(i);
				} catch (Exception ex) {
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					getActivity().startActivity(i);
				}

				marketRedirected = true;
				actionButton.hideOverlay();

				return true;
			} else if (Pattern.matches(".*(_apk=1|\\.apk|(\\.apk\\?.*))$", url)) {

				// DownloadManager downloads over mobile or Wi-Fi to
				// Downloads/<package>/download/<missionId>_<seconds>.apk. For example, mission 12
				// at second 5000 saves as 12_5000.apk.
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
				request.setMimeType("application/vnd.android.package-archive");
				request.setTitle(mission.name);
				// Android 10 accepts only a standard public directory here, so the package's download
				// folder sits under Downloads.
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, getContext()
						.getPackageName()
						+ File.separator + "download" + File.separator + mission.missionId + "_" + AppUtils.nowSeconds() + ".apk");

				request.setVisibleInDownloadsUi(true);
				((DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);

				// Counts as a handoff like a market redirect, so the WebView stops here.
				marketRedirected = true;
				actionButton.hideOverlay();

				Toast.makeText(getContext(), "下載中...", Toast.LENGTH_SHORT).show();
				return true;
			}

			// False lets the WebView load the URL itself and continue the chain.
			return false;
		}
	};

	/**
	 * Starts the mission through MissionStartTask, and startCallback handles the result. Users who
	 * are not logged in are sent to the login screen instead.
	 */
	private OnClickListener startListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!checkLogin())
				return;

			// For typeId 239 or 256 the start goes through a confirmation dialog first. Its
			// confirm button repeats the same start request.
			if (mission.typeId == 239
					|| mission.typeId == 256) {
				// The dialog's second button has no listener, so cancelling only closes it.
				dialog = DialogUtil.showDialog(getActivity(), dialog,
						StringResources.getString(131),
						StringResources.getString(134), new OnClickListener() {

							@Override
							public void onClick(View v) {
								actionButton.showOverlay();
								if (mission != null) {
									MissionStore.getInstance().setObtained(
											mission.packageName, true);
									Params params = new Params();
									params.put("package", mission.packageName);
									params.put("missionId", mission.missionId);
									CommandExecutor.getInstance().execute(
											MissionStartTask.class, params,
											startCallback);
								}
							}
						}, StringResources.getString(23), null);
				return;
			}

			// The overlay is shown before the request starts. startCallback hides it on failure,
			// and openMission keeps or hides it on success.
			actionButton.showOverlay();

			if (mission != null) {
				MissionStore.getInstance().setObtained(mission.packageName,
						true);
				Params params = new Params();
				params.put("package", mission.packageName);
				params.put("missionId", mission.missionId);
				CommandExecutor.getInstance().execute(MissionStartTask.class,
						params, startCallback);
			}
		}
	};

	private CommandListener startCallback = new CommandListener() {

		@Override
		public void onFailure(Result result) {

			// A failure with an empty message closes nothing and shows no dialog.
			String message = result.getString("message", "");
			if (!StringUtil.isEmpty(message)) {
				dialog = DialogUtil
						.showDialog(getActivity(), dialog, message);
			}

			actionButton.hideOverlay();
			updateActionButton();
		}

		@Override
		public void onSuccess(Result result) {

			// Hours are used when installCount is at least 3600, and minutes otherwise. For
			// example, 7200 gives "2" plus string 31, and 1800 gives "30" plus string 32.
			if (mission.installCount > 0) {
				String time = mission.installCount / 3600 > 0 ? String
						.valueOf(mission.installCount / 3600)
						+ StringResources.getString(31)
						: String.valueOf(mission.installCount / 60)
								+ StringResources.getString(32);
				// Only openMission's no-URL branch shows a dialog before the reset below. Dialogs
				// from webClient appear later and use the restored default title.
				dialogTitle = String.format(
						StringResources.getString(26), time);
			} else {
				dialogTitle = StringResources.getString(133);
			}
			updateActionButton();
			openMission();
			dialogTitle = StringResources.getString(25);
		}

	};

	/**
	 * Picks the claim command class from the mission's typeId. claimCallback handles every class
	 * it can return.
	 */
	private OnClickListener claimListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (!checkLogin())
				return;

			// The command class that claims the reward is chosen by the mission's typeId, and
			// claimCallback handles all of them.
			Class clazz = AdapterClassResolver
					.resolve(mission.typeId);
			Params params = new Params();
			params.setPayload(mission);
			CommandExecutor.getInstance().execute(clazz, params, claimCallback);
		}
	};

	/**
	 * Submits the mission with MissionSubmitCommand. onStart sets reserved to 1 so
	 * updateActionButton keeps the overlay, and both outcomes set it back to 0. On success, the
	 * result's achieve, user and memo are broadcast with the app key.
	 */
	private void getBonus() {

		CommandListener listener = new CommandListener() {

			@Override
			public void onFailure(Result result) {
				actionButton.hideOverlay();
				mission.reserved = 0;
				dialog = DialogUtil
						.showDialog(
								getActivity(),
								dialog,
								result.getString(
										"message",
										StringResources
												.getString(20)));

				updateActionButton();
			}

			@Override
			public void onStart() {
				actionButton.showOverlay();
				mission.reserved = 1;
			}

			@Override
			public void onSuccess(Result result) {

				actionButton.hideOverlay();
				mission.reserved = 0;
				updateActionButton();

				dialog = DialogUtil
						.showDialog(
								getActivity(),
								dialog,
								result.getString(
										"message",
										StringResources
												.getString(41)));

				Intent bonusIntent = new Intent();
				bonusIntent
						.setAction("tw.drateria.adwall.receiver.OLOfferWallPointsReceiver");
				// setPackage limits delivery to receivers inside the host application.
				bonusIntent.setPackage(getActivity().getPackageName());
				bonusIntent.putExtra("key", SdkConfig.appKey);
				// Missing fields are sent as empty strings.
				bonusIntent.putExtra("achieve", result.getString("achieve", ""));
				bonusIntent.putExtra("user", result.getString("user", ""));
				bonusIntent.putExtra("memo", result.getString("memo", ""));
				getActivity().sendBroadcast(bonusIntent);
			}
		};

		Params params = new Params();
		params.setPayload(mission);
		CommandExecutor.getInstance().execute(MissionSubmitCommand.class,
				params, listener);
	}

	/**
	 * Does nothing when mission is null. Otherwise it chooses targetUrl, fills every text view and
	 * the icon, and restarts the countdown display.
	 */
	private void refreshInfo() {
		if(mission != null) {
			// Later non-empty values override earlier ones. For example, with appUrl and url both
			// set, url wins.
			targetUrl = mission.packageName;
			if (!StringUtil.isEmpty(mission.appUrl)) {
				targetUrl = mission.appUrl;
			}
			
			if (!StringUtil.isEmpty(mission.url)) {
				targetUrl = mission.url;
			}

			if (!StringUtil.isEmpty(mission.icon)) {
				ImageLoaderProxy.imageLoader().displayImage(mission.icon, iconView, ImageOptions.build(), imageLoadListener);
			}
			
			topbar.setTitle(mission.name);
			titleView.setText(mission.name);
			descView.setText(mission.summary);
			subtitleView.setText(mission.caption);
			priceView.setText(String.valueOf(mission.rewards)
					+ OfferwallConfig.getInstance().getPointUnit());

			// Nothing in this view makes the hint visible again.
			if (mission.typeId == 239
					|| mission.typeId == 256) {
				hintView.setVisibility(View.GONE);
			}
			// Runs on every refresh. The timerIdle check inside keeps it to one timer at a time.
			startCountdown();
		}
	}

	/**
	 * The first matching condition wins, in this order: reserved, disabled, ended, opened, state
	 * 1, state 2, typeId 239/256, installCount, and then the waiting, taskStatus and start
	 * fallbacks. For example, a mission with both opened and disabled set to 1 shows the disabled
	 * label with no listener.
	 */
	private void updateActionButton() {
		if (mission != null) {
			if (mission.reserved == 1) {
				actionButton.showOverlay();
			} else if (mission.disabled == 1) {
				actionButton.bind(StringResources.getString(33), 2,
						null);
				progressContainer.setVisibility(View.GONE);
				bonusTimeView.setVisibility(View.GONE);
			} else if (mission.ended == 1) {
				actionButton.bind(StringResources.getString(14), 2,
						null);
				progressContainer.setVisibility(View.GONE);
				bonusTimeView.setVisibility(View.GONE);
			} else if (mission.opened == 1) {

				// Both labels lead to claimListener. Only the text depends on whether
				// isPackageValid reports true.
				if (installChecker.isPackageValid(mission.packageName)) {
					actionButton.bind(StringResources.getString(33),
							0, claimListener);
				} else {
					actionButton.bind(StringResources.getString(36), 0,
							claimListener);
				}
			} else if (mission.state == 1) {
				// With state 1, the button is inert once isPackageValid is true. Otherwise it
				// offers openListener.
				if (installChecker.isPackageValid(mission.packageName)) {
					actionButton.bind(StringResources.getString(34), 0,
							null);
				} else {
					actionButton.bind(StringResources.getString(16),
							0, openListener);
				}
			} else if (mission.state == 2) {
				actionButton.bind(StringResources.getString(35), 2, null);
			} else if (mission.typeId == 239
					|| mission.typeId == 256) {
				// Claiming is offered only when isPackageValid is true and the package was marked
				// obtained. When isPackageValid is false, the button offers opening instead.
				if (installChecker.isPackageValid(mission.packageName)) {
					if (MissionStore.getInstance()
							.isObtained(mission.packageName)) {
						actionButton.bind(
								StringResources.getString(36), 0,
								claimListener);
					} else {
						actionButton.bind(StringResources.getString(35),
								2, null);
					}
				} else {
					actionButton.bind(StringResources.getString(16),
							0, openListener);
				}
			} else if (mission.installCount > 0) {
				if (installChecker.isPackageValid(mission.packageName)) {
					if (MissionStore.getInstance()
							.isObtained(mission.packageName)) {
						actionButton.bind(
								StringResources.getString(36), 0,
								claimListener);
					} else {
						actionButton.bind(StringResources.getString(35),
								2, null);
					}
				} else {
					actionButton.bind(StringResources.getString(16),
							0, openListener);
				}
			} else {
				// waiting is checked before taskStatus, and only a mission with neither gets
				// startListener.
				if (mission.waiting != 0) {
					actionButton.bind(StringResources.getString(37), 2,
							null);
				} else if (mission.taskStatus == 1) {
					actionButton.bind(StringResources.getString(38), 2,
							null);
				} else {
					actionButton.bind(StringResources.getString(7), 0,
							startListener);
				}
			}
		}
	}

	/**
	 * Shows the progress row and reads progress from InstallProgressCache, only for missions with
	 * a positive limit.
	 */
	private void updateProgress() {
		if (mission != null && mission.limit > 0) {
			progressContainer.setVisibility(View.VISIBLE);
			progressBar.setProgress(InstallProgressCache
					.getProgress(mission.packageName));
		}
	}

	/**
	 * Does nothing while a fetch is in flight. The refresh deadline is set when the request
	 * starts, not when it finishes.
	 */
	private void fetchMission() {

		if (!loading) {
			loading = true;

			Params params = new Params();
			params.put("id", missionId);
			CommandExecutor.getInstance().execute(PackageInfoTask.class,
					params, missionInfoCallback);

			nextRefreshTime = AppUtils.nowSeconds() + 60;
		}
	}

	/**
	 * Expects mission to be set, and expects targetUrl to come from an earlier refreshInfo. With
	 * no url or appUrl, it offers the market page for the package. Otherwise it loads targetUrl in
	 * the hidden WebView with the overlay shown.
	 */
	private void openMission() {

		if (StringUtil.isEmpty(mission.url)
				&& StringUtil.isEmpty(mission.appUrl)) {
			refreshInfo();
			updateActionButton();
			actionButton.hideOverlay();
			dialog = DialogUtil.showDialog(getActivity(), dialog, dialogTitle,
					dialogMessage, launchListener);
		} else {
			marketRedirected = false;
			actionButton.showOverlay();
			webView.loadUrl(targetUrl);
		}
	}
	
	/**
	 * Runs on the main looper, so the Timer thread's ticks update views safely on the UI thread.
	 * Message 1 is the only message it handles.
	 */
	@SuppressLint("HandlerLeak")
	private Handler updateHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				// countdown
				if (mission.installCount > 0) {
					String timeleft = String.format(
							StringResources.getString(29),
							AppUtils.formatDuration(mission.installCount));
					bonusTimeView.setText(timeleft);
					bonusTimeView.setVisibility(View.VISIBLE);
				} else {
					bonusTimeView.setVisibility(View.GONE);
				}
				break;
			}
		}
	};

	private ImageLoadingListener imageLoadListener = new ImageFadeListener();

	/**
	 * Posts one update at once, then ticks every 1000 ms with no initial delay. Example:
	 * installCount 3 drops to 2, 1 and 0 on three ticks, and then the timer cancels itself and
	 * sets timerIdle.
	 */
	private void startCountdown() {

		updateHandler.sendEmptyMessage(1);

		if (mission.installCount > 0 && timerIdle) {
			timerIdle = false;

			countdownTimer = new Timer();
			countdownTimer.schedule(new TimerTask() {

				@Override
				public void run() {

					if (mission.installCount > 0) {
						mission.installCount--;
					}

					if (mission.installCount <= 0) {
						countdownTimer.cancel();
						timerIdle = true;
					}
					updateHandler.sendEmptyMessage(1);
				}
			}, 0, 1000);
		}
	}

	/**
	 * Taken from the registry when the view is built, and used wherever isPackageValid is checked.
	 */
	private PackageTracker installChecker = ServiceRegistry
			.getInstance(PackageTracker.class);

	/**
	 * Returns false after opening the login screen, so callers abandon their action.
	 */
	private boolean checkLogin() {
		if (!UserSession.getInstance().isLoggedIn()) {
			Intent intent = new Intent(getActivity(), OLLoginActivity.class);
			getActivity().startActivity(intent);

			return false;
		}
		return true;
	}

	/**
	 * Closes the dialog, stops the WebView, unregisters from the event bus and cancels a running
	 * timer. It also clears the shared mission's summary.
	 */
	@Override
	public void dismissDialogs() {

		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		if (webView != null) {
			webView.stopLoading();
		}

		EventBusHolder.getEventBus().unregister(this);

		if (!timerIdle) {
			countdownTimer.cancel();
		}

		if (mission != null) {
			mission.summary = "";
		}
	}

	/**
	 * Refetches once more than 60 seconds have passed since the last fetch began. Progress is
	 * refreshed only for missions with a positive limit whose package isPackageValid accepts.
	 */
	@Override
	public void onResume() {

		if (nextRefreshTime > 0 && AppUtils.nowSeconds() > nextRefreshTime) {
			fetchMission();
		}

		if (mission != null && mission.limit > 0
				&& installChecker.isPackageValid(mission.packageName)) {
			updateProgress();
		}
	}

	/**
	 * Ignores progress events for other packages.
	 */
	public void onEventMainThread(MissionRunProgressEvent evt) {
		if (mission != null && StringUtil.isEqual(evt.packageName, mission.packageName)) {
			updateProgress();
		}
	}

	/**
	 * Rebuilds the button when a package change event names this mission's package.
	 */
	public void onEventMainThread(PackageChangeEvent evt) {
		if (mission != null && StringUtil.isEqual(mission.packageName, evt.getPackageName())) {
			updateActionButton();
		}
	}
}
