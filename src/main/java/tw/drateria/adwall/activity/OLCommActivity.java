/*
 * Shows one full-screen widget picked by a "widget" name, read first from the saved-state bundle
 * and otherwise from the launching intent; a name that matches nothing closes the activity.
 * Result, back, resume, save, finish and destroy events are passed on to that widget when it
 * exists. onCreate and onRestoreInstanceState both call showWidget, and the null check on widget
 * turns the second call into a no-op. Saved state holds the intent extras plus the widget's own
 * state, so a recreated activity rebuilds the same widget.
 */
package tw.drateria.adwall.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import tw.drateria.adwall.OLOfferWall;
import tw.drateria.adwall.list.ListPage;
import tw.drateria.adwall.list.WebPageView;
import tw.drateria.adwall.reply.FeedbackPage;
import tw.drateria.adwall.reply.ReplyHistoryPage;
import tw.drateria.adwall.util.Logger;
import tw.drateria.adwall.util.StringUtil;
import tw.drateria.adwall.widget.BaseWidget;
import tw.drateria.adwall.widget.ChangePasswordView;
import tw.drateria.adwall.widget.DateRecordPage;
import tw.drateria.adwall.widget.ExchangeDetailWidget;
import tw.drateria.adwall.widget.MissionDetailView;
import tw.drateria.adwall.widget.PhoneCodeView;
import tw.drateria.adwall.widget.RegisterPanel;
import tw.drateria.adwall.widget.UserCenterView;

/**
 * 一般性的widget畫面控制，包含用戶中心、回報、變更資料...
 */
public class OLCommActivity extends Activity
{
	/**
	 * Built at most once by showWidget; stays null when the name matched no widget, which every
	 * forwarding method checks for.
	 */
	private BaseWidget widget;
	private String widgetName;

	/**
	 * 依據widget名稱顯示appwall的內容頁面
	 */
	private synchronized void showWidget(Bundle params)
	{
		// 不能重覆執行兩次以上，Android onRestore的行為會component一開啟就執行一次
		if (widget == null)
		{
			// A saved bundle wins over the intent; because onSaveInstanceState copies the intent
			// extras into it, a recreated activity still finds the same name here.
			if (params != null)
				widgetName = params.getString("widget");
			// Falls back to the intent when there is no bundle or it lacks the "widget" key.
			if (widgetName == null)
				widgetName = getIntent().getStringExtra("widget");

			// Each recognised name maps to exactly one widget class, which receives the same
			// bundle (null on a fresh start); for example "userProfile" builds a UserCenterView.
			if (StringUtil.isEqual("feedback", widgetName))
				widget = new FeedbackPage(this, params);
			else if (StringUtil.isEqual("changePassword", widgetName))
				widget = new ChangePasswordView(this, params);
			else if (StringUtil.isEqual("changePhone", widgetName))
				widget = new RegisterPanel(this, params);
			else if (StringUtil.isEqual("getBackPassword", widgetName))
				widget = new PhoneCodeView(this, params);
			else if (StringUtil.isEqual("missionDetail", widgetName))
				widget = new MissionDetailView(this, params);
			else if (StringUtil.isEqual("exchange", widgetName))
				widget = new ExchangeDetailWidget(this, params);
			else if (StringUtil.isEqual("userProfile", widgetName))
				widget = new UserCenterView(this, params);
			else if (StringUtil.isEqual("recordList", widgetName))
				widget = new DateRecordPage(this, params);
			else if (StringUtil.isEqual("feedbackRecord", widgetName))
				widget = new ReplyHistoryPage(this, params);
			else if(StringUtil.isEqual("groupShopDetail", widgetName))
				widget = new WebPageView(this, params);
			else if(StringUtil.isEqual("shopRecord", widgetName))
				widget = new ListPage(this, params);
			else
			{
				// Unknown or null name: return right away so setContentView is never called with a
				// null widget.
				finish();
				return;
			}

			setContentView(widget, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public void finish()
	{
		super.finish();
		// Dialogs are dismissed even when finish is called from showWidget, where widget is still
		// null and this step is skipped.
		if (widget != null)
			widget.dismissDialogs();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (widget != null)
			widget.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		boolean processed = false;
		// The widget's return value decides: true lets the activity handle back normally, false
		// means the widget kept the event; with no widget, back does nothing.
		if (widget != null)
			processed = widget.handleBackPressed();
		if (processed)
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		OLOfferWall.resume(this.getApplicationContext());
		showWidget(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		if (widget != null)
			widget.onDestroyView();
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		showWidget(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (widget != null)
			widget.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Intent extras (including "widget") go in first and widget.saveState writes after them,
		// so a widget key with the same name replaces the extra.
		outState.putAll(getIntent().getExtras());
		Logger.debug("onSaveInstanceState: " + outState.toString());
		if (widget != null)
			widget.saveState(outState);
	}
}
