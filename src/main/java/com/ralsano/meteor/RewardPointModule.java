/*
 * React Native bridge module that JavaScript reaches as "PointAward". get_list fetches the offer
 * list, keeps it in a field and hands JavaScript one joined string. openMission then picks an
 * offer from that stored list by position and opens its detail screen. show displays a toast and
 * then opens the offer wall.
 */
package com.ralsano.meteor;

import android.content.Intent;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import tw.drateria.adwall.OLOfferWall;
import tw.drateria.adwall.custom.Offer;
import tw.drateria.adwall.custom.OfferHelper;
import tw.drateria.adwall.custom.OfferList;
import tw.drateria.adwall.custom.OfferManager;

/**
 * Simple example of a native module.  You can then call it with:
 *  const { PointAward } = NativeModules;
 *    PointAward.show("Hi, it's working perfectly!",PointAward.LONG);
 * 
 **/
public class RewardPointModule extends ReactContextBaseJavaModule {
  private OfferHelper offerHelper;
  /**
   * Set only by get_list's success callback and read by openMission, so get_list must succeed
   * before openMission is called.
   */
  private OfferList _offerList;
  private static final String DURATION_SHORT_KEY = "SHORT";
  private static final String DURATION_LONG_KEY = "LONG";

  public RewardPointModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  // Return the name that our module has in Javascript
  @Override
  public String getName() {
    return "PointAward";
  }

  @Override
  public Map<String, Object> getConstants() {
    // JavaScript sees these as PointAward.SHORT and PointAward.LONG, to pass back as the duration
    // argument of show.
    final Map<String, Object> constants = new HashMap<>();
    constants.put(DURATION_SHORT_KEY, Toast.LENGTH_SHORT);
    constants.put(DURATION_LONG_KEY, Toast.LENGTH_LONG);
    return constants;
  }

  @ReactMethod
  public void show(String message, int duration) {
    Toast.makeText(getReactApplicationContext(), message, duration).show();
    // This opens the wall only after OLOfferWall has been initialized; before that it just logs.
    OLOfferWall.openOfferWall(getReactApplicationContext());
  }

  @ReactMethod
  public void openMission(final Integer index) {
    // The work is posted to the current activity's UI thread, so a current activity must exist
    // when this is called.
    getReactApplicationContext().getCurrentActivity().runOnUiThread(new Runnable() {
        
        @Override
        public void run() {
          offerHelper = new OfferHelper(getReactApplicationContext().getCurrentActivity());
          // index is a position in the list from the last get_list, in the same order as the
          // objects in the returned string.
          Offer _offer = _offerList.get(index);
          Integer _offerId = _offer.getOfferId();

          Intent intent = new Intent(getReactApplicationContext(), CustomOfferDetailActivity.class);
          // CustomOfferDetailActivity.loadOffer reads this "offerId" extra.
          intent.putExtra("offerId", _offerId);
          // NEW_TASK is required because the activity is started from the application context
          // rather than from an activity.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getReactApplicationContext().startActivity(intent);
        }
    });
  }

  @ReactMethod
  public void get_list(final Callback errorCallback, final Callback successCallback) {
    OfferManager.getInstance().requestOfferList(new OfferManager.OfferListReceiver() {

      @Override
      public void onSuccess(OfferList offers) {
        _offerList = offers;
        List<String> _jsonStrings = new ArrayList<String>();
        String returnString = "";
        // Each offer becomes a JSON object with name, icon, note (taken from the caption) and id,
        // followed by the literal separator "nbsp;". Two offers give "{...}nbsp;{...}nbsp;", and
        // an empty list gives "".
        for (int i = 0; i < offers.size(); i++) {
          Offer offer = offers.get(i);
          Map<String, Object> _map = new HashMap<String, Object>(); 
          _map.put("name", offer.getName());
          _map.put("icon", offer.getIcon());
          _map.put("note", offer.getCaption());
          _map.put("id", offer.getOfferId());

          JSONObject _json = new JSONObject(_map);
          _jsonStrings.add(_json.toString());
          returnString += _json.toString() + "nbsp;";
        }
        successCallback.invoke(returnString);
      }

      @Override
      public void onFailure(String error) {
        // The error callback is invoked with no arguments, so the error text does not reach
        // JavaScript.
        errorCallback.invoke();
      }
    });
  }

}
