/*
 * Vertical layout that hides a PullRefreshHeader above its content by giving it a negative top
 * margin equal to its height, then reveals it as the user drags down. Interception starts a drag
 * only when the second child, a ListView, GridView or ScrollView, is at its top. Moves shift the
 * header margin, and on release the header either scrolls fully into view and the
 * OnRefreshListener is called, or scrolls back out. A Scroller animates the margin through
 * computeScroll, and onRefreshComplete hides the header after a short delay.
 */
package tw.drateria.adwall.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tw.drateria.adwall.image.StringResources;

public class PullRefreshView extends LinearLayout
{
	/** states */
	enum State {
		/**
		 * DRAGGING is set on every move, and REFRESHING lasts from a release past the threshold
		 * until the delayed hide in showFinishMessage; touches are refused only while REFRESHING.
		 */
		NORMAL, DRAGGING, REFRESHING
	}

	/** Header view */
	private PullRefreshHeader headerView;

	/**
	 * These are static, so every instance shares them, and each construction reloads them from
	 * StringResources.
	 */
	private static String releaseText = "";
	private static String pullText = "";
	private static String refreshingText = "";
	private static String completeText = "";

	/** Header view children */
	private TextView lastUpdateView;
	private View loadingView;
	private ImageView arrowView;
	private TextView statusView;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

	private String lastUpdateText;
	public Context context;
	private OnRefreshListener refreshListener;

	/** last motion event y */
	private int lastY;

	/**
	 * Starts as -50 dp and is turned into pixels in initView; after that it is the header's hidden
	 * top margin and, negated, its height.
	 */
	private int hiddenOffset = -50;
	private State state = State.NORMAL;

	private boolean canPullDown = true;

	/** animations */
	private RotateAnimation flipUpAnimation;
	private RotateAnimation flipDownAnimation;
	protected Scroller scroller;

	public static abstract interface OnRefreshListener
	{
		/**
		 * Called when the list should be refresh data. <br/>
		 * In here, you should invoke {@link PullRefreshView#onRefreshComplete()}
		 * after your refresh finished.
		 * 
		 * @param pullRefreshView
		 */
		public abstract void onRefresh(PullRefreshView pullRefreshView);
	}

