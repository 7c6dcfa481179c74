/*
 * Full-screen page with a top bar and a paged list. The list loads mission pages through
 * MissionListLoader and shows each row with DayHeader as a title and a day. Tapping a row opens
 * OLWebViewActivity with the row's url and title. The back button finishes the host activity.
 */
package tw.drateria.adwall.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;

import tw.drateria.adwall.activity.OLWebViewActivity;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.task.Params;
import tw.drateria.adwall.widget.BaseWidget;
import tw.drateria.adwall.widget.InfoRowView;
import tw.drateria.adwall.widget.ItemBinder;
import tw.drateria.adwall.widget.PagedListView;
import tw.drateria.adwall.widget.Topbar;

public class ListPage extends BaseWidget {
	private PagedListView list;
	
	public ListPage(Activity context, Bundle savedInstanceState) {
		super(context, savedInstanceState);
		
		setBackgroundColor(Color.WHITE);
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		Topbar bar = new Topbar(getActivity());
		bar.setEnableMenu(false);
		bar.setTitle(StringResources.getString(151));
		bar.setBackListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
			
		});
		addView(bar);
		
		list = new PagedListView(getActivity());
		
		Params params = new Params();
		// An empty Params leaves the page choice to the loader, which falls back to page 1.
		list.setTaskSource(MissionListLoader.class, params);
		list.loadPage(true);
		list.setItemClass(DayHeader.class);
		// The listener field is already set here, because field initializers run after the super
		// constructor returns and before the rest of this body.
		list.setItemClickListener(itemClickListener);
		addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	private PagedListView.ItemClickListener itemClickListener = new PagedListView.ItemClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(Object tag, int position, View v) {
			// Casting null succeeds, so the null check after this line still guards the map reads.
			HashMap<String, Object> map = (HashMap<String, Object>)tag;
			if (tag != null) {
				String url = (String)map.get("url");
				
				Intent intent = new Intent(getActivity(), OLWebViewActivity.class);
				// A row with no url entry passes null as the extra.
				intent.putExtra("url", url);
				intent.putExtra("title", (String)map.get("title"));
				getActivity().startActivity(intent);
			}
		}
	};
	
	
	/**
	 * Binder that keeps the view it created and fills it from a map's "title" and "day" entries.
	 */
	public static class DayHeader extends ItemBinder {
		private InfoRowView header;

		@Override
		public View createView(Context context) {
			header = new InfoRowView(context, true);
			return header;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void bindView(Context context, Object tag) {
			// Binding before createView has run does nothing.
			if (header != null) {
				HashMap<String, String> map = (HashMap<String, String>) tag;
				header.setTitle(map.get("title"));
				// The price view is hidden on every bind, so rows show only a title and a time.
				header.getPriceView().setVisibility(View.GONE);
				header.setTime(map.get("day"));
			}
		}
	}
}
