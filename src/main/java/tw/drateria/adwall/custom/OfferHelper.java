/*
 * Drives one offer-wall mission from a host Activity. requestOffer loads a Mission through
 * CommandExecutor, and trigger picks the next step from the mission's flags. Command listeners, a
 * hidden WebView and dialogs then lead the user to a store page, a browser, an APK download or a
 * reward submission. Shared fields connect these steps: mission, redirectUrl, alertMessageIndex
 * and messageArray supply the dialog text, while isMarketUrl, redirect and loadingFinished track
 * the WebView's redirect chain. The constructor registers the helper on the event bus, so the host
 * must call onDestroy, and it should call onResume when it resumes.
 */
package tw.drateria.adwall.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import tw.drateria.adwall.OLOfferWall;
import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.activity.OLWebViewActivity;
import tw.drateria.adwall.comm.AdapterClassResolver;
import tw.drateria.adwall.comm.EventBusHolder;
import tw.drateria.adwall.comm.InstallProgressCache;
import tw.drateria.adwall.comm.MissionStore;
import tw.drateria.adwall.data.Mission;
import tw.drateria.adwall.event.MissionRunProgressEvent;
import tw.drateria.adwall.event.PackageChangeEvent;
import tw.drateria.adwall.image.StringResources;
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
import tw.drateria.adwall.util.Logger;
import tw.drateria.adwall.util.StringUtil;

@SuppressLint("HandlerLeak")
public class OfferHelper {
	/**
	 * The constructor's default shows and hides loadingDialog; setLoadingListener can replace it.
	 */
	private LoadingListener loadingListener;
	// 任務
	private Mission mission;
	// 任務狀態改變監聽事件
	private OfferStatusChangeListener offerStatusChangeListener;

	// 應用程式倒數計時器
	private Timer timer;
	/**
	 * True while no countdown timer is running; setTimeCount starts a timer only when this is
	 * true, and the timer sets it back to true when it stops.
	 */
	private boolean isTimerCanceled = true;
	private MessageListener messageListener;

	private Activity activity;
	private WebView webView;

	private PackageTracker packageTracker;
	private ProgressDialog loadingDialog;
	private AlertDialog alertDialog;

	private ProgressListener progressListener;

	/**
	 * Works with redirect: shouldOverrideUrlLoading clears it when a new URL starts, and
	 * onPageFinished sets it again only when no redirect is pending.
	 */
	private boolean loadingFinished = true;

	// 是否重定向。
	private boolean redirect = false;
	/**
	 * Set by requestOffer, choosing the first non-empty value of clickUrl, then appUrl, then
	 * packageName.
	 */
	private String redirectUrl;

	// 是否嘗試使用Market下載。
	private boolean isMarketUrl = false;

	/**
	 * Status key of the dialog shown when a redirect chain ends. It starts at 25; after a
	 * successful mission start it is 26 or 133, and a check result of 3 sets it back to 25.
	 */
	private int alertMessageIndex = 25;

	private OfferReserveCountDownListener offerReserveCountDownListener;
	/**
	 * Set by showLoading and cleared by hideLoading; trigger ignores calls while it is true, so
	 * one action runs at a time.
	 */
	private boolean isBusy = false;

	/**
	 * Per-status message overrides, such as server error text or formatted countdown text;
	 * getMessage reads these before falling back to StringResources.
	 */
	private SparseArray<String> messageArray = new SparseArray<String>();

	/**
	 * For status 26 without an override, the text is built from installCount: 7200 gives 7200/3600
	 * = 2, so "2" plus resource 31 goes into resource 26; 1800 gives 1800/3600 = 0, so 1800/60 =
	 * 30 plus resource 32 is used.
	 */
	public String getMessage(int status) {
		String message = null;

		if (messageArray.indexOfKey(status) >= 0) {
			message = messageArray.get(status);
		} else if (status == 26) {
			if (mission != null && mission.installCount > 0) {
				if (mission.installCount / 3600 > 0) {
					String time = String.valueOf(mission.installCount / 3600)
							+ StringResources.getString(31);
					message = String.format(StringResources.getString(26), time);
				} else {
					String time = String.valueOf(mission.installCount / 60)
							+ StringResources.getString(32);
					message = String.format(StringResources.getString(26), time);
				}
			} else {
				message = StringResources.getString(133);
			}
		} else {
			message = StringResources.getString(status);
		}

		return message;
	}

