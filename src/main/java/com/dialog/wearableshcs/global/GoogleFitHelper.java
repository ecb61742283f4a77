package com.dialog.wearableshcs.global;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.dialog.wearableshcs.activities.WearablesActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import java.util.concurrent.TimeUnit;

public class GoogleFitHelper implements ResultCallback<Status> {

    private static final String TAG = "GoogleFitHelper";
    /**
     * Created when the class is first used, so Context must already hold an Activity at that point
     * or the constructor fails.
     */
    private static GoogleFitHelper ourInstance = new GoogleFitHelper();

    private GoogleApiClient googleFitApiClient = null;
    private DataSource stepDataSource, calorieDataSource, heartDataSource;
    private DataSet stepDataSet, calorieDataSet, heartDataSet;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public static GoogleFitHelper getInstance() {
        return ourInstance;
    }

    private GoogleFitHelper() {
        preferences = Context.getContext().getSharedPreferences("GoogleFitHelper", android.content.Context.MODE_PRIVATE);
    }

    /**
     * Reconnects the api client if the user has previously logged into google fit
     *
     * @param activity activity the api client is managed by
     */
    public void checkForActive(final WearablesActivity activity) {
        // The flag survives restarts in the "GoogleFitHelper" preferences, so a previous login
        // reconnects without asking the user again.
        boolean isActive = preferences.getBoolean("googleFitActive", false);
        if(isActive) {
            buildApiClient(activity);
        }
    }

