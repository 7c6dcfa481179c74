/*
 * A button-like frame that stacks a centered text label under a translucent dark overlay holding a
 * LoadingView. The overlay starts invisible, and showOverlay and hideOverlay toggle it; while it
 * is shown it consumes every touch, so no click reaches the button. bind sets the label, picks a
 * cached color background through setSkinType and attaches the click listener. The button is
 * clickable only when a listener is given.
 */
package tw.drateria.adwall.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.drateria.adwall.image.ImageAssets;

public class ActionButton extends FrameLayout {
	private TextView label;
	private LinearLayout overlay;
	private LoadingView spinner;
	private StateListDrawable greenBackground;
	private StateListDrawable blueBackground;
	private StateListDrawable grayBackground;
	private StateListDrawable redBackground;
	/**
	 * The background last chosen by setSkinType. It stays null until a known skin type is applied.
	 */
	private StateListDrawable currentBackground;

	public ActionButton(Context context) {
		super(context);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		addView(label, lp);
		// Padding goes on the label, not on the frame, so the overlay still covers the whole
		// button.
		setButtonPadding(10, 10, 10, 10);

		overlay = new LinearLayout(context);
		overlay.setLayoutParams(lp);
		overlay.setGravity(Gravity.CENTER);
		overlay.setBackgroundColor(Color.parseColor("#55000000"));
		// swallow touches while the overlay is shown
		overlay.setOnTouchListener(new View.OnTouchListener() {

			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View view, MotionEvent event) {
				// Returning true consumes the event, so taps on the overlay never become clicks on
				// the button underneath.
				return true;
			}
		});

		spinner = new LoadingView(context);
		overlay.addView(spinner);
		// The overlay is added after the label so that it draws on top of it.
		addView(overlay);
		// Buttons start without the overlay. INVISIBLE leaves it laid out but not drawn.
		hideOverlay();
	}

	public void showOverlay() {
		this.overlay.setVisibility(View.VISIBLE);
	}

	public void bind(CharSequence text, int skinType,
			View.OnClickListener listener) {
		this.label.setText(text);
		setSkinType(skinType);
		setOnClickListener(listener);

		// setOnClickListener marks the view clickable even for a null listener, so clickable is
		// turned back off explicitly. A non-clickable button leaves the touch to its parent.
		if (listener == null) {
			setClickable(false);
		} else {
			setClickable(true);
		}

		invalidate();
	}

	public void hideOverlay() {
		this.overlay.setVisibility(View.INVISIBLE);
	}

	public void setButtonPadding(int left, int top, int right, int bottom) {
		this.label.setPadding(left, top, right, bottom);
	}

	/**
	 * Skin types are 0 green, 1 blue, 2 gray and 3 red. Each StateListDrawable is built on first
	 * use and then cached in its field. A StateListDrawable uses the first entry that matches, and
	 * EMPTY_STATE_SET matches every state, so the pressed entry must be added first. Any other
	 * value leaves currentBackground unchanged: the previous skin stays, and a fresh button gets
	 * no background.
	 */
	public void setSkinType(int skinType) {
		if (skinType == 0) {
			if (this.greenBackground == null) {
				StateListDrawable stateDrawable = new StateListDrawable();
				Drawable normalDrawable = ImageAssets
						.createColorDrawable("#12ba00");
				Drawable pressedDrawable = ImageAssets
						.createColorDrawable("#13a104");
				stateDrawable.addState(View.PRESSED_ENABLED_STATE_SET,
						pressedDrawable);
				stateDrawable.addState(View.EMPTY_STATE_SET,
						normalDrawable);
				this.greenBackground = stateDrawable;
			}

			this.currentBackground = this.greenBackground;
			this.label.setTextColor(Color.WHITE);

		} else if (skinType == 1) {
			if (this.blueBackground == null) {
				StateListDrawable stateDrawable = new StateListDrawable();
				Drawable normalDrawable = ImageAssets
						.createColorDrawable("#53b4d8");
				Drawable pressedDrawable = ImageAssets
						.createColorDrawable("#21a3d3");
				stateDrawable.addState(View.PRESSED_ENABLED_STATE_SET,
						pressedDrawable);
				stateDrawable.addState(View.EMPTY_STATE_SET,
						normalDrawable);
				this.blueBackground = stateDrawable;
			}

			this.currentBackground = this.blueBackground;
			this.label.setTextColor(Color.WHITE);
		} else if (skinType == 2) {
			// Gray has only a normal entry, so it gives no pressed feedback.
			if (this.grayBackground == null) {
				StateListDrawable stateDrawable = new StateListDrawable();
				Drawable normalDrawable = ImageAssets
						.createColorDrawable("#D5D6D7");
				stateDrawable.addState(View.EMPTY_STATE_SET,
						normalDrawable);
				this.grayBackground = stateDrawable;
			}

			this.currentBackground = this.grayBackground;
			this.label.setTextColor(Color.parseColor("#777777"));
		} else if (skinType == 3) {
			if (this.redBackground == null) {
				StateListDrawable stateDrawable = new StateListDrawable();
				Drawable normalDrawable = ImageAssets
						.createColorDrawable("#FFD60606");
				Drawable pressedDrawable = ImageAssets
						.createColorDrawable("#FFAF0505");
				stateDrawable.addState(View.PRESSED_ENABLED_STATE_SET,
						pressedDrawable);
				stateDrawable.addState(View.EMPTY_STATE_SET,
						normalDrawable);
				this.redBackground = stateDrawable;
			}

			this.currentBackground = this.redBackground;
			this.label.setTextColor(Color.WHITE);
		}

		// This is null only when no known skin type has been applied yet.
		if (this.currentBackground != null) {
			this.setBackgroundDrawable(this.currentBackground);
		}
	}
}
