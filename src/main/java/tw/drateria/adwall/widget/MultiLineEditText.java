/*
 * Builds a multi-line EditText that uses the same focused and normal nine-patch background as the
 * clearable field, and keeps its text pinned to the top. The two-argument constructor runs the
 * base setup first and then fixes the height to the given number of lines.
 */
package tw.drateria.adwall.widget;

import android.content.Context;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import tw.drateria.adwall.image.ImageAssets;

/**
 * 多行文本输入框
 */
public class MultiLineEditText extends EditText {
	public MultiLineEditText(Context context) {
		super(context);
		NinePatchDrawable normalDrawable = ImageAssets.loadNinePatchDrawable(context,
				"ol_sdk_text_input.9.png");
		NinePatchDrawable focusedDrawable = ImageAssets.loadNinePatchDrawable(context,
				"ol_sdk_text_input_on.9.png");
		if (normalDrawable != null && focusedDrawable != null) {
			StateListDrawable background = new StateListDrawable();
			background.addState(View.FOCUSED_STATE_SET, focusedDrawable);
			background.addState(View.EMPTY_STATE_SET, normalDrawable);
			this.setBackgroundDrawable(background);
		}
		// Keeps the first line at the top when the box is taller than its content.
		this.setGravity(Gravity.TOP);
		this.setPadding(8, 10, 8, 10);
	}
	
	public MultiLineEditText(Context context, int lineNum) {
		this(context);
		// Fixes the height to exactly lineNum lines of text.
		this.setLines(lineNum);
	}
}
