/*
 * Shows the exchange catalogue as a paged list and opens the chosen item. onCreateView sets up a
 * PagedListView with FetchListCommand and type 1, starts loading the first page, and binds each
 * row's map through ExchangeItemHolder into a ProductItemView. A row with a "url" opens a signed
 * URL in a web view activity; any other row opens OLCommActivity with the widget name "exchange"
 * and the item id. The refresh and visibility hooks do nothing.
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

public class ExchangeListFragment extends Fragment implements PullRefreshView.OnRefreshListener, Refreshable {
  private PagedListView listView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    listView = new PagedListView(getActivity());

    Params params = new Params();
    // Type 1 is the only parameter given to the list's task source.
    params.put("type", 1);

    listView.setTaskSource(FetchListCommand.class, params);
    listView.loadPage(true);

    listView.setItemClass(ExchangeItemHolder.class);
    listView.setItemClickListener(itemClickListener);

    // An id lets the page save its view state: support-v4 r7 fails to save a page hidden by its
    // pager that has none.
    listView.setId(1003);
    return listView;
  }

  private PagedListView.ItemClickListener itemClickListener = new PagedListView.ItemClickListener() {
    @Override
    public void onItemClick(Object item, int position, View v) {
      HashMap<String, String> map = (HashMap<String, String>) item;
      if (item != null) {
        Intent i;
        // Rows with a "url" open OLWebViewActivity with the URL signed by AppUtils and the item
        // name as the title.
        if (map.containsKey("url")) {
          String url = AppUtils.signUrl(map.get("url"), null);
          i = new Intent(getActivity(), OLWebViewActivity.class);
          i.putExtra("url", url);
          i.putExtra("title", map.get("name"));

        } else {
          // Other rows open the generic activity with "exchange" and the item's id under the key
          // "id", the same key ExchangeDetailWidget reads from its intent.
          i = new Intent(getActivity(), OLCommActivity.class);
          i.putExtra("widget", "exchange");
          i.putExtra("id", map.get("id"));
        }
        getActivity().startActivity(i);
      }
    }
  };

  /**
   * The three hooks below are empty, so pull-to-refresh and tab switches cause no reload here.
   */
  @Override
  public void onRefresh(PullRefreshView sender) {
  }

  @Override
  public void refreshIfStale() {
  }

  @Override
  public void onPageHidden() {
  }

  /**
   * createView builds one ProductItemView and keeps it, and bindView fills that stored view, so
   * each holder serves exactly one row view.
   */
  public static class ExchangeItemHolder extends ItemBinder {
    private ProductItemView itemView;

    @Override
    public View createView(Context context) {
      itemView = new ProductItemView(context);

      return itemView;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void bindView(Context context, Object item) {
      if (itemView != null) {
        HashMap<String, String> param = (HashMap<String, String>) item;

        itemView.getNameView().setText(param.get("title"));
        itemView.getNameView().setText(param.get("name"));
        itemView.getPriceView().setText(
            param.get("price") + OfferwallConfig.getInstance().getPointUnit());
        itemView.getSubtitleView().setText(param.get("explain"));
        // The subtitle is hidden when "explain" is empty, so the row leaves no blank line.
        itemView.getSubtitleView().setVisibility(StringUtil.isEmpty(param.get("explain")) ? View.GONE : View.VISIBLE);
        // Each bind starts an icon load with a new fade listener.
        ImageLoaderProxy.imageLoader().displayImage(param.get("icon"),
            itemView.getIconView(), ImageOptions.build(), new ImageFadeListener());
      }
    }
  }
}
