package tw.drateria.adwall.imageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

public abstract interface ImageLoadingListener extends com.nostra13.universalimageloader.core.listener.ImageLoadingListener
{
	public abstract void onLoadingStarted(String paramString, View paramView);

	public abstract void onLoadingComplete(String paramString, View paramView, Bitmap paramBitmap);

	public abstract void onLoadingFailed(String paramString, View paramView, FailReason paramFailReason);

	public abstract void onLoadingCancelled(String paramString, View paramView);
}