	/**
	 * Returns null until requestOffer has loaded a mission.
	 */
	public Offer getOffer() {
		if (mission == null)
			return null;

		return mission.buildOffer();
	}

	/**
	 * Seconds timestamp of the last completed load, 0 before any. requestOffer reuses data within
	 * 5 seconds of it, and onResume reloads after 1200 seconds.
	 */
	private int loadDataTime = 0;

	/**
	 * Runs after MissionStartTask. On success it picks the alert text and continues to
	 * redirectToMarket; on failure it shows the server message, if any, as status 13.
	 */
	private CommandListener obtainMissionCommandListener = new CommandListener() {

		@Override
		public void onSuccess(Result result) {
			// Marked before redirecting, so a later trigger treats the installed app as obtained
			// and checks completion.
			MissionStore.getInstance().setObtained(mission.packageName, true);

			if (mission.installCount > 0) {
				String time;

				if (mission.installCount / 3600 > 0) {
					time = String.valueOf(mission.installCount / 3600)
							+ StringResources.getString(31);
				} else {
					time = String.valueOf(mission.installCount / 60)
							+ StringResources.getString(32);
				}

				alertMessageIndex = 26;
				// Stored in messageArray so getMessage(26) returns this exact text instead of
				// recomputing it.
				messageArray.put(alertMessageIndex,
						String.format(StringResources.getString(26), time));
			} else
				alertMessageIndex = 133;

			redirectToMarket();
		}

		@Override
		public void onFailure(Result result) {
			hideLoading();

			String message = result.getString("message", "");

			// An empty message only hides the loading indicator and shows no dialog.
			if (!StringUtil.isEmpty(message)) {
				messageArray.put(13, message);
				notifyMessageListener(13, null);
			}
		}

	};

	/**
	 * Callback for requestOffer: onSuccess receives the loaded or cached offer, and onFailure
	 * receives a message string.
	 */
	public abstract static class OfferReceiver {
		public abstract void onFailure(String message);

		public abstract void onSuccess(Offer offer);
	}

	/**
	 * Resolves the completion-check command from the mission's typeId and runs it with the mission
	 * as payload; checkMissionCommandListener handles the result.
	 */
	private void checkOfferReached() {
		if(mission!=null){
			Class commandClass = AdapterClassResolver.resolve(mission.typeId);
			Params params = new Params();
			params.setPayload(mission);
			CommandExecutor.getInstance().execute(commandClass, params, checkMissionCommandListener);
		}
		
	}

	/**
	 * Success code 1 launches the app first, and every success then submits the reward. On
	 * failure, code 3 restarts the store redirect, code 1 launches the app and starts run-time
	 * tracking, code 2 asks the user first, and any other code only clears the loading state.
	 */
	private CommandListener checkMissionCommandListener = new CommandListener() {

		@Override
		public void onSuccess(Result result) {
			if (result.getCode() == 1)
				AppUtils.launchApp(mission.packageName);
			obtainReward();
		}

		@Override
		public void onFailure(Result result) {
			hideLoading();
			// Clears the reserved flag that obtainReward's onStart may have set.
			mission.reserved = 0;
			if (result.getCode() == 3) {
				alertMessageIndex = 25;
				redirectToMarket();
			} else if (result.getCode() == 1) {
				AppUtils.launchApp(mission.packageName);
				if (mission.limit > 0) {
					// setRunLimitIfAbsent keeps a limit already recorded for the package, so
					// relaunching does not reset the run-time progress.
					InstallProgressCache.setRunLimitIfAbsent(mission.packageName,
							mission.limit);
					CommandExecutor.getInstance().execute(
							MissionRunTimeTask.class);
				}
			} else if (result.getCode() == 2) {
				// With limit 300 the value is 300/60 = 5; with limit 90 it is 1; without a limit
				// it is 5.
				int delay = mission.limit > 0 ? mission.limit / 60 : 5;
				String msg = String.format(StringResources.getString(39), mission.name,
						delay);
				messageArray.put(39, msg);

				notifyMessageListener(39, new MessageEvent() {

					@Override
					public void onEvent() {
						AppUtils.launchApp(mission.packageName);
						if (mission.limit > 0) {
							InstallProgressCache
									.setRunLimitIfAbsent(mission.packageName,
											mission.limit);
							CommandExecutor.getInstance().execute(
									MissionRunTimeTask.class);
						}
					}
				});
			}
		}

	};

