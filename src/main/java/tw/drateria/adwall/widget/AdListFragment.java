/*
 * Shows the mission list in a pull-to-refresh list and loads it through MissionListTask, run by
 * CommandExecutor. loadMissions is the single entry point: the first view build, pull refresh,
 * load-more and refreshIfStale all call it. The loading flag drops calls while a request is
 * running. On success the list is replaced with MissionStore's current missions and the adapter
 * redraws. On failure with nothing listed, an error or tap-to-retry message is shown.
 * MissionAdapter binds each Mission into a recycled MissionItemView, and an item click opens the
 * detail screen, the like screen or a web screen.
 */
package tw.drateria.adwall.widget;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import tw.drateria.adwall.activity.OLCommActivity;
import tw.drateria.adwall.activity.OLWebViewActivity;
import tw.drateria.adwall.comm.ImageFadeListener;
import tw.drateria.adwall.comm.ImageLoaderProxy;
import tw.drateria.adwall.comm.ImageOptions;
import tw.drateria.adwall.comm.MissionStore;
import tw.drateria.adwall.comm.OfferwallConfig;
import tw.drateria.adwall.comm.TaskCallback;
import tw.drateria.adwall.data.Mission;
import tw.drateria.adwall.image.ImageAssets;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.imageloader.core.listener.ImageLoadingListener;
import tw.drateria.adwall.observer.PackageTracker;
import tw.drateria.adwall.observer.ServiceRegistry;
import tw.drateria.adwall.task.CommandExecutor;
import tw.drateria.adwall.task.CommandListener;
import tw.drateria.adwall.task.MissionListTask;
import tw.drateria.adwall.task.Params;
import tw.drateria.adwall.task.Result;
import tw.drateria.adwall.util.AppUtils;
import tw.drateria.adwall.util.StringUtil;

