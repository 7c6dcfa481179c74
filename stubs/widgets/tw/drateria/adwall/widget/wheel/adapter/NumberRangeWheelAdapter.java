// Stand-in for the bundled third-party wheel widget, written from its callers.
package tw.drateria.adwall.widget.wheel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Items for a WheelView: the whole numbers from minValue to maxValue, both included. */
public class NumberRangeWheelAdapter {
	private static final int DEFAULT_TEXT_COLOR = Color.parseColor("#333333");

	private final Context context;
	private final int minValue;
	private final int maxValue;
	private int textSize = 24;

	public NumberRangeWheelAdapter(Context context, int minValue, int maxValue) {
		this.context = context;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	/** Text size of the item rows, in sp. */
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	/** Number of items, maxValue - minValue + 1. */
	public int getItemsCount() {
		return Math.max(0, maxValue - minValue + 1);
	}

	/** The text of the item at index, or null outside the range. For example, index 0 is minValue. */
	public CharSequence getItemText(int index) {
		if ( index < 0 || index >= getItemsCount() )
			return null;
		return String.valueOf(minValue + index);
	}

	/**
	 * The row for the item at index: convertView when it is a TextView, otherwise a new TextView,
	 * with its text from getItemText and styled by configureTextView.
	 */
	public View getItem(int index, View convertView, ViewGroup parent) {
		TextView textView;
		if ( convertView instanceof TextView ) {
			textView = (TextView) convertView;
		} else {
			textView = new TextView(context);
		}
		CharSequence text = getItemText(index);
		textView.setText(text == null ? "" : text);
		configureTextView(textView);
		return textView;
	}

	/** Styles a row: default colour, the set text size, centred, one line. */
	protected void configureTextView(TextView textView) {
		textView.setTextColor(DEFAULT_TEXT_COLOR);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		textView.setGravity(Gravity.CENTER);
		textView.setSingleLine(true);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics());
		textView.setPadding(0, padding, 0, padding);
	}
}
