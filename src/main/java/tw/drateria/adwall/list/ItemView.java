/*
 * List cell that stacks an image, a two-line title, a row with a struck-through original price and
 * a red price, and a one-line description. Each cell is wrapped in a white box that turns
 * highlighted when pressed or focused. Image size is shared by all instances and derived once from
 * screenMetrics, so the caller must set screenMetrics before the first ItemView is built.
 */
package tw.drateria.adwall.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.drateria.adwall.image.ImageAssets;
import tw.drateria.adwall.util.DensityUtil;

public class ItemView extends LinearLayout {
	/**
	 * Must be set before construction. While it is null, itemWidth and itemImageHeight stay 0 and
	 * the icon gets a zero size.
	 */
	public static DisplayMetrics screenMetrics;
	
	private static boolean sizeInitialized = false;
	private static int itemWidth;
	private static int itemImageHeight;

	private int padding = 0;
	private int margin = 0;

	private TextView title;
	private TextView price;
	private TextView originalPrice;
	private TextView desc;
	private ImageView icon;
	

	public ItemView(Context context) {
		super(context);

		// Ten dp of padding on each side is reserved from the screen width in the size formula
		// below.
		padding = DensityUtil.dpToPx(context, 10.0F);
		margin = DensityUtil.dpToPx(context, 5.0F);

		// Item size is computed once from the screen width, two items per row
		if (!sizeInitialized && screenMetrics != null) {
			// Example: widthPixels 1080 and padding 30px (10dp at density 3) give (1080 - 60) / 2
			// = 510 px.
			itemWidth = (screenMetrics.widthPixels - padding * 2) / 2;
			// Continuing the example, ceil(510 * 0.66) = ceil(336.6) = 337 px. The size is never
			// recomputed after this, for example on rotation.
			itemImageHeight = (int) Math.ceil(itemWidth * 0.66);
			sizeInitialized = true;
		}

		initViews();
	}

	private void initViews() {
		setOrientation(LinearLayout.VERTICAL);
		LayoutParams wrapParams = new LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// This one params object is used for this view, the box and the title, so all three share
		// the same margins. Changing it changes all three.
		wrapParams.setMargins(margin, margin, margin, margin);
		setLayoutParams(wrapParams);

		StateListDrawable stateList = new StateListDrawable();
		Drawable defaultDrawable = ImageAssets
				.createColorDrawable("#FFFFFF");
		Drawable pressedDrawable = ImageAssets.createColorDrawable("#f0b700");
		// StateListDrawable picks the first entry that matches, so the pressed and focused entries
		// must come before the plain enabled entry. EMPTY_STATE_SET is the final fallback.
		stateList.addState(View.PRESSED_ENABLED_STATE_SET, pressedDrawable);
		stateList.addState(View.ENABLED_FOCUSED_STATE_SET, pressedDrawable);
		stateList.addState(View.ENABLED_STATE_SET, defaultDrawable);
		stateList.addState(View.FOCUSED_STATE_SET, pressedDrawable);
		stateList.addState(View.EMPTY_STATE_SET, defaultDrawable);

		LinearLayout box = new LinearLayout(getContext());
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackgroundColor(Color.WHITE);
		box.setBackgroundDrawable(stateList);
		// These padding values are raw pixels, not dp, unlike padding and margin above.
		box.setPadding(10, 10, 10, 10);
		box.setLayoutParams(wrapParams);

		icon = new ImageView(getContext());
		icon.setLayoutParams(new ViewGroup.LayoutParams(
				itemWidth, itemImageHeight));
		box.addView(icon);

		title = new TextView(getContext());
		title.setTextSize(16);
		title.setEllipsize(TextUtils.TruncateAt.END);
		// Setting both lines and maxLines to 2 fixes the title height, so short and long titles
		// take the same space.
		title.setLines(2);
		title.setMaxLines(2);
		title.setTextColor(Color.parseColor("#0265ed"));
		box.addView(title, wrapParams);
		
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		box.addView(row, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		originalPrice = new TextView(getContext());
		originalPrice.setTextSize(16);
		originalPrice.setMaxLines(1);
		originalPrice.setTextColor(Color.parseColor("#666666"));
		// Adds the strike-through flag to the existing paint flags without clearing the others.
		originalPrice.getPaint().setFlags(originalPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		row.addView(originalPrice, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		LayoutParams wc = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A 6px left margin separates the red price from the struck-through original price.
		wc.setMargins(6, 0, 0, 0);
		price = new TextView(getContext());
		price.setTextSize(16);
		price.setMaxLines(1);
		price.setTextColor(Color.RED);
		row.addView(price, wc);

		desc = new TextView(getContext());
		desc.setTextSize(14);
		desc.setMaxLines(1);
		desc.setTextColor(Color.parseColor("#666666"));
		box.addView(desc, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		addView(box);
	}
	
	/**
	 * Exposes the icon view itself; the class has no setter for its image.
	 */
	public ImageView getIcon() {
		return icon;
	}
	
	public void setTitle(String title) {
		this.title.setText(title);
	}

	public void setPrice(String price) {
		this.price.setText(price);
	}

	public void setOriginalPrice(String price) {
		this.originalPrice.setText(price);
	}
	
	public void setDesc(String desc) {
		this.desc.setText(desc);
	}
}
