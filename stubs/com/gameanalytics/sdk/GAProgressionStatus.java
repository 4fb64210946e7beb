package com.gameanalytics.sdk;

/**
 * Stand-in for the analytics SDK's progression status.
 */
public enum GAProgressionStatus {
    /**
     * The real enum also has Start, Fail and Undefined.
     */
    Complete
}
