/*
 * Stand-in for Google Play services, which cannot be had here: only the members the app calls.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;

public class Fitness {
    public static final Api SENSORS_API = new Api();
    public static final Api HISTORY_API = new Api();
    public static final HistoryApi HistoryApi = new HistoryApi();
}
