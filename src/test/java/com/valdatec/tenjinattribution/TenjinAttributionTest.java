/*
 * Checks that TenjinAttribution gives the ad_network value of the attribution info, and an empty
 * string when that key is absent. Calling setAttributionInfo on TenjinSDK sets the map that the
 * next request is answered with.
 */
package com.valdatec.tenjinattribution;

import static org.junit.Assert.assertEquals;

import com.tenjin.android.TenjinSDK;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TenjinAttributionTest {
    @Test
    public void givesTheAdNetworkThatBroughtTheInstall() {
        // Building the activity sets UnityPlayer.currentActivity before Init runs.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        TenjinAttribution.Init();

        TenjinSDK.setAttributionInfo(Map.of());
        TenjinAttribution.UpdateTenjinAttributionAdNetwork("API_KEY");
        assertEquals("", TenjinAttribution.GetTenjinAttributionAdNetwork());

        TenjinSDK.setAttributionInfo(Map.of("ad_network", "unityads"));
        TenjinAttribution.UpdateTenjinAttributionAdNetwork("API_KEY");
        assertEquals("unityads", TenjinAttribution.GetTenjinAttributionAdNetwork());
    }
}
