/*
 * Builds simple dialogs in code. Each dialog is a white vertical layout holding an optional title,
 * an optional message and a row of buttons, and it is shown through show(). Every showDialog
 * overload and showMessageDialog passes its arguments to the nine-argument showDialog, except the
 * View overload, which calls show() directly. The caller keeps the returned dialog and hands it
 * back on its next call, so the old dialog is dismissed before the new one appears.
 */
package tw.drateria.adwall.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.drateria.adwall.image.StringResources;

/**
 * The SDK's dialogs. Each call closes the dialog it is handed and returns the one it shows. A button
 * whose text is empty is left out; every button closes the dialog after its listener ran.
 */
public class DialogUtil {

	/** A message with the confirm button. */
	public static Dialog showDialog(Activity activity, Dialog dialog, String message) {
		// The cancel text is empty, so only the single button with text 28 is added.
		return showDialog(activity, dialog, null, message, StringResources.getString(28), null, "", null, true);
	}

	/** A view of the caller's, closed by a tap outside it. */
	public static Dialog showDialog(Activity activity, Dialog dialog, View content) {
		return show(activity, dialog, content, true);
	}

	/** A message with one button of the given text. */
	public static Dialog showDialog(Activity activity, Dialog dialog, String message, String okText,
			OnClickListener listener) {
		return showDialog(activity, dialog, null, message, okText, listener, "", null, true);
	}

	/** A message with a confirm and a cancel button of the given texts. */
	public static Dialog showDialog(Activity activity, Dialog dialog, String message, String okText,
			OnClickListener okListener, String cancelText, OnClickListener cancelListener) {
		return showDialog(activity, dialog, null, message, okText, okListener, cancelText, cancelListener, true);
	}

	/** A message with the confirm button that runs the callback. */
	public static Dialog showMessageDialog(Activity activity, Dialog dialog, String message,
			OnClickListener callback, boolean cancelable) {
		return showDialog(activity, dialog, null, message, StringResources.getString(28), callback, "", null, cancelable);
	}

	public static Dialog showDialog(Activity activity, Dialog dialog, String title, String message,
			String okText, OnClickListener okListener, String cancelText, OnClickListener cancelListener,
			boolean cancelable) {
		// The 16 dp padding is rounded to whole pixels: at density 2.0 that is 16 × 2 + 0.5 =
		// 32.5, which gives 32 px.
		int padding = DensityUtil.dpToPx(activity, 16);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.WHITE);
		content.setPadding(padding, padding, padding, padding);
		if (!StringUtil.isEmpty(title)) {
			TextView titleView = new TextView(activity);
			titleView.setText(title);
			titleView.setTextSize(18);
			titleView.setTextColor(Color.BLACK);
			content.addView(titleView);
		}
		if (!StringUtil.isEmpty(message)) {
			TextView messageView = new TextView(activity);
			messageView.setText(message);
			messageView.setTextSize(15);
			messageView.setTextColor(Color.DKGRAY);
			// Half the padding goes above and below the message, 16 px at density 2.0, to set it
			// apart from the title and the buttons.
			messageView.setPadding(0, padding / 2, 0, padding / 2);
			content.addView(messageView);
		}
		LinearLayout buttons = new LinearLayout(activity);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		content.addView(buttons);
		// The dialog has to exist before the buttons are made, because each click handler
		// dismisses it. The button row is already part of the content, so buttons added afterwards
		// still appear.
		Dialog shown = show(activity, dialog, content, cancelable);
		// Cancel is added first, so it sits to the left of confirm.
		addButton(buttons, shown, cancelText, cancelListener);
		addButton(buttons, shown, okText, okListener);
		return shown;
	}

	public static CheckBox createCheckBox(Context context, String text) {
		CheckBox checkBox = new CheckBox(context);
		checkBox.setText(text);
		checkBox.setTextColor(Color.DKGRAY);
		return checkBox;
	}

	private static void addButton(LinearLayout buttons, final Dialog dialog, String text,
			final OnClickListener listener) {
		// Null or empty text adds no button. The single-button overloads rely on this by passing
		// "" as the cancel text.
		if (StringUtil.isEmpty(text)) return;
		Button button = new Button(buttons.getContext());
		button.setText(text);
		button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) listener.onClick(v);
				dialog.dismiss();
			}
		});
		// Zero width with weight 1 makes the buttons split the row equally; a lone button fills
		// the whole row.
		buttons.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}

	private static Dialog show(Activity activity, Dialog dialog, View content, boolean cancelable) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		Dialog shown = new Dialog(activity);
		// The title feature must be requested before setContentView, because a window's features
		// are fixed once it has content.
		shown.requestWindowFeature(Window.FEATURE_NO_TITLE);
		shown.setContentView(content);
		// The transparent window background leaves only the white content layout visible.
		shown.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		shown.setCancelable(cancelable);
		// One flag controls both the back key and a tap outside the dialog.
		shown.setCanceledOnTouchOutside(cancelable);
		// When the activity is finishing, the dialog is built but not shown, and it is still
		// returned.
		if (!activity.isFinishing()) shown.show();
		return shown;
	}
}
