package tw.drateria.adwall.imageloader.core.processor;

import android.graphics.Bitmap;

public abstract interface BitmapProcessor
{
	public abstract Bitmap process(Bitmap paramBitmap);
}
