/*
 * Stacks three layers in a FrameLayout: a hidden padded panel, the content panel that callers fill
 * through addContent, and an overlay on top. The overlay shows either a loading indicator or a
 * title. The show and hide methods set the overlay's background, choose which of its two children
 * is visible and decide whether it covers the content. The overlay consumes all touches and
 * reports each press-down to an optional TouchCallback.
 */
package tw.drateria.adwall.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StatefulPanel extends FrameLayout {
    /**
     * Created GONE and padded; none of the methods here make it visible.
     */
    protected LinearLayout hiddenPanel;
    protected LinearLayout contentPanel;
    protected LinearLayout overlayPanel;

    protected TextView titleView;
    protected LoadingView loadingView;
    protected TouchCallback touchCallback;
    /**
     * Consumes every touch on the overlay so the content below receives none. Only ACTION_DOWN
     * reaches the callback, which means one report per gesture.
     */
    protected OnTouchListener touchListener = new OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (touchCallback != null) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    touchCallback.onTouched(v, event);
                }
            }
            return true;
        }
    };

    public StatefulPanel(Context context) {
        super(context);
        buildViews();
    }

    /**
     * Children are added in order, so the overlay, added last, draws above the content panel.
     */
    private void buildViews() {
        ViewGroup.LayoutParams matchParentParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(matchParentParams);

        hiddenPanel = new LinearLayout(getContext());
        hiddenPanel.setLayoutParams(matchParentParams);
        hiddenPanel.setOrientation(LinearLayout.VERTICAL);
        hiddenPanel.setVisibility(View.GONE);
        hiddenPanel.setPadding(20, 20, 20, 20);
        addView(hiddenPanel);

        contentPanel = new LinearLayout(getContext());
        contentPanel.setLayoutParams(matchParentParams);
        contentPanel.setOrientation(LinearLayout.VERTICAL);
        addView(contentPanel);

        ViewGroup.LayoutParams fillParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        overlayPanel = new LinearLayout(getContext());
        overlayPanel.setLayoutParams(fillParams);
        // The overlay starts visible and opaque, so a new panel covers its content until one of
        // the hide methods runs.
        overlayPanel.setBackgroundColor(Color.parseColor("#e9ebe6"));
        overlayPanel.setOrientation(LinearLayout.VERTICAL);
        overlayPanel.setGravity(Gravity.CENTER);
        overlayPanel.setOnTouchListener(touchListener);

        loadingView = new LoadingView(getContext());

        titleView = new TextView(getContext());
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.parseColor("#666666"));
        titleView.setPadding(15, 0, 15, 0);
        titleView.setTextSize(16.0f);

        // The title sits above the loading view in the overlay's centred vertical column.
        overlayPanel.addView(titleView);
        overlayPanel.addView(loadingView);

        addView(overlayPanel);
    }

    public LinearLayout getContentPanel() {
        return contentPanel;
    }

    public void addContent(View view) {
        contentPanel.addView(view);
    }

    public void addContent(View view, ViewGroup.LayoutParams layoutParams) {
        contentPanel.addView(view, layoutParams);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Passing null stops the press reports, but touches on the overlay are still consumed.
     */
    public void setTouchCallback(TouchCallback callback) {
        this.touchCallback = callback;
    }

    /**
     * Cover the content panel and show loading progress without the title.
     * 
     * @param modal
     *            If true the overlay is translucent dark, otherwise opaque.
     */
    public void showLoading(boolean modal) {
        if (modal) {
            // Alpha 0x88 lets the content show dimly behind the loading view; the other branch
            // covers it fully.
            overlayPanel.setBackgroundColor(Color.parseColor("#88000000"));
        } else {
            overlayPanel.setBackgroundColor(Color.parseColor("#ffe9ebe6"));
        }
        titleView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        overlayPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Hide content panel, show only title without any other elements.
     */
    public void showTitle() {
        overlayPanel.setBackgroundColor(Color.parseColor("#ffe9ebe6"));
        titleView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);

        overlayPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Hide the overlay with loading progress and title, revealing the content panel.
     */
    public void hideContent() {
        // Only the overlay is hidden; contentPanel is left as it is. The background is reset to
        // opaque so that a later showTitle call starts from the same state.
        overlayPanel.setBackgroundColor(Color.parseColor("#ffe9ebe6"));
        titleView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);

        overlayPanel.setVisibility(View.GONE);
    }

    /**
     * Hide the overlay with loading progress and title, revealing the content panel.
     */
    public void hideAll() {
        // Performs the same steps as hideContent, leaving contentPanel and hiddenPanel untouched.
        overlayPanel.setBackgroundColor(Color.parseColor("#ffe9ebe6"));
        titleView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);

        overlayPanel.setVisibility(View.GONE);
    }

    public interface TouchCallback {
        void onTouched(View view, MotionEvent event);
    }
}
