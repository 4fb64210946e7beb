/*
 * Checked exception whose only state is the message it passes to Exception.
 */
package com.valdatec.anrwatchdog;

/**
 * Recorded with Crashlytics when an ANR is reported; its message names the event.
 */
public class ANRException extends Exception {
    public ANRException(String message) {
        super(message);
    }
}
