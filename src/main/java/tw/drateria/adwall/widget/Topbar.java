/*
 * Builds a fixed-height horizontal title bar with a back button on the left, a single-line title
 * that takes the remaining width, and a menu slot on the right. Both buttons get a background that
 * turns translucent when they are pressed or focused. The menu slot holds one caller-supplied
 * view, optionally with an unread dot laid over it. setMenuView clears the slot, and a click
 * through the wrapped menu listener hides the dot, so the order of setMenuListener and setMenuView
 * calls decides whether clicks hide it.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.drateria.adwall.image.ImageAssets;
import tw.drateria.adwall.util.DensityUtil;

public class Topbar extends LinearLayout {
	
	private ImageView backButton;
	private TextView titleView;
	private RelativeLayout menuContainer;
	private ImageView unreadDot;
	private OnClickListener menuListener;

	public Topbar(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		setGravity(Gravity.CENTER_VERTICAL);
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundColor(Color.parseColor("#93D3EB"));
		// The height is fixed at 40 dp and the width fills the parent.
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dpToPx(getContext(), 40.0F)));
		
		StateListDrawable drawable = new StateListDrawable();
		Drawable transparent = ImageAssets.loadDrawable("TRANSPARENT");
		Drawable translucent = ImageAssets.createColorDrawable("#77FFFFFF");
		// A StateListDrawable uses the first entry whose states match, so the pressed and focused
		// entries must come before ENABLED_STATE_SET, which every enabled view matches, with
		// EMPTY_STATE_SET last as the catch-all.
		drawable.addState(View.PRESSED_ENABLED_STATE_SET, translucent);
		drawable.addState(View.ENABLED_FOCUSED_STATE_SET, translucent);
		drawable.addState(View.ENABLED_STATE_SET, transparent);
		drawable.addState(View.FOCUSED_STATE_SET, translucent);
		drawable.addState(View.EMPTY_STATE_SET, transparent);
		
		backButton = new ImageView(getContext());
		backButton.setLayoutParams(new ViewGroup.LayoutParams(DensityUtil.dpToPx(getContext(), 30.0F),
				ViewGroup.LayoutParams.MATCH_PARENT));
		backButton.setImageDrawable(ImageAssets.loadDrawableSafe(getContext(), "ol_sdk_back_btn_normal.png"));
		backButton.setBackgroundDrawable(drawable);
		backButton.setPadding(10, 10, 10, 10);
		backButton.setClickable(true);
		addView(backButton);
		
		LinearLayout titleContainer = new LinearLayout(getContext());
		// Weight 1 lets the title take all the width left over by the two buttons.
		titleContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		titleContainer.setGravity(Gravity.CENTER);
		
		titleView = new TextView(getContext());
		titleView.setTextSize(16);
		titleView.setMaxLines(1);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setTextColor(Color.WHITE);
		
		titleContainer.addView(titleView);
		addView(titleContainer);
		
		// A second drawable is built because a drawable's state is shared by every view it is set
		// on, so a single instance would show both buttons pressed together.
		StateListDrawable menuDrawable = new StateListDrawable();
		Drawable menuTransparent = ImageAssets.loadDrawable("TRANSPARENT");
		Drawable menuTranslucent = ImageAssets.createColorDrawable("#77FFFFFF");
		menuDrawable.addState(View.PRESSED_ENABLED_STATE_SET, menuTranslucent);
		menuDrawable.addState(View.ENABLED_FOCUSED_STATE_SET, menuTranslucent);
		menuDrawable.addState(View.ENABLED_STATE_SET, menuTransparent);
		menuDrawable.addState(View.FOCUSED_STATE_SET, menuTranslucent);
		menuDrawable.addState(View.EMPTY_STATE_SET, menuTransparent);
		
		menuContainer = new RelativeLayout(getContext());
		menuContainer.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		menuContainer.setBackgroundDrawable(menuDrawable);
		menuContainer.setPadding(10, 10, 10, 10);
		menuContainer.setClickable(true);
		menuContainer.setGravity(Gravity.CENTER);
		
		addView(menuContainer);
	}
	
	/**
	 * setMenuView() clears unreadDot and every child of the container, so the dot must be created
	 * and added after that call.
	 */
	public void enableUserCenterMenuBtn() {
		ImageView btn = new ImageView(getContext());
		btn.setLayoutParams(new ViewGroup.LayoutParams(DensityUtil.dpToPx(getContext(), 35.0F), ViewGroup.LayoutParams.MATCH_PARENT));
		btn.setImageDrawable(ImageAssets.loadDrawableSafe(getContext(), "ol_sdk_mycenter_btn_normal.png"));
		setMenuView(btn);
		
		// The dot is 24 px wide and pinned to the top edge of the menu container, and it stays
		// hidden until setUnread(true).
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(24, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		unreadDot = new ImageView(getContext());
		unreadDot.setImageDrawable(ImageAssets.loadDrawableSafe(getContext(), "ol_sdk_img_unread_point.png"));
		unreadDot.setVisibility(View.GONE);
		menuContainer.addView(unreadDot, layoutParams);
	}
	
	public void setBackListener(OnClickListener l) {
		backButton.setOnClickListener(l);
	}
	
	/**
	 * INVISIBLE keeps the button's space so the title does not shift. Disabling back also makes
	 * the menu not clickable.
	 */
	public void setEnableBack(boolean enable) {
		if (enable) {
			backButton.setVisibility(View.VISIBLE);
			menuContainer.setClickable(true);
		} else {
			backButton.setVisibility(View.INVISIBLE);
			menuContainer.setClickable(false);
		}
	}
	
	public void setEnableMenu(boolean enable) {
		if (this.menuContainer != null) {
			if (enable) {
				menuContainer.setVisibility(View.VISIBLE);
				menuContainer.setClickable(true);
			} else {
				this.menuContainer.setVisibility(View.INVISIBLE);
				menuContainer.setClickable(false);
			}
		}
	}
	
	public void setMenuCanClick(boolean enable) {
		menuContainer.setClickable(enable);
	}
	
	/**
	 * Stored so that a later setMenuView() can wrap this listener.
	 */
	public void setMenuListener(OnClickListener l) {
		this.menuListener = l;
		if (menuContainer != null) {
			menuContainer.setOnClickListener(l);
		}
	}
	
	public void setMenuView(View view) {
		if (this.unreadDot != null) {
			// The old dot is detached by removeAllViews below, so the reference is dropped and
			// setUnread does nothing until enableUserCenterMenuBtn adds a new dot.
			this.unreadDot = null;
		}
		menuContainer.removeAllViews();
		menuContainer.addView(view);
		// Without a stored listener, the container keeps whatever click listener it already had.
		// If setMenuListener is called after this, its plain listener replaces the wrapper and
		// clicks stop hiding the dot.
		if (menuListener != null) {
			menuContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					menuListener.onClick(v);
					// isShown is also false when an ancestor is hidden, so the dot is changed only
					// while it is actually on screen.
					if (unreadDot != null && unreadDot.isShown()) {
						unreadDot.setVisibility(View.GONE);
					}
				}
			});
		}
	}
	
	public void setTitle(String title) {
		titleView.setText(title);
	}
	
	public void setUnread(boolean unread) {
		// This is null before enableUserCenterMenuBtn runs or after setMenuView, and in both cases
		// the call has no effect.
		if (unreadDot != null) {
			if (unread) {
				unreadDot.setVisibility(View.VISIBLE);
			} else {
				unreadDot.setVisibility(View.GONE);
			}
		}
	}
}