    /**
     * Builds the api client for google fit if needed and connects it
     *
     * @param context activity the api client is auto managed by
     */
    private void buildApiClient(final WearablesActivity context) {
        // Connect to GFit
        if (googleFitApiClient == null) {
            // An existing client is reused; a new one is built only after logout or a failed
            // connection has set the field to null. enableAutoManage binds the client to this
            // activity's lifecycle under client id 0.
            googleFitApiClient = new GoogleApiClient.Builder(context.getApplicationContext())
                    .addApi(Fitness.SENSORS_API)
                    .addApi(Fitness.HISTORY_API)
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                    .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {

                            Log.i(TAG, "Connected to Google Fit");
                            googleFitApiClient.stopAutoManage(context);
                            googleFitApiClient.connect();
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            // If your connection to the sensor gets lost at some point,
                            // you'll be able to determine the reason and react to it here.
                            if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST) {
                                Log.i(TAG, "Connection lost. Cause: Network Lost");
                            } else if (i == GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED) {
                                Log.i(TAG, "Connection lost. Cause: Service Disconnected");
                            }
                        }
                    })
                    .enableAutoManage(context, 0, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult result) {
                            Log.i(TAG, "Google Play services connection failed. Cause: " + result.toString());
                            Toast.makeText(context.getApplicationContext(), "Failed to connect to Google Fit", Toast.LENGTH_LONG).show();
                            googleFitApiClient.stopAutoManage(context);
                            // Clearing the field makes the next buildApiClient call build and
                            // auto-manage a fresh client.
                            googleFitApiClient = null;
                        }
                    })
                    .build();
        }
        // Called whether the client was just built or reused.
        googleFitApiClient.connect();
    }

    /**
     * Disconnects the api client if one exists
     */
    public void disconnectApiClient() {
        if (googleFitApiClient != null)
            googleFitApiClient.disconnect();
    }

    /**
     * Builds and connects the api client and remembers that the user is logged into google fit
     */
    public void googleFitLogin(final WearablesActivity activity) {

        Log.i(TAG, "googleFitLogin()");

        buildApiClient(activity);

        editor = preferences.edit();
        editor.putBoolean("googleFitActive", true);
        editor.apply();
    }

    /**
     * Method to logout of googleFit, it uses the clearDefaultAccount method to disconnect from google fit,
     * however it may be important to disable the user's google fit account once it hits the cloud
     */
    public void googleFitLogout() {

        Log.i(TAG, "googleFitLogout()");

        if (googleFitApiClient != null && googleFitApiClient.isConnected()) {
            // Clear the default account to logout
            googleFitApiClient.clearDefaultAccountAndReconnect();
            // Dropping the client means a later login builds a new one. Data still held in the
            // datasets is not sent.
            googleFitApiClient = null;
        }

        editor = preferences.edit();
        editor.putBoolean("googleFitActive", false);
        editor.apply();
    }

    /**
     * Returns if the user is logged into google fit.
     * THIS METHOD MUST BE USED: When inserting data into google fit this returns a true or false,
     * before inserting any data into google fit you must first check if the user is logged in.
     *
     * @return true or false depending on if the user is signed into google fit
     */
    public boolean isLoggedIn() {
        return (preferences.getBoolean("googleFitActive", false));
    }

    /**
     * Inserts step count data into google fit
     *
     * @param context
     * @param timestamp end of the one minute interval, in seconds
     * @param steps     step count within the interval
     */
    public void putStepData(WearablesActivity context, int timestamp, int steps) {
        // Zero counts are skipped, so no data point is created for idle minutes.
        if(isLoggedIn() && steps != 0) {

            if(stepDataSource == null) {
                stepDataSource = new DataSource.Builder().setAppPackageName("com.dialog.wearableshcs").setDataType(DataType.TYPE_STEP_COUNT_DELTA).setStreamName("GoogleFitHelper - step count").setType(DataSource.TYPE_RAW).build();
                stepDataSet = DataSet.create(stepDataSource);
            }

            // Each point covers the minute ending at timestamp. Example: timestamp 1200 gives 1140
            // to 1200 seconds.
            DataPoint point = stepDataSet.createDataPoint().setTimeInterval(timestamp - 60, timestamp, TimeUnit.SECONDS);
            point.getValue(Field.FIELD_STEPS).setInt(steps);
            stepDataSet.add(point);

            // Points are sent in batches of 1000. Once they are sent, sendData clears the set and
            // source, so the next call starts a new batch.
            if (stepDataSet.getDataPoints().size() == 1000) {
                // 1: step data
                sendData(1);
            }
        }
    }

    /**
     * Inserts calorie data into google fit
     *
     * @param context
     * @param startTimestamp end of the one minute interval, in seconds
     * @param calories       calories expended within the interval
     */
    public void putCalorieData(WearablesActivity context, int startTimestamp, int calories) {
        if(isLoggedIn() && calories != 0) {
            if (calorieDataSource == null) {
                calorieDataSource = new DataSource.Builder().setAppPackageName("com.dialog.wearableshcs").setDataType(DataType.TYPE_CALORIES_EXPENDED).setStreamName("GoogleFitHelper - calories").setType(DataSource.TYPE_RAW).build();
                calorieDataSet = DataSet.create(calorieDataSource);
            }

            // create a data point with the start and end time for the data point
            DataPoint point = calorieDataSet.createDataPoint().setTimeInterval(startTimestamp - 60, startTimestamp, TimeUnit.SECONDS);
            // set the value of the data points field
            point.getValue(Field.FIELD_CALORIES).setFloat(calories);

            // Calories are stored as a float built from the whole-number value.
            calorieDataSet.add(point);

            if (calorieDataSet.getDataPoints().size() == 1000) {
                // 4: calorie data
                sendData(4);
            }
        }
    }

    /**
     * Inserts heart rate into google fit
     *
     * @param context
     * @param timestamp time of the measurement, in seconds
     * @param heartRate heart rate in beats per minute
     */
    public void putHeartData(WearablesActivity context, int timestamp, int heartRate) {
        if(isLoggedIn() && heartRate != 0) {
            if (heartDataSource == null) {
                heartDataSource = new DataSource.Builder().setAppPackageName("com.dialog.wearableshcs").setDataType(DataType.TYPE_HEART_RATE_BPM).setStreamName("GoogleFitHelper - heart rate").setType(DataSource.TYPE_RAW).build();
                heartDataSet = DataSet.create(heartDataSource);
            }

            // create a data point with one timestamp value
            DataPoint point = heartDataSet.createDataPoint().setTimestamp(timestamp, TimeUnit.SECONDS);
            // set the value of the data points field
            point.getValue(Field.FIELD_BPM).setFloat(heartRate);

            // Heart rate is a single instant, not an interval like steps and calories.
            heartDataSet.add(point);

            if (heartDataSet.getDataPoints().size() == 1000) {
                // 2: heart rate data
                sendData(2);
            }
        }
    }

    /**
     * This method is used for sending data, it is possible that a hard send will be necessary if an activty ends
     * otherwise this method would be better suited to being private
     *
     * @param dataType the data to send: 1 for steps, 2 for heart rate, 4 for calories
     */
    public void sendData(int dataType) {
         // Codes are 1 for steps, 2 for heart rate and 4 for calories; any other value does
         // nothing.
         switch (dataType) {
             case 1:
                 // The set is cleared only when putData inserted it; without a client its points
                 // are kept for the next send.
                 if (!putData(stepDataSet)) break;
                 stepDataSet = null;
                 stepDataSource = null;
                 break;
             case 4:
                 if (!putData(calorieDataSet)) break;
                 calorieDataSet = null;
                 calorieDataSource = null;
                 break;
             case 2:
                 if (!putData(heartDataSet)) break;
                 heartDataSet = null;
                 heartDataSource = null;
                 break;
         }
    }

    /**
     * Flushes every pending batch, for example before an activity ends. Each set is cleared after
     * its send.
     */
    public void sendAllData() {
        sendData(1);
        sendData(2);
        sendData(4);
    }

    /**
     * In the event that a user chose to logout, if any data is currently stored in any of the datasets
     * it will be lost. This means that if the logout function is called then there may need to be a
     * separate push for the data that is currently stored on the watch and not on any users account.
     */
    private boolean putData(DataSet dataSet) {
        // The insert is asynchronous; the outcome is only logged in onResult, and the return value
        // tells only whether the insert was started.
        if (googleFitApiClient != null && dataSet != null) {
            Log.i(TAG, "Inserting the dataset in the History API. " + dataSet.toString());
            PendingResult<Status> insertStatus =
                    Fitness.HistoryApi.insertData(googleFitApiClient, dataSet);
            // it's essential to set a callback for The insertData request
            insertStatus.setResultCallback(this);
            return true;
        }
        return false;
    }

    // The result will be cancelled or succeeded
    @Override
    public void onResult(@NonNull Status status) {
        if (!status.isSuccess()) {
            Log.i(TAG, "There was a problem inserting the dataset: " + status.toString());
        } else {
            Log.i(TAG, "Data insert was successful!");
        }
    }

}
