/*
 * Shows the group-shop rows in a two-column grid inside a StatefulPanel, loading them page by page
 * through GroupShopListLoader. Scrolling to the end asks for the next page. rows, page, complete
 * and loading are shared by the scroll listener, the load callbacks and the adapter. The loading
 * flag keeps at most one request in flight. A result for page 1 replaces the rows, and later pages
 * are appended. A failure while no rows are shown puts up a message that reloads the first page
 * when tapped.
 */
package tw.drateria.adwall.list;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.HashMap;
import java.util.LinkedList;

import tw.drateria.adwall.activity.OLCommActivity;
import tw.drateria.adwall.comm.ImageLoaderProxy;
import tw.drateria.adwall.comm.ImageOptions;
import tw.drateria.adwall.comm.OfferwallConfig;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.task.CommandExecutor;
import tw.drateria.adwall.task.CommandListener;
import tw.drateria.adwall.task.Params;
import tw.drateria.adwall.task.Result;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.widget.Refreshable;
import tw.drateria.adwall.widget.StatefulPanel;

/**
 * The group shop: its rows as ItemView cards, two to a row, the next page loaded at the end. A tap
 * opens the row's page in OLCommActivity (widget "groupShopDetail").
 */
public class ShopListFragment extends Fragment implements Refreshable {
	private LinkedList<HashMap<String, String>> rows = new LinkedList<HashMap<String, String>>();
	private StatefulPanel panel;
	private BaseAdapter adapter;
	private int page = 0;
	private boolean complete = false;
	private boolean loading = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Static metrics, set before the grid asks the adapter for any ItemView.
		ItemView.screenMetrics = AppUtils.getDisplayMetrics(getActivity());
		panel = new StatefulPanel(getActivity());
		GridView grid = new GridView(getActivity());
		grid.setNumColumns(2);
		adapter = new ShopAdapter();
		grid.setAdapter(adapter);
		grid.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// onScroll fires often, and loadPage's checks drop the repeats. The total > 0 test
				// keeps an empty grid from asking for more. Example: first 6 and visible 4 with
				// total 10 gives 10 >= 10, so the next page loads.
				if (total > 0 && first + visible >= total) {
					loadPage(false);
				}
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter maps grid positions one-to-one onto rows, so position indexes the
				// list directly.
				HashMap<String, String> row = rows.get(position);
				Intent intent = new Intent(getActivity(), OLCommActivity.class);
				intent.putExtra("widget", "groupShopDetail");
				intent.putExtra("url", row.get("url"));
				intent.putExtra("title", row.get("title"));
				startActivity(intent);
			}
		});
		panel.addContent(grid);
		panel.showLoading(false);
		loadPage(true);
		// An id lets the page save its view state: support-v4 r7 fails to save a page hidden by its
		// pager that has none.
		panel.setId(1005);
		return panel;
	}

	private void loadPage(boolean first) {
		// A first-page load ignores complete, so the list can be reloaded after its last page.
		// Every load is skipped while another is still running.
		if (loading || (!first && complete)) return;
		loading = true;
		Params params = new Params();
		// page holds the last page the server reported: after page 3, the next call asks for 4.
		params.put("page", first ? 1 : page + 1);
		CommandExecutor.getInstance().execute(GroupShopListLoader.class, params, new CommandListener() {

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Result result) {
				loading = false;
				// The page number comes from the result, defaulting to 1. A reply for page 1
				// therefore clears the old rows before appending, whichever call asked for it.
				page = result.getInt("page", 1);
				complete = result.getInt("complete", 0) == 1;
				if (page == 1) rows.clear();
				rows.addAll((LinkedList<HashMap<String, String>>) result.get("list"));
				adapter.notifyDataSetChanged();
				panel.hideAll();
			}

			@Override
			public void onFailure(Result result) {
				loading = false;
				// Rows already shown are kept without a message, and loading is cleared so the
				// next scroll to the end tries again.
				if (rows.size() == 0) {
					panel.setTitle(result.getString("message", StringResources.getString(19)));
					panel.showTitle();
					// A tap on the failure text loads the first page again.
					panel.setTouchCallback(new StatefulPanel.TouchCallback() {

						@Override
						public void onTouched(View v, MotionEvent event) {
							panel.showLoading(false);
							loadPage(true);
						}
					});
				}
			}
		});
	}

	@Override
	public void refreshIfStale() {
		// Reloads only when nothing has been loaded; a list that already has rows is left as it
		// is.
		if (rows.size() == 0) loadPage(true);
	}

	@Override
	public void onPageHidden() {
	}

	private class ShopAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled view when it is an ItemView and otherwise builds a new one;
			// every field is set again below, so no old row's text remains.
			ItemView item = convertView instanceof ItemView ? (ItemView) convertView : new ItemView(getActivity());
			HashMap<String, String> row = rows.get(position);
			String unit = OfferwallConfig.getInstance().getPointUnit();
			item.setTitle(row.get("title"));
			// Prices are joined to the point unit as text. A row with no "price" shows the word
			// null before the unit.
			item.setPrice(row.get("price") + unit);
			item.setOriginalPrice(row.get("original_price") + unit);
			item.setDesc(row.get("desc"));
			ImageLoaderProxy.imageLoader().displayImage(row.get("icon"), item.getIcon(), ImageOptions.build());
			return item;
		}
	}
}
