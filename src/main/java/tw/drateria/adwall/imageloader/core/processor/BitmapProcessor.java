/*
 * Local alias of the library's bitmap processor, which maps one bitmap to a processed one.
 */
package tw.drateria.adwall.imageloader.core.processor;

import android.graphics.Bitmap;

public interface BitmapProcessor extends com.nostra13.universalimageloader.core.process.BitmapProcessor
{
	Bitmap process(Bitmap bitmap);
}
