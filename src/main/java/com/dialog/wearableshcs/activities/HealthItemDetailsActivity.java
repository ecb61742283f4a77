/*
 * Shows a detail screen for one health metric: steps, burned calories, sleep or heart rate. The
 * metric is picked by the launching intent's "type" extra. onCreate maps that type to a sensor
 * code and labels the text views. It registers three local broadcast receivers and asks the
 * Bluetooth manager for the sensor's state. createChart then draws that sensor's chart from
 * DBAdapter data and writes two summary values through the shared todayTotal/yesterdayTotal
 * fields. Previous/next buttons move dayViewNumber back through up to 14 past days and redraw. A
 * menu item starts or stops the sensor and stays disabled until an "OperationStateUpdate"
 * broadcast reports that sensor's on/off state.
 */
package com.dialog.wearableshcs.activities;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dialog.wearableshcs.R;
import com.dialog.wearableshcs.WearablesApplication;
import com.dialog.wearableshcs.adapters.DBAdapter;
import com.dialog.wearableshcs.global.Utils;
import com.mikepenz.iconics.context.IconicsContextWrapper;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.LineChartView;

public class HealthItemDetailsActivity extends WearablesActivity {
    private static final String TAG = "HealthDetailsActivity";

    private WearablesApplication application;
    private BroadcastReceiver connectionStateReceiver;
    private BroadcastReceiver healthReceiver;
    private BroadcastReceiver historyDataUpdate;
    /**
     * Detail kind from the intent: 0 steps, 1 calories, 2 sleep, 3 heart rate; a missing extra
     * gives 0.
     */
    private int type;
    private DBAdapter mDBAdapter;
    /**
     * Holds the first summary value, whose meaning depends on sensor: day's slot sum for
     * steps/calories, deep-sleep minutes for sleep, highest reading for heart rate.
     */
    private int todayTotal = 0;
    /**
     * Holds the second summary value: adapter total for steps/calories, light-sleep minutes for
     * sleep, lowest non-zero reading for heart rate (Integer.MAX_VALUE when none).
     */
    private int yesterdayTotal = 0;
    /**
     * How many days before today the chart shows; kept between 0 and 14 by the previous/next
     * handler.
     */
    private int dayViewNumber = 0;
    /**
     * Sensor code sent to the device and used to query DBAdapter: 1 steps, 2 heart rate, 3 sleep,
     * 4 burned calories.
     */
    private int sensor;
    private boolean sensorStarted;
    private MenuItem startStopButton;
    /**
     * Starts true so the start/stop item stays disabled until the first state reply for this
     * sensor arrives.
     */
    private boolean waitForSensorState = true;
    /**
     * String resource id, not text; it becomes the action bar subtitle.
     */
    private int sensorTypeString;
    /**
     * "H:mm" format shared by the hour labels on the X axis and the heart-rate "at" time.
     */
    private SimpleDateFormat sdf;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.health_item_details);

        // Get application object
        application = (WearablesApplication) getApplication();

        Intent intent = getIntent();
        // Any value outside 0..3 leaves sensor at 0, so neither switch below matches and
        // createChart draws nothing.
        type = intent.getIntExtra("type", 0);

        mDBAdapter = new DBAdapter(this);

        sdf = new SimpleDateFormat("H:mm");
        // Set proper units
        TextView firstUnitTextView = (TextView) findViewById(R.id.firstUnitTextView);
        TextView secondUnitTextView = (TextView) findViewById(R.id.secondUnitTextView);
        TextView firstDateTextView = (TextView) findViewById(R.id.firstDateTextView);
        TextView secondDateTextView = (TextView) findViewById(R.id.secondDateTextView);
        TextView secondValueTextView = (TextView) findViewById(R.id.secondValueTextView);

        Button previousButton = (Button) findViewById(R.id.previousButton);
        Button nextButton = (Button) findViewById(R.id.nextButton);

        // Closes this screen when the link drops; an intent with no "state" extra defaults to
        // disconnected, so it also closes the screen.
        connectionStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra("state", BluetoothProfile.STATE_DISCONNECTED);
                if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    finish();
                }
            }
        };

        // Redraws only while today's view is showing; an earlier day being browsed is left as
        // drawn.
        historyDataUpdate = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(dayViewNumber == 0)
                    createChart(dayViewNumber);
            }
        };

        // Expects at least three bytes: byte 0 is logged, byte 1 must equal this screen's sensor
        // code, byte 2 is 0 for off or 1 for on. Any other combination is ignored, and the menu
        // item then stays disabled.
        healthReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                byte[] bytes = intent.getByteArrayExtra("details");
                ByteBuffer details = ByteBuffer.wrap(bytes);
                Log.d(TAG, "Got control byte: " + details.get(0));

                if(details.get(1) == sensor && details.get(2) == 0 /* Off */) {
                    waitForSensorState = false;
                    sensorStarted = false;
                    updateStartStopButtonTitle();
                } else if(details.get(1) == sensor && details.get(2) == 1 /* On */) {
                    waitForSensorState = false;
                    sensorStarted = true;
                    updateStartStopButtonTitle();
                }
            }
        };



        // Each receiver registered here is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionStateReceiver,
                new IntentFilter("ConnectionState"));
        LocalBroadcastManager.getInstance(this).registerReceiver(healthReceiver,
                new IntentFilter("OperationStateUpdate"));
        LocalBroadcastManager.getInstance(this).registerReceiver(historyDataUpdate,
                new IntentFilter("HistoryDataUpdate"));

        if(firstUnitTextView != null && secondUnitTextView != null) {
            // Maps the detail type to a sensor code and units. Heart rate hides the day navigation
            // because its chart always covers a fixed range rather than one day.
            switch ( type ) {
            case 0:
                firstUnitTextView.setText(R.string.unit_steps);
                secondUnitTextView.setText(R.string.unit_steps);
                sensorTypeString = R.string.details_steps_history;
                sensor = 1; // steps
                previousButton.setOnClickListener(onButtonClickHandler);
                nextButton.setOnClickListener(onButtonClickHandler);
                break;
            case 1:
                firstUnitTextView.setText(R.string.unit_calories);
                secondUnitTextView.setText(R.string.unit_calories);
                sensorTypeString = R.string.details_calories_history;
                sensor = 4; // burned calories
                previousButton.setOnClickListener(onButtonClickHandler);
                nextButton.setOnClickListener(onButtonClickHandler);
                break;
            case 2:
                firstUnitTextView.setText(R.string.unit_deep_sleep);
                secondUnitTextView.setText(R.string.unit_light_sleep);
                sensorTypeString = R.string.details_sleep_history;
                sensor = 3; // sleep
                secondUnitTextView.setVisibility(View.VISIBLE);
                previousButton.setOnClickListener(onButtonClickHandler);
                nextButton.setOnClickListener(onButtonClickHandler);
                break;
            case 3:
                firstUnitTextView.setText(R.string.unit_heart_rate);
                secondUnitTextView.setText(R.string.unit_heart_rate);
                secondUnitTextView.setVisibility(View.VISIBLE);
                sensorTypeString = R.string.details_heart_rate_history;
                sensor = 2; // heart rate
                previousButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                break;
            }
        }

        // Titles the two summary rows by sensor; sleep blanks the second date label, heart rate
        // shows highest and lowest labels.
        if(secondDateTextView != null && firstDateTextView != null && secondValueTextView != null) {
            switch(sensor) {
                case 3: // sleep
                    firstDateTextView.setText(R.string.details_sleep_title);
                    secondDateTextView.setText("");
                    secondValueTextView.setVisibility(View.VISIBLE);
                    break;
                case 1: // steps
                    firstDateTextView.setText(R.string.details_steps_title);
                    break;
                case 4: // burned calories
                    firstDateTextView.setText(R.string.details_calories_title);
                    break;
                case 2: // heart rate
                    firstDateTextView.setText(R.string.details_heart_rate_highest);
                    secondDateTextView.setText(R.string.details_heart_rate_lowest);
                    secondDateTextView.setVisibility(View.VISIBLE);
                    secondValueTextView.setVisibility(View.VISIBLE);
                    break;
            }
        }

        // The reply arrives as an "OperationStateUpdate" broadcast, which enables the start/stop
        // item and sets its title.
        application.bluetoothManager.sendGetSensorState(sensor);

        // Called after sensor is set, because createChart branches on it.
        createChart(dayViewNumber);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setElevation(0);
            ab.setTitle(R.string.app_name);
            ab.setSubtitle(sensorTypeString);
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Rebuilds the visible chart for the current sensor and then fills the two summary value views
     * from todayTotal/yesterdayTotal, which each branch sets. The argument is the number of days
     * back from today. The heart-rate branch ignores it and always queries offset 0. The period
     * label is first set to today's date; the heart-rate branch replaces it with a title, and the
     * day buttons overwrite it after this returns.
     */
    private void createChart(int dayNumberToViewFromToday) {
        TextView txtBarChartTimePeriod = (TextView) findViewById(R.id.chartTimePeriodTextView);
        Calendar viewWindowStartDayCalendar = Calendar.getInstance();

        txtBarChartTimePeriod.setText(
                (new SimpleDateFormat("d MMMM")).format(
                        viewWindowStartDayCalendar.getTime()
                )
        );

        findViewById(R.id.noDataAvailable).setVisibility(View.GONE);


        switch (sensor) {

            case 2: // heart rate
                ColumnChartView barChartHealth = (ColumnChartView) findViewById(R.id.barChartHealth);
                TextView heartLatestTextView = (TextView) findViewById(R.id.heartLatest);
                TextView heartValueTextView = (TextView) findViewById(R.id.heartValue);
                TextView heartUnitTextView = (TextView) findViewById(R.id.heartUnit);

                barChartHealth.setVisibility(View.VISIBLE);
                barChartHealth.setZoomEnabled(false);

                List<Column> columns = new ArrayList<Column>();
                List<SubcolumnValue> values;
                List<AxisValue> axisValues = new ArrayList<>();

                // getChartData returns two parallel lists: index 0 holds timestamps in seconds,
                // index 1 holds values.
                ArrayList<ArrayList<Integer>> result = mDBAdapter.getChartData(sensor, 0);
                ArrayList<Integer> timestamps = result.get(0);
                ArrayList<Integer> heartValues = result.get(1);

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM");

                int max = 0;
                int min = Integer.MAX_VALUE;
                // Reads indices 0..29, so both lists must hold at least 30 entries or get throws.
                for( int i = 0; i < 30; i++) {
                    int value = heartValues.get(i);
                    values = new ArrayList<SubcolumnValue>();

                    // Each entry packs the day's minimum in bits 16..23 and maximum in bits 0..7;
                    // e.g. (72 << 16) | 120 gives min 72, max 120.
                    int resultMin = (value >> 16) & 0xFF;
                    // Zero minimums are skipped, so days without readings don't pull the lowest
                    // value to 0.
                    if(resultMin < min && resultMin != 0) {
                        min = resultMin;
                    }

                    int resultMax = value & 0xFF;
                    if(resultMax > max) {
                        max = resultMax;
                    }

                    Log.d(TAG, "createChart: heart " + dateFormat.format(new Date(TimeUnit.SECONDS.toMillis(timestamps.get(i)))) +
                            " " + resultMin + ":" + resultMax);
                    //avoid drawing zero-length column
                    int yAxisStacking = 0;
                    // When min equals max the colored part would have height 0, so 2 is added to
                    // keep a visible bar.
                    if(resultMax == resultMin) {
                        yAxisStacking = 2;
                    }
                    // A transparent bottom subcolumn of height min, stacked under a colored one of
                    // height max-min, draws a floating bar; for 72..120 that is 72 hidden plus 48
                    // shown.
                    values.add(new SubcolumnValue(resultMin, getResources().getColor(android.R.color.transparent)));
                    values.add(new SubcolumnValue(resultMax - resultMin + yAxisStacking, getResources().getColor(R.color.line_color)));

                    Column column = new Column(values);
                    column.setHasLabels(false);
                    columns.add(column);

                    // Labels every fifth column (0, 5, ... 25) with its date, giving six labels.
                    if(i % 5 == 0)
                        axisValues.add(new AxisValue(i).setLabel(dateFormat.format(new Date(TimeUnit.SECONDS.toMillis(timestamps.get(i))))));
                }

                todayTotal = max;
                yesterdayTotal = min;

                ColumnChartData heartData = new ColumnChartData(columns);
                heartData.setStacked(true);

                Axis axisX = new Axis(axisValues).setTextColor(getResources().getColor(R.color.health_val)).setHasSeparationLine(false);
                Axis axisY = new Axis().setHasLines(true).setName(" ").
                        setTextColor(getResources().getColor(R.color.line_color)).setHasSeparationLine(false);

                heartData.setAxisXBottom(axisX);
                heartData.setAxisYLeft(axisY);

                barChartHealth.setColumnChartData(heartData);
                final Viewport viewportH = new Viewport(barChartHealth.getMaximumViewport());
                // Pads the range 5 above the highest and below the lowest reading; with no data
                // the sentinels remain and a default 10..105 range is used.
                viewportH.top = max != 0 ? max + 5 : 105.0f;
                viewportH.bottom = min != Integer.MAX_VALUE ? min - 5 : 10.0f;
                barChartHealth.setMaximumViewport(viewportH);
                barChartHealth.setCurrentViewport(viewportH);

                if(heartLatestTextView != null && heartValueTextView != null && heartUnitTextView != null) {
                    // [0] = value, [1] = timestamp in seconds
                    int[] lastHeart = mDBAdapter.getLastHeart();

                    heartLatestTextView.setVisibility(View.VISIBLE);
                    heartValueTextView.setVisibility(View.VISIBLE);
                    heartValueTextView.setText(String.valueOf(lastHeart[0]));

                    heartUnitTextView.setText(getString(R.string.unit_heart_rate_at)+sdf.format(new Date(TimeUnit.SECONDS.toMillis(lastHeart[1]))));
                    heartUnitTextView.setVisibility(View.VISIBLE);
                } else {
                    Log.e(TAG, "Heart is null");
                }

                txtBarChartTimePeriod.setText(R.string.details_heart_rate_chart_title);

                break;

            case 3: // sleep
                LineChartView lineChartH = (LineChartView) findViewById(R.id.lineChartHealth);
                lineChartH.setVisibility(View.VISIBLE);
                lineChartH.setZoomEnabled(false);

                List<Line> linesList = new ArrayList<Line>();

                List<AxisValue> axisValuesH = new ArrayList<>();
                List<AxisValue> sleepValuesSPH = new ArrayList<>();

                // Sleep uses one code per minute: 0 awake, 1 light, 2 deep, 3 REM, 4 not
                // available.
                ArrayList<ArrayList<Integer>> resultH = mDBAdapter.getChartData(sensor, dayNumberToViewFromToday);
                ArrayList<Integer> timestampsH = resultH.get(0);
                ArrayList<Integer> sleepCodes = resultH.get(1);

                int sleepColor = getResources().getColor(R.color.line_color);
                int amountOfDeepSleepMinutes = 0;
                int amountOfLightSleepMinutes = 0;

                List<PointValue> valuesAwakeSleep = new ArrayList<>();
                List<PointValue> valuesLightSleep = new ArrayList<>();
                List<PointValue> valuesRemSleep = new ArrayList<>();
                List<PointValue> valuesDeepSleep = new ArrayList<>();

                // Reads 720 entries (12 hours of minutes), so both lists must hold at least that
                // many.
                for(int i = 0; i < 60 * 12 /* 12 hours */; i++) {
                    int sleepValue = sleepCodes.get(i);
                    // Codes of 5 or more add no points and no axis label for that minute.
                    if(sleepValue < 5) {
                        switch (sleepValue) {
                            // Each minute adds points at i and i+1 to all four lines: the active
                            // stage gets its level, the others 0. This draws flat steps, e.g.
                            // minute 10 deep gives deep points (10,1),(11,1). Levels match the Y
                            // labels: 0 N/A, 1 deep, 2 REM, 3 light, 4 awake.
                            case 4: /* Not available */
                                valuesLightSleep.add(new PointValue(i, 0));
                                valuesLightSleep.add(new PointValue(i + 1, 0));
                                valuesRemSleep.add(new PointValue(i, 0));
                                valuesRemSleep.add(new PointValue(i + 1, 0));
                                valuesDeepSleep.add(new PointValue(i, 0));
                                valuesDeepSleep.add(new PointValue(i + 1, 0));
                                valuesAwakeSleep.add(new PointValue(i, 0));
                                valuesAwakeSleep.add(new PointValue(i + 1, 0));
                                Log.d(TAG, "N/A");
                                // Each call feeds the previous sleepColor back in, and only the
                                // value after the last minute is used, for all four lines.
                                sleepColor = Utils.adjustAlphaColor(sleepColor, 1.0f);
                                break;
                            case 2: /* Deep */
                                valuesDeepSleep.add(new PointValue(i, 1));
                                valuesDeepSleep.add(new PointValue(i + 1, 1));
                                valuesLightSleep.add(new PointValue(i, 0));
                                valuesLightSleep.add(new PointValue(i + 1, 0));
                                valuesRemSleep.add(new PointValue(i, 0));
                                valuesRemSleep.add(new PointValue(i + 1, 0));
                                valuesAwakeSleep.add(new PointValue(i, 0));
                                valuesAwakeSleep.add(new PointValue(i + 1, 0));
                                Log.d(TAG, "DEEP");
                                sleepColor = Utils.adjustAlphaColor(sleepColor, 1.0f);
                                amountOfDeepSleepMinutes++;
                                break;
                            case 1: /* Light */
                                valuesLightSleep.add(new PointValue(i, 3));
                                valuesLightSleep.add(new PointValue(i + 1, 3));
                                valuesDeepSleep.add(new PointValue(i, 0));
                                valuesDeepSleep.add(new PointValue(i + 1, 0));
                                valuesRemSleep.add(new PointValue(i, 0));
                                valuesRemSleep.add(new PointValue(i + 1, 0));
                                valuesAwakeSleep.add(new PointValue(i, 0));
                                valuesAwakeSleep.add(new PointValue(i + 1, 0));
                                Log.d(TAG, "LIGHT");
                                sleepColor = Utils.adjustAlphaColor(sleepColor, 0.7f);
                                amountOfLightSleepMinutes++;
                                break;
                            case 3: /* REM */
                                valuesRemSleep.add(new PointValue(i, 2));
                                valuesRemSleep.add(new PointValue(i + 1, 2));
                                valuesLightSleep.add(new PointValue(i, 0));
                                valuesLightSleep.add(new PointValue(i + 1, 0));
                                valuesAwakeSleep.add(new PointValue(i, 0));
                                valuesAwakeSleep.add(new PointValue(i + 1, 0));
                                valuesDeepSleep.add(new PointValue(i, 0));
                                valuesDeepSleep.add(new PointValue(i + 1, 0));
                                Log.d(TAG, "REM");
                                sleepColor = Utils.adjustAlphaColor(sleepColor, 0.85f);
                                break;
                            case 0: /* Awake */
                                valuesAwakeSleep.add(new PointValue(i, 4));
                                valuesAwakeSleep.add(new PointValue(i + 1, 4));
                                valuesLightSleep.add(new PointValue(i, 0));
                                valuesLightSleep.add(new PointValue(i + 1, 0));
                                valuesRemSleep.add(new PointValue(i, 0));
                                valuesRemSleep.add(new PointValue(i + 1, 0));
                                valuesDeepSleep.add(new PointValue(i, 0));
                                valuesDeepSleep.add(new PointValue(i + 1, 0));
                                Log.d(TAG, "AWAKE");
                                sleepColor = Utils.adjustAlphaColor(sleepColor, 0.55f);
                                break;
                            default:
                                Log.e(TAG, "Wrong value applied on case switch for sleep values.");
                                break;
                        }

                        // Adds an X label at each minute whose timestamp is a whole multiple of
                        // 3600 seconds.
                        if(timestampsH.get(i) % 3600 == 0) {
                            axisValuesH.add(new AxisValue(i).setLabel(
                                    sdf.format(new Date(TimeUnit.SECONDS.toMillis(timestampsH.get(i))))));
                        }
                    }
                }

                Line lineDeep = new Line(valuesDeepSleep);
                lineDeep.setColor(sleepColor);
                // All four lines share one color, so the fill alpha (220 deep down to 100 awake)
                // is what sets the stages apart.
                lineDeep.setFilled(true).setAreaTransparency(220);
                lineDeep.setHasPoints(false);
                linesList.add(lineDeep);

                Line lineRem = new Line(valuesRemSleep);
                lineRem.setColor(sleepColor);
                lineRem.setFilled(true).setAreaTransparency(180);
                lineRem.setHasPoints(false);
                linesList.add(lineRem);

                Line lineLight = new Line(valuesLightSleep);
                lineLight.setColor(sleepColor);
                lineLight.setFilled(true).setAreaTransparency(140);
                lineLight.setHasPoints(false);
                linesList.add(lineLight);

                Line lineAwake = new Line(valuesAwakeSleep);
                lineAwake.setColor(sleepColor);
                lineAwake.setFilled(true).setAreaTransparency(100);
                lineAwake.setHasPoints(false);
                linesList.add(lineAwake);

                // Only deep and light minutes are counted; REM, awake and N/A minutes enter
                // neither total.
                todayTotal = amountOfDeepSleepMinutes;
                yesterdayTotal = amountOfLightSleepMinutes;

                final LineChartData data = new LineChartData(linesList);

                // Fixed Y labels whose values match the levels assigned in the loop above.
                sleepValuesSPH.add(new AxisValue(0).setLabel("N/A"));
                sleepValuesSPH.add(new AxisValue(1).setLabel("Deep"));
                sleepValuesSPH.add(new AxisValue(2).setLabel("REM"));
                sleepValuesSPH.add(new AxisValue(3).setLabel("Light"));
                sleepValuesSPH.add(new AxisValue(4).setLabel("Awake"));

                Axis axisXH = new Axis(axisValuesH).
                        setTextColor(getResources().getColor(R.color.health_val)).setHasSeparationLine(false);
                Axis axisYH = new Axis(sleepValuesSPH).setHasLines(true).setName(" ").
                        setTextColor(getResources().getColor(R.color.line_color)).setHasSeparationLine(false);

                data.setAxisXBottom(axisXH);
                data.setAxisYLeft(axisYH);

                lineChartH.setLineChartData(data);

                /* Adjust Maximum Viewport */
                final Viewport currentViewport = new Viewport(lineChartH.getMaximumViewport());
                // Top sits just above the awake level 4 so that band isn't clipped.
                currentViewport.top = 4.4f;
                lineChartH.setMaximumViewport(currentViewport);
                lineChartH.setCurrentViewport(currentViewport);
                break;

            case 4: // burned calories
            case 1: // steps
                LineChartView lineChart = (LineChartView) findViewById(R.id.lineChartHealth);
                // The adapter's total is shown as the second value; the first comes from summing
                // the viewed day's slots below.
                yesterdayTotal = mDBAdapter.getTotal(sensor);
                lineChart.setVisibility(View.VISIBLE);
                lineChart.setZoomEnabled(false);

                List<Line> lines = new ArrayList<Line>();



                List<PointValue> values2 = new ArrayList<>();

                List<AxisValue> axisValues2 = new ArrayList<>();

                ArrayList<ArrayList<Integer>> result2 = mDBAdapter.getChartData(sensor, dayNumberToViewFromToday);
                ArrayList<Integer> timestamps2 = result2.get(0);
                ArrayList<Integer> slotValues = result2.get(1);

                int max2 = 0;
                int total = 0;
                int last = 0;
                // Reads 96 slots, so both lists must hold at least 96 entries.
                for(int i = 0; i < 24 * 4; i++) {
                    int value = slotValues.get(i);
                    // Two points per slot at the same x, first at the previous value then at the
                    // new one, make a vertical jump. Slots 0, 5, 3 give
                    // (0,0),(0,0),(1,0),(1,5),(2,5),(2,3); total 8, max 5.
                    values2.add(new PointValue(i, last)); // Start from previous value...
                    values2.add(new PointValue(i, value)); // And then draw with the value Y
                    total += value;
                    if(timestamps2.get(i) % 3600 == 0) {
                        axisValues2.add(new AxisValue(i).setLabel(
                                sdf.format(new Date(TimeUnit.SECONDS.toMillis(timestamps2.get(i))))));
                    }
                    if( max2 < value) {
                        max2 = value;
                    }
                    last = value;
                }
                todayTotal = total;

                Line line = new Line(values2);
                line.setColor(getResources().getColor(R.color.line_color));
                line.setStrokeWidth(1);
                line.setFilled(true).setAreaTransparency(255);
                line.setHasPoints(false);
                lines.add(line);

                final LineChartData lineData = new LineChartData(lines);

                Axis axisX2 = new Axis(axisValues2).
                        setTextColor(getResources().getColor(R.color.health_val)).setHasSeparationLine(false);
                Axis axisY2 = new Axis().setHasLines(true).
                        setTextColor(getResources().getColor(R.color.health_val)).setHasSeparationLine(false);

                lineData.setAxisXBottom(axisX2);
                lineData.setAxisYLeft(axisY2);

                lineChart.setLineChartData(lineData);

                /* Adjust Maximum Viewport */
                final Viewport temp = new Viewport(lineChart.getMaximumViewport());
                // One unit of headroom above the peak, but never below 10: a peak of 5 gives top
                // 6, raised to 10.
                temp.top = max2 + 1;
                if(temp.top < 10)
                    temp.top = 10;
                lineChart.setMaximumViewport(temp);
                lineChart.setCurrentViewport(temp);

                break;
        }

        TextView firstValueTextView = (TextView) findViewById(R.id.firstValueTextView);
        TextView secondValueTextView = (TextView) findViewById(R.id.secondValueTextView);

        if(firstValueTextView != null && secondValueTextView != null) {
            // Sleep totals are minutes and go through the hours-and-minutes formatter; heart rate
            // shows "N/A" while max is still 0 or min is still the MAX_VALUE sentinel.
            if(sensor == 3) {
                firstValueTextView.setText(Utils.formatHoursAndMinutes(todayTotal));
                secondValueTextView.setText(Utils.formatHoursAndMinutes(yesterdayTotal));
            } else if (sensor == 2) {
                firstValueTextView.setText(todayTotal == 0 ? "N/A" : String.valueOf(todayTotal));
                secondValueTextView.setText(yesterdayTotal == Integer.MAX_VALUE ? "N/A" : String.valueOf(yesterdayTotal));
            } else {
                firstValueTextView.setText(String.valueOf(todayTotal));
                secondValueTextView.setText(String.valueOf(yesterdayTotal));
            }
        }
    }

    /**
     * May run before the menu exists, since a state broadcast can arrive first;
     * onCreateOptionsMenu calls it again to apply the stored state.
     */
    private void updateStartStopButtonTitle() {
        if(startStopButton != null) {
            startStopButton.setTitle(sensorStarted ? R.string.menu_stop : R.string.menu_start);
            startStopButton.setEnabled(!waitForSensorState);
        }
    }

    /**
     * Previous moves one day further back, up to 14; next moves toward today, down to 0.
     * Out-of-range presses only show a toast and leave the chart alone. After the switch, the
     * period label is overwritten with today minus dayViewNumber days, replacing the today date
     * createChart wrote.
     */
    private View.OnClickListener onButtonClickHandler = new View.OnClickListener() {
        public void onClick(View v) {
            Calendar viewWindowStartDayCalendar = Calendar.getInstance();
            TextView txtBarChartTimePeriod = (TextView) findViewById(R.id.chartTimePeriodTextView);
            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM");

            switch( v.getId() ) {
                case R.id.previousButton:
                    if(dayViewNumber + 1 <= 14) {
                        dayViewNumber++;
                        createChart(dayViewNumber);
                    } else {
                        Toast.makeText(HealthItemDetailsActivity.this,"You can't look back past 14 days",Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.nextButton:
                    if(dayViewNumber - 1 >= 0) {
                        dayViewNumber--;
                        createChart(dayViewNumber);
                    } else {
                        Toast.makeText(HealthItemDetailsActivity.this,"You can't look into future days",Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            // Calendar is lenient by default, so a day-of-year of 0 or less rolls back into the
            // previous year.
            viewWindowStartDayCalendar.set(Calendar.DAY_OF_YEAR, viewWindowStartDayCalendar.get(Calendar.DAY_OF_YEAR) - dayViewNumber);
            txtBarChartTimePeriod.setText(sdf.format(viewWindowStartDayCalendar.getTime()));
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Views inflated by this activity go through the Iconics library's context wrapper.
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        // Releases the three receivers registered in onCreate so they no longer reach a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(healthReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(historyDataUpdate);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;
            case R.id.startStopButton:
                // Disables the item until a state broadcast for this sensor arrives, so repeated
                // taps can't send commands before the state is known.
                waitForSensorState = true;
                item.setEnabled(false);
                // Sends the opposite of the last reported state, then asks for the state again so
                // the reply re-enables the item.
                if(sensorStarted) {
                    application.bluetoothManager.sendStopHCSSensor(sensor);
                } else {
                    application.bluetoothManager.sendStartHCSSensor(sensor);
                }
                application.bluetoothManager.sendGetSensorState(sensor);
                break;
        }
        // super is called for every item, including home and start/stop.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.health_item_details, menu);
        // Kept so state broadcasts can update the title and enabled flag later.
        startStopButton = menu.findItem(R.id.startStopButton);
        updateStartStopButtonTitle();
        return true;
    }
}
