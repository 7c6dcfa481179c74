/*
 * Shows a paged, pull-to-refresh list of history records of one type, either for all dates or for
 * one month chosen with arrow buttons or a year/month wheel dialog. Every load goes through
 * loadPage, which builds the page, type and optional date parameters and runs HistoryTask.
 * loadCallback then replaces or appends records, adopts the month and title the server reports,
 * and updates the header and arrows. The loading flag is shared by every entry point (resume,
 * pull, load-more, arrows, picker buttons, retry touch), and loadPage refuses a second fetch until
 * the callback clears it. buildLayout must run after recordType is known, because it picks titles
 * and item clicks from it.
 */
package tw.drateria.adwall.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;

import tw.drateria.adwall.comm.OfferwallConfig;
import tw.drateria.adwall.comm.TaskCallback;
import tw.drateria.adwall.comm.UserSession;
import com.loopj.android.http.RequestHandle;
import tw.drateria.adwall.image.ImageAssets;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.task.CommandExecutor;
import tw.drateria.adwall.task.CommandListener;
import tw.drateria.adwall.task.HistoryTask;
import tw.drateria.adwall.task.Params;
import tw.drateria.adwall.task.Result;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.util.DensityUtil;
import tw.drateria.adwall.util.DialogUtil;
import tw.drateria.adwall.util.Logger;
import tw.drateria.adwall.util.StringUtil;
import tw.drateria.adwall.widget.wheel.WheelChangeListener;
import tw.drateria.adwall.widget.wheel.WheelView;
import tw.drateria.adwall.widget.wheel.adapter.NumberRangeWheelAdapter;

public class DateRecordPage extends BaseWidget implements PullRefreshView.OnRefreshListener {
	private StatefulPanel pageLayout;
	private PullRefreshListView recordList;
	private RecordAdapter recordAdapter;
	/**
	 * Backing list for RecordAdapter. A page 1 response replaces the reference, later pages append
	 * to it, and month changes clear it before reloading.
	 */
	private LinkedList<HashMap<String, String>> records = new LinkedList<HashMap<String, String>>();
	/**
	 * Page last requested or reported by the server: 1 for a fresh load, then incremented for each
	 * append.
	 */
	private int pageNumber = 0;
	private boolean loading = false;
	/**
	 * Set when an appended page comes back empty. It blocks further appends until a fresh load
	 * clears it.
	 */
	private boolean reachedEnd = false;
	/**
	 * Record kind from the launch parameters. Negative means none was given, so loadPage never
	 * fetches; 0 selects deduction-style rows and the detail dialog.
	 */
	private int recordType = -1;
	/**
	 * Earliest month the previous arrow can reach, and the first year on the picker's year wheel.
	 */
	private int startYear = 2014;
	private int startMonth = 12;
	/**
	 * Month being viewed, 1-based. It stays 0 until a response reports currYear, and while it is 0
	 * no date filter is sent.
	 */
	private int currentYear;
	private int currentMonth;
	/**
	 * Neighbours of the current month, recomputed by updateAdjacentMonths and applied directly by
	 * the arrows.
	 */
	private int prevYear;
	private int prevMonth;
	private int nextYear;
	private int nextMonth;
	private ImageView nextMonthButton;
	private ImageView prevMonthButton;
	private TextView dateLabel;
	private LinearLayout headerLayout;
	private RequestHandle requestHandle;
	private Dialog datePickerDialog;
	private Dialog detailDialog;
	/**
	 * Tentative choice in the picker; only the confirm button copies it into currentYear and
	 * currentMonth.
	 */
	private int pickedYear;
	private int pickedMonth;
	/**
	 * Latest month the next arrow can reach and the last year on the picker wheel, taken from the
	 * server's currYear and currMonth.
	 */
	private int limitYear;
	private int limitMonth;
	/**
	 * Label from a response's title key, shown in the header and on the picker's all-dates button.
	 */
	private String title = "";
	/**
	 * When true, requests omit the date filter. It starts true, so the first load covers all
	 * dates.
	 */
	private boolean showingAllDates = true;
	
