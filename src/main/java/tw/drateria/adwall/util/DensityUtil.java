package tw.drateria.adwall.util;

import android.content.Context;

public class DensityUtil {

	/** dp to whole pixels on the context's screen */
	public static int dpToPx(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
