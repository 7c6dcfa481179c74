/*
 * Re-declares the image loader library's four loading callbacks in this package, so one local type
 * is still accepted wherever the library expects its own listener.
 */
package tw.drateria.adwall.imageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

public interface ImageLoadingListener extends com.nostra13.universalimageloader.core.listener.ImageLoadingListener
{
	void onLoadingStarted(String imageUri, View view);

	void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

	void onLoadingFailed(String imageUri, View view, FailReason failReason);

	void onLoadingCancelled(String imageUri, View view);
}
