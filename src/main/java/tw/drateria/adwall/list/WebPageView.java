/*
 * Builds a vertical page of a top bar over a full-size WebView. The title and address come from
 * savedInstanceState when given, otherwise from the launching intent's extras. The bar's back
 * button finishes the activity, and onDestroyView stops any load still in progress.
 */
package tw.drateria.adwall.list;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import tw.drateria.adwall.widget.BaseWidget;
import tw.drateria.adwall.widget.Topbar;

/**
 * A group-shop row's web page under the top bar; "url" and "title" come from the saved state or
 * the launching intent.
 */
public class WebPageView extends BaseWidget {
	private WebView webView;

	public WebPageView(Activity context, Bundle savedInstanceState) {
		super(context, savedInstanceState);
		// The saved bundle, when present, is used whole and never merged with the intent's extras.
		Bundle params = savedInstanceState != null ? savedInstanceState : context.getIntent().getExtras();
		setBackgroundColor(Color.WHITE);
		setOrientation(LinearLayout.VERTICAL);

		Topbar bar = new Topbar(getActivity());
		bar.setEnableMenu(false);
		bar.setTitle(params.getString("title"));
		bar.setBackListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		addView(bar);

		webView = new WebView(getActivity());
		// With a WebViewClient set, links the page opens load inside this WebView rather than
		// being handed to another app.
		webView.setWebViewClient(new WebViewClient());
		addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		webView.loadUrl(params.getString("url"));
	}

	@Override
	public void onDestroyView() {
		webView.stopLoading();
	}
}
