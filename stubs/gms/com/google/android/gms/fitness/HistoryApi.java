/*
 * Stand-in for Google Play services, which cannot be had here: only the members the app calls.
 */
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;

/**
 * Takes data sets into the fitness history. The stand-in keeps nothing: it answers success
 * for a data set given through a connected client.
 */
public class HistoryApi {

    public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
        if (!client.isConnected())
            return new PendingResult<Status>(new Status(1, "client not connected"));
        return new PendingResult<Status>(new Status(0, "inserted " + dataSet.getDataPoints().size() + " data points"));
    }
}
