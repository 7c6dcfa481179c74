package tw.drateria.adwall.imageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import tw.drateria.adwall.imageloader.core.assist.FailReason;

public abstract interface ImageLoadingListener
{
	public abstract void onLoadingStarted(String paramString, View paramView);

	public abstract void onLoadingComplete(String paramString, View paramView, Bitmap paramBitmap);

	public abstract void onLoadingFailed(String paramString, View paramView, FailReason paramFailReason);

	public abstract void onLoadingCancelled(String paramString, View paramView);
}
