/*
 * Local alias of the library's progress callback, which reports current and total for one image
 * URI.
 */
package tw.drateria.adwall.imageloader.core.listener;

import android.view.View;

public interface ImageLoadingProgressListener extends com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener
{
	void onProgressUpdate(String imageUri, View view, int current, int total);
}