public class AdListFragment extends Fragment implements PullRefreshView.OnRefreshListener,
		Refreshable {
	private List<Mission> missions;
	private MissionAdapter adapter;
	private PullRefreshListView listView;
	private ImageLoadingListener imageLoadListener;
	/**
	 * Time of the last successful load that returned missions, from AppUtils.nowSeconds. A value
	 * of 0 means there was none, and refreshIfStale then never reloads.
	 */
	private int lastLoadTime;
	/**
	 * Minimum age of lastLoadTime, in AppUtils.nowSeconds units, before refreshIfStale reloads.
	 */
	private int refreshInterval;
	private boolean loading;
	/**
	 * Becomes false once a result carries end=1. Load-more then sends nothing until a reload sets
	 * it back to true.
	 */
	private boolean hasMore;
	/**
	 * Set in onCreate from ServiceRegistry. getView calls it for opened or installed missions, so
	 * rows are bound only after onCreate.
	 */
	private PackageTracker installChecker;

	public AdListFragment() {
		this.missions = new LinkedList<Mission>();
		this.imageLoadListener = new ImageFadeListener();
		this.lastLoadTime = 0;
		this.refreshInterval = 800;
		this.loading = false;
		this.hasMore = true;
	}

	@Override
	public void onPageHidden() {
	}

	/**
	 * A reload value of true asks for a fresh list through the "reload" param; false asks for a
	 * further page. A call made while a request is running is dropped. A load-more call after the
	 * end was reached only calls startRefresh and sends no request.
	 */
	private void loadMissions(boolean reload) {
		if (this.loading)
			return;
		if (!(reload || this.hasMore)) {
			this.listView.startRefresh();
			return;
		}
		this.loading = true;
		// A new request assumes there are more pages until its response says end=1.
		this.hasMore = true;

		Params params = new Params();
		params.put("reload", reload);

		CommandListener listener = new CommandListener() {
			@Override
			public void onFailure(Result result) {
				// Each callback clears loading first, so a later call can start a new request.
				loading = false;
				listView.startRefresh();
				listView.showContent();
				listView.hideFooter();
				// Any earlier tap-to-retry hook is removed. It is set again below only for code 0.
				listView.setTouchCallback(null);
				// An error message replaces the list only when the list is empty. Missions already
				// shown stay visible after a failure.
				if (missions.size() == 0) {
					// The server's message is used when present. Otherwise string 91 is formatted
					// with the result code.
					String message = result
							.getString(
									"message",
									String.format(StringResources.getString(91),
											result.getCode()));
					// Code 0 swaps the message for string 19 and turns a tap on the list into a
					// full reload.
					if (result.getCode() == 0) {
						// tap to retry
						PullRefreshListView.TouchCallback callback = new PullRefreshListView.TouchCallback() {
							@Override
							public void onTouch(View view, MotionEvent event) {
								// The retry fires once per tap rather than on every move event.
								if (event.getAction() != MotionEvent.ACTION_DOWN)
									return;
								listView.showLoading();
								loadMissions(true);
							}
						};
						listView.setTouchCallback(callback);
						message = StringResources.getString(19);
					}
					listView.showEmptyMessage(message);
				}
			}

			@Override
			public void onSuccess(Result result) {
				loading = false;
				listView.startRefresh();
				listView.hideFooter();
				listView.getListView().setVisibility(View.VISIBLE);

				// The list is replaced, not appended to, with whatever MissionStore holds now.
				missions.clear();
				missions.addAll(MissionStore.getInstance().getMissionList());
				adapter.notifyDataSetChanged();

				// An empty result shows the header text. lastLoadTime is stamped only when
				// missions arrived, so an empty list is never reloaded by refreshIfStale.
				if (missions.size() == 0) {
					listView.showHeader();
				} else {
					listView.hideHeader();
					lastLoadTime = AppUtils.nowSeconds();
				}

				// end=1 marks the last page. A missing end reads as 0, so more pages are assumed.
				if (result.getInt("end", 0) == 1) {
					hasMore = false;
				}
			}
		};
		CommandExecutor.getInstance().execute(MissionListTask.class, params,
				listener);
	}

	/**
	 * For example, with refreshInterval 800 and a load at 1000, a call at 1700 sees 700 < 800 and
	 * returns, while a call at 1800 sees 800 and reloads. lastLoadTime is zeroed first, so
	 * repeated calls before the reply start no further reloads; onSuccess stamps it again.
	 */
	@Override
	public void refreshIfStale() {
		if (this.lastLoadTime <= 0
				|| AppUtils.nowSeconds() - this.lastLoadTime < this.refreshInterval)
			return;
		this.lastLoadTime = 0;
		loadMissions(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.installChecker = ServiceRegistry.getInstance(PackageTracker.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		this.listView = new PullRefreshListView(getActivity());
		this.listView.setLayoutParams(layoutParams);
		this.adapter = new MissionAdapter();
		this.listView.setOnRefreshListener(this);
		this.listView.setAdapter(this.adapter);

		// A transparent selector hides the list's default item highlight.
		this.listView.getListView().setSelector(ImageAssets.loadDrawable("TRANSPARENT"));
		this.listView.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						// Positions past the end of missions are ignored, so missions.get cannot
						// go out of range.
						if (position >= missions.size())
							return;
						Mission mission = missions.get(position);
						// Tier 0 opens the detail screen. Other tiers open something only with a
						// non-zero missionId: typeId 262 goes to the like screen, anything else
						// to a signed web page.
						if (mission.tier == 0) {
							Intent intent = new Intent(getActivity(), OLCommActivity.class);
							intent.putExtra("widget", "missionDetail");
							intent.putExtra("package", mission.packageName);
							intent.putExtra("missionId", mission.missionId);
							getActivity().startActivity(intent);
						} else if (mission.missionId.intValue() != 0) {
							if (mission.typeId == 262) {
								Intent intent = new Intent(getActivity(), OLCommActivity.class);
								intent.putExtra("widget", "facebookLike");
								intent.putExtra("package", mission.packageName);
								getActivity().startActivity(intent);
							} else {
								Intent intent = new Intent(getActivity(),
										OLWebViewActivity.class);
								String url = AppUtils.signUrl(mission.url,
										AppUtils.buildSignedParams(null));
								intent.putExtra("url", url);
								intent.putExtra("title", mission.name);
								getActivity().startActivity(intent);
							}
						}
					}
				});

		TextView view = new TextView(getActivity());
		view.setTextColor(Color.parseColor("#666666"));
		view.setTextSize(16.0f);
		view.setText(StringResources.getString(21));
		// This header text is shown only when a load returns no missions.
		this.listView.getHeaderLayout().setGravity(Gravity.CENTER);
		this.listView.getHeaderLayout().addView(view);
		// Load-more asks for the next page (reload false) unless a request is already running.
		this.listView.setOnLoadMoreListener(new TaskCallback() {
					@Override
					public void onComplete() {
						if (!loading)
							loadMissions(false);
					}
				});
		// Each new view starts one full load, and showLoading covers the list until a callback
		// runs.
		this.loadMissions(true);
		this.listView.showLoading();
		this.listView.setId(Math.abs(this.hashCode()));
		return this.listView;
	}

	@Override
	public void onRefresh(PullRefreshView pullView) {
		// Pull-to-refresh always asks for a full reload, which also resets hasMore.
		this.loadMissions(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning to the fragment reloads only when the last load is old enough.
		this.refreshIfStale();
	}

	/**
	 * Reads the fragment's missions list directly, so notifyDataSetChanged must follow every
	 * change to that list.
	 */
	protected class MissionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return missions.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are identified by position. Click handling reads missions directly rather than
			// going through getItem.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row builds a MissionItemView and caches its child views in a ViewHolder tag. A
			// recycled row reuses that holder, so each field below is set on every bind to
			// overwrite the previous mission.
			if (convertView == null) {
				MissionItemView missionItemView = new MissionItemView(
						getActivity());
				convertView = missionItemView;
				viewHolder = new ViewHolder();
				viewHolder.icon = missionItemView.getIcon();
				viewHolder.title = missionItemView.getTitle();
				viewHolder.reward = missionItemView.getReward();
				viewHolder.subtitle = missionItemView.getSubtitle();
				viewHolder.status = missionItemView.getStatus();
				viewHolder.actionButton = missionItemView.getActionButton();
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final Mission mission = missions.get(position);
			// A null entry leaves the row showing whatever it last displayed.
			if (mission == null)
				return convertView;
			viewHolder.title.setText(mission.name);

			// An empty extraInfo hides the subtitle with GONE, so it takes no space.
			if (StringUtil.isEmpty(mission.extraInfo)) {
				viewHolder.subtitle.setVisibility(View.GONE);
				viewHolder.subtitle.setText("");
			} else {
				viewHolder.subtitle.setText(mission.extraInfo);
				viewHolder.subtitle.setVisibility(View.VISIBLE);
			}

			// The reward line shows the caption if there is one. Otherwise it shows string 10 for
			// tier 0 and is hidden for other tiers.
			if (StringUtil.isEmpty(mission.caption)) {
				if (mission.tier == 0) {
					viewHolder.reward.setText(StringResources.getString(10));
					viewHolder.reward.setVisibility(View.VISIBLE);
				} else {
					viewHolder.reward.setVisibility(View.GONE);
				}
			} else {
				viewHolder.reward.setText(mission.caption);
				viewHolder.reward.setVisibility(View.VISIBLE);
			}

			// For example, 30 rewards with the point unit "pts" shows "30pts". Zero or a negative
			// value clears the text.
			if (mission.rewards > 0) {
				viewHolder.status.setText(String.valueOf(mission.rewards)
						+ OfferwallConfig.getInstance().getPointUnit());
			} else {
				viewHolder.status.setText("");
			}

			// The package name is stored on the button as its tag.
			viewHolder.actionButton.setTag(mission.packageName);
			if (!StringUtil.isEmpty(mission.icon)) {
				ImageLoaderProxy.imageLoader().displayImage(mission.icon,
						viewHolder.icon, ImageOptions.build(), imageLoadListener);
			}
			// The first matching state wins: tier 1, then disabled, ended, opened, installCount,
			// waiting, taskStatus. Every branch passes a null listener, so the button is not
			// clickable and taps go to the row's item click.
			if (mission.tier == 1) {
				if (mission.missionId.intValue() == 0) {
					viewHolder.actionButton.bind(
							StringResources.getString(11), 1, null);
				} else {
					viewHolder.actionButton.bind(mission.remark, 1, null);
				}
			} else if (mission.disabled == 1) {
				viewHolder.actionButton.bind(
						StringResources.getString(12), 0, null);
			} else if (mission.ended == 1) {
				viewHolder.actionButton.bind(
						StringResources.getString(14), 0, null);
			} else if (mission.opened == 1) {
				// Here and for installCount > 0, string 15 is chosen when PackageTracker reports
				// the package valid, and string 16 otherwise.
				if (installChecker.isPackageValid(mission.packageName)) {
					viewHolder.actionButton.bind(
							StringResources.getString(15), 0, null);
				} else {
					viewHolder.actionButton.bind(
							StringResources.getString(16), 0, null);
				}
			} else if (mission.installCount > 0) {
				if (installChecker.isPackageValid(mission.packageName)) {
					viewHolder.actionButton.bind(
							StringResources.getString(15), 0, null);
				} else {
					viewHolder.actionButton.bind(
							StringResources.getString(16), 0, null);
				}
			} else if (mission.waiting != 0) {
				viewHolder.actionButton.bind(
						StringResources.getString(17), 2, null);
			} else if (mission.taskStatus == 1) {
				viewHolder.actionButton.bind(
						StringResources.getString(13), 2, null);
			} else {
				viewHolder.actionButton.bind(
						StringResources.getString(18), 0, null);
			}
			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Child views of one MissionItemView, cached in its tag so a recycled row needs no lookups.
	 */
	class ViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView reward;
		public TextView subtitle;
		public TextView status;
		public ActionButton actionButton;
	}
}
