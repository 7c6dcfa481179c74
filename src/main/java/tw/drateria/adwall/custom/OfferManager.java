package tw.drateria.adwall.custom;

import tw.drateria.adwall.comm.MissionStore;
import tw.drateria.adwall.data.Mission;
import tw.drateria.adwall.image.StringResources;
import tw.drateria.adwall.task.CommandExecutor;
import tw.drateria.adwall.task.CommandListener;
import tw.drateria.adwall.task.MissionListTask;
import tw.drateria.adwall.task.Params;
import tw.drateria.adwall.task.Result;

/**
 * The custom-offer API: the SDK's mission list (the apps to install) as offers.
 */
public class OfferManager {
	private static OfferManager instance = null;

	public interface OfferListReceiver {
		void onSuccess(OfferList offers);

		void onFailure(String error);
	}

	public static synchronized OfferManager getInstance() {
		if (instance == null) {
			instance = new OfferManager();
		}
		return instance;
	}

	/** Loads the first page of the mission list; the receiver is called on the main thread. */
	public void requestOfferList(final OfferListReceiver receiver) {
		Params params = new Params();
		params.put("reload", true);
		CommandExecutor.getInstance().execute(MissionListTask.class, params, new CommandListener() {

			@Override
			public void onSuccess(Result result) {
				OfferList offers = new OfferList();
				for (Mission mission : MissionStore.getInstance().getMissionList()) {
					if (mission.tier == 0) {
						offers.add(mission.buildOffer());
					}
				}
				receiver.onSuccess(offers);
			}

			@Override
			public void onFailure(Result result) {
				receiver.onFailure(result.getString("message", String.format(StringResources.getString(91), result.getCode())));
			}
		});
	}
}