	/**
	 * Reads the type from the given bundle, falling back to the activity intent when the bundle is
	 * null. buildLayout must follow this because it branches on recordType.
	 */
	public DateRecordPage(Activity activity, Bundle params) {
		super(activity, params);
		
		if ( params != null ) {
			recordType = params.getInt("type", -1);
		} else {
			recordType = getActivity().getIntent().getIntExtra("type", -1);
		}
		
		buildLayout();
		
		// Without a type nothing can be loaded, so the panel shows a fixed title instead.
		if ( recordType < 0 ) {
			pageLayout.setTitle(StringResources.getString(44));
			pageLayout.showTitle();
		}
	}
	
	/**
	 * Returns false when no type is set, when a fetch is running, or when an append is asked for
	 * after the end was reached. Otherwise it starts a fetch and returns true. replace restarts at
	 * page 1. Callers use the result to decide whether to show a spinner or footer.
	 */
	private boolean loadPage(boolean replace) {
		if ( recordType >= 0 && loading == false ) {
			if ( replace == true ) {
				pageNumber = 1;
				reachedEnd = false;
			} else if ( reachedEnd == false ) {
				// append next page
				pageNumber++;
			} else
				return false;
			// Set only once a fetch really starts, so a refused append leaves later loads free.
			loading = true;
			
			Params httpParams = new Params();
			httpParams.put("page", pageNumber);
			httpParams.put("type", recordType);
			// Filters by month only in single-month mode and once the month is known; for example,
			// 2015 and 3 give "2015-03".
			if ( currentYear > 0 && currentMonth > 0 && showingAllDates == false) {
				httpParams.put("date", String.valueOf(currentYear) + "-" + String.format("%1$02d", currentMonth));
			}
			
			CommandExecutor.getInstance().execute(HistoryTask.class, httpParams, loadCallback);
		} else
			return false;
		
		return true;
	}
	
	/**
	 * Receives each HistoryTask result started by loadPage; its branches are where loading is
	 * cleared again.
	 */
	private CommandListener loadCallback = new CommandListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(Result result) {
			LinkedList<HashMap<String, String>> list = (LinkedList<HashMap<String, String>>) result.getPayload();
			if ( list != null ) {
				// The server's page number takes precedence over the one requested.
				if ( result.hasKey("page") ) {
					pageNumber = result.getInt("page", 1);
				}
				// Page 1 replaces the whole list. A later page is appended, and an empty later
				// page marks the end.
				if ( pageNumber == 1 ) {
					records = list;
				} else {
					records.addAll(list);
					if ( list.size() == 0 )
						reachedEnd = true;
				}
				// A reported currYear moves the viewed month and the upper bound together, then
				// refreshes the neighbours. currMonth is read only when currYear is present.
				if ( result.hasKey("currYear") ) {
					currentYear = result.getInt("currYear", currentYear);
					if ( result.hasKey("currMonth") ) {
						currentMonth = result.getInt("currMonth", currentMonth);
					}
					limitYear = currentYear;
					limitMonth = currentMonth;
					updateAdjacentMonths();
				}
				
				recordList.hideFooter();
				recordList.showContent();
				
				if ( records.size() == 0 ) {
					recordList.showEmptyMessage("無記錄");
				} else {
					recordAdapter.notifyDataSetChanged();
					recordList.startRefresh();
					recordList.hideMessage();
				}

				// A title in the response puts the page in all-dates mode and reveals the header,
				// which starts hidden. A response without one switches to single-month mode.
				if ( result.hasKey("title")) {
					dateLabel.setText(result.getString("title", ""));
					title = result.getString("title", "");
					showingAllDates = true;
					headerLayout.setVisibility(View.VISIBLE);
				} else {
					showingAllDates = false;
				}
				// Arrow states are recomputed after each successful list, since both the current
				// month and the limit may have changed.
				updateNavButtons();
				loading = false;
			} else {
				// A success without a list still ends the fetch, so later loads are not refused.
				loading = false;
				recordList.hideFooter();
				recordList.startRefresh();
			}
		}

