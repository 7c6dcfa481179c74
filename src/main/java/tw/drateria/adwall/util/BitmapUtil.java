package tw.drateria.adwall.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

	/**
	 * Decodes an image scaled down by a power of two so that it is still at least the given size;
	 * null when the stream holds no image.
	 */
	public static Bitmap decodeSampledBitmap(InputStream in, int reqWidth, int reqHeight) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		try {
			while ((n = in.read(chunk)) > 0) {
				buffer.write(chunk, 0, n);
			}
		} finally {
			in.close();
		}
		byte[] data = buffer.toByteArray();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sampleSize = 1;
		while (reqWidth > 0 && reqHeight > 0 && options.outWidth / (sampleSize * 2) >= reqWidth
				&& options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
