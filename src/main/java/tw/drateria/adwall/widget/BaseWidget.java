/*
 * Gives activity-hosted widgets a LinearLayout base that keeps the hosting activity and offers
 * empty hooks for subclasses to override: dialog dismissal, activity results, back press, resume,
 * view destruction and state saving. It also supplies a loading overlay that is added once over
 * the activity's content and afterwards only switched between visible and gone.
 */
package tw.drateria.adwall.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Base layout for widgets hosted by an activity.
 */
public abstract class BaseWidget extends LinearLayout {
    protected LinearLayout overlayView;

    protected Activity activity;

    public BaseWidget(Activity activity, Bundle args) {
        super(activity);
        setActivity(activity);
    }

    public void dismissDialogs() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Returns true unless a subclass overrides it; RegisterPanel returns false at its verification
     * step so that it can ask before leaving.
     */
    public boolean handleBackPressed() {
        return true;
    }

    public void setActivity(final Activity activity) {
        this.activity = activity;
    }

    public void onResume() {
    }

    public void onDestroyView() {
    }

    public void saveState(Bundle outState) {
    }

    /**
     * Creates the overlay on the first call and adds it over the whole activity content. Later
     * calls only make it visible again, so it is never added twice.
     */
    public void showOverlay() {
        if (overlayView == null) {
            overlayView = new LinearLayout(getContext());
            overlayView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consuming every touch keeps taps from reaching the views underneath while
                    // the overlay is showing.
                    return true;
                }
            });
            // An ARGB colour: translucent black dims the content behind the centred loading view.
            overlayView.setBackgroundColor(0x55000000);
            overlayView.setGravity(Gravity.CENTER);
            LoadingView loadingView = new LoadingView(getContext());
            overlayView.addView(loadingView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            getActivity().addContentView(overlayView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            overlayView.setVisibility(View.VISIBLE);
        } else {
            overlayView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only hides the overlay; it stays attached to the activity so that showOverlay can reuse it.
     */
    public void hideOverlay() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    public Activity getActivity() {
        return activity;
    }
}