	/**
	 * Must run on a thread with a Looper: the handler field is created during construction and
	 * binds to this thread, and the WebView is built here.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public OfferHelper(Activity activity) {
		OLOfferWall.resume(activity.getApplicationContext());
		this.activity = activity;

		this.packageTracker = ServiceRegistry
				.getInstance(PackageTracker.class);

		// Lets the onEventMainThread methods receive mission progress and package change events
		// until onDestroy unregisters the helper.
		EventBusHolder.getEventBus().register(this);

		webView = new WebView(activity);
		webView.requestFocus();
		webView.requestFocusFromTouch();
		webView.setWebViewClient(webViewClient);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);

		// Kept invisible and one pixel high, because the view only follows the click URL's
		// redirects and is never meant to be read.
		webView.setVisibility(View.INVISIBLE);
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

		loadingDialog = new ProgressDialog(activity);
		loadingDialog.setCancelable(false);
		loadingDialog.setMessage(StringResources.getString(137));

		// A single dialog that showAlertDialog reuses, replacing its message and positive button
		// on each call.
		alertDialog = new AlertDialog.Builder(activity).create();

		// The default listener shows the text from getMessage(status) in the reused alert dialog.
		messageListener = new MessageListener() {

			@Override
			public void onMessage(OfferHelper offerHelper, int status,
					MessageEvent event) {
				showAlertDialog(getMessage(status), event.buttonText(), event);
			}
		};

		loadingListener = new LoadingListener() {

			@Override
			public void onLoading() {
				loadingDialog.show();
			}

			@Override
			public void onFinish() {
				loadingDialog.hide();
			}
		};
	}

	public abstract static class LoadingListener {
		public abstract void onLoading();

		public abstract void onFinish();
	}

	/**
	 * onEvent runs when the dialog's positive button is pressed; buttonText supplies the label and
	 * defaults to resource 28.
	 */
	public abstract static class MessageEvent {

		public abstract void onEvent();

		@SuppressWarnings("unused")
		public void onCancel() {

		}

		public String buttonText() {
			return StringResources.getString(28);
		}
	}

	public abstract static class MessageListener {
		public abstract void onMessage(OfferHelper offerHelper, int status,
				MessageEvent event);
	}

	public abstract static class ProgressListener {
		public abstract void onProgress(int progress);
	}

	public abstract static class OfferReserveCountDownListener {
		public abstract void onChange(int remainSecond, String remainTime);
	}

	public abstract static class OfferStatusChangeListener {
		public abstract void onChange(Offer offer);
	}

	// 任務完成後的回報。
	private void obtainReward() {
		// onStart reserves the mission and shows loading. On success the reservation is cleared, a
		// points broadcast is sent, the status is refreshed and status 41 is shown. On failure the
		// server text, or resource 20 by default, is shown as status 20.
		CommandListener rewardListener = new CommandListener() {

			@Override
			public void onSuccess(Result result) {
				hideLoading();

				mission.reserved = 0;
				Intent broadCast = new Intent();
				// Carries the app key and the server's achieve, user and memo values, each
				// defaulting to an empty string, to any receiver of this action.
				broadCast
						.setAction("tw.drateria.adwall.receiver.OLOfferWallPointsReceiver");
				broadCast.putExtra("key", SdkConfig.appKey);
				broadCast.putExtra("achieve", result.getString("achieve", ""));
				broadCast.putExtra("user", result.getString("user", ""));
				broadCast.putExtra("memo", result.getString("memo", ""));
				activity.sendBroadcast(broadCast);
				notifyOfferStatus();
				notifyMessageListener(41, null);
			}

			@Override
			public void onStart() {
				showLoading();
				mission.reserved = 1;
			}

			@Override
			public void onFailure(Result result) {
				hideLoading();
				mission.reserved = 0;
				messageArray.put(20, result.getString("message", StringResources.getString(20)));
				notifyMessageListener(20, null);
			}
		};
		Params params = new Params();
		params.setPayload(mission);
		CommandExecutor.getInstance().execute(MissionSubmitCommand.class,
				params, rewardListener);
	}

