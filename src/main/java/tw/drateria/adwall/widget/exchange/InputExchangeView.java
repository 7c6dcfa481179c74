/*
 * Builds one text input for each key, in order, followed by a confirm button. A click reads the
 * current texts into an ExchangeEvent and posts it to the shared event bus. CoinExchangeView and
 * GroupExchangeView supply only the keys, hints and button text.
 */
package tw.drateria.adwall.widget.exchange;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;

import tw.drateria.adwall.comm.EventBusHolder;
import tw.drateria.adwall.event.ExchangeEvent;
import tw.drateria.adwall.util.DensityUtil;
import tw.drateria.adwall.widget.ClearableEditText;
import tw.drateria.adwall.widget.GrayButton;

/**
 * Text inputs and a confirm button. Confirming posts an ExchangeEvent: the hint of the first empty
 * input as its message, or else every input under its key as its params.
 */
class InputExchangeView extends LinearLayout implements ExchangeActionView {
	/**
	 * keys and inputs are parallel arrays: the input at index i fills the params entry keys[i].
	 */
	private final String[] keys;
	private final ClearableEditText[] inputs;

	/**
	 * hints needs at least as many entries as keys; otherwise the loop throws.
	 */
	InputExchangeView(Activity activity, String[] keys, String[] hints, String confirm) {
		super(activity);
		setOrientation(LinearLayout.VERTICAL);
		int padding = DensityUtil.dpToPx(activity, 10);
		setPadding(padding, padding, padding, padding);
		this.keys = keys;
		inputs = new ClearableEditText[keys.length];
		for (int i = 0; i < keys.length; i++) {
			inputs[i] = new ClearableEditText(activity);
			inputs[i].setHint(hints[i]);
			addView(inputs[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		GrayButton confirmButton = new GrayButton(activity);
		confirmButton.setText(confirm);
		confirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EventBusHolder.getEventBus().post(buildEvent());
			}
		});
		addView(confirmButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private ExchangeEvent buildEvent() {
		ExchangeEvent event = new ExchangeEvent();
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keys.length; i++) {
			// The text is trimmed, so input that is only white space counts as empty, and the
			// values are stored without surrounding spaces.
			String value = inputs[i].getText().toString().trim();
			// Checking stops at the first empty input, and params is then not set. With a name
			// given and the phone left empty, the message is the phone hint.
			if (value.length() == 0) {
				event.message = inputs[i].getEditText().getHint().toString();
				return event;
			}
			params.put(keys[i], value);
		}
		event.params = params;
		return event;
	}

	@Override
	public void dismissDialogs() {
	}
}
