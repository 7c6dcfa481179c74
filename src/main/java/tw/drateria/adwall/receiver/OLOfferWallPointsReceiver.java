/*
 * Turns a reward broadcast into a list of reward results and hands it to the subclass's
 * onAddPoints. Each entry of the JSON array in the achieve extra supplies bonus, id, time and
 * sign, while user and memo are read once from the intent and shared by every result.
 */
package tw.drateria.adwall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.drateria.adwall.OLOfferWall;
import tw.drateria.adwall.OLRewardResult;
import tw.drateria.adwall.OLRewardResultList;
import tw.drateria.adwall.util.Logger;

abstract public class OLOfferWallPointsReceiver extends BroadcastReceiver {
	abstract public void onAddPoints(Context context, OLRewardResultList results);

	@Override
	public final void onReceive(Context context, Intent intent) {
		OLOfferWall.resume(context.getApplicationContext());

		OLRewardResultList list = new OLRewardResultList();

		if (intent.hasExtra("achieve")) {
			String ptnUser = intent.getStringExtra("user");
			String memo = intent.getStringExtra("memo");

			// One malformed entry aborts the whole batch: the exception is logged and onAddPoints
			// is not called, so no partial list is delivered.
			try {
				JSONArray achieves = new JSONArray(intent.getStringExtra("achieve"));
				int achievesLength = achieves.length();
				for (int i = 0; i < achievesLength; ++i) {
					JSONObject jsonObject = achieves.getJSONObject(i);
					list.addOLRewardResult(new OLRewardResult(
							ptnUser,
							jsonObject.getInt("bonus"),
							jsonObject.getString("id"),
							jsonObject.getInt("time"),
							memo,
							jsonObject.getString("sign")
							));
				}

				onAddPoints(context, list);

			} catch (JSONException e) {
				Logger.error("OLOfferWallPointsReceiver: " + e.getMessage());
			}
		}
	}
}