	// 重新導向Market。
	private void redirectToMarket() {
		// With no click or app URL the store is opened by package name from the dialog, and the
		// countdown starts now. Otherwise the hidden WebView loads redirectUrl and webViewClient
		// decides where the chain ends.
		if (StringUtil.isEmpty(mission.clickUrl) && StringUtil.isEmpty(mission.appUrl)) {
			hideLoading();
			notifyOfferStatus();
			setTimeCount();
			notifyMessageListener(alertMessageIndex, new MessageEvent() {

				@Override
				public void onEvent() {
					AppUtils.openMarket(activity,
							mission.packageName, false);
				}
			});
		} else {
			showLoading();
			// Reset so the new redirect chain is watched from its start.
			isMarketUrl = false;
			webView.loadUrl(redirectUrl);
			Logger.debug(redirectUrl);
		}
	}

	// 設定倒數計時。
	private void setTimeCount() {
		// Starts only for a live activity and a positive installCount; the immediate message
		// reports the full count before the first tick.
		if (!activity.isFinishing()) {
			if (mission != null && mission.installCount > 0) {
				handler.sendEmptyMessage(1);
				if (isTimerCanceled) {
					isTimerCanceled = false;
					timer = new Timer();
					// The timer ticks once a second with no initial delay. With installCount 3,
					// ticks report 2, then 1, then reach 0, which cancels the timer and reports
					// (0, "").
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							// Counts on the main thread, where a reload replaces the mission.
							handler.post(new Runnable() {
								@Override
								public void run() {
									if (mission != null && mission.installCount > 0)
										mission.installCount = mission.installCount - 1;
									if (mission == null || mission.installCount <= 0 || isTimerCanceled == true) {
										timer.cancel();
										isTimerCanceled = true;
									}
									handler.sendEmptyMessage(1);
								}
							});
						}
					}, 0, 1000);
				}
			}
		}
	}

	/**
	 * Message 1 reports the remaining seconds and their formatted text, or (0, "") when no time is
	 * left, to the countdown listener if one is set.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (mission != null && mission.installCount > 0) {
					String remainTime = AppUtils.formatDuration(mission.installCount);
					if (offerReserveCountDownListener != null) {
						offerReserveCountDownListener.onChange(mission.installCount,
								remainTime);
					}
				} else {
					if (offerReserveCountDownListener != null) {
						offerReserveCountDownListener.onChange(0, "");
					}
				}
				break;
			}
		}

	};

	/**
	 * Does nothing once the activity is finishing. A null event becomes a no-op, so listeners may
	 * always call the event's methods.
	 */
	public void notifyMessageListener(int status, MessageEvent event) {
		if (!activity.isFinishing() && messageListener != null) {
			if (event == null) {
				event = new MessageEvent() {

					@Override
					public void onEvent() {

					}
				};
			}
			messageListener.onMessage(this, status, event);
		}
	}

	public void notifyOfferStatus() {
		// updateStatus runs before buildOffer, so the listener sees the recalculated state.
		if (!activity.isFinishing() && offerStatusChangeListener != null) {
			if (mission != null) {
				mission.updateStatus();
			}
			offerStatusChangeListener.onChange(mission.buildOffer());
		}
	}

	/**
	 * Releases everything this helper opened: both dialogs, a running timer, the WebView and the
	 * event bus registration.
	 */
	public void onDestroy() {
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}

		if (!isTimerCanceled && timer != null) {
			timer.cancel();
		}

		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
		}

		if (EventBusHolder.getEventBus().isRegistered(this)) {
			EventBusHolder.getEventBus().unregister(this);
		}
	}

	/**
	 * Only events for the current mission's package refresh the progress bar.
	 */
	public void onEventMainThread(MissionRunProgressEvent event) {
		if (mission != null && StringUtil.isEqual(event.packageName, mission.packageName)) {
			updateMissionProgress();
		}
	}

	/**
	 * The offer status and progress refresh only for the mission's own package, but whenever the
	 * mission has a run limit, any package change records the limit if absent and starts the
	 * run-time task.
	 */
	public void onEventMainThread(PackageChangeEvent event) {
		if (mission != null) {
			if (StringUtil.isEqual(mission.packageName, event.getPackageName())) {
				notifyOfferStatus();
				updateMissionProgress();
			}

			if (mission.limit > 0) {
				InstallProgressCache
						.setRunLimitIfAbsent(mission.packageName, mission.limit);
				CommandExecutor.getInstance().execute(MissionRunTimeTask.class);
			}
		}
	}

	public void onResume() {
		if (mission != null) {
			// If data was loaded at second 1000 and the activity resumes at second 2300, 1300 >
			// 1200, so the mission is reloaded with no receiver; otherwise only its status is
			// refreshed.
			if (loadDataTime > 0 && (AppUtils.nowSeconds() - loadDataTime) > 1200) {
				requestOffer(mission.missionId, null);
			} else {
				notifyOfferStatus();
			}

			// Progress is shown only while the mission's package is valid in the tracker.
			if (packageTracker.isPackageValid(mission.packageName)) {
				updateMissionProgress();
			}
			SdkConfig.setReady(true);
		}
	}

	public void requestOffer(final int id, final OfferReceiver offerReceiver) {

		// loadDataTime starts at 0, so the first call always loads; calls within 5 seconds of a
		// load answer from the current mission, or fail with resource 30 formatted with "0".
		if ((AppUtils.nowSeconds() - loadDataTime) > 5) {
			Params params = new Params();
			params.put("id", id);

			CommandExecutor.getInstance().execute(PackageInfoTask.class,
					params, new CommandListener() {

						@Override
						public void onSuccess(Result result) {
							// The mission is replaced even when the payload is null, which leaves
							// trigger inactive.
							mission = (Mission) result.getPayload();

							loadDataTime = AppUtils.nowSeconds();
							if (mission != null) {
								notifyOfferStatus();
								mission.buildOffer().setExplain(mission.summary);

								// clickUrl takes priority over appUrl, and appUrl over the package
								// name.
								redirectUrl = mission.packageName;
								if (!StringUtil.isEmpty(mission.appUrl))
									redirectUrl = mission.appUrl;
								if (!StringUtil.isEmpty(mission.clickUrl))
									redirectUrl = mission.clickUrl;

								if (offerReceiver != null)
									offerReceiver.onSuccess(mission.buildOffer());
							} else if (offerReceiver != null) {
								String msg = result.getString("message", "");
								offerReceiver.onFailure(msg);
							}

							// Starts the countdown when the new mission has time left.
							setTimeCount();

							hideLoading();

							// Callers of updateMissionProgress check the mission first, because
							// that method reads mission.limit.
							if (mission != null && packageTracker
									.isPackageValid(mission.packageName)) {
								updateMissionProgress();
							}

						}

						@Override
						public void onStart() {
							showLoading();
						}

						@Override
						public void onFailure(Result result) {
							hideLoading();
							if (offerReceiver != null)
								offerReceiver.onFailure(result.getString("message", ""));
						}
					});

		} else {
			if (mission != null) {
				if (offerReceiver != null)
					offerReceiver.onSuccess(mission.buildOffer());
			} else {
				if (offerReceiver != null) {
					String msg = String.format(StringResources.getString(30), "0");
					offerReceiver.onFailure(msg);
				}
			}
		}

	}

	private void obtainMission() {
		// Types 239 and 256 first ask the user to confirm through status 131; other types start at
		// once. Both paths mark the package obtained and run MissionStartTask, whose result goes
		// to obtainMissionCommandListener.
		if (mission.typeId == 239
				|| mission.typeId == 256) {
			notifyMessageListener(131, new MessageEvent() {

				@Override
				public void onEvent() {

					showLoading();

					if (mission != null) {

						MissionStore.getInstance().setObtained(mission.packageName,
								true);

						Params params = new Params();
						params.put("package", mission.packageName);
						params.put("missionId", mission.missionId);
						CommandExecutor.getInstance().execute(
								MissionStartTask.class, params,
								obtainMissionCommandListener);
					}
				}

			});

		} else {
			showLoading();

			if (mission != null) {

				MissionStore.getInstance().setObtained(mission.packageName, true);

				Params params = new Params();
				params.put("package", mission.packageName);
				params.put("missionId", mission.missionId);
				CommandExecutor.getInstance().execute(MissionStartTask.class,
						params, obtainMissionCommandListener);
			}
		}

	}

	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

	public void setLoadingListener(LoadingListener loadingListener) {
		this.loadingListener = loadingListener;
	}

	private void hideLoading() {
		if (!activity.isFinishing()) {
			isBusy = false;

			if (loadingListener != null) {
				loadingListener.onFinish();
			}
		}
	}

	private void showLoading() {
		if (!activity.isFinishing()) {
			isBusy = true;

			if (loadingListener != null) {
				loadingListener.onLoading();
			}
		}
	}

	/**
	 * Checks run in order and the first matching flag wins: disabled, ended, waiting, opened,
	 * state 1, state 2, types 239/256, positive installCount, then the fallback. Every path ends
	 * by refreshing the offer status.
	 */
	public void trigger() {

		if (mission != null && isBusy == false) {
			if (mission.disabled == 1) {
				notifyMessageListener(33, null);

			} else if (mission.ended == 1) {
				notifyMessageListener(152, null);

			} else if (mission.waiting == 1) {
				notifyMessageListener(153, null);

			} else if (mission.opened == 1) {

				// Opened missions with the app present go to the completion check; without the app
				// they go to the store.
				if (packageTracker.isPackageValid(mission.packageName)) {
					showLoading();
					checkOfferReached();
				} else {
					redirectToMarket();
				}
			} else if (mission.state == 1) {
				if (packageTracker.isPackageValid(mission.packageName)) {
					notifyMessageListener(154, null);
				} else {
					redirectToMarket();
				}
			} else if (mission.state == 2) {
				notifyMessageListener(35, null);
			} else if (mission.typeId == 239
					|| mission.typeId == 256) {
				if (packageTracker.isPackageValid(mission.packageName)) {
					// The completion check runs only after this helper marked the package
					// obtained; otherwise status 35 is shown.
					if (MissionStore.getInstance().isObtained(mission.packageName)) {
						showLoading();
						checkOfferReached();
					} else {
						notifyMessageListener(35, null);
					}

				} else {
					redirectToMarket();
				}
			} else if (mission.installCount > 0) {
				if (packageTracker.isPackageValid(mission.packageName)) {
					if (MissionStore.getInstance().isObtained(mission.packageName)) {
						showLoading();
						checkOfferReached();
					} else {
						notifyMessageListener(35, null);
					}
				} else {
					redirectToMarket();
				}

			} else {
				// A mission that has no other flag set is started through obtainMission, unless it
				// is waiting or its taskStatus is 1.
				if (mission.waiting != 0) {
					notifyMessageListener(152, null);
				} else if (mission.taskStatus == 1) {
					notifyMessageListener(144, null);
				} else {
					obtainMission();
				}
			}
			notifyOfferStatus();
		}

	}

	public void setOfferProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	private void updateMissionProgress() {
		// Reports progress only for missions with a run limit and a registered listener; the value
		// comes from InstallProgressCache for the package.
		if (!activity.isFinishing() && mission.limit > 0 && progressListener != null) {
			progressListener.onProgress(InstallProgressCache
					.getProgress(mission.packageName));
		}
	}

	public void setOfferStatusChangeLisener(
			OfferStatusChangeListener offerStatusChangeListener) {
		this.offerStatusChangeListener = offerStatusChangeListener;
	}

	public void setOfferReserveCountDownListener(
			OfferReserveCountDownListener listener) {
		this.offerReserveCountDownListener = listener;
	}

	private void showAlertDialog(String message, String buttonText,
			final MessageEvent event) {
		// Each call overwrites the previous message and button, so only the latest status is
		// shown.
		if (!activity.isFinishing()) {
			alertDialog.setMessage(message);
			alertDialog.setTitle(StringResources.getString(22));
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, buttonText,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							event.onEvent();
						}
					});
			alertDialog.show();
		}
	}

	// WebClient Handler
	private WebViewClient webViewClient = new WebViewClient() {
		// A page that finishes with no redirect pending and no store, browser or download reached
		// is treated as the landing page. The dialog's button then opens that page in
		// OLWebViewActivity with the mission's name and package.
		public void onPageFinished(WebView view, String url) {
			Logger.debug("onPageFinished :" + url);

			if (!activity.isFinishing()) {
				if (!redirect) {
					loadingFinished = true;
				}
				// 如果還沒開啟 Market ，但是不是重導向而且又網頁載入完畢的話，
				// 直接開啟內建 WebView 。
				if (isMarketUrl == false && loadingFinished && !redirect) {
					Logger.error("marketRedirectFail : " + url);
					hideLoading();
					notifyMessageListener(alertMessageIndex, new MessageEvent() {

						@Override
						public void onEvent() {
							Intent intent = new Intent(activity,
									OLWebViewActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("url", url);
							intent.putExtra("title", mission.name);
							intent.putExtra("package", mission.packageName);
							activity.startActivity(intent);
						}
					});

				}
			}
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.debug("onPageStarted: " + url);
			if (!activity.isFinishing()) {
				// A URL that AppUtils.formatMarketUrl can convert goes to the store; any other URL
				// marks a new page start with no redirect pending.
				if (!isMarketUrl) {
					String marketUrl = AppUtils.formatMarketUrl(url);

					if (marketUrl != null) {
						openMarket(view, url, marketUrl);
					} else {
						loadingFinished = false;
						redirect = false;
					}
				}
			}
		}

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			if (activity.isFinishing()) {
				return;
			}

		}

		// A URL arriving before the previous page finished counts as a redirect. Returning true
		// cancels the WebView load for store, browser=1 and APK URLs, and false lets other URLs
		// load.
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.debug("shouldOverrideUrlLoading: " + url);

			if (activity == null || activity.isFinishing()) {
				return true;
			}

			if (!loadingFinished) {
				redirect = true;
			}

			loadingFinished = false;

			// Once the chain has reached its target, later navigations are dropped.
			if (isMarketUrl) {
				return true;
			} else {
				String marketUrl = AppUtils.formatMarketUrl(url);
				if (marketUrl != null) {
					openMarket(view, url, marketUrl);
					return true;
				} else {
					if (url.indexOf("browser=1") >= 0) {
						// Android Browser
						final Uri uri = Uri.parse(url);

						// Tries the stock browser component first and falls back to any app that
						// handles ACTION_VIEW if that start throws.
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.setClassName("com.android.browser",
									"com.android.browser.BrowserActivity");
							activity.startActivity(intent);
						} catch (Exception e) {
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							activity.startActivity(intent);
						}
						hideLoading();

						isMarketUrl = true;
						return true;
					} else if (Pattern.matches(
							".*(_apk=1|\\.apk|(\\.apk\\?.*))$", url)) {
						DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
						request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
								| DownloadManager.Request.NETWORK_WIFI);
						request.setMimeType("application/vnd.android.package-archive");
						request.setTitle(mission.name);
						// Android 10 accepts only a standard public directory here, so the package's
						// download folder sits under Downloads.
						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
								activity.getPackageName()
										+ File.separator + "download" + File.separator
										+ mission.missionId + "_" + AppUtils.nowSeconds() + ".apk");
						request.setVisibleInDownloadsUi(true);
						// Notification visibility is set only on API levels that support it.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
						DownloadManager manager = (DownloadManager) activity
								.getSystemService(Context.DOWNLOAD_SERVICE);
						manager.enqueue(request);

						isMarketUrl = true;
						Toast.makeText(activity, "下載中...",
								Toast.LENGTH_SHORT).show();
						hideLoading();
						return true;
					}
					return false;
				}
			}
		}

		private void openMarket(WebView view, String url, String uri) {
			// Guarded by isMarketUrl, so the store dialog appears once per chain even when
			// onPageStarted and shouldOverrideUrlLoading both see the same store URL.
			if (isMarketUrl == false) {
				isMarketUrl = true;
				Logger.debug("------ openMarket -------");
				view.stopLoading();
				hideLoading();

				notifyOfferStatus();

				setTimeCount();

				notifyMessageListener(alertMessageIndex, new MessageEvent() {

					@Override
					public void onEvent() {
						// Marked when the user opens the store, so a later trigger checks
						// completion instead of restarting the mission.
						MissionStore.getInstance()
								.setObtained(mission.packageName, true);
						
						AppUtils.openMarket(activity,
								uri, true);
					}
				});
			}
		}

	};
}
