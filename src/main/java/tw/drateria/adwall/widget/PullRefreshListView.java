/*
 * Wraps an AbsListView in a pull-to-refresh container and stacks a message overlay over it that
 * shows either a loading indicator or a text message. initViews builds the whole view tree once
 * from the constructor, and columnCount must already be set at that point because it decides
 * between a ListView and a GridView. The show and hide methods only switch visibility between the
 * overlay and the list, so callers choose the visible state by calling them in turn. Loading more
 * is driven by a scroll listener that compares the number of items left below the last visible one
 * with refreshOnCountDown.
 */
package tw.drateria.adwall.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tw.drateria.adwall.comm.TaskCallback;
import tw.drateria.adwall.image.StringResources;

public class PullRefreshListView extends LinearLayout {
	
    // 刷新屏
	protected PullRefreshView refreshView;
	
	// 默認顯示屏（網絡加載, 個人資訊...）
	protected LinearLayout messageLayout;
	private LoadingView progressView;
	protected TextView messageView;
	
	// 自定義頭部
	protected LinearLayout headerLayout;
	// 容纳listview的容器
	protected LinearLayout contentContainer;
	
	// 底部容器，永远不会被移除
	protected LinearLayout footerContainer;
	// Listview
	protected AbsListView listView;
	// 底部view（会被加到容器中）
	private List<View> footerViews;
	
	// 觸摸事件
	private TouchCallback touchListener;
	
	// 容器
	private FrameLayout rootLayout;
	/**
	 * Values of 1 or less build a ListView with footers, and anything larger builds a GridView.
	 */
	private int columnCount = 1;
	/**
	 * How many items may remain below the last visible one before the load-more callback fires;
	 * see the worked example in setOnLoadMoreListener.
	 */
	private int refreshOnCountDown = 5;
	
	public PullRefreshListView(Context context) {
		super(context);
		footerViews = new ArrayList<View>();
		initViews();
	}
	
	public PullRefreshListView(Context context, int columnCount) {
		super(context);
		// Assigned before initViews so the list-or-grid choice sees it; the field initializer has
		// already set 1 by this point.
		this.columnCount = columnCount;
		footerViews = new ArrayList<View>();
		initViews();
	}