		@Override
		public void onFailure(Result result) {
			loading = false;
			recordList.hideFooter();
			recordList.startRefresh();
			// When nothing is on screen, the list shows an error and a touch reloads page 1. When
			// records are shown, they stay, and the response's message (or a default) is shown
			// instead.
			if ( records.size() == 0 ) {
				recordList.showEmptyMessage(StringResources.getString(19));
				recordList.setTouchCallback(new PullRefreshListView.TouchCallback() {

					@Override
					public void onTouch(View view, MotionEvent event) {
						// Only ACTION_DOWN retries, so one tap gives one call; further taps during
						// the fetch are refused by loadPage.
						if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
							recordList.showLoading();
							loadPage(true);
						}
						
					}
				});
			} else {
				recordList.showRefreshMessage(result.getString("message", StringResources.getString(20)));
			}
		}
		
	};
	
	/**
	 * Uses Calendar so year rollover is handled: 2015-01 gives a previous month of 2014-12 and a
	 * next month of 2015-02.
	 */
	private void updateAdjacentMonths() {
		Logger.debug("curr: " + String.valueOf(currentYear) + "-" + String.format("%1$02d", currentMonth));
		Calendar c = Calendar.getInstance();
		// Calendar months are 0-based, hence the minus 1 here and the plus 1 when reading back.
		c.set(currentYear, currentMonth - 1, 1);
		c.add(Calendar.MONTH, -1);
		prevYear = c.get(Calendar.YEAR);
		prevMonth = c.get(Calendar.MONTH) + 1;
		Logger.debug("prev: " + String.valueOf(prevYear) + "-" + String.format("%1$02d", prevMonth));
		
		c = Calendar.getInstance();
		c.set(currentYear, currentMonth - 1, 1);
		c.add(Calendar.MONTH, 1);
		nextYear = c.get(Calendar.YEAR);
		nextMonth = c.get(Calendar.MONTH) + 1;
		Logger.debug("next: " + String.valueOf(nextYear) + "-" + String.format("%1$02d", nextMonth));
	}
	
	/**
	 * Compares the current month with startYear/startMonth and limitYear/limitMonth field by
	 * field; a disabled ImageView ignores clicks and shows its disabled image. With start 2014-12
	 * and limit 2015-06, viewing 2014-12 disables previous, viewing 2015-06 disables next, and
	 * viewing 2015-03 enables both.
	 */
	private void updateNavButtons() {
		if ( currentYear <= startYear && currentMonth <= startMonth ) {
			prevMonthButton.setEnabled(false);
		} else {
			prevMonthButton.setEnabled(true);
		}
		if ( currentYear >= limitYear && currentMonth >= limitMonth ) {
			nextMonthButton.setEnabled(false);
		} else {
			nextMonthButton.setEnabled(true);
		}
	}
	
	/**
	 * Rebuilds the picker dialog on each call, replacing any dialog still showing. Confirm
	 * switches to the picked month, and the second button, labelled with title, returns to all
	 * dates. Both reload page 1 and close the dialog.
	 */
	private void showDatePicker() {
		if ( datePickerDialog != null && datePickerDialog.isShowing() == true )
			datePickerDialog.cancel();
		
		datePickerDialog = new Dialog(getActivity());
		datePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		datePickerDialog.getWindow().setBackgroundDrawable(ImageAssets.createColorDrawable("#ffffff"));
		datePickerDialog.setCanceledOnTouchOutside(true);
		
		final int padding = DensityUtil.dpToPx(getActivity(), 10.0f);
		
		LinearLayout mainView = new LinearLayout(getActivity());
		mainView.setOrientation(LinearLayout.VERTICAL);
		mainView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mainView.setPadding(padding, padding, padding, padding);
		
		TextView label = new TextView(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, padding, 0);
		label.setLayoutParams(params);
		label.setText("請選擇日期");
		label.setTextColor(Color.parseColor("#333333"));
		mainView.addView(label);
		
		// wheel
		LinearLayout container = new LinearLayout(getActivity());
		container.setOrientation(LinearLayout.HORIZONTAL);
		mainView.addView(container);
		
		// The year wheel is added first, so it sits on the left; both wheels have weight 1 and
		// split the row evenly.
		final WheelView monthWheel = new WheelView(getActivity());
		final WheelView yearWheel = new WheelView(getActivity());
		yearWheel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
		container.addView(yearWheel);
		monthWheel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f));
		container.addView(monthWheel);
		
		LinearLayout confirmButtonWrapper = new LinearLayout(getActivity());
		confirmButtonWrapper.setOrientation(LinearLayout.HORIZONTAL);
		confirmButtonWrapper.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		confirmButtonWrapper.setPadding(0, padding, 0, 0);
		mainView.addView(confirmButtonWrapper);
		
		GrayButton confirmButton = new GrayButton(getActivity());
		LinearLayout.LayoutParams confirmButtonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f);
		confirmButtonParams.setMargins(0, 0, DensityUtil.dpToPx(getActivity(), 5.0f), 0);
		confirmButton.setLayoutParams(confirmButtonParams);
		confirmButton.setText(StringResources.getString(28));
		confirmButtonWrapper.addView(confirmButton);
		
		GrayButton allButton = new GrayButton(getActivity());
		LinearLayout.LayoutParams allButtonParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f);
		allButtonParams.setMargins(DensityUtil.dpToPx(getActivity(), 5.0f), 0, 0, 0);
		allButton.setLayoutParams(allButtonParams);
		allButton.setText(title);
		confirmButtonWrapper.addView(allButton);
		
		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// loadPage refuses while a fetch runs, so the month changes only once it has ended.
				if ( loading )
					return;
				// Applies the pick the same way the arrows do: neighbours, label, arrow states,
				// then an emptied list before the page-1 reload.
				currentYear = pickedYear;
				currentMonth = pickedMonth;
				updateAdjacentMonths();
				dateLabel.setText(String.valueOf(currentYear) + "-" + String.format("%1$02d", currentMonth));
				updateNavButtons();
				// Clearing and notifying first empties the list at once, instead of showing the
				// old month until the reply arrives.
				records.clear();
				recordAdapter.notifyDataSetChanged();
				showingAllDates = false;
				loadPage(true);
				recordList.showLoading();
				datePickerDialog.cancel();
			}
			
		});
		
		allButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if ( loading )
					return;
				// Drops the month filter and relabels the header with title, so loadPage sends no
				// date.
				dateLabel.setText(title);
				records.clear();
				recordAdapter.notifyDataSetChanged();
				showingAllDates = true;
				loadPage(true);
				recordList.showLoading();
				datePickerDialog.cancel();
			}
			
		});
		
		// The change listener fires only when a wheel moves, so the pick starts at the current
		// month; confirming without moving a wheel reloads that month.
		this.pickedYear = currentYear;
		this.pickedMonth = currentMonth;
		
		WheelChangeListener changeListener = new WheelChangeListener() {

			@Override
			public void onChanged(WheelView wheelView, int oldValue, int newValue) {
				if ( wheelView == yearWheel ) {
					// Wheel indexes are offsets: year index 1 with startYear 2014 gives 2015, and
					// month index 0 gives 1.
					pickedYear = startYear + newValue;
				} else {
					pickedMonth = newValue + 1;
				}

				Logger.debug("selecte:  " + String.valueOf(pickedYear) + "-" + String.format("%1$02d", pickedMonth));
			}
		};
		
		// The starting index also goes to the adapter, which draws that item highlighted.
		monthWheel.setViewAdapter(new WheelNumberAdapter(getActivity(), 1, 12, currentMonth - 1, "月"));
		monthWheel.setCurrentItem(currentMonth - 1);
		monthWheel.addChangingListener(changeListener);
		
		// The year wheel spans startYear through the server's current year, and its index is the
		// offset from startYear.
		yearWheel.setViewAdapter(new WheelNumberAdapter(getActivity(), startYear, limitYear, currentYear - startYear, "年"));
		yearWheel.setCurrentItem(currentYear - startYear);
		yearWheel.addChangingListener(changeListener);

		datePickerDialog.setContentView(mainView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));
		Window window = datePickerDialog.getWindow();
		DisplayMetrics metrics = AppUtils.getDisplayMetrics(getActivity());
		WindowManager.LayoutParams lp = window.getAttributes();
		// The dialog takes 90% of the screen width (648 px on a 720 px screen) and only the height
		// its content needs.
		lp.width = (int) Math.floor(metrics.widthPixels * 0.9);
		lp.height = LayoutParams.WRAP_CONTENT;
		datePickerDialog.onWindowAttributesChanged(lp);
		datePickerDialog.show();
	}
	
	/**
	 * Number wheel adapter that appends a unit suffix to each value and colours the value the
	 * wheel opened on.
	 */
	private class WheelNumberAdapter extends NumberRangeWheelAdapter {
		
		int lastBuiltIndex;
		int initialIndex;
		String suffix;
		
		public WheelNumberAdapter(Context context, int minValue, int maxValue, int selected, String suffix) {
            super(context, minValue, maxValue);
            this.initialIndex = selected;
            this.suffix = suffix;
            setTextSize(18);
		}

		@Override
		public View getItem(int index, View convertView, ViewGroup parent) {
			// Recorded before delegating; configureTextView compares it with initialIndex to
			// choose the highlight.
			this.lastBuiltIndex = index;
			return super.getItem(index, convertView, parent);
		}

		@Override
		public CharSequence getItemText(int index) {
			CharSequence str = super.getItemText(index);
			// An empty suffix leaves the number unchanged; otherwise the suffix follows the
			// number, as in 12 plus the month suffix.
			return StringUtil.isEmpty(suffix) ? str : str + this.suffix;
		}

		@Override
		protected void configureTextView(TextView textView) {
			super.configureTextView(textView);
			// Only the item at the opening index is coloured blue; every item gets the sans-serif
			// face.
			if (this.lastBuiltIndex == this.initialIndex) { 
				textView.setTextColor(0xFF0000F0);
			}
			textView.setTypeface(Typeface.SANS_SERIF);
		}
	}
	
	/**
	 * Adapts records to InfoRowView rows. It reads the field on each call, so a replaced list is
	 * picked up on the next notify.
	 */
	protected class RecordAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the record map; the click handler reads records
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			InfoRowView newView;
			
			if ( convertView == null ) {
				// A recycled view can be reused as it is, because recordType is set only in the
				// constructor.
				if ( recordType == 0 ) {
					newView = new InfoRowView(getActivity(), true);
				} else {
					newView = new InfoRowView(getActivity(), false);
				}
			} else {
				newView = (InfoRowView) convertView;
			}
			
			HashMap<String, String> item = records.get(position);
			newView.setTitle(item.get("title"));
			// Type 0 shows the bonus as a deduction and other types as a gain: a bonus of 50 gives
			// -50 or +50, followed by the point unit.
			if ( recordType == 0 ) {
				newView.setPrice("-" + item.get("bonus") + OfferwallConfig.getInstance().getPointUnit());
			} else {
				newView.setPrice("+" + item.get("bonus") + OfferwallConfig.getInstance().getPointUnit());
			}
			newView.setTime(item.get("day"));
			
			return newView;
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * With a session token, loads page 1 only if nothing is shown yet, and shows the spinner only
	 * when the fetch really started. Without a token, an empty-state message is shown instead.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if ( !StringUtil.isBlank(UserSession.getInstance().getToken()) ) {
			if ( records.size() == 0 && loadPage(true) == true ) {
				recordList.showLoading();
			}
		} else {
			recordList.showEmptyMessage(StringResources.getString(62));
			recordList.showEmptyState();
		}
	}
	
	@Override
	public void dismissDialogs() {
		super.dismissDialogs();
		// Cancels the request handle only while it is still pending, then dismisses whichever
		// dialogs were created.
		if ( requestHandle != null && requestHandle.isFinished() == false && requestHandle.isCancelled() == false )
			requestHandle.cancel(true);
		
		if (detailDialog != null)
			detailDialog.dismiss();
		if (datePickerDialog != null)
			datePickerDialog.dismiss();
	}
	
	/**
	 * Builds the top bar, month header and record list, then hides every panel and resets the
	 * paging flags.
	 */
	public void buildLayout() {
		pageLayout = new StatefulPanel(getActivity());
		ViewGroup.LayoutParams matchParentParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		pageLayout.setBackgroundColor(Color.parseColor("#EFEFEF"));
		pageLayout.setLayoutParams(matchParentParams);
		addView(pageLayout);
		
		Topbar topbar = new Topbar(getActivity());
		topbar.setEnableMenu(false);
		topbar.setBackListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
			
		});
		
		// Types 0 and 1 get their own titles; other types keep the bar's default.
		if ( recordType == 0 ) {
			topbar.setTitle(StringResources.getString(47));
		} else if ( recordType == 1 ) {
			topbar.setTitle(StringResources.getString(46));
		}
		pageLayout.addContent(topbar);
		
		// 標題 header
		headerLayout = new LinearLayout(getActivity());
		headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		headerLayout.setPadding(10, 10, 10, 10);
		headerLayout.setGravity(Gravity.CENTER);
		headerLayout.setBackgroundColor(Color.parseColor("#B3EAFD"));
		pageLayout.addContent(headerLayout);
		headerLayout.setVisibility(View.GONE);
		
		// StateListDrawable uses the first matching state set. EMPTY_STATE_SET matches anything,
		// so it comes last as the fallback a disabled view falls through to.
		StateListDrawable prevDrawable = new StateListDrawable();
		prevDrawable.addState(View.PRESSED_ENABLED_STATE_SET, ImageAssets.loadDrawableSafe(getActivity(), "ol_sdk_arrow_previous_pressed.png"));
		prevDrawable.addState(View.FOCUSED_STATE_SET, ImageAssets.loadDrawableSafe(getActivity(), "ol_sdk_arrow_previous.png"));
		prevDrawable.addState(View.ENABLED_STATE_SET, ImageAssets.loadDrawableSafe(getActivity(), "ol_sdk_arrow_previous.png"));
		prevDrawable.addState(View.EMPTY_STATE_SET, ImageAssets.loadDrawableSafe(getActivity(), "ol_sdk_arrow_previous_disabled.png"));
		
		LinearLayout.LayoutParams prevButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		prevMonthButton = new ImageView(getActivity());
		prevMonthButton.setImageDrawable(prevDrawable);
		prevMonthButton.setLayoutParams(prevButtonParams);
		prevMonthButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// loadPage refuses while a fetch runs, so the month changes only once it has ended.
				if ( loading )
					return;
				// Moves back one month using the precomputed neighbour, then reloads page 1 with
				// the month filter on.
				currentYear = prevYear;
				currentMonth = prevMonth;
				updateAdjacentMonths();
				dateLabel.setText(String.valueOf(currentYear) + "-" + String.format("%1$02d", currentMonth));
				updateNavButtons();
				records.clear();
				recordAdapter.notifyDataSetChanged();
				showingAllDates = false;
				loadPage(true);
				recordList.showLoading();
			}
			
		});
		headerLayout.addView(prevMonthButton);
		
		LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelParams.setMargins(20, 0, 20, 0);
		dateLabel = new TextView(getActivity());
		dateLabel.setTextColor(Color.parseColor("#0589B5"));
		dateLabel.setText("2014-12");
		dateLabel.setLayoutParams(labelParams);
		headerLayout.addView(dateLabel);
		// Tapping the month label opens the picker.
		dateLabel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDatePicker();
			}
			
		});
		
		StateListDrawable nextDrawable = new StateListDrawable();
		nextDrawable.addState(View.PRESSED_ENABLED_STATE_SET, ImageAssets.loadDrawableSafe(getActivity(), "ol_sdk_arrow_next_pressed.png"));
		nextDrawable.addState(View.FOCUSED_STATE_SET, ImageAssets.loadDrawableSafe(getActivity(), "ol_sdk_arrow_next.png"));
		nextDrawable.addState(View.ENABLED_STATE_SET, ImageAssets.loadDrawableSafe(getActivity(), "ol_sdk_arrow_next.png"));
		nextDrawable.addState(View.EMPTY_STATE_SET, ImageAssets.loadDrawableSafe(getActivity(), "ol_sdk_arrow_next_disabled.png"));
		
		LinearLayout.LayoutParams nextButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nextMonthButton = new ImageView(getActivity());
		nextMonthButton.setImageDrawable(nextDrawable);
		nextMonthButton.setLayoutParams(nextButtonParams);
		nextMonthButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if ( loading )
					return;
				// Mirrors the previous arrow, moving one month forward.
				currentYear = nextYear;
				currentMonth = nextMonth;
				updateAdjacentMonths();
				dateLabel.setText(String.valueOf(currentYear) + "-" + String.format("%1$02d", currentMonth));
				updateNavButtons();
				records.clear();
				recordAdapter.notifyDataSetChanged();
				showingAllDates = false;
				loadPage(true);
				recordList.showLoading();
			}
			
		});
		headerLayout.addView(nextMonthButton);
		
		// list page content
		recordList = new PullRefreshListView(getActivity());
		recordList.setLayoutParams(matchParentParams);
		recordAdapter = new RecordAdapter();
		recordList.setOnRefreshListener(this);
		recordList.setAdapter(recordAdapter);
		recordList.getListView().setSelector(ImageAssets.loadDrawable("TRANSPARENT"));
		recordList.getListView().setBackgroundColor(Color.WHITE);
		
		// Load-more asks for the next page only once at least 30 records are held, and shows the
		// footer only when loadPage accepted the request.
		recordList.setOnLoadMoreListener(new TaskCallback() {
			@Override
			public void onComplete() {
				if ( records.size() >= 30 ) {
					if ( loadPage(false) == true )
						recordList.showFooter();
				}
			}
		});

		// Only type 0 rows open a detail dialog. The index check ignores positions past the end of
		// records.
		if ( recordType == 0 ) {
			recordList.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
					if ( index < records.size() ) {
						HashMap<String, String> item = records.get(index);
						if ( item != null ) {
							// The previous dialog is passed in and the returned one is kept, so
							// dismissDialogs can close it.
							detailDialog = DialogUtil.showDialog(getActivity(), detailDialog, 
									item.get("title"), item.get("detail"), 
									"", null, 
									"", null, 
									true); 
						}
					}
				}
				
			});
		}
		
		pageLayout.addContent(recordList);
		// All panels start hidden; onResume then decides between loading and the empty state.
		pageLayout.hideAll();
		
		loading = false;
		reachedEnd = false;
	}

	/**
	 * Pull-to-refresh reloads page 1; while a fetch is running, loadPage drops the request.
	 */
	@Override
	public void onRefresh(PullRefreshView view) {
		loadPage(true);
	}
	
}
