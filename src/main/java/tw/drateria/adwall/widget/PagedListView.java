/*
 * Paged list backed by a Command run through CommandExecutor. Each page's list of string maps is
 * appended to items and drawn through an ItemBinder subclass created by reflection.
 * Pull-to-refresh calls loadPage(true) for page 1, and load-more calls loadPage(false) for the
 * next page. The page, complete and loading fields, shared with taskCallback, decide whether a
 * request may start. setItemClass and setTaskSource must be called before loading; loadPage does
 * nothing while taskClass is null.
 */
package tw.drateria.adwall.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.LinkedList;

import tw.drateria.adwall.imageloader.core.listener.ImageLoadingListener;
import tw.drateria.adwall.comm.ImageFadeListener;
import tw.drateria.adwall.comm.TaskCallback;
import tw.drateria.adwall.image.ImageAssets;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.task.Command;
import tw.drateria.adwall.task.CommandExecutor;
import tw.drateria.adwall.task.CommandListener;
import tw.drateria.adwall.task.Params;
import tw.drateria.adwall.task.Result;

public class PagedListView extends LinearLayout implements PullRefreshView.OnRefreshListener {
    /**
     * Row data for the adapter. Page 1 replaces the contents, and later pages are appended.
     */
    private LinkedList<HashMap<String, String>> items = new LinkedList<HashMap<String, String>>();
    /**
     * Page number of the latest request. It is incremented before the request, may be overwritten
     * by the reply, and is decremented on failure.
     */
    private int page = 0;
    private Class<? extends ItemBinder> itemClass;
    private PullRefreshListView listView;
    private ItemClickListener itemClickListener;
    private PagedAdapter adapter;
    /**
     * A value of 1 from the server means there are no more pages, so loadPage stops requesting
     * until a refresh resets it to 0.
     */
    private int complete = 0;
    private ImageLoadingListener imageLoadListener = new ImageFadeListener();
    /**
     * Set in onStart and cleared when the request succeeds or fails. While true, loadPage starts
     * no new request.
     */
    private boolean loading = false;
    private Class<? extends Command> taskClass;
    private Params taskParams;
    CommandListener taskCallback = new CommandListener() {

        @Override
        public void onSuccess(Result result) {
            // The result's "list" entry must be a LinkedList of string maps, or this cast fails.
            LinkedList<HashMap<String, String>> offers = (LinkedList<HashMap<String, String>>) result.get("list");
            listView.startRefresh();
            listView.hideFooter();
            // A page number sent by the server replaces the locally counted one. Otherwise the
            // requested page is kept.
            if (result.hasKey("page")) {
                page = result.getInt("page", page);
            }
            if (result.hasKey("complete")) {
                complete = result.getInt("complete", 0);
            }
            if (offers != null) {
                // Page 1 replaces the list. For example, refreshing after three pages of 10 rows
                // leaves only the 10 new rows.
                if (page == 1) {
                    items.clear();
                    items.addAll(offers);
                } else {
                    items.addAll(offers);
                }
            }
            loading = false;
            adapter.notifyDataSetChanged();

        }

        @Override
        public void onFailure(Result result) {
            loading = false;
            // The page that failed was not loaded, so the next load-more asks for it again.
            page--;
            listView.startRefresh();
            listView.hideFooter();
            listView.showEmptyMessage(result.getString("message", StringResources.getString(19)));
            // Allow a retry by touching the list
            if (result.getCode() == 0) {
                listView.setTouchCallback(new PullRefreshListView.TouchCallback() {
                    @Override
                    public void onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            listView.showLoading();
                            loadPage(true);
                        }
                    }
                });
            }
        }

        @Override
        public void onStart() {
            loading = true;
        }
    };

    public PagedListView(Context context) {
        this(context, 1);
    }

    /**
     * columnCount is passed to PullRefreshListView. The one-argument constructor uses 1.
     */
    public PagedListView(Context context, int columnCount) {
        super(context);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        listView = new PullRefreshListView(context, columnCount);
        listView.setLayoutParams(layoutParams);
        adapter = new PagedAdapter();
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        // Row selector set to the asset named "TRANSPARENT".
        listView.getListView().setSelector(ImageAssets.loadDrawable("TRANSPARENT"));
        addView(listView);
        listView.setOnLoadMoreListener(new TaskCallback() {
            @Override
            public void onComplete() {
                // The footer shows only when a request actually started. loadPage returns false
                // while loading or once complete is 1.
                if (loadPage(false)) {
                    listView.showFooter();
                }
            }
        });
        listView.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dispatchItemClick(position, view);

            }
        });
    }

    private void dispatchItemClick(int position, View view) {
        if (itemClickListener != null) {
            // The listener gets the row's map from items, not the adapter's getItem value.
            itemClickListener.onItemClick(items.get(position), position, view);
        }
    }

    public void setItemClass(Class<? extends ItemBinder> itemClass) {
        this.itemClass = itemClass;
    }

    public void setTaskSource(Class<? extends Command> clazz, Params params) {
        this.taskClass = clazz;
        // A null Params is replaced by an empty one, so loadPage can always put "page" into it.
        taskParams = params == null ? new Params() : params;
    }

    @Override
    public void onRefresh(PullRefreshView view) {
        loadPage(true);
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Requests the first page when refresh is true, otherwise the next one.
     * Returns true when a request was started.
     */
    public boolean loadPage(boolean refresh) {
        boolean result = false;

        if (taskClass != null) {
            // A load is already in flight, so this call only resets the list's indicators and
            // returns false.
            if (loading) {
                listView.startRefresh();
                listView.hideFooter();
            } else {
                if (refresh) {
                    page = 1;
                    complete = 0;
                } else {
                    page++;
                }

                if (complete == 1) {
                    listView.startRefresh();
                    listView.hideFooter();
                } else {
                    // The same Params object is reused on every call, so "page" is overwritten
                    // each time.
                    taskParams.put("page", page);
                    CommandExecutor.getInstance().execute(taskClass, taskParams, taskCallback);
                    result = true;
                }

            }
        }
        return result;
    }


    public static abstract class ItemClickListener {
        public abstract void onItemClick(Object item, int position, View view);
    }

    protected class PagedAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself. Binders get the row map through getView instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemBinder binder = null;

            // New rows need itemClass to have a public no-argument constructor. The binder is
            // stored as the view's tag so recycled views reuse it.
            if (convertView == null) {
                try {
                    binder = itemClass.newInstance();
                    convertView = binder.createView(getContext());
                    convertView.setTag(binder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                binder = (ItemBinder) convertView.getTag();
            }
            if (binder != null) {
                // Fills the row, new or recycled, with the map at this position.
                binder.bindView(getContext(), items.get(position));
            }
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

}
