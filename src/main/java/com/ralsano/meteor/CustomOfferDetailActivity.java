/*
 * Shows the details of one offer, whose id comes from the launching intent's "offerId" extra, and
 * lets the user act on it through a single button. onCreate binds the views, hides the content and
 * progress bar, and registers listeners on an OfferHelper before it requests the offer. Those
 * listeners feed the helper's countdown, progress, status, message and loading events into the
 * views and the two dialogs. On success, initView fills the views from the helper's stored offer
 * and wires the button to trigger it. The activity forwards onResume and onDestroy to the helper.
 */
package com.ralsano.meteor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import tw.drateria.adwall.comm.ImageLoaderProxy;
import tw.drateria.adwall.comm.ImageOptions;
import tw.drateria.adwall.custom.Offer;
import tw.drateria.adwall.custom.OfferHelper;

public class CustomOfferDetailActivity extends Activity {
	/**
	 * Created in onCreate and owned by this activity; it holds the loaded offer that initView
	 * reads back.
	 */
	private OfferHelper offerHelper;

	private ProgressBar progressBar;
	private TextView titleView;
	private TextView nameView;
	private TextView captionView;
	private ImageView iconView;
	private TextView explainView;
	private TextView rewardView;
	private Button obtainBtn;
	private TextView offerReserveTime;
	private ScrollView scrollView;

	private ProgressDialog loadingDialog;
	private AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_offer_detail_activity);

		titleView = (TextView) findViewById(R.id.title);
		nameView = (TextView) findViewById(R.id.name);
		captionView = (TextView) findViewById(R.id.caption);
		iconView = (ImageView) findViewById(R.id.imageView);
		obtainBtn = (Button) findViewById(R.id.obtain_offer);
		offerReserveTime = (TextView) findViewById(R.id.offer_reserve_time);
		explainView = (TextView) findViewById(R.id.offer_explain);
		rewardView = (TextView) findViewById(R.id.reward);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// Progress runs on a 0-100 scale, and the bar stays hidden until the first progress
		// callback makes it visible.
		progressBar.setMax(100);
		progressBar.setVisibility(View.GONE);

		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage("Loading...");
		// A single dialog is reused for every message; each onMessage call replaces its text and
		// positive button before showing it.
		alertDialog = new AlertDialog.Builder(this).create();

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		// Content stays hidden until the offer loads; if the request fails it stays hidden,
		// because onFailure does nothing.
		scrollView.setVisibility(View.GONE);

		offerHelper = new OfferHelper(this);

		// All listeners are registered here, before loadOffer runs at the end of onCreate, so
		// callbacks from the request find them in place.
		offerHelper
				.setOfferReserveCountDownListener(new OfferHelper.OfferReserveCountDownListener() {

					@Override
					public void onChange(int timeStamp, String formatTime) {
						offerReserveTime.setText("任務保留時間：" + formatTime);
					}
				});

		offerHelper.setOfferProgressListener(new OfferHelper.ProgressListener() {

			@Override
			public void onProgress(int progress) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(progress);
			}
		});

		offerHelper.setOfferStatusChangeLisener(new OfferHelper.OfferStatusChangeListener() {

			@Override
			public void onChange(Offer offer) {
				obtainBtn.setText(offer.getStatusText());
				// Only statuses 1 and 3 allow the user to trigger the offer
				if (offer.getStatus() == 1
						|| offer.getStatus() == 3) {
					obtainBtn.setEnabled(true);
				} else {
					obtainBtn.setEnabled(false);
				}
			}
		});

		offerHelper.setMessageListener(new OfferHelper.MessageListener() {

			@Override
			public void onMessage(final OfferHelper helper, int messageCode,
					final OfferHelper.MessageEvent event) {
				// The text is looked up by code through the helper, while the button label and its
				// action both come from the event, so pressing the button runs event.onEvent.
				alertDialog.setMessage(helper.getMessage(messageCode));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
						event.buttonText(), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								event.onEvent();
							}
						});
				alertDialog.show();
			}
		});

		offerHelper.setLoadingListener(new OfferHelper.LoadingListener() {

			@Override
			public void onLoading() {
				loadingDialog.show();
			}

			@Override
			public void onFinish() {
				// hide keeps the dialog object for the next onLoading; it is only dismissed in
				// onDestroy.
				loadingDialog.hide();
			}
		});

		loadOffer();
	}

	@Override
	public void onResume() {
		super.onResume();
		offerHelper.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing both dialogs as the activity goes away avoids leaking their windows.
		loadingDialog.dismiss();
		alertDialog.dismiss();
		offerHelper.onDestroy();
	}

	private void loadOffer() {
		// If the extra is missing, the id defaults to 0 and is passed to requestOffer unchanged.
		int serverSideOfferId = getIntent().getIntExtra("offerId", 0);
		offerHelper.requestOffer(serverSideOfferId, new OfferHelper.OfferReceiver() {

			@Override
			public void onSuccess(Offer offer) {
				// The offer passed in is not used; initView reads the offer back from the helper
				// instead.
				initView();
			}

			@Override
			public void onFailure(String error) {
			}
		});
	}

	private void initView() {
		Offer offer = offerHelper.getOffer();
		// A null offer leaves the screen empty and the button without a click handler.
		if (offer != null) {
			scrollView.setVisibility(View.VISIBLE);
			titleView.setText(offer.getName());
			nameView.setText(offer.getName());
			captionView.setText(offer.getCaption());
			explainView.setText(offer.getExplain());
			// The reward text is fixed and is not read from the offer.
			rewardView.setText("5000m幣");
			ImageLoaderProxy.imageLoader().displayImage(offer.getIcon(),
					iconView, ImageOptions.build());
			// This sets the initial label, which the status listener later replaces; its enabled
			// state is set only by that listener.
			obtainBtn.setText(offer.getStatusText());
			obtainBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					offerHelper.trigger();
				}
			});
		}
	}
}
