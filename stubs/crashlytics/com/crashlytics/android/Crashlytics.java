/*
 * Stand-in for the Crashlytics crash-report SDK, which no package registry serves. It only lets
 * Application.onCreate make its start call; no crash is reported anywhere.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

    public static void start(Context context) {
    }
}
