/*
 * Wraps a single-line EditText and a small clear image in a RelativeLayout, with the image pinned
 * to the right edge and centered vertically. The image starts hidden. It appears after any key
 * event or editor action on the field, or when setText receives non-empty text. Tapping it empties
 * the field and hides it again. The remaining public methods pass straight through to the inner
 * EditText, which callers can also reach directly through getEditText.
 */
package tw.drateria.adwall.widget;

import android.content.Context;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.drateria.adwall.image.ImageAssets;
import tw.drateria.adwall.util.DensityUtil;
import tw.drateria.adwall.util.StringUtil;

/**
 * 带清除按钮的文本输入框
 */
public class ClearableEditText extends RelativeLayout {

	/**
	 * Holds the actual text; created in the constructor and filled to the parent's full size.
	 */
	private EditText editText;
	/**
	 * Sits on top of the right end of editText; GONE until text is set or a key or editor action
	 * occurs.
	 */
	private ImageView clearButton;

	public ClearableEditText(Context context) {
		super(context);
		this.editText = new EditText(context);
		this.editText.setSingleLine(true);
		// Both nine-patches must load; if either comes back null, the field keeps the platform's
		// default background.
		NinePatchDrawable normalDrawable = ImageAssets.loadNinePatchDrawable(context,
				"ol_sdk_text_input.9.png");
		NinePatchDrawable focusedDrawable = ImageAssets.loadNinePatchDrawable(context,
				"ol_sdk_text_input_on.9.png");
		if (normalDrawable != null && focusedDrawable != null) {
			StateListDrawable background = new StateListDrawable();
			// StateListDrawable uses the first entry whose states match, and EMPTY_STATE_SET
			// matches every state, so the focused entry must be added before it.
			background.addState(View.FOCUSED_STATE_SET, focusedDrawable);
			background.addState(View.EMPTY_STATE_SET, normalDrawable);
			editText.setBackgroundDrawable(background);
		}

		this.editText.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		this.editText.setSingleLine();
		// The 30dp right padding keeps typed text clear of the 20dp clear image and its 10px right
		// margin.
		this.editText.setPadding(8, 10,
				DensityUtil.dpToPx(context, 30), 10);
		this.addView(editText);
		// clearButton is assigned further down, but these listeners run only after the constructor
		// has finished. Returning false lets the EditText still handle the key itself.
		this.editText.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				clearButton.setVisibility(View.VISIBLE);
				return false;
			}
		});
		// Returning false keeps the default handling of the IME action.
		this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				clearButton.setVisibility(View.VISIBLE);
				return false;
			}
		});

		// A 20dp square, anchored to the parent's right edge and centered vertically over the
		// field.
		LayoutParams lp =  new LayoutParams(DensityUtil.dpToPx(context, 20),
				DensityUtil.dpToPx(context, 20));
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		lp.setMargins(0, 0, 10, 0);
		
		this.clearButton = new ImageView(context);
		this.clearButton.setBackgroundDrawable(ImageAssets.loadDrawableSafe(
				context, "ol_sdk_input_clear.png"));
		this.clearButton.setVisibility(View.GONE);
		
		this.addView(clearButton, lp);
		
		this.clearButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Empties the field, then hides itself until new input arrives.
				editText.setText("");
				clearButton.setVisibility(View.GONE);
			}
		});
	}

	public Editable getText() {
		return this.editText.getText();
	}
	
	public void setText(CharSequence text) {
		// Null or empty text hides the image and anything else shows it. For example, setText("")
		// gives GONE and setText("abc") gives VISIBLE. Visibility is set before the text is
		// applied.
		if (text == null || StringUtil.isEmpty(text.toString())) {
			this.clearButton.setVisibility(View.GONE);
		} else {
			this.clearButton.setVisibility(View.VISIBLE);
		}
		this.editText.setText(text);
	}
	
	public EditText getEditText() {
		return this.editText;
	}
	
	public void setHint(CharSequence text) {
		this.editText.setHint(text);
	}
	
	public void setInputType(int type) {
		this.editText.setInputType(type);
	}
	
	/**
	 * As with any EditText, an index past the current text length makes the platform throw
	 * IndexOutOfBoundsException.
	 */
	public void setSelection(int index) {
		this.editText.setSelection(index);
	}
}
