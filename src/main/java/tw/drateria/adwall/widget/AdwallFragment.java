/*
 * Shows a paged list of offer items in a fragment and opens a screen for whichever item is tapped.
 * onCreateView builds a PagedListView, gives it FetchListCommand as its data source and starts the
 * first page load. The ProductHolder binder turns each row map into a ProductItemView. A tapped
 * row that carries a url opens a web view with a signed link, and any other row opens a comm
 * activity with the row's id. The refresh, page-hidden and staleness callbacks are left empty.
 */
package tw.drateria.adwall.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import tw.drateria.adwall.activity.OLCommActivity;
import tw.drateria.adwall.activity.OLWebViewActivity;
import tw.drateria.adwall.comm.ImageFadeListener;
import tw.drateria.adwall.comm.ImageLoaderProxy;
import tw.drateria.adwall.comm.ImageOptions;
import tw.drateria.adwall.comm.OfferwallConfig;
import tw.drateria.adwall.task.FetchListCommand;
import tw.drateria.adwall.task.Params;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.util.StringUtil;

public class AdwallFragment extends Fragment implements PullRefreshView.OnRefreshListener, Refreshable {
    private PagedListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A new list is built on each onCreateView call, so every view creation also starts a
        // fresh first-page load below.
        listView = new PagedListView(getActivity());
        Params params = new Params();
        // The type value of 0 travels with the params handed to FetchListCommand as this list's
        // source.
        params.put("type", 0);
        listView.setTaskSource(FetchListCommand.class, params);
        listView.loadPage(true);
        listView.setItemClass(ProductHolder.class);
        listView.setItemClickListener(itemClickListener);
        // An id lets the page save its view state: support-v4 r7 fails to save a page hidden by its
        // pager that has none.
        listView.setId(1004);
        return listView;
    }

    @Override
    public void onRefresh(PullRefreshView view) {

    }

    @Override
    public void onPageHidden() {

    }

    @Override
    public void refreshIfStale() {
    }

    /**
     * Picks the target screen by the row's keys. A url key wins even when the row also has an id.
     */
    private PagedListView.ItemClickListener itemClickListener = new PagedListView.ItemClickListener() {
        @Override
        public void onItemClick(Object item, int position, View row) {
            HashMap map = (HashMap) item;
            if (item != null) {
                Intent intent;
                if (map.containsKey("url")) {
                    String url = (String) map.get("url");
                    // The link is signed through AppUtils before it reaches the web view, and the
                    // row's name becomes its title.
                    url = AppUtils.signUrl(url, null);
                    intent = new Intent(getActivity(), OLWebViewActivity.class);
                    intent.putExtra("url", url);
                    intent.putExtra("title", (String) map.get("name"));
                } else {
                    // Rows without a url open the exchange widget, keyed by the row's id string.
                    intent = new Intent(getActivity(), OLCommActivity.class);
                    intent.putExtra("widget", "exchange");
                    intent.putExtra("id", (String) map.get("id"));
                }
                getActivity().startActivity(intent);
            }
        }
    };

    /**
     * Binds one row map to one ProductItemView. The view is kept in a field, so a holder only
     * fills the single view it created, and bindView does nothing before createView has run.
     */
    public static class ProductHolder extends ItemBinder {
        private ProductItemView itemView;

        @Override
        public View createView(Context context) {
            itemView = new ProductItemView(context);
            return itemView;
        }

        @Override
        public void bindView(Context context, Object item) {
            if (itemView != null) {
                HashMap row = (HashMap) item;

                itemView.getNameView().setText((CharSequence) row.get("title"));
                itemView.getNameView().setText((CharSequence) row.get("name"));
                // The price text is the row's price string followed by the configured point unit;
                // for example price "50" with unit "pts" gives "50pts".
                itemView.getPriceView().setText((String) row.get("price") + OfferwallConfig.getInstance().getPointUnit());
                itemView.getSubtitleView().setText((CharSequence) row.get("explain"));
                // An empty explain value hides the subtitle, so such rows leave no blank line for
                // it.
                itemView.getSubtitleView().setVisibility(StringUtil.isEmpty((String) row.get("explain")) ? View.GONE : View.VISIBLE);
                // The icon is loaded by its url string through the shared image loader, with an
                // ImageFadeListener attached.
                ImageLoaderProxy.imageLoader().displayImage((String) row.get("icon"), itemView.getIconView(), ImageOptions.build(),
                        new ImageFadeListener());
            }
        }
    }
}
