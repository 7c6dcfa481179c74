package tw.drateria.adwall.imageloader.core.processor;

import android.graphics.Bitmap;

public abstract interface BitmapProcessor extends com.nostra13.universalimageloader.core.process.BitmapProcessor
{
	public abstract Bitmap process(Bitmap paramBitmap);
}