	public PullRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		footerViews = new ArrayList<View>();
		initViews();
	}

	private void addFooters() {
		// Casts to ListView, so it may only run when columnCount is 1 or less, because GridView
		// has no footer support.
		Iterator<View> iterator = footerViews.iterator();
		while(iterator.hasNext()) {
			View footerView = iterator.next();
			((ListView)listView).addFooterView(footerView);
		}
	}
	
	/**
	 * 添加视图容器
	 */
	protected void initViews() {
		ViewGroup.LayoutParams matchParent = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// 左上角开始布局
		rootLayout = new FrameLayout(getContext());
		// A FrameLayout stacks its children, so messageLayout, which is added later, draws over
		// both the header and the list.
		this.addView(rootLayout, matchParent);
		
        // 添加headerView容器
        headerLayout = new LinearLayout(getContext());
        headerLayout.setLayoutParams(matchParent);
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.setVisibility(View.GONE);
        headerLayout.setPadding(20, 20, 20, 20);
        rootLayout.addView(headerLayout);
        
        // 添加容器
		contentContainer = new LinearLayout(getContext());
		contentContainer.setLayoutParams(matchParent);
		contentContainer.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(contentContainer);
		
		// 添加默認顯示view
		messageLayout = new LinearLayout(getContext());
		messageLayout.setLayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		messageLayout.setBackgroundColor(Color.parseColor("#e9ebe6"));
		messageLayout.setOrientation(LinearLayout.VERTICAL);
		messageLayout.setGravity(Gravity.CENTER);
		messageLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The touch is always consumed, so it never reaches the list underneath while the
				// overlay is shown; the callback only observes it.
				if (touchListener != null) {
					touchListener.onTouch(v, event);
				}
				
				return true;
			}
		});
		rootLayout.addView(messageLayout);
		
		// 添加loading图
		progressView = new LoadingView(getContext());
		messageView = new TextView(getContext());
		messageView.setTextSize(16);
		messageView.setTextColor(Color.parseColor("#999999"));
		messageView.setGravity(Gravity.CENTER);
		
		messageLayout.addView(messageView);
		messageLayout.addView(progressView);
		
		// 添加刷新列表容器
		refreshView = new PullRefreshView(getContext());
		
		// The grid's column count comes from AUTO_FIT and the available width, not from the value
		// of columnCount.
		if (columnCount <= 1) {
			ListView listView = new ListView(getContext());
			listView.setDivider(null);
			this.listView = listView;
		} else {
			GridView gridView = new GridView(getContext());
			gridView.setNumColumns(GridView.AUTO_FIT);
			// 设置单选
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
			}
			this.listView = gridView;
		}
		this.listView.setCacheColorHint(Color.parseColor("#00000000"));
		
		refreshView.addView(listView, matchParent);
		contentContainer.addView(refreshView, matchParent);
		
		// 添加footerView
		TextView footerText = new TextView(getContext());
		footerText.setText(StringResources.getString(6));
		footerText.setTextColor(Color.parseColor("#555555"));
		
		LinearLayout footerLinear = new LinearLayout(getContext());
		footerLinear.addView(footerText);
		
		footerContainer = new LinearLayout(getContext());
		footerContainer.setPadding(10, 10, 10, 10);
		footerContainer.addView(footerLinear);
		footerContainer.setGravity(Gravity.CENTER);
		// Starts hidden; showFooter and hideFooter toggle it while it stays attached to the list.
		footerContainer.setVisibility(View.GONE);
		footerContainer.setClickable(false);
		footerViews.add(footerContainer);
		
		// Runs in the constructor, before any setAdapter call, which older ListView versions
		// require before footers can be added.
		if (columnCount <= 1) {
			addFooters();
		}
	}
	
	public void setAdapter(ListAdapter adapter) {
		if (listView instanceof ListView) {
			((ListView)listView).setAdapter(adapter);
		} else if (listView instanceof GridView) {
			((GridView)listView).setAdapter(adapter);
		}
	}
	
	public void showRefreshMessage(String message) {
		// Switches to the list first, so the refresh view's message is visible.
		showContent();
		refreshView.showFinishMessage(message);
	}
	
	/**
	 * 设置加载回调
	 */
	public void setOnLoadMoreListener(final TaskCallback callback) {
		// Replaces any scroll listener already on the list. The check runs each time scrolling
		// settles, so the callback can fire again on every later stop near the end and must ignore
		// repeats.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Example: with 20 items, where the ListView footer counts too, and last visible
				// position 15, 20 - 15 = 5, which is within the default of 5, so the callback
				// fires.
				if (scrollState == SCROLL_STATE_IDLE && (view.getCount() - view.getLastVisiblePosition()) <= refreshOnCountDown) {
					callback.onComplete();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}
	
	/**
	 * 设置刷新回调
	 */
	public void setOnRefreshListener(PullRefreshView.OnRefreshListener callback) {
		refreshView.setOnRefreshListener(callback);
	}
	
	/**
	 * 设置触摸回调
	 */
	public void setTouchCallback(TouchCallback listener) {
		this.touchListener = listener;
	}
	
	/**
	 * 空状态
	 */
	public void showEmptyState() {
		// Shows whatever text messageView already holds, so set it first with setMessage or
		// showEmptyMessage.
		messageView.setVisibility(View.VISIBLE);
		progressView.setVisibility(View.GONE);
		messageLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}
	
	/**
	 * Unlike showEmptyState, this leaves the list and the progress indicator as they are, so the
	 * overlay covers them without hiding them.
	 */
	public void showEmptyMessage(String message) {
		messageView.setText(message);
		messageView.setVisibility(View.VISIBLE);
		messageLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 加载状态
	 */
	public void showLoading() {
		messageView.setVisibility(View.GONE);
		progressView.setVisibility(View.VISIBLE);
		messageLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}
	
	public void showContent() {
		messageView.setVisibility(View.GONE);
		progressView.setVisibility(View.GONE);
		messageLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 收起刷新头
	 */
	public void startRefresh() {
		// Brings the list back before collapsing the refresh header.
		showContent();
		refreshView.onRefreshComplete();
	}
	
	public LinearLayout getHeaderLayout() {
		return headerLayout;
	}
	
	public AbsListView getListView() {
		return listView;
	}
	
	public void hideFooter() {
		footerContainer.setVisibility(View.GONE);
	}
	
	public void showFooter() {
		footerContainer.setVisibility(View.VISIBLE);
	}
	
	public void hideMessage() {
		// Clears the text too, so a later showEmptyState shows a blank message unless new text is
		// set.
		messageView.setText("");
		messageView.setVisibility(View.GONE);
		messageLayout.setVisibility(View.GONE);
	}
	
	public void showHeader() {
		headerLayout.setVisibility(View.VISIBLE);
	}
	
	public void hideHeader() {
		headerLayout.setVisibility(View.GONE);
	}
	
	public void setCanPullDown(boolean enable) {
		refreshView.setCanPullDown(enable);
	}
	
	public void setMessage(int resourceId) {
		messageView.setText(resourceId);
		messageView.setVisibility(View.VISIBLE);
		messageLayout.setVisibility(View.VISIBLE);
	}
	
	public void setRefreshOnCountDown(int count) {
		refreshOnCountDown = count;
	}
	
	/**
	 * Package-private, so only classes in this package can implement it for setTouchCallback.
	 */
	interface TouchCallback {
		public void onTouch(View view, MotionEvent event);
	}
}
