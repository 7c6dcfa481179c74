/*
 * Builds a user-center screen inside a BaseWidget: a fixed top bar over a scrolling StatefulPanel
 * that holds an account summary, section titles, menu items that launch other activities, and a
 * logout item with a confirmation dialog. The constructor builds every view once. onResume fills
 * the views from the UserSession singleton through refreshUserInfo, then calls fetchUserInfo to
 * run ClaimBonusTask, whose callback refreshes the views again on success. The requesting flag,
 * shared by fetchUserInfo and that callback, keeps more than one task from running at a time.
 * Items that need an account go through checkLoggedIn, which shows a toast and stops the action
 * when no user is logged in.
 */
package tw.drateria.adwall.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import tw.drateria.adwall.activity.OLCommActivity;
import tw.drateria.adwall.activity.OLLoginActivity;
import tw.drateria.adwall.activity.OLWebViewActivity;
import tw.drateria.adwall.comm.EventBusHolder;
import tw.drateria.adwall.comm.OfferwallConfig;
import tw.drateria.adwall.comm.ParamCache;
import tw.drateria.adwall.comm.UrlStore;
import tw.drateria.adwall.comm.UserSession;
import tw.drateria.adwall.event.UserStateEvent;
import tw.drateria.adwall.image.ImageAssets;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.task.ClaimBonusTask;
import tw.drateria.adwall.task.CommandExecutor;
import tw.drateria.adwall.task.CommandListener;
import tw.drateria.adwall.task.Result;
import tw.drateria.adwall.util.DensityUtil;
import tw.drateria.adwall.util.StringUtil;

public class UserCenterView extends BaseWidget {

	// 刷新用户信息请求是否已经提交
	private boolean requesting = false;

	/**
	 * Vertical root that holds the topbar above the scroll view.
	 */
	private LinearLayout contentLayout;

	// 列表 骨架
	private StatefulPanel contentList;
	/**
	 * Its menu is enabled only while no user is logged in; refreshUserInfo keeps it in step with
	 * the session.
	 */
	private Topbar topbar;

	/**
	 * Shows the session uid, or "--" when the token or uid is empty.
	 */
	private TextView accountView;

	/**
	 * The points value and its row are shown only when the offer mode is 1.
	 */
	private TextView pointsView;
	private LinearLayout pointsRow;

	// 未读反馈标记
	private ImageView unreadDot;

	/**
	 * Has no title label; it shows the session phone or stays empty.
	 */
	private TextView phoneView;
	/**
	 * Built on the first showLogoutDialog call and reused after that.
	 */
	private Dialog logoutDialog;

	/**
	 * The last toast shown; it is cancelled before a new one is made, so rapid taps don't queue up
	 * messages.
	 */
	private Toast toast;

	/**
	 * 用户信息请求终态监听器
	 */
	private CommandListener requestCallback = new CommandListener() {

		// Only clears the flag, so the views keep whatever refreshUserInfo last put in them.
		@Override
		public void onFailure(Result result) {
			UserCenterView.this.requesting = false;
		}

		@Override
		public void onSuccess(Result result) {
			// The flag is cleared before refreshing, so a later onResume can start a new fetch.
			UserCenterView.this.requesting = false;
			UserCenterView.this.refreshUserInfo();
		}
	};

	public UserCenterView(Activity activity, Bundle bundle) {
		super(activity, bundle);
		this.buildUi();
	}

	private void showToast(String text) {
		if (this.toast != null) {
			this.toast.cancel();
			this.toast = null;
		}
		this.toast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
		this.toast.show();
	}

