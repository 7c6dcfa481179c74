/*
 * Shows a paged list of messages and opens a detail dialog when one is tapped. PagedListView loads
 * the pages through MessageListRequest and renders each row with MessageItemHolder. A tap starts
 * ReplyDetailRequest with the row's id and title and clears that row's unread marker at once.
 * requestCallback then builds a ReplyThreadView from the result and shows it in a dialog.
 */
package tw.drateria.adwall.reply;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.LinkedList;

import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.task.CommandExecutor;
import tw.drateria.adwall.task.CommandListener;
import tw.drateria.adwall.task.Params;
import tw.drateria.adwall.task.Result;
import tw.drateria.adwall.util.DensityUtil;
import tw.drateria.adwall.util.DialogUtil;
import tw.drateria.adwall.util.StringUtil;
import tw.drateria.adwall.widget.BaseWidget;
import tw.drateria.adwall.widget.ItemBinder;
import tw.drateria.adwall.widget.PagedListView;
import tw.drateria.adwall.widget.Topbar;

public class ReplyHistoryPage extends BaseWidget {
	private PagedListView itemList;
	private Dialog dialog;

	public ReplyHistoryPage(Activity activity, Bundle savedInstanceState) {
		super(activity, savedInstanceState);

		setBackgroundColor(Color.WHITE);
		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		Topbar titlebar = new Topbar(getActivity());
		titlebar.setEnableMenu(false);
		titlebar.setTitle("回報記錄");
		titlebar.setBackListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();

			}
		});
		addView(titlebar);
		itemList = new PagedListView(getActivity());
		Params args = new Params();
		itemList.setTaskSource(MessageListRequest.class, args);
		itemList.loadPage(true);
		itemList.setItemClass(MessageItemHolder.class);
		itemList.setItemClickListener(itemClickListener);
		addView(itemList, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/**
	 * Last toast shown; showToast cancels it so a new message replaces it instead of queuing
	 * behind it.
	 */
	private Toast toast;

	private void showToast(String message) {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
		toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * The item is cast before the null check, which is harmless because casting null succeeds; a
	 * null item simply does nothing.
	 */
	private PagedListView.ItemClickListener itemClickListener = new PagedListView.ItemClickListener() {

		@Override
		public void onItemClick(Object item, int index, View view) {
			HashMap<String, String> value = (HashMap<String, String>) item;
			if (item != null) {
				showOverlay();
				Params params = new Params();
				params.put("title", value.get("title"));
				params.put("id", value.get("id"));
				CommandExecutor.getInstance().execute(ReplyDetailRequest.class,
						params, requestCallback);
				// Only the view changes here; the row map's is_read value is left as it was.
				View unread = view.findViewWithTag("unread");
				if (unread != null) {
					unread.setVisibility(View.INVISIBLE);
				}
			}
		}
	};
	/**
	 * Builds a ReplyThreadView with the title, the original content and one block per reply, then
	 * hides the overlay started by the tap.
	 */
	private CommandListener requestCallback = new CommandListener() {

		@Override
		public void onSuccess(Result result) {
			ReplyThreadView threadView = new ReplyThreadView(getActivity());
			threadView.setTitle(result.getString("title", ""));
			threadView.setBody(result.getString("content", ""));
			// Payload is the reply list that ReplyDetailRequest set; when it is null, only the
			// title and body are shown.
			LinkedList<HashMap<String, String>> replies = (LinkedList<HashMap<String, String>>) result
					.getPayload();
			if (replies != null) {
				for (int i = 0, size = replies.size(); i < size; i++) {
					HashMap<String, String> entry = replies.get(i);
					if (replies != null) {
						// Each block shows the reply content with its time on the next line. A
						// missing key appends the text null, since StringBuffer does that for a
						// null String.
						StringBuffer sb = new StringBuffer();
						String content = entry.get("content");
						sb.append(content);
						sb.append("\n");
						String time = entry.get("time");
						sb.append(time);
						threadView.addEntry(sb.toString());
					}
				}
			}
			// The previous dialog is passed back to DialogUtil together with the new thread view.
			dialog = DialogUtil.showDialog(getActivity(), dialog, threadView);
			hideOverlay();
		}

		@Override
		public void onFailure(Result result) {
			hideOverlay();
			// Falls back to a generic string when the result has no message, as after an HTTP
			// failure.
			showToast(result.getString("message",
					StringResources.getString(20)));

		}
	};

	/**
	 * Dialog content: a fixed title bar over a scroll view that holds the body text followed by
	 * the reply blocks in the order they were added.
	 */
	private static class ReplyThreadView extends LinearLayout {
		private int padding = 10;
		private TextView titleView;
		private ScrollView scrollView;
		private LinearLayout contentLayout;
		private TextView bodyView;

		public ReplyThreadView(Context context) {
			super(context);
			// The 10 is converted from dp to pixels once and reused for content padding and entry
			// spacing; the title bar's padding stays in raw pixels.
			padding = DensityUtil.dpToPx(context, padding);
			setOrientation(LinearLayout.VERTICAL);
			setBackgroundColor(Color.WHITE);
			setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			titleView = new TextView(context);
			titleView.setBackgroundColor(0xff93d3eb);
			titleView.setTextColor(Color.WHITE);
			titleView.setMaxLines(1);
			titleView.setPadding(10, 10, 10, 10);
			addView(titleView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			contentLayout = new LinearLayout(context);
			contentLayout.setOrientation(LinearLayout.VERTICAL);
			contentLayout.setPadding(padding, padding, padding, padding);
			bodyView = new TextView(context);
			bodyView.setTextColor(0xff666666);
			contentLayout.addView(bodyView);
			scrollView = new ScrollView(context);
			scrollView.addView(contentLayout, layoutParams);
			scrollView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			addView(scrollView);
		}

		public void setTitle(String value) {
			titleView.setText(value);
		}

		public void setBody(String value) {
			bodyView.setText(value);
		}

		/**
		 * Appends a tinted block below the body and earlier entries, separated from them by one
		 * padding of top margin.
		 */
		public void addEntry(String value) {
			TextView entry = new TextView(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0, padding, 0, 0);
			entry.setLayoutParams(layoutParams);
			entry.setPadding(padding, padding, padding, padding);
			entry.setBackgroundColor(0xfffbeeb5);
			entry.setTextColor(0xff666666);
			entry.setText(value);
			contentLayout.addView(entry);
		}
	}

	/**
	 * Row binder for PagedListView. createView makes one MessageItemView and keeps it, and
	 * bindView fills that view from a row map with title, day and is_read keys.
	 */
	public static class MessageItemHolder extends ItemBinder {
		private MessageItemView itemView;

		@Override
		public void bindView(Context context, Object value) {
			// bindView does nothing until createView has run.
			if (itemView != null) {
				HashMap<String, String> map = (HashMap<String, String>) value;
				itemView.setTitle(map.get("title"));
				itemView.setDay(map.get("day"));
				// An is_read value of 0 shows the marker; any other value hides it.
				if (StringUtil.isEqual(map.get("is_read"), "0")) {
					itemView.setUnread(true);
				} else {
					itemView.setUnread(false);
				}
			}
		}

		@Override
		public View createView(Context context) {
			itemView = new MessageItemView(context);
			return itemView;
		}
	}
}