	public PullRefreshView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initView();
	}

	public PullRefreshView(Context context)
	{
		super(context);
		this.context = context;
		initView();
	}

	public void setCanPullDown(boolean down)
	{
		canPullDown = down;
	}

	/**
	 * Rounds by adding 0.5 and truncating, which moves negative values toward zero: -50 dip at
	 * density 2 gives (int)(-99.5) = -99.
	 */
	public static int dipToPx(Context ctx, int dip)
	{
		float density = ctx.getResources().getDisplayMetrics().density;
		return (int) (dip * density + 0.5F);
	}

	/**
	 * Applies 40% of the finger movement to the margin, so a 50px drag lowers the header by 20px.
	 * The move is dropped while a scroll animation runs or when it would push the header to or
	 * above its hidden margin, but state still becomes DRAGGING.
	 */
	private void moveHeader(int moveY)
	{
		state = State.DRAGGING;
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) headerView.getLayoutParams();
		int absoluteY = (int) (layoutParams.topMargin + moveY * 0.4F);
		if (!scroller.isFinished())
		{
			return;
		}
		if (absoluteY <= hiddenOffset)
		{
			return;
		}
		layoutParams.topMargin = absoluteY;
		headerView.setLayoutParams(layoutParams);
		headerView.invalidate();
		invalidate();
		if (lastUpdateText != null)
		{
			lastUpdateView.setVisibility(View.VISIBLE);
		}
		statusView.setVisibility(View.VISIBLE);
		arrowView.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		// A positive margin means the header is fully shown and pulled further, the same threshold
		// onRelease tests; the text check starts each arrow flip only once per crossing.
		if (layoutParams.topMargin > 0)
		{
			if (!statusView.getText().equals(releaseText))
			{
				arrowView.clearAnimation();
				arrowView.startAnimation(flipDownAnimation);
			}
			statusView.setText(releaseText);
		}
		else
		{
			if (!statusView.getText().equals(pullText))
			{
				arrowView.clearAnimation();
				arrowView.startAnimation(flipUpAnimation);
			}
			statusView.setText(pullText);
		}
	}

	/**
	 * Scrolls the margin from its current value to exactly 0 so the whole header stays visible,
	 * then calls the listener synchronously; with doScroll false only the listener runs.
	 */
	private void setRefreshing(boolean doScroll)
	{
		if (doScroll)
		{
			int topMargin = ((LinearLayout.LayoutParams) headerView.getLayoutParams()).topMargin;
			arrowView.clearAnimation();
			arrowView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			statusView.setText(refreshingText);
			scroller.startScroll(0, topMargin, 0, (0 - topMargin));
			invalidate();
		}
		if (this.refreshListener != null)
		{
			this.refreshListener.onRefresh(this);
		}
	}

	private void initView()
	{
		setOrientation(VERTICAL);

		flipUpAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnimation.setInterpolator(new LinearInterpolator());
		flipUpAnimation.setDuration(200);
		flipUpAnimation.setFillAfter(true);

		flipDownAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnimation.setInterpolator(new LinearInterpolator());
		flipDownAnimation.setDuration(200);
		flipDownAnimation.setFillAfter(true);

		releaseText = StringResources.getString(1);
		pullText = StringResources.getString(2);
		refreshingText = StringResources.getString(3);
		completeText = StringResources.getString(4);

		// 隐藏高度
		hiddenOffset = dipToPx(context, hiddenOffset);

		scroller = new Scroller(this.context);

		headerView = new PullRefreshHeader(getContext());
		arrowView = headerView.getArrowView();
		loadingView = headerView.getLoadingView();
		statusView = headerView.getTitleView();
		lastUpdateView = headerView.getTimeView();

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, -hiddenOffset);
		layoutParams.topMargin = hiddenOffset;
		layoutParams.gravity = Gravity.CENTER;
		addView(headerView, layoutParams);

		// lastUpdateText is still null during construction, so the time line starts hidden until a
		// finish message shows it.
		if (lastUpdateText != null)
		{
			setLastUpdateText(lastUpdateText);
		}
		else
		{
			lastUpdateView.setVisibility(View.GONE);
		}

		statusView.setText(pullText);
	}

	private void onRelease()
	{
		int topMargin = ((LinearLayout.LayoutParams) headerView.getLayoutParams()).topMargin;

		if (topMargin > 0)
		{
			state = State.REFRESHING;
			setRefreshing(true);
		}
		else
		{
			state = State.NORMAL;
			hideHeader();
		}
	}

	private void setStatusText(String lastText)
	{
		lastUpdateView.setText(lastText);
	}

	private void hideHeader()
	{
		int topMargin = ((LinearLayout.LayoutParams) headerView.getLayoutParams()).topMargin;
		// dy equals hiddenOffset, so the target overshoots: from -40 with an offset of -99 it aims
		// at -139, and computeScroll clamps the margin at -99.
		scroller.startScroll(0, topMargin, 0, hiddenOffset);
		invalidate();
	}

	private void updateLastUpdateTime()
	{
		String date = dateFormat.format(new Date());
		setStatusText(StringResources.getString(5) + date);
	}

	/**
	 * Child 0 is the header, so the content must be child 1. A list or grid counts as at its top
	 * when position 0 is the first visible one and its row is within 3px of the top padding, or
	 * when it has no rows; any other content type never allows a pull.
	 */
	private boolean isReadyToRefresh()
	{
		if (getChildCount() > 1)
		{
			View contentView = getChildAt(1);
			if (contentView instanceof ListView)
			{
				// A list with no rows shown yet has no first child, and is at its top.
				return (((ListView) contentView).getChildCount() == 0
						|| Math.abs(((ListView) contentView).getChildAt(0).getTop() - ((ListView) contentView).getListPaddingTop()) < 3)
						&& ((ListView) contentView).getFirstVisiblePosition() == 0;

			}
			if (contentView instanceof GridView)
			{
				return (((GridView) contentView).getChildCount() == 0
						|| Math.abs(((GridView) contentView).getChildAt(0).getTop() - ((GridView) contentView).getListPaddingTop()) < 3)
						&& ((GridView) contentView).getFirstVisiblePosition() == 0;
			}
			if (contentView instanceof ScrollView)
			{
				return ((ScrollView) contentView).getScrollY() == 0;
			}
		}
		return false;
	}

	public void onRefreshComplete()
	{
		showFinishMessage(completeText);
	}

	public void setLastUpdateText(String lastUpdated)
	{
		lastUpdateView.setText("上次更新:" + lastUpdated);
		lastUpdateView.setVisibility(View.VISIBLE);
	}

	public void setOnRefreshListener(OnRefreshListener listener)
	{
		refreshListener = listener;
	}

	/**
	 * Shows the message and timestamp at once, then after 600ms scrolls the header out over 300ms
	 * and returns to NORMAL. It posts through a new Handler, so it must be called on a thread that
	 * has a Looper.
	 */
	public void showFinishMessage(String message)
	{
		lastUpdateView.setVisibility(View.VISIBLE);
		statusView.setVisibility(View.VISIBLE);
		statusView.setText(message);
		updateLastUpdateTime();
		loadingView.setVisibility(View.GONE);
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				int topMargin = 0;
				// While a scroll is still running its margin is not used, and the hide starts from
				// 0, the fully shown position.
				if (scroller.isFinished())
				{
					topMargin = ((LinearLayout.LayoutParams) headerView.getLayoutParams()).topMargin;
				}
				if (topMargin != hiddenOffset)
				{
					scroller.startScroll(0, topMargin, 0, hiddenOffset, 300);
				}
				invalidate();
				state = State.NORMAL;
			}
		}, 600L);
	}

	@Override
	public void computeScroll()
	{
		if (scroller.computeScrollOffset())
		{
			int currY = scroller.getCurrY();
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) headerView.getLayoutParams();
			// The clamp stops every animated margin at hiddenOffset, since hide scrolls aim past
			// it.
			layoutParams.topMargin = Math.max(currY, hiddenOffset);
			headerView.setLayoutParams(layoutParams);
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		int nowY = (int) event.getRawY();
		boolean result;
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				lastY = nowY;
				result = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int moveY = nowY - lastY;
				lastY = nowY;
				// Only a downward move of more than 5px with the content at its top takes over the
				// gesture; after that the rest of the events go to onTouchEvent.
				if (moveY > 5 && isReadyToRefresh())
				{
					result = true;
				}
				else
				{
					result = false;
				}
				break;
			default:
				result = false;
		}
		return result;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent event)
	{
		// 下拉禁用
		if (!canPullDown)
		{
			return canPullDown;
		}

		// 正在刷新时返回false
		if (state == State.REFRESHING)
		{
			return false;
		}
		int action = event.getAction();
		int nowY = (int) event.getRawY();
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				lastY = nowY;
				break;
			case MotionEvent.ACTION_MOVE:
				int moveY = nowY - lastY;
				moveHeader(moveY);
				lastY = nowY;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_POINTER_UP:
				onRelease();
				break;
			default:
				break;
		}
		// 未检测手势前都继续监听
		return true;
	}
}
