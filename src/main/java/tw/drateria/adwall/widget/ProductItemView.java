/*
 * Builds, in code, the row layout for one offer item. Each row is a card with a 55dp icon on the
 * left, a text column of name, subtitle and detail that takes the remaining width, and a price
 * column on the right. The card's background changes colour when pressed or focused through a
 * state list. Callers fill the child views through the getters; subtitle and detail start hidden
 * until a caller shows them.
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
import android.widget.TextView;

import tw.drateria.adwall.image.ImageAssets;
import tw.drateria.adwall.util.DensityUtil;

public class ProductItemView extends LinearLayout {
    private ImageView iconView;
    private TextView nameView;
    private TextView subtitleView;
    private TextView priceView;
    private TextView detailView;

    public ProductItemView(Context context) {
        super(context);

        buildLayout();
    }

    private void buildLayout() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // These margins and the paddings below are raw pixel values. Only the icon size and the
        // price column's minimum width go through DensityUtil.
        contentParams.setMargins(10, 10, 10, 10);

        StateListDrawable background = new StateListDrawable();
        Drawable stateNormal = ImageAssets.createColorDrawable("#FFFFFF");
        Drawable statePressed = ImageAssets.createColorDrawable("#f0b700");
        // A state list uses the first entry whose states all match, so order matters.
        // Enabled+pressed and enabled+focused must come before the plain enabled entry, or that
        // entry would catch them and they would never show the pressed colour.
        background.addState(new int[] {
            android.R.attr.state_enabled,
            android.R.attr.state_pressed
        }, statePressed);
        background.addState(new int[] {
            android.R.attr.state_enabled,
            android.R.attr.state_focused
        }, statePressed);
        background.addState(new int[] {
            android.R.attr.state_enabled
        }, stateNormal);
        // A focused but disabled row also gets the pressed colour. Every other state falls through
        // to the empty state set and the normal colour.
        background.addState(new int[] {
                android.R.attr.state_focused
        }, statePressed);
        background.addState(View.EMPTY_STATE_SET, stateNormal);

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setBackgroundColor(Color.WHITE);
        content.setBackgroundDrawable(background);
        content.setPadding(10, 10, 10, 10);

        content.setLayoutParams(contentParams);

        iconView = new ImageView(getContext());
        // A 55dp square converted to pixels, about 110px at a density of 2.0.
        ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(DensityUtil.dpToPx(getContext(), 55.0F), DensityUtil.dpToPx(getContext(), 55.0F));
        iconView.setLayoutParams(imageParams);

        nameView = new TextView(getContext());
        nameView.setTextSize(16.0f);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        // Keeping the name to one ellipsized line stops long names from making the row taller.
        nameView.setMaxLines(1);
        nameView.setTextColor(Color.parseColor("#444444"));

        subtitleView = new TextView(getContext());
        subtitleView.setTextSize(12.0f);
        subtitleView.setMaxLines(1);
        subtitleView.setTextColor(Color.RED);
        subtitleView.setVisibility(View.GONE);

        detailView = new TextView(getContext());
        detailView.setTextSize(12.0f);
        detailView.setMaxLines(1);
        detailView.setTextColor(Color.parseColor("#666666"));
        detailView.setVisibility(View.GONE);

        LinearLayout iconContainer = new LinearLayout(getContext());
        LayoutParams iconContainerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        iconContainer.setLayoutParams(iconContainerParams);
        iconContainer.setOrientation(LinearLayout.VERTICAL);
        iconContainer.addView(iconView);

        LinearLayout rightContainer = new LinearLayout(getContext());
        // Weight 1 lets the text column take all the width that the icon and price columns leave.
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
        rightContainer.setLayoutParams(textParams);
        rightContainer.setOrientation(LinearLayout.VERTICAL);
        rightContainer.setPadding(10, 0, 0, 0);
        rightContainer.addView(nameView);
        rightContainer.addView(subtitleView);
        rightContainer.addView(detailView);
        rightContainer.setGravity(Gravity.CENTER_VERTICAL);
        
        LinearLayout priceContainer = new LinearLayout(getContext());
        LayoutParams priceContainerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        priceContainer.setLayoutParams(priceContainerParams);
        priceContainer.setOrientation(LinearLayout.VERTICAL);
        priceContainer.setGravity(Gravity.CENTER);
        // A 45dp minimum keeps the price column from shrinking to fit short prices.
        priceContainer.setMinimumWidth(DensityUtil.dpToPx(getContext(), 45.0F));
        priceView = new TextView(getContext());
        priceView.setTextColor(Color.parseColor("#333333"));
        priceContainer.addView(priceView);

        content.addView(iconContainer);
        content.addView(rightContainer);
        content.addView(priceContainer);

        addView(content);
    }

    public ImageView getIconView() {
        return iconView;
    }

    public TextView getNameView() {
        return nameView;
    }

    public TextView getSubtitleView() {
        return subtitleView;
    }

    public TextView getPriceView() {
        return priceView;
    }

    public TextView getDetailView() {
        return detailView;
    }
}
