/*
 * Builds a gray button from two nine-patch images loaded by ImageAssets, one for pressed and one
 * for normal. An image that comes back null is skipped, which leaves that state without a
 * background. The text is #666666 when enabled and #999999 otherwise.
 */
package tw.drateria.adwall.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;

import tw.drateria.adwall.image.ImageAssets;

public class GrayButton extends Button {
	public GrayButton(Context context) {
		super(context);
		NinePatchDrawable normalDrawable = ImageAssets.loadNinePatchDrawable(
				context, "ol_sdk_gray_btn_normal.9.png");
		NinePatchDrawable pressedDrawable = ImageAssets.loadNinePatchDrawable(
				context, "ol_sdk_gray_btn_pressed.9.png");
		StateListDrawable background = new StateListDrawable();
		// Pressed is added before the empty set, which matches every state, so that the pressed
		// image can win.
		if (pressedDrawable != null)
			background.addState(View.PRESSED_ENABLED_STATE_SET, pressedDrawable);
		if (normalDrawable != null)
			background.addState(View.EMPTY_STATE_SET, normalDrawable);
		setBackgroundDrawable(background);
		ColorStateList textColors = new ColorStateList(
				new int[][] { { android.R.attr.state_enabled }, new int[0] },

				new int[] { Color.parseColor("#666666"),
						Color.parseColor("#999999") });

		setTextColor(textColors);
		setPadding(15, 15, 15, 15);
	}
}
