package com.tenjin.android;

import java.util.Map;

/**
 * Stand-in for the attribution SDK's callback.
 */
public interface AttributionInfoCallback {
    void onSuccess(Map<String, String> attributionInfo);
}
