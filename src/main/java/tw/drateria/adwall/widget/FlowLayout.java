/*
 * Wraps its children onto lines. onMeasure and onLayout apply the same wrapping rule and both skip
 * GONE children, so the measured size matches where the children end up. Children must have
 * MarginLayoutParams, which the layout-params overrides provide.
 */
package tw.drateria.adwall.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next child would not fit in
 * the width. Child margins are respected, and each line is as tall as its tallest child.
 */
public class FlowLayout extends ViewGroup {

	public FlowLayout(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();
		// An UNSPECIFIED width never wraps, so every child stays on one line. Otherwise the line
		// width is the given width minus the horizontal padding.
		int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - paddingH;

		int lineWidth = 0;
		int lineHeight = 0;
		int usedWidth = 0;
		int usedHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			// Each child is measured against the full width rather than the space left on the
			// current line.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// The lineWidth > 0 test keeps a child that is too wide from leaving an empty line
			// before it. Example: a 300 px line with children of 120 px each gives 240 + 120 = 360
			// > 300 at the third child, which starts a new line; the used width is 240.
			if (lineWidth > 0 && lineWidth + childWidth > maxLineWidth) {
				usedHeight += lineHeight;
				lineWidth = 0;
				lineHeight = 0;
			}
			lineWidth += childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
			usedWidth = Math.max(usedWidth, lineWidth);
		}
		// This adds the height of the last line. With no visible children the height stays 0,
		// leaving only the padding.
		usedHeight += lineHeight;

		// resolveSize lets an EXACTLY spec override the content size and caps it under AT_MOST.
		setMeasuredDimension(resolveSize(usedWidth + paddingH, widthMeasureSpec),
				resolveSize(usedHeight + paddingV, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int right = r - l - getPaddingRight();
		int x = left;
		int y = getPaddingTop();
		int lineHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
			// x starts at the left padding, so this test matches the measure pass: wrap when
			// lineWidth + childWidth exceeds the width minus the padding.
			if (x > left && x + childWidth > right) {
				x = left;
				y += lineHeight;
				lineHeight = 0;
			}
			int childLeft = x + lp.leftMargin;
			int childTop = y + lp.topMargin;
			// The child is placed inside its margins; the margins were already counted in
			// childWidth and childHeight.
			child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
					childTop + child.getMeasuredHeight());
			x += childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new MarginLayoutParams(p);
	}
}
