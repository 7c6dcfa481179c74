/*
 * Builds a vertical row: a horizontal line of title, price and time text, followed by a 1dp
 * light-gray divider. A highlighted row gets a white background that turns amber when pressed or
 * focused, and its text turns white in those states. Otherwise the line has no background and gray
 * text. The setters fill the three texts after construction.
 */
package tw.drateria.adwall.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.drateria.adwall.image.ImageAssets;
import tw.drateria.adwall.util.DensityUtil;

public class InfoRowView extends LinearLayout {
	/**
	 * Read once by buildLayout. Changing it afterwards has no effect.
	 */
	private boolean highlighted;
	private TextView titleView;
	private TextView priceView;
	private TextView timeView;

	public InfoRowView(Context context, boolean highlighted) {
		super(context);
		this.highlighted = highlighted;
		buildLayout();
	}

	private void buildLayout() {
		setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		StateListDrawable backgroundDrawable = null;
		ColorStateList colorStateList = null;

		// Entries are tried in order and the first match wins. Pressed or focused while enabled
		// gives amber, and plain enabled gives white. Focused while disabled gives amber, and
		// anything else gives white.
		if (this.highlighted) {
			backgroundDrawable = new StateListDrawable();
			Drawable normalDrawable = ImageAssets
					.createColorDrawable("#FFFFFF");
			Drawable pressedDrawable = ImageAssets
					.createColorDrawable("#f0b700");
			backgroundDrawable.addState(View.PRESSED_ENABLED_STATE_SET,
					pressedDrawable);
			backgroundDrawable.addState(View.ENABLED_FOCUSED_STATE_SET,
					pressedDrawable);
			backgroundDrawable.addState(View.ENABLED_STATE_SET, normalDrawable);
			backgroundDrawable.addState(View.FOCUSED_STATE_SET, pressedDrawable);
			backgroundDrawable.addState(View.EMPTY_STATE_SET, normalDrawable);
			// Text is white when pressed, selected or focused, and #666666 otherwise. The empty
			// set comes last as the fallback.
			colorStateList = new ColorStateList(
					new int[][] { { android.R.attr.state_pressed },
							{ android.R.attr.state_selected },
							{ android.R.attr.state_focused }, new int[0] },

					new int[] { Color.WHITE, Color.WHITE, Color.WHITE,
							Color.parseColor("#666666") });
		}

		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		if (this.highlighted) {
			linearLayout.setBackgroundDrawable(backgroundDrawable);
		}
		linearLayout.setPadding(15, 15, 15, 15);
		linearLayout.setLayoutParams(rowParams);
		addView(linearLayout);

		// A weight of 1 lets the title take the width that price and time leave, ending in an
		// ellipsis when it is too long.
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
		titleView = new TextView(getContext());
		titleView.setLayoutParams(titleParams);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		if (colorStateList != null) {
			titleView.setTextColor(colorStateList);
		} else {
			titleView.setTextColor(Color.parseColor("#666666"));
		}
		linearLayout.addView(titleView);

		LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		priceView = new TextView(getContext());
		priceView.setLayoutParams(priceParams);
		// The 50dp minimum means even a short price takes at least that width.
		priceView.setMinWidth(DensityUtil.dpToPx(getContext(), 50));
		priceView.setSingleLine(true);
		if (colorStateList != null) {
			priceView.setTextColor(colorStateList);
		} else {
			priceView.setTextColor(Color.parseColor("#666666"));
		}
		linearLayout.addView(priceView);

		LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		timeView = new TextView(getContext());
		timeView.setLayoutParams(timeParams);
		// A 20px left padding separates the time from the price.
		timeView.setPadding(20, 0, 0, 0);
		timeView.setSingleLine(true);
		if (colorStateList != null) {
			timeView.setTextColor(colorStateList);
		} else {
			timeView.setTextColor(Color.parseColor("#666666"));
		}
		linearLayout.addView(timeView);

		// The divider is 1dp high and sits below the line inside the outer vertical layout.
		LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				DensityUtil.dpToPx(getContext(), 1));
		LinearLayout divider = new LinearLayout(getContext());
		divider.setLayoutParams(dividerParams);
		divider.setBackgroundColor(Color.parseColor("#EFEFEF"));
		addView(divider);
	}

	/**
	 * Exposes the price view so callers can style it beyond setPrice.
	 */
	public TextView getPriceView() {
		return this.priceView;
	}

	public void setTitle(String value) {
		this.titleView.setText(value);
	}

	public void setPrice(String value) {
		this.priceView.setText(value);
	}

	public void setTime(String value) {
		this.timeView.setText(value);
	}

}
