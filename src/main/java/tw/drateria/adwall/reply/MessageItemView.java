/*
 * A list row with a one-line title, a day label and an unread marker, above a 1 dp grey divider.
 * The row background switches from white to a highlight colour when pressed or focused. Callers
 * fill the row through setTitle, setDay and setUnread, and ReplyHistoryPage finds the marker by
 * its tag.
 */
package tw.drateria.adwall.reply;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.drateria.adwall.image.ImageAssets;
import tw.drateria.adwall.util.DensityUtil;

public class MessageItemView extends LinearLayout {
	private TextView titleView;
	private TextView dayView;
	private ImageView unreadDot;

	public MessageItemView(Context context) {
		super(context);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// StateListDrawable uses the first entry whose states match. The pressed and focused
		// entries must therefore stay before the plain enabled entry, and the empty catch-all must
		// stay last.
		StateListDrawable states = new StateListDrawable();
		Drawable defaultColor = ImageAssets.createColorDrawable("#FFFFFF");
		Drawable pressedColor = ImageAssets.createColorDrawable("#f0b700");
		states.addState(new int[] { android.R.attr.state_pressed,
				android.R.attr.state_enabled }, pressedColor);
		states.addState(new int[] { android.R.attr.state_enabled,
				android.R.attr.state_focused }, pressedColor);

		states.addState(new int[] { android.R.attr.state_enabled }, defaultColor);
		states.addState(new int[] { android.R.attr.state_focused }, pressedColor);

		states.addState(new int[] {}, defaultColor);
		LinearLayout container = new LinearLayout(getContext());
		container.setOrientation(HORIZONTAL);
		// The state drawable on the next line replaces this colour right away.
		container.setBackgroundColor(Color.WHITE);
		container.setBackgroundDrawable(states);
		container.setPadding(10, 10, 10, 10);
		container.setLayoutParams(layoutParams);

		titleView = new TextView(getContext());
		titleView.setPadding(10, 0, 0, 0);
		titleView.setTextSize(16);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setMaxLines(1);
		titleView.setTextColor(0xff666666);
		dayView = new TextView(getContext());
		dayView.setTextSize(16);
		dayView.setMaxLines(1);
		dayView.setPadding(0, 0, 10, 0);
		dayView.setTextColor(0xff666666);
		unreadDot = new ImageView(getContext());
		unreadDot.setImageDrawable(ImageAssets.loadDrawableSafe(getContext(),
				"ol_sdk_img_unread_point.png"));
		// INVISIBLE rather than GONE keeps the marker's 24 px slot, so day labels line up whether
		// or not a row is unread.
		unreadDot.setVisibility(View.INVISIBLE);
		// ReplyHistoryPage uses this tag to find and hide the marker after a tap.
		unreadDot.setTag("unread");
		// Weight 1 gives the title the remaining width. Because the title is one line and
		// ellipsized at the end, a long title is cut off instead of pushing the day label out of
		// the row.
		container.addView(titleView, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.f)); // title
		container.addView(dayView, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		container.addView(unreadDot, new LayoutParams(24,
				LayoutParams.WRAP_CONTENT));
		addView(container);
		LinearLayout divider = new LinearLayout(getContext());
		divider.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				DensityUtil.dpToPx(getContext(), 1.f)));
		divider.setBackgroundColor(0xffcccccc);
		addView(divider);
	}

	public void setTitle(String value) {
		titleView.setText(value);
	}

	public void setDay(String value) {
		dayView.setText(value);
	}

	public void setUnread(boolean value) {
		if (value) {
			unreadDot.setVisibility(View.VISIBLE);
		} else {
			unreadDot.setVisibility(View.INVISIBLE);
		}
	}

}
