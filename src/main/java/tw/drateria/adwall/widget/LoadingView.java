/*
 * Builds a centered, wrap-content spinner: a 25dp image loaded from the asset
 * "ol_sdk_loading.png", set as the image's background and turned continuously from the moment the
 * view is constructed.
 */
package tw.drateria.adwall.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tw.drateria.adwall.image.ImageAssets;
import tw.drateria.adwall.util.DensityUtil;

public class LoadingView extends LinearLayout {
    public LoadingView(Context context) {
        super(context);
        setupViews();
    }

    private void setupViews() {
        // The pivot is half the view's own width and height, so the image spins in place around
        // its center instead of its top-left corner.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setFillAfter(true);
        // One full turn every 900 ms. The linear interpolator keeps the speed even, so there is no
        // visible slowdown where one repeat ends and the next begins.
        rotateAnimation.setDuration(900);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        ImageView imageView = new ImageView(getContext());
        // 25dp on each side, converted to pixels for the current screen density.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(DensityUtil.dpToPx(getContext(), 25), DensityUtil.dpToPx(getContext(), 25));
        imageView.setLayoutParams(lp);
        imageView.setBackgroundDrawable(ImageAssets.loadDrawableSafe(getContext(), "ol_sdk_loading.png"));
        setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setGravity(Gravity.CENTER);
        addView(imageView);
        imageView.startAnimation(rotateAnimation);

    }
}
