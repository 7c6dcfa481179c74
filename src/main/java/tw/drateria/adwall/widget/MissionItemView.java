/*
 * Builds one mission row in code. A horizontal wrapper holds a 55dp icon, a weighted text column
 * of title, reward and subtitle, a centered status text and a 45dp column holding an ActionButton.
 * The wrapper uses a state background that is amber when pressed or focused and white otherwise.
 * The getters hand the child views to AdListFragment's adapter, which caches them in a ViewHolder
 * and fills them for each mission.
 */
package tw.drateria.adwall.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.drateria.adwall.image.ImageAssets;
import tw.drateria.adwall.util.DensityUtil;

public class MissionItemView extends LinearLayout {
	private ImageView icon;
	private TextView title;
	private TextView reward;
	private TextView subtitle;
	private TextView status;
	private ActionButton actionButton;

	public MissionItemView(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Margins and paddings are in pixels. Only the icon size, the button width and similar
		// sizes are converted from dp.
		wrapperParams.setMargins(10, 10, 10, 10);

		// A StateListDrawable uses the first entry that matches. The pressed and focused entries
		// therefore come before ENABLED_STATE_SET and EMPTY_STATE_SET, which would otherwise match
		// first.
		StateListDrawable background = new StateListDrawable();
		Drawable normalDrawable = ImageAssets.createColorDrawable("#FFFFFF");
		Drawable pressedDrawable = ImageAssets.createColorDrawable("#f0b700");
		background.addState(View.PRESSED_ENABLED_STATE_SET,
				pressedDrawable);
		background
				.addState(View.ENABLED_FOCUSED_STATE_SET, pressedDrawable);
		background.addState(View.ENABLED_STATE_SET, normalDrawable);
		background.addState(View.FOCUSED_STATE_SET, pressedDrawable);
		background.addState(View.EMPTY_STATE_SET, normalDrawable);

		LinearLayout wrapper = new LinearLayout(getContext());
		wrapper.setOrientation(LinearLayout.HORIZONTAL);
		wrapper.setBackgroundColor(Color.WHITE);
		// 做出颜色clickable顏色改变的效果
		wrapper.setBackgroundDrawable(background);
		wrapper.setPadding(10, 10, 10, 10);
		wrapper.setLayoutParams(wrapperParams);

		icon = new ImageView(getContext());
		// A 55dp square, converted to pixels for the current screen density.
		icon.setLayoutParams(new ViewGroup.LayoutParams(DensityUtil.dpToPx(getContext(),
				55), DensityUtil.dpToPx(getContext(), 55)));

		title = new TextView(getContext());
		title.setTextSize(16f);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setMaxLines(1);
		title.setTextColor(Color.parseColor("#444444"));

		reward = new TextView(getContext());
		reward.setTextSize(12f);
		reward.setMaxLines(1);
		reward.setTextColor(Color.RED);

		subtitle = new TextView(getContext());
		subtitle.setTextSize(12f);
		subtitle.setMaxLines(1);
		subtitle.setTextColor(Color.parseColor("#666666"));

		// icon
		LinearLayout iconLayout = new LinearLayout(getContext());
		iconLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		iconLayout.setOrientation(LinearLayout.VERTICAL);
		iconLayout.addView(icon);

		// name
		LinearLayout textLayout = new LinearLayout(getContext());
		// A weight of 1 with MATCH_PARENT gives the text column whatever width the other three
		// columns leave.
		textLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		textLayout.setOrientation(LinearLayout.VERTICAL);
		textLayout.setPadding(10, 0, 0, 0);
		textLayout.addView(title);
		textLayout.addView(reward);
		textLayout.addView(subtitle);

		// status
		LinearLayout statusLayout = new LinearLayout(getContext());
		// MATCH_PARENT height with center gravity keeps the status text vertically centered in the
		// row.
		statusLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		statusLayout.setOrientation(LinearLayout.VERTICAL);
		statusLayout.setGravity(Gravity.CENTER);

		status = new TextView(getContext());
		status.setTextColor(Color.parseColor("#333333"));
		statusLayout.addView(status);

		// button
		LinearLayout buttonLayout = new LinearLayout(getContext());
		// The button column is a fixed 45dp wide and as tall as the row, with its content
		// centered.
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
				DensityUtil.dpToPx(getContext(), 45),
				LayoutParams.MATCH_PARENT));
		buttonLayout.setOrientation(LinearLayout.VERTICAL);
		buttonLayout.setPadding(10, 0, 0, 0);
		buttonLayout.setGravity(Gravity.CENTER);
		actionButton = new ActionButton(getContext());
		buttonLayout.addView(actionButton);

		// The order of addView sets the left-to-right order: icon, text, status, button.
		wrapper.addView(iconLayout);
		wrapper.addView(textLayout);
		wrapper.addView(statusLayout);
		wrapper.addView(buttonLayout);

		addView(wrapper);
	}

	/**
	 * Each getter returns the same child instance for the view's lifetime, which the adapter's
	 * ViewHolder relies on.
	 */
	public ImageView getIcon() {
		return this.icon;
	}

	public TextView getTitle() {
		return this.title;
	}

	public TextView getReward() {
		return this.reward;
	}

	public TextView getStatus() {
		return this.status;
	}

	public TextView getSubtitle() {
		return this.subtitle;
	}

	public ActionButton getActionButton() {
		return this.actionButton;
	}
}
