/*
 * Stores the ad network name from Tenjin attribution in a static field so callers can poll it
 * later. Init resets the field to an empty string; before Init it is null.
 * UpdateTenjinAttributionAdNetwork requests attribution asynchronously, and the callback
 * overwrites the field only when the map has an "ad_network" key. Otherwise the field keeps its
 * previous value.
 */
package com.valdatec.tenjinattribution;

import com.tenjin.android.AttributionInfoCallback;
import com.tenjin.android.TenjinSDK;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class TenjinAttribution 
{ 
    static String _current_network;

    public static void Init () {
        _current_network = "";
    }

    /**
     * UnityPlayer.currentActivity is used as the SDK context, so this needs a running Unity
     * activity.
     */
    public static void UpdateTenjinAttributionAdNetwork (String tenjin_api_key) {
        TenjinSDK tenjin = TenjinSDK.getInstance(UnityPlayer.currentActivity, tenjin_api_key);

        tenjin.getAttributionInfo(new AttributionInfoCallback() {
          @Override
          public void onSuccess(Map<String, String> attributionInfo) {
              if (attributionInfo.containsKey("ad_network")) {
                  _current_network = attributionInfo.get("ad_network");
              }
          }
        });
    }

    public static String GetTenjinAttributionAdNetwork () {
        return _current_network;
    }
}
