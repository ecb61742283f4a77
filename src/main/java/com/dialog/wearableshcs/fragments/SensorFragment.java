/*
 * Shows a list of health readings from a connected wearable (steps, calories, heart rate and
 * sleep) and keeps it current from local broadcasts. onCreate registers three receivers and asks
 * the device for its counters through refreshSensors. onCreateView then builds the list in
 * initHealthSensor, which stores each row's position in the index fields that the receivers use to
 * find the row to update. A row exists only when its feature flag is set in application.features,
 * and an index of -1 means the row is absent, so updates for it are dropped. The latest counter
 * strings are kept in the saved fields so that a rebuilt list starts from them.
 */
package com.dialog.wearableshcs.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dialog.wearableshcs.R;
import com.dialog.wearableshcs.WearablesApplication;
import com.dialog.wearableshcs.activities.HealthItemDetailsActivity;
import com.dialog.wearableshcs.adapters.DBAdapter;
import com.dialog.wearableshcs.adapters.HealthAdapter;
import com.dialog.wearableshcs.global.Utils;
import com.dialog.wearableshcs.view.HealthItem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SensorFragment extends Fragment {
	public final static String TAG = "SensorFragment";
	private ProgressDialog progress;
	private MenuItem walking, cycling;
	private ListView healthListView;
	private HealthAdapter healthAdapter;
	private ArrayList<HealthItem> healthItemList;
	private SimpleDateFormat sdf;
	/**
	 * Position of each row in healthItemList, or -1 when the row is not shown; one sleep row holds
	 * both the deep and light values.
	 */
	private int stepIndex, calorieIndex, sleepIndex, heartIndex;
	private BroadcastReceiver healthStateReceiver, counterDataUpdate, dismissProgressHUD;
	private WearablesApplication application;
	/**
	 * Last values received, already formatted for display; initHealthSensor reuses them instead of
	 * starting from zero.
	 */
	private String savedSteps, savedCalories, savedLightSleep, savedDeepSleep;
	private DBAdapter mDBAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "SensorFragment");

		setHasOptionsMenu(true);

		// "H:mm" prints the hour without a leading zero, e.g. 9:05 or 14:30.
		sdf = new SimpleDateFormat("H:mm");
		application = (WearablesApplication) this.getActivity().getApplication();
		mDBAdapter = new DBAdapter(getActivity());

		// Stay -1 until initHealthSensor assigns positions, and the receivers check for -1 before
		// touching healthItemList.
		stepIndex = -1;
		calorieIndex = -1;
		sleepIndex = -1;
		heartIndex = -1;

		// Byte 0 of the payload is the counter type and bytes 1 to 4 hold an int value; types 1,
		// 4, 225 and 224 update steps, calories, deep sleep and light sleep, and type 2 refreshes
		// heart rate.
		counterDataUpdate = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "SensorFragment - onReceive");
				byte []counterData = intent.getByteArrayExtra("details");
				// Read from the database on every message although only type 2 uses it; index 0 is
				// the rate and index 1 the time in seconds.
				int []lastHeartData = mDBAdapter.getLastHeart();
				ByteBuffer bb = ByteBuffer.wrap(counterData);
				// Little-endian, so bytes 10 27 00 00 at positions 1 to 4 read as 0x2710 = 10000.
				bb.order(ByteOrder.LITTLE_ENDIAN);
				byte counterType = bb.get(0);
				switch(counterType) 
				{
				case 1:
					if (stepIndex != -1) {
						int counterValue;
						counterValue = bb.getInt(1);
						Log.d(TAG, "SensorFragment - counterDataUpdate - onReceive - Steps: " + String.valueOf(counterValue));
						healthItemList.get(stepIndex).sensorValue	= savedSteps			= String.valueOf(counterValue);
					}
					break;
				case 4:
					if (calorieIndex != -1) {
						int counterValue;
						counterValue = bb.getInt(1);
						Log.d(TAG, "SensorFragment - counterDataUpdate - onReceive - Calories: " + String.valueOf(counterValue));
						healthItemList.get(calorieIndex).sensorValue= savedCalories		= String.valueOf(counterValue);
					}
					break;
				// Java bytes are signed, so the case label needs a cast: (byte) 225 is -31 and
				// matches the value returned by get(0).
				case (byte) 225:
					if (sleepIndex != -1) {
						int counterValue;
						counterValue = bb.getInt(1);
						Log.d(TAG, "SensorFragment - counterDataUpdate - onReceive - Deep sleep: " + String.valueOf(counterValue));
						// Deep sleep is the row's main value, and light sleep below goes into its
						// second value.
						healthItemList.get(sleepIndex).sensorValue 	= savedDeepSleep	= Utils.formatHoursAndMinutes(counterValue);
					}
					break;
				case (byte) 224:
					if (sleepIndex != -1) {
						int counterValue;
						counterValue = bb.getInt(1);
						Log.d(TAG, "SensorFragment - counterDataUpdate - onReceive - Light sleep: " + String.valueOf(counterValue));
						healthItemList.get(sleepIndex).secondSensorValue= savedLightSleep	= Utils.formatHoursAndMinutes(counterValue);
					}
					break;
				case 2:
					if (heartIndex != -1) {
						int counterValue;
						// The heart value comes from the last stored database reading, not from
						// the payload bytes.
						counterValue = lastHeartData[0];
						Log.d(TAG, "SensorFragment - counterDataUpdate - onReceive - BPM: " + String.valueOf(counterValue));
						healthItemList.get(heartIndex).sensorValue	= String.valueOf(counterValue);
						// The stored seconds are turned into milliseconds for Date, e.g. 3600
						// becomes 3600000, and sdf formats the result in the local time zone.
						healthItemList.get(heartIndex).sensorDescription	= getString(R.string.unit_heart_rate_at) + sdf.format(new Date(TimeUnit.SECONDS.toMillis(lastHeartData[1])));
					}
					break;
				default:
					break;	
				}

				// Runs for every message, including types that changed nothing.
				healthAdapter.notifyDataSetChanged();
			}
		};

		healthStateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only logs the control byte and the type in byte 1; no row is changed here, so
				// the final notify just redraws the list.
				ByteBuffer controlData	= ByteBuffer.wrap(intent.getByteArrayExtra("details"));
				Log.d(TAG, "SensorFragment - healthStateReceiver");
				Log.d(TAG, "Got control byte: " + controlData.get(0));
				controlData.get(2);
				int healthReceived = controlData.get(1);
				switch(healthReceived)
				{
				case 1:
					Log.d(TAG, "SensorFragment - healthStateReceiver - onReceive - Step");
					break;
				case 2:
					Log.d(TAG, "SensorFragment - healthStateReceiver - onReceive - heart");
					break;
				case 3:
					Log.d(TAG, "SensorFragment - healthStateReceiver - onReceive - Sleep");
					break;
				case 4:
					Log.d(TAG, "SensorFragment - healthStateReceiver - onReceive - Calories");
					if(walking != null) {
						controlData.get(3);
					}
					break;
				}
				healthAdapter.notifyDataSetChanged();
			}
		};

		dismissProgressHUD = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra counts as false, so such an intent does nothing.
				boolean doneHistoricalData = intent.getBooleanExtra("doneHistoricalData", false);
				if(doneHistoricalData) {
					if (progress!=null)
						progress.dismiss();
					Log.d(TAG, "Done with downloading historical data, canceling progress dialog.");
					// The history download may have stored newer heart readings, so the heart row
					// is read again once it finishes.
					int []lastHeartData = mDBAdapter.getLastHeart();
					if (heartIndex != -1) {
						healthItemList.get(heartIndex).sensorValue	= String.valueOf(lastHeartData[0]);
						healthItemList.get(heartIndex).sensorDescription	= getString(R.string.unit_heart_rate_at) + sdf.format(new Date(TimeUnit.SECONDS.toMillis(lastHeartData[1])));
					}
					healthAdapter.notifyDataSetChanged();
				}
			}
		};

		// LocalBroadcastManager delivers only intents sent through it within this process.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				healthStateReceiver,
				new IntentFilter("OperationStateUpdate"));

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				counterDataUpdate,
				new IntentFilter("HealthUpdate"));

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				dismissProgressHUD,
				new IntentFilter("HistoryDataUpdate"));

		// The dialog has no progress value and cannot be cancelled by the user (last argument
		// false); dismissProgressHUD or onDestroy closes it.
		if (!application.hasDownloadedHistoricalData)
			progress = ProgressDialog.show(getActivity(), "Downloading historical data", "Please wait until historical data has finished downloading.", true, false);

		// Only sends requests through bluetoothManager; nothing here waits for a reply.
		refreshSensors();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Flag 8 controls both these menu entries and the calories row.
		if (Utils.isFeatureEnabled(application.features, (byte) 8)) {
			walking = menu.add("Walking");
			cycling = menu.add("Cycling");
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Utils.isFeatureEnabled(application.features, (byte) 8)) {
			String itemTitle = item.getTitle().toString();

			// The titles must match the strings given to menu.add exactly; any other item skips
			// the switch but still sends the state request below.
			switch(itemTitle) {
			case "Walking":
				application.bluetoothManager.sendSetWalkCycle(0);
				break;
			case "Cycling":
				application.bluetoothManager.sendSetWalkCycle(1);
				break;
			}

			// Sent after any item is selected while flag 8 is set, and asks for state type 4, the
			// same type the state receiver logs as calories.
			application.bluetoothManager.sendGetSensorState(4);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sensor, container, false);
		healthListView = (ListView) view.findViewById(R.id.healthListView);
		initHealthSensor();
		return view;
	}

	public void refreshSensors()
	{
		// These match the counter types decoded by counterDataUpdate: 1 for steps, 224 and 225 for
		// light and deep sleep, 4 for calories.
		int []healthTypesToPoll = {1, 224, 225, 4};

		Log.d(TAG, "SensorFragment - refreshSensors");

		// Returns without sending any request when there is no application object.
		if (application==null)
			return;

		Log.d(TAG, "SensorFragment - refreshSensors - application != null");

		application.bluetoothManager.sendGetSensorState(4);

		for (int i = 0; i < healthTypesToPoll.length; i++) {
			application.bluetoothManager.sendReadCounter(healthTypesToPoll[i]);
		}
	}

	public void initHealthSensor() {
		// Builds a new list on each call, and positions are reassigned below according to which
		// flags are set.
		healthItemList = new ArrayList<HealthItem>();

		healthAdapter = new HealthAdapter(getActivity(),
				R.layout.health_item, healthItemList);
		healthListView.setAdapter(healthAdapter);

		healthListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int i, long l) {
				Intent healthDetailsActivity = new Intent(getActivity(), HealthItemDetailsActivity.class);
				if(i==stepIndex) {
					healthDetailsActivity.putExtra("type", 0);
				} else if(i==calorieIndex) {
					healthDetailsActivity.putExtra("type", 1);
				} else if(i==sleepIndex) {
					healthDetailsActivity.putExtra("type", 2);
				} else if(i==heartIndex) {
					healthDetailsActivity.putExtra("type", 3);
				}
				startActivity(healthDetailsActivity);
				Log.d(TAG, "Clicked on heathListView item: " + i + " With ID: " + l);
			}
		});

		// Rows are added in the order steps, calories, heart, sleep. For example, with only flags
		// 1 and 4 set, steps gets 0 and sleep gets 1, while the calorie and heart indices keep
		// their earlier values, which is -1 on the first build.
		int healthIndexCounter = 0;
		HealthItem healthItem;

		if (Utils.isFeatureEnabled(application.features, (byte) 1)) {
			healthItem = new HealthItem(R.drawable.walk_icon, getString(R.string.dashboard_steps_title), getString(R.string.unit_steps), (savedSteps!=null)?savedSteps:"0");
			healthItemList.add(healthItem);
			stepIndex=healthIndexCounter;
			healthIndexCounter++;
		}
		if (Utils.isFeatureEnabled(application.features, (byte) 8)) {
			healthItem = new HealthItem(R.drawable.flame_icon, getString(R.string.dashboard_calories_title), getString(R.string.unit_calories), (savedCalories!=null)?savedCalories:"0");
			healthItemList.add(healthItem);
			calorieIndex=healthIndexCounter;
			healthIndexCounter++;
		}
		if (Utils.isFeatureEnabled(application.features, (byte) 2)) {
			int []lastHeartData = mDBAdapter.getLastHeart();
			// The heart row is filled straight from the database instead of from a saved field.
			healthItem = new HealthItem(R.drawable.heart_icon, getString(R.string.dashboard_heart_rate_title), getString(R.string.unit_heart_rate_at) + sdf.format(new Date(TimeUnit.SECONDS.toMillis(lastHeartData[1]))), String.valueOf(lastHeartData[0]));
			healthItemList.add(healthItem);
			heartIndex=healthIndexCounter;
			healthIndexCounter++;
		}
		if (Utils.isFeatureEnabled(application.features, (byte) 4)) {
			// The sleep row uses the constructor with two labelled values, and each defaults to
			// "0:00" until a value has been received.
			healthItem = new HealthItem(R.drawable.cloud_icon, getString(R.string.dashboard_sleep_title), getString(R.string.unit_deep_sleep_short), (savedDeepSleep!=null)?savedDeepSleep:"0:00", getString(R.string.unit_light_sleep_short), (savedLightSleep!=null)?savedLightSleep:"0:00");
			healthItemList.add(healthItem);
			sleepIndex=healthIndexCounter;
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy()");
		super.onDestroy();
		// Closes the dialog so it does not outlive the fragment's window.
		if(progress != null && progress.isShowing()) {
			progress.dismiss();
		}

		// Unregistering stops broadcasts from reaching receivers that refer to this destroyed
		// fragment.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				healthStateReceiver);

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				counterDataUpdate);

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				dismissProgressHUD);
	}
}
