package tw.drateria.adwall.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Loads the SDK's images by file name from the host app's assets, and makes plain colour
 * drawables from colour strings ("#rrggbb", "#aarrggbb") and the name "TRANSPARENT".
 * <p>
 * The asset PNGs are drawn at 2x (xhdpi): a bitmap is tagged with that density, so a drawable's
 * intrinsic size follows the screen density (a 48 px file is 24 dp). Missing or unreadable files
 * give null; every caller either skips null or hands it to a setter that accepts it.
 * <p>
 * The ".9.png" names are plain PNGs with no nine-patch guides. {@link #loadNinePatchDrawable}
 * makes a NinePatchDrawable for them whose one stretchable area is the middle of the image, so
 * the image stretches to any size while its edges (border and rounded corners) keep their width.
 */
public final class ImageAssets {

	/** Density the asset PNGs are drawn at. */
	private static final int ASSET_DENSITY = DisplayMetrics.DENSITY_XHIGH;

	/** The pseudo name of a fully transparent drawable. */
	private static final String TRANSPARENT = "TRANSPARENT";

	/** Res_png_9patch's "no single colour" value for a patch: the bitmap is drawn there. */
	private static final int NO_COLOR = 0x00000001;

	private ImageAssets() {
	}

	/**
	 * The named asset as a Bitmap tagged with the assets' density, or null if it is missing or
	 * cannot be decoded.
	 */
	public static Bitmap loadBitmapSafe(Context context, String name) {
		if (context == null || name == null || name.length() == 0) {
			return null;
		}
		InputStream in = null;
		try {
			in = context.getAssets().open(name);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Keep the file's pixels; density scaling happens when the drawable is drawn.
			options.inScaled = false;
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			if (bitmap != null) {
				bitmap.setDensity(ASSET_DENSITY);
			}
			return bitmap;
		} catch (IOException e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/** The named asset as a BitmapDrawable for the context's screen, or null if it is missing. */
	public static BitmapDrawable loadDrawableSafe(Context context, String name) {
		Bitmap bitmap = loadBitmapSafe(context, name);
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * The named ".9.png" asset as a NinePatchDrawable that stretches to its bounds, or null if it
	 * is missing. A chunk the bitmap already carries is used as it is; a plain PNG gets one
	 * stretchable area in the middle (see the class comment) and no padding.
	 */
	public static NinePatchDrawable loadNinePatchDrawable(Context context, String name) {
		Bitmap bitmap = loadBitmapSafe(context, name);
		if (bitmap == null) {
			return null;
		}
		byte[] chunk = bitmap.getNinePatchChunk();
		if (chunk == null || !NinePatch.isNinePatchChunk(chunk)) {
			chunk = stretchChunk(bitmap.getWidth(), bitmap.getHeight());
		}
		Resources resources = context.getResources();
		return new NinePatchDrawable(resources, bitmap, chunk, new Rect(), name);
	}

	/**
	 * A named pseudo-drawable with no file behind it: "TRANSPARENT" (the only name the code passes)
	 * and colour strings give a ColorDrawable; any other name gives a transparent one. Files are
	 * loaded with {@link #loadDrawableSafe}, which has the Context this method lacks.
	 */
	public static ColorDrawable loadDrawable(String name) {
		return createColorDrawable(name);
	}

	/**
	 * A ColorDrawable of a colour string such as "#ffffff" or "#77FFFFFF" (anything
	 * {@link Color#parseColor} reads). "TRANSPARENT", null and unreadable strings give a
	 * transparent drawable.
	 */
	public static ColorDrawable createColorDrawable(String color) {
		if (color == null || TRANSPARENT.equalsIgnoreCase(color.trim())) {
			return new ColorDrawable(Color.TRANSPARENT);
		}
		try {
			return new ColorDrawable(Color.parseColor(color.trim()));
		} catch (IllegalArgumentException e) {
			return new ColorDrawable(Color.TRANSPARENT);
		}
	}

	/**
	 * A serialized Res_png_9patch chunk (host byte order, no padding) with one stretchable area
	 * per axis: the middle of the image, leaving a quarter of the shorter side fixed at each edge.
	 * Images under 4 px stretch as a whole.
	 */
	static byte[] stretchChunk(int width, int height) {
		int edge = Math.min(width, height) / 4;
		int[] xDivs = edge > 0 ? new int[] { edge, width - edge } : new int[] { 0, width };
		int[] yDivs = edge > 0 ? new int[] { edge, height - edge } : new int[] { 0, height };
		int columns = edge > 0 ? 3 : 1;
		int rows = edge > 0 ? 3 : 1;
		int numColors = columns * rows;

		int headerSize = 32;
		int xDivsOffset = headerSize;
		int yDivsOffset = xDivsOffset + 4 * xDivs.length;
		int colorsOffset = yDivsOffset + 4 * yDivs.length;
		ByteBuffer buffer = ByteBuffer.allocate(colorsOffset + 4 * numColors)
				.order(ByteOrder.nativeOrder());
		buffer.put((byte) 0);              // wasDeserialized (-1 would mark it invalid)
		buffer.put((byte) xDivs.length);   // numXDivs
		buffer.put((byte) yDivs.length);   // numYDivs
		buffer.put((byte) numColors);      // numColors
		buffer.putInt(xDivsOffset);
		buffer.putInt(yDivsOffset);
		buffer.putInt(0);                  // paddingLeft
		buffer.putInt(0);                  // paddingRight
		buffer.putInt(0);                  // paddingTop
		buffer.putInt(0);                  // paddingBottom
		buffer.putInt(colorsOffset);
		for (int x : xDivs) {
			buffer.putInt(x);
		}
		for (int y : yDivs) {
			buffer.putInt(y);
		}
		for (int i = 0; i < numColors; i++) {
			buffer.putInt(NO_COLOR);
		}
		return buffer.array();
	}
}