	/**
	 * Full width and 30dp tall, with white centered text on a blue background; callers pass the
	 * vertical margins to addContent.
	 */
	private TextView createSectionTitle(String title) {
		TextView titleView = new TextView(getActivity());
		titleView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, DensityUtil.dpToPx(getActivity(), 30)));
		titleView.setBackgroundColor(0xff33b5e5);
		titleView.setText(title);
		titleView.setTextSize(16);
		titleView.setTextColor(Color.WHITE);
		titleView.setGravity(Gravity.CENTER);
		return titleView;
	}

	/**
	 * The topbar goes into contentLayout before the scroll view, so it stays fixed while the list
	 * scrolls. The list order is: user bar, profile section, records section (with two extra items
	 * in offer mode 1), other section, then logout.
	 */
	private void buildUi() {
		int edge = DensityUtil.dpToPx(getActivity(), 10);
		this.contentLayout = new LinearLayout(getActivity());
		ViewGroup.LayoutParams layoutparams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		this.contentLayout.setLayoutParams(layoutparams);
		this.contentLayout.setBackgroundColor(Color.parseColor("#efefef"));
		this.contentLayout.setOrientation(LinearLayout.VERTICAL);
		this.addView(this.contentLayout);

		this.topbar = new Topbar(getActivity());
		// Enabled at first; refreshUserInfo turns it off once a user is logged in.
		this.topbar.setEnableMenu(true);

		this.topbar.setBackListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UserCenterView.this.getActivity().finish();
			}
		});
		final TextView menuTextView = new TextView(getActivity());
		menuTextView.setText(StringResources
				.getString(57));
		menuTextView.setTextColor(Color.parseColor("#FFFFFF"));

		topbar.setMenuView(menuTextView);

		// Opens OLLoginActivity without a login check; it is reachable only while the menu is
		// enabled.
		topbar.setMenuListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserCenterView.this.getActivity(),
						OLLoginActivity.class);
				UserCenterView.this.getActivity().startActivity(intent);
			}
		});

		this.contentLayout.addView(topbar);
		this.contentList = new StatefulPanel(getActivity());

		// This single params object is shared by userBar, infoColumn and both rows, so changing it
		// affects all four.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		LinearLayout userBar = new LinearLayout(getActivity());
		userBar.setLayoutParams(lp);
		userBar.setOrientation(LinearLayout.HORIZONTAL);
		userBar.setPadding(edge, edge, edge, edge);
		this.contentList.addContent(userBar);

		ImageView avatar = new ImageView(getActivity());
		avatar.setLayoutParams(new ViewGroup.LayoutParams(DensityUtil
				.dpToPx(getActivity(), 55), DensityUtil.dpToPx(getActivity(), 55)));
		avatar.setBackgroundDrawable(ImageAssets.loadDrawableSafe(getActivity(), "ol_sdk_mini_avatar.png"));

		userBar.addView(avatar);

		LinearLayout infoColumn = new LinearLayout(getActivity());
		infoColumn.setLayoutParams(lp);
		infoColumn.setOrientation(LinearLayout.VERTICAL);
		// Raw pixels, unlike the dp-based padding of the user bar.
		infoColumn.setPadding(10, 0, 0, 0);
		userBar.addView(infoColumn);

		LinearLayout accountRow = new LinearLayout(getActivity());
		accountRow.setOrientation(LinearLayout.HORIZONTAL);
		accountRow.setLayoutParams(lp);
		TextView accountTitleView = new TextView(getActivity());
		accountTitleView
				.setText(StringResources.getString(49));
		accountTitleView.setTextColor(Color.parseColor("#333333"));
		accountRow.addView(accountTitleView);
		accountView = new TextView(getActivity());
		accountView.setTextColor(Color.parseColor("#333333"));
		accountRow.addView(accountView);
		infoColumn.addView(accountRow);

		pointsRow = new LinearLayout(getActivity());
		pointsRow.setOrientation(LinearLayout.HORIZONTAL);
		pointsRow.setLayoutParams(lp);
		TextView pointsTitleView = new TextView(getActivity());
		pointsTitleView
				.setText(StringResources.getString(50));
		pointsTitleView.setTextColor(Color.parseColor("#333333"));
		pointsRow.addView(pointsTitleView);
		pointsView = new TextView(getActivity());
		pointsView.setTextColor(Color.parseColor("#189718"));

		pointsRow.addView(pointsView);
		infoColumn.addView(pointsRow);

		phoneView = new TextView(getContext());
		phoneView.setTextColor(0xff333333);
		infoColumn.addView(phoneView, lp);

		// Menu items get 15dp side and 8dp vertical margins. Section titles get only the vertical
		// margins, so they span the full width.
		int menuMarginHorizontal = DensityUtil.dpToPx(getActivity(), 15);
		int menuMarginVertical = DensityUtil.dpToPx(getActivity(), 8);

		LinearLayout.LayoutParams menuItemLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		menuItemLayoutParams.setMargins(menuMarginHorizontal,
				menuMarginVertical, menuMarginHorizontal, menuMarginVertical);
		LinearLayout.LayoutParams titleViewLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		titleViewLayoutParams.setMargins(0, menuMarginVertical, 0,
				menuMarginVertical);

		// 个人资料 begin
		this.contentList.addContent(
				this.createSectionTitle(StringResources
						.getString(149)),
				titleViewLayoutParams);

		// 修改手机
		MenuItemView menuItemView = new MenuItemView(getActivity(),
				StringResources.getString(54));
		menuItemView.setLayoutParams(menuItemLayoutParams);
		// Every OLCommActivity launch picks its screen through the "widget" extra. This item and
		// the other record items run only when checkLoggedIn passes.
		menuItemView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 转到修改手机界面
				if (checkLoggedIn()) {
					Intent intent = new Intent(UserCenterView.this
							.getActivity(), OLCommActivity.class);
					intent.putExtra("widget", "changePhone");
					UserCenterView.this.getActivity().startActivity(intent);
				}
			}
		});
		this.contentList.addContent(menuItemView);

		// 修改密码
		menuItemView = new MenuItemView(getActivity(),
				StringResources.getString(83));
		menuItemView.setLayoutParams(menuItemLayoutParams);
		menuItemView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 转到修改密码界面
				if (checkLoggedIn()) {
					Intent intent = new Intent(UserCenterView.this
							.getActivity(), OLCommActivity.class);
					intent.putExtra("widget", "changePassword");
					UserCenterView.this.getActivity().startActivity(intent);
				}
			}
		});
		this.contentList.addContent(menuItemView);

		// 记录查询 begin
		this.contentList.addContent(
				this.createSectionTitle(StringResources
						.getString(150)),
				titleViewLayoutParams);

		menuItemView = new MenuItemView(getActivity(),
				StringResources.getString(46));
		menuItemView.setLayoutParams(menuItemLayoutParams);
		// Opens the same "recordList" screen as the offer-mode item below, but with type 1 instead
		// of 0.
		menuItemView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkLoggedIn()) {
					Intent intent = new Intent(UserCenterView.this
							.getActivity(), OLCommActivity.class);
					intent.putExtra("widget", "recordList");
					intent.putExtra("type", 1);
					UserCenterView.this.getActivity().startActivity(intent);
				}
			}
		});
		this.contentList.addContent(menuItemView);

		// Uses the same offer-mode test as the points row, so these two items and the points row
		// appear together.
		if (OfferwallConfig.getInstance().getOfferMode() == 1) {
			menuItemView = new MenuItemView(getActivity(),
					StringResources.getString(47));
			menuItemView.setLayoutParams(menuItemLayoutParams);
			menuItemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (checkLoggedIn()) {
						Intent intent = new Intent(UserCenterView.this
								.getActivity(), OLCommActivity.class);
						intent.putExtra("widget", "recordList");
						intent.putExtra("type", 0);
						UserCenterView.this.getActivity().startActivity(intent);
					}
				}
			});
			this.contentList.addContent(menuItemView);
			
			menuItemView = new MenuItemView(getActivity(),
					StringResources.getString(151));
			menuItemView.setLayoutParams(menuItemLayoutParams);
			menuItemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (checkLoggedIn()) {
						Intent intent = new Intent(UserCenterView.this
								.getActivity(), OLCommActivity.class);
						intent.putExtra("widget", "shopRecord");
						UserCenterView.this.getActivity().startActivity(intent);
					}
				}
			});
			this.contentList.addContent(menuItemView);
		}
		// 其他 begin
		this.contentList.addContent(
				this.createSectionTitle(StringResources
						.getString(148)),
				titleViewLayoutParams);

		// feed back line
		LinearLayout feedBackLineLayout = new LinearLayout(getContext());
		// A horizontal row split in two: the feedback item on the left, and on the right a
		// RelativeLayout that stacks the feedback-record item under the unread dot.
		feedBackLineLayout.setOrientation(LinearLayout.HORIZONTAL);
		feedBackLineLayout.setLayoutParams(menuItemLayoutParams);
		this.contentList.addContent(feedBackLineLayout);

		// 意见反馈
		menuItemView = new MenuItemView(getActivity(),
				StringResources.getString(53));
		menuItemView.setLayoutParams(menuItemLayoutParams);
		// Feedback and feedback-record open without a login check, unlike the record items.
		menuItemView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserCenterView.this.getActivity(),
						OLCommActivity.class);
				intent.putExtra("widget", "feedback");
				UserCenterView.this.getActivity().startActivity(intent);
			}
		});
		// Both halves have FILL_PARENT width and weight 1, so they split the row evenly. For a row
		// of width W, each is measured at W, the excess is -W, and each gets W - W/2 = W/2.
		feedBackLineLayout.addView(
				menuItemView,
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT, 1));

		RelativeLayout feedbackRootLayout = new RelativeLayout(getContext());
		LinearLayout.LayoutParams feedbackParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		feedBackLineLayout.addView(feedbackRootLayout, feedbackParams);

		menuItemView = new MenuItemView(getActivity(),
				StringResources.getString(147));
		menuItemView.setLayoutParams(menuItemLayoutParams);
		// Opening the record list hides the dot right away. The next onResume sets it again from
		// the cached "feedbackList" flag.
		menuItemView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserCenterView.this.getActivity(),
						OLCommActivity.class);
				intent.putExtra("widget", "feedbackRecord");
				UserCenterView.this.getActivity().startActivity(intent);
				UserCenterView.this.unreadDot.setVisibility(View.GONE);
			}
		});
		RelativeLayout.LayoutParams layoutParamsAll = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		feedbackRootLayout.addView(menuItemView, layoutParamsAll);

		// 未读标记
		RelativeLayout.LayoutParams dotParam = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Added after the menu item, so it draws on top at the item's top-right corner.
		dotParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		dotParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		dotParam.setMargins(0, 10, 10, 0);
		unreadDot = new ImageView(getContext());
		unreadDot.setImageDrawable(ImageAssets.loadDrawableSafe(
				getContext(), "ol_sdk_img_unread_point.png"));
		feedbackRootLayout.addView(unreadDot, dotParam);
		// Stays hidden until onResume reads the flag.
		unreadDot.setVisibility(View.GONE);
		
		menuItemView = new MenuItemView(getActivity(),
				StringResources.getString(52));
		menuItemView.setLayoutParams(menuItemLayoutParams);
		// Opens a web page whose title repeats the item label and whose URL is the one UrlStore
		// returns for 2001.
		menuItemView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserCenterView.this.getActivity(),
						OLWebViewActivity.class);
				intent.putExtra("title", StringResources
						.getString(52));
				intent.putExtra("url",
						UrlStore.getInstance().getUrl(2001));
				UserCenterView.this.getActivity().startActivity(intent);
			}
		});
		this.contentList.addContent(menuItemView);

		// 注销 begin
		LinearLayout logoutMenuItem = new MenuItemView(getActivity(),
				StringResources.getString(73));
		logoutMenuItem.setLayoutParams(menuItemLayoutParams);
		// No login check here, because showLogoutDialog performs its own.
		logoutMenuItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showLogoutDialog();
			}
		});
		this.contentList.addContent(logoutMenuItem);

		// A ScrollView takes exactly one child, so the whole panel goes in as that child.
		ScrollView scrollView = new ScrollView(getContext());
		scrollView.addView(this.contentList, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		this.contentLayout.addView(scrollView, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// The same offer-mode logic as refreshUserInfo, so points are set before the first refresh
		// runs.
		if (OfferwallConfig.getInstance().getOfferMode() == 1) {
			pointsView.setText(String.valueOf(UserSession.getInstance()
					.getBonus()));
			this.pointsRow.setVisibility(View.VISIBLE);
		} else {
			this.pointsRow.setVisibility(View.GONE);
		}
		this.contentList.hideAll();
	}

	/**
	 * Reads everything from UserSession and writes it into the views without any network call. The
	 * account shows the uid only when both token and uid are non-empty; for example, token "" with
	 * uid "u1" shows "--". The topbar menu follows isLoggedIn.
	 */
	private void refreshUserInfo() {
		if (StringUtil.isEmpty(UserSession.getInstance()
				.getToken())
				|| StringUtil.isEmpty(UserSession.getInstance()
						.getUid())) {
			accountView.setText("--");
		} else {
			accountView.setText(UserSession.getInstance()
					.getUid());
		}

		if (OfferwallConfig.getInstance().getOfferMode() == 1) {
			pointsView.setText(String.valueOf(UserSession.getInstance()
					.getBonus()));
			this.pointsRow.setVisibility(View.VISIBLE);
		} else {
			this.pointsRow.setVisibility(View.GONE);
		}
		// 设置手机号
		if (!StringUtil.isEmpty(UserSession.getInstance()
				.getPhone())) {
			phoneView.setText(UserSession.getInstance()
					.getPhone());
		} else {
			phoneView.setText("");
		}

		if (UserSession.getInstance().isLoggedIn()) {
			this.topbar.setEnableMenu(false);
		} else {
			this.topbar.setEnableMenu(true);
		}
	}

	/**
	 * Starts a new ClaimBonusTask only if none is pending; requestCallback resets the flag whether
	 * the task succeeds or fails.
	 */
	private void fetchUserInfo() {
		if (!this.requesting) {
			this.requesting = true;
			CommandExecutor.getInstance().execute(ClaimBonusTask.class,
					this.requestCallback);
		}
	}

	/**
	 * Returns false and shows a toast when no user is logged in; callers stop on false.
	 */
	private boolean checkLoggedIn() {
		if (!UserSession.getInstance().isLoggedIn()) {
			this.showToast(StringResources
					.getString(74));
			return false;
		}
		return true;
	}

	/**
	 * Returns early when no user is logged in. Otherwise it builds a borderless white panel with a
	 * title and a red confirm button on the first call, then shows the cached dialog.
	 */
	private void showLogoutDialog() {
		if (!this.checkLoggedIn()) {
			return;
		}

		if (this.logoutDialog == null) {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			LinearLayout layout = new LinearLayout(getActivity());
			layout.setLayoutParams(layoutParams);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);
			layout.setBackgroundColor(Color.WHITE);
			layout.setPadding(15, 0, 15, 25);
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			TextView titleView = new TextView(getActivity());
			titleParams.setMargins(0, 15, 0, 25);
			titleView.setLayoutParams(titleParams);
			titleView.setText(StringResources
					.getString(72));
			titleView.setTextSize(16);
			titleView.setTextColor(0xff555555);
			layout.addView(titleView);

			GrayButton confirmButton = new GrayButton(getActivity());
			confirmButton.setText(StringResources
					.getString(73));
			confirmButton.setTextColor(Color.RED);
			layout.addView(confirmButton);
			confirmButton.setPadding(0, 20, 0, 20);
			confirmButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 注销
					UserSession.getInstance().clear();
					// 发送退出事件
					UserStateEvent event = new UserStateEvent();
					event.setState(2);
					EventBusHolder.getEventBus().post(event);
					UserCenterView.this.logoutDialog.cancel();
					UserCenterView.this.topbar.setEnableMenu(true);
					UserCenterView.this.refreshUserInfo();
				}
			});
			this.logoutDialog = new Dialog(getActivity());
			this.logoutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.logoutDialog.setContentView(layout,
					new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));
			// A transparent window background, so only the white panel is visible.
			this.logoutDialog.getWindow()
					.setBackgroundDrawable(
							ImageAssets
									.loadDrawable("TRANSPARENT"));

			// Sets y to the display height in pixels and the width to FILL_PARENT, then hands the
			// changed attributes to onWindowAttributesChanged.
			WindowManager.LayoutParams windowParams = this.logoutDialog.getWindow()
					.getAttributes();
			windowParams.x = 0;
			windowParams.y = getActivity().getWindowManager().getDefaultDisplay()
					.getHeight();
			windowParams.width = LayoutParams.FILL_PARENT;
			windowParams.height = LayoutParams.WRAP_CONTENT;

			this.logoutDialog.onWindowAttributesChanged(windowParams);
			// Tapping outside the panel cancels the dialog without logging out.
			this.logoutDialog.setCanceledOnTouchOutside(true);
		}
		this.logoutDialog.show();
	}

	@Override
	public void onResume() {
		// Shows the cached session values at once, then starts a fetch whose success refreshes
		// them again.
		this.refreshUserInfo();
		this.fetchUserInfo();

		// 显示未读反馈标志
		String feedbackFlag = ParamCache.getInstance().getString(
				"feedbackList", "0");
		// Only the exact value "1" shows the dot; the default "0" and any other value hide it.
		if (StringUtil.isEqual(feedbackFlag, "1")) {
			this.unreadDot.setVisibility(View.VISIBLE);
		} else {
			this.unreadDot.setVisibility(View.GONE);
		}

	}

	/**
	 * An inner class, so it can call the outer view's getActivity. It is a row with a gray
	 * nine-patch background and one centered label that darkens when pressed.
	 */
	class MenuItemView extends LinearLayout {

		public MenuItemView(Context context, CharSequence title) {
			this(context, title, null);
		}

		public MenuItemView(Context context, CharSequence title,
				CharSequence detailText) {
			super(context);
			int padding = DensityUtil.dpToPx(getActivity(), 10);

			StateListDrawable background = new StateListDrawable();

			// 背景是一个 9-Patch PNG 图片
			NinePatchDrawable normalNp = ImageAssets.loadNinePatchDrawable(
					this.getContext(), "ol_sdk_gray_btn_normal.9.png");
			NinePatchDrawable pressedNp = ImageAssets.loadNinePatchDrawable(
					this.getContext(), "ol_sdk_gray_btn_pressed.9.png");
			// 状态集合 最后的背景图要有一个默认情况下设置, 默认背景的状态集合是空的数组,因为不能设置为null
			// 还有背景图的状态集合互相之间一定要互斥
			background.addState(new int[] { android.R.attr.state_pressed,
					android.R.attr.state_enabled }, pressedNp);
			background.addState(new int[] { android.R.attr.state_enabled,
					android.R.attr.state_focused }, pressedNp);
			background.addState(new int[] { android.R.attr.state_enabled }, normalNp);
			background.addState(new int[] { android.R.attr.state_focused }, pressedNp);
			background.addState(View.EMPTY_STATE_SET, normalNp);
			this.setBackgroundDrawable(background);

			// The empty state array matches everything, so it must stay last. Pressed text is
			// 0xff666666, and every other state is 0xff333333.
			int[][] states = new int[][] { new int[] { android.R.attr.state_pressed },
					new int[] { /* default state */} };
			int[] colors = new int[] { 0xff666666, 0xff333333 };

			ColorStateList textColors = new ColorStateList(states, colors);

			TextView menuTextView = new TextView(context);
			// Weight 1 with FILL_PARENT lets the single label fill the row, so the whole item is
			// the tap target.
			menuTextView.setLayoutParams(new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			menuTextView.setGravity(Gravity.CENTER);
			menuTextView.setText(title);
			menuTextView.setPadding(padding, padding, padding, padding);
			menuTextView.setTextColor(textColors);
			this.addView(menuTextView);
		}
	}
}
