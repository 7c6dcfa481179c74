/*
 * Builds the pull-to-refresh header in code: a centred row with an icon column (the arrow and a
 * LoadingView) beside a vertical column of title and time text. It keeps no state of its own;
 * PullRefreshView takes the children through the getters and drives their text, visibility and
 * animations.
 */
package tw.drateria.adwall.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.drateria.adwall.image.ImageAssets;
import tw.drateria.adwall.util.DensityUtil;

public class PullRefreshHeader extends LinearLayout
{
	private LinearLayout contentLayout;
	private ImageView arrowView;
	private LinearLayout loadingView;
	private TextView titleView;
	private TextView timeView;

	public PullRefreshHeader(Context context)
	{
		super(context);
		initViews();
	}

	public PullRefreshHeader(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
	}

	private void initViews()
	{
		setGravity(Gravity.CENTER);
		// Computed once and used as the height of both columns so the icon and the text line up.
		int innerHeight = DensityUtil.dpToPx(getContext(), 55.0F);

		contentLayout = new LinearLayout(getContext());
		// This one WRAP_CONTENT params object is reused for the content row, the arrow and the
		// final addView.
		ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		contentLayout.setLayoutParams(lparams);
		contentLayout.setOrientation(HORIZONTAL);

		// 箭头
		arrowView = new ImageView(getContext());
		arrowView.setLayoutParams(lparams);
		arrowView.setImageBitmap(ImageAssets.loadBitmapSafe(getContext(), "ol_sdk_refresh_arrow.png"));

		// 旋转动画
		RotateAnimation rotateAnim = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnim.setRepeatCount(RotateAnimation.INFINITE);
		rotateAnim.setFillAfter(true);
		rotateAnim.setDuration(900);
		rotateAnim.setInterpolator(new LinearInterpolator());

		// 旋转
		ImageView loadingImageView = new ImageView(getContext());
		ViewGroup.LayoutParams loadingParams = new ViewGroup.LayoutParams(DensityUtil.dpToPx(getContext(), 25.0F), DensityUtil.dpToPx(getContext(), 25.0F));
		loadingImageView.setLayoutParams(loadingParams);
		loadingImageView.setBackgroundDrawable(ImageAssets.loadDrawableSafe(getContext(), "ol_sdk_loading.png"));
		loadingImageView.startAnimation(rotateAnim);

		// 加载中
		loadingView = new LoadingView(getContext());
		// 标准文字颜色
		int textColor = Color.parseColor("#444444");

		// 标题
		titleView = new TextView(getContext());
		titleView.setTextColor(textColor);

		// 更新时间
		timeView = new TextView(getContext());
		timeView.setTextColor(textColor);

		LinearLayout iconLayout = new LinearLayout(getContext());
		LinearLayout textLayout = new LinearLayout(getContext());
		// The fixed 40dp width keeps the text column from shifting when the arrow and the loading
		// view change visibility.
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(DensityUtil.dpToPx(getContext(), 40.0F), innerHeight);
		iconLayout.setLayoutParams(iconParams);
		iconLayout.setGravity(Gravity.CENTER);
		// Arrow and loading view share this column; PullRefreshView toggles them so the arrow
		// shows while dragging and the loading view while refreshing.
		iconLayout.addView(arrowView);
		iconLayout.addView(loadingView);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, innerHeight);
		textLayout.setLayoutParams(textParams);
		textLayout.setOrientation(VERTICAL);// 垂直
		textLayout.setGravity(Gravity.CENTER);
		textLayout.addView(titleView);
		textLayout.addView(timeView);
		contentLayout.addView(iconLayout);
		contentLayout.addView(textLayout);

		// Centred by this layout's CENTER gravity, since the row itself only wraps its content.
		addView(contentLayout, lparams);
	}

	/**
	 * PullRefreshView writes its pull, release, refreshing and completion messages into this view.
	 */
	public TextView getTitleView()
	{
		return titleView;
	}

	/**
	 * Holds the last-update line, which PullRefreshView keeps hidden until it has a time to show.
	 */
	public TextView getTimeView()
	{
		return timeView;
	}

	public View getLoadingView()
	{
		return loadingView;
	}

	public ImageView getArrowView()
	{
		return arrowView;
	}
}
