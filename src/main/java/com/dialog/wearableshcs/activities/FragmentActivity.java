/*
 * Hosts a navigation drawer whose entries are built from the feature bitmask in
 * application.features, and one container whose fragment is swapped when an entry is clicked.
 * createNavDrawer records each entry's 1-based drawer position in the menu* fields.
 * getFragmentItem and changeFragment match positions against those fields, so the drawer must be
 * built before either is used. The local broadcast "ConnectionState" closes the activity on
 * disconnect, and "FeaturesSet" rebuilds the drawer and shows position 1, deferring the switch
 * while the activity is stopped. A main-thread timer pushes data to Google Fit every minute until
 * onDestroy, which also disconnects GATT and resets the application state.
 */
package com.dialog.wearableshcs.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;

import butterknife.ButterKnife;

import com.dialog.wearableshcs.R;
import com.dialog.wearableshcs.WearablesApplication;
import com.dialog.wearableshcs.fragments.DisclaimerFragment;
import com.dialog.wearableshcs.fragments.GeneralSettingsFragment;
import com.dialog.wearableshcs.fragments.GestureFragment;
import com.dialog.wearableshcs.fragments.HCSSettingsFragment;
import com.dialog.wearableshcs.fragments.InfoFragment;
import com.dialog.wearableshcs.fragments.NfcFragment;
import com.dialog.wearableshcs.fragments.SensorFragment;
import com.dialog.wearableshcs.global.GoogleFitHelper;
import com.dialog.wearableshcs.global.Utils;
import com.dialog.wearableshcs.global.WearablesLogger;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.Arrays;

public class FragmentActivity extends WearablesActivity {
    public static final String TAG = "FragmentActivity";
    private Drawer drawer;

    /**
     * Drawer position of the fragment last passed to changeFragment; -1 before the first switch,
     * so no section counts as being left.
     */
    private int previousFragmentID = -1;

    /**
     * 1-based drawer positions written by createNavDrawer; a field whose section is absent keeps
     * its earlier value, 0 at first.
     */
    private int menuDashboard;
    private int menuNfc;
    private int menuGestures;
    private int menuHealthSettings;
    private int menuInfo;
    private int menuDisclaimer;
    private int menuGeneralSettings;

    /**
     * Both are registered with LocalBroadcastManager in initialize and unregistered in onDestroy.
     */
    private BroadcastReceiver connectionStateReceiver;
    private BroadcastReceiver featureReceiver;

    private WearablesApplication application;
    private Toolbar toolbar;
    /**
     * Sticky footer item, created once together with the drawer; the click listener treats
     * position -1 as this button.
     */
    private SecondaryDrawerItem disconnectButton;

    /**
     * Set between onStop and onStart; while it is set, the features receiver records
     * pendingFragmentCommit instead of committing, because committing a FragmentTransaction after
     * the activity state is saved throws IllegalStateException.
     */
    private boolean fragmentCommitDisabled = false;
    private boolean pendingFragmentCommit = false;
    /**
     * Created lazily by getFragmentItem and cached here, so each drawer section reuses one
     * instance across switches.
     */
    private GestureFragment gestureFragment;
    private SensorFragment sensorFragment;

    private NfcFragment nfcFragment;

    private HCSSettingsFragment hcsSettingsFragment;
    private GeneralSettingsFragment generalSettingsFragment;
    private InfoFragment infoFragment;
    private DisclaimerFragment disclaimerFragment;

    private Handler mHandler;
    private Runnable googleFitUpdateTimer;
    /**
     * Milliseconds between Google Fit uploads; 60000 ms is one minute.
     */
    private final static int GOOGLE_FIT_UPDATE_DELAY = 60000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");

        initialize();
    }

    private void initialize() {

        setContentView(R.layout.activity_sensor);

        application = (WearablesApplication) getApplication();
        application.logger = WearablesLogger.getLogger(MainActivity.class);

        ButterKnife.inject(this);

        // Register Google Fit update timer
        mHandler = new Handler();
        // Reposts itself after each upload, so uploads repeat every GOOGLE_FIT_UPDATE_DELAY until
        // onDestroy removes it; the first run comes one full delay after creation, not at once.
        googleFitUpdateTimer = new Runnable() {

            @Override
            public void run() {

                GoogleFitHelper.getInstance().sendAllData();
                mHandler.postDelayed(this, GOOGLE_FIT_UPDATE_DELAY);
            }
        };
        mHandler.postDelayed(googleFitUpdateTimer, GOOGLE_FIT_UPDATE_DELAY);

        toolbar = (Toolbar) findViewById(R.id.sensor_toolbar);

        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);
            toolbar.setTitle(R.string.app_name);
            toolbar.setSubtitle(R.string.drawer_health_sensors);
        }

        connectionStateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing "state" extra defaults to STATE_DISCONNECTED, so such a broadcast also
                // closes the activity; connected and transitional states are ignored.
                int connectionState = intent.getIntExtra("state", BluetoothProfile.STATE_DISCONNECTED);
                switch (connectionState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        };

        // Fired when device features arrive: rebuilds the drawer for the new bitmask and shows
        // drawer position 1, or leaves that switch to onStart while the activity is stopped.
        featureReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                /* Recreate nav drawer */
                createNavDrawer();

                /* Initialize fragments */
                if (!fragmentCommitDisabled)
                    changeFragment(getFragmentItem(1), 1);
                else
                    pendingFragmentCommit = true;
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(connectionStateReceiver,
                new IntentFilter("ConnectionState"));
        LocalBroadcastManager.getInstance(this).registerReceiver(featureReceiver,
                new IntentFilter("FeaturesSet"));

        // Clears every value in the default shared preferences each time the activity is created,
        // so no setting carries over from an earlier session. A position-1 fragment is shown here
        // only when features are already non-zero; otherwise the FeaturesSet receiver shows it
        // later.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FragmentActivity.this);
        prefs.edit().clear().apply();

        /* Create navigation drawer */
        createNavDrawer();

        /* Initialize fragments */
        if (application.features != 0)
            changeFragment(getFragmentItem(1), 1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Cleared first so the replayed changeFragment below runs with commits allowed again.
        fragmentCommitDisabled = false;

        /* Commit last fragment transaction */
        if (pendingFragmentCommit) {
            // Replays the switch a FeaturesSet broadcast asked for while stopped; one flag
            // suffices because every such request targets position 1.
            pendingFragmentCommit = false;
            changeFragment(getFragmentItem(1), 1);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // From here until onStart, FeaturesSet broadcasts defer their fragment switch.
        fragmentCommitDisabled = true;
    }

    /**
     * Get fragment based on position from Navigation Drawer
     *
     * @param position drawer position
     * @return Fragment
     */
    public Fragment getFragmentItem(int position) {

        Fragment targetFragment;

        // Positions are compared in this order, so if two menu fields hold the same value the
        // earlier branch wins. Example: with health sensors and gestures, position 2 matches
        // menuGestures and returns the cached GestureFragment.
        if (position == menuDashboard) {
            if (sensorFragment == null)
                sensorFragment = new SensorFragment();
            targetFragment = sensorFragment;
        } else if (position == menuGestures) {
            if (gestureFragment == null)
                gestureFragment = new GestureFragment();
            targetFragment = gestureFragment;
        } else if (position == menuNfc) {
            if (nfcFragment == null)
                nfcFragment = new NfcFragment();
            targetFragment = nfcFragment;
        }
        else if (position == menuGeneralSettings) {
            if (generalSettingsFragment == null)
                generalSettingsFragment = new GeneralSettingsFragment();
            targetFragment = generalSettingsFragment;
        } else if (position == menuHealthSettings) {
            if (hcsSettingsFragment == null)
                hcsSettingsFragment = new HCSSettingsFragment();
            targetFragment = hcsSettingsFragment;
        } else if (position == menuInfo) {
            if (infoFragment == null)
                infoFragment = new InfoFragment();
            targetFragment = infoFragment;
        } else if (position == menuDisclaimer) {
            if (disclaimerFragment == null)
                disclaimerFragment = new DisclaimerFragment();
            targetFragment = disclaimerFragment;
        } else {
            // A position matching no section, such as a divider, gets a new empty Fragment each
            // time, which leaves the container blank.
            targetFragment = new Fragment();
        }

        return targetFragment;
    }

    /**
     * Create Navigation drawer
     */
    private void createNavDrawer() {

        // While features are still 0 the array stays empty, leaving only the header and the
        // disconnect footer.
        IDrawerItem[] drawerItems = new IDrawerItem[0];

        if (application.features != 0) {
            // Five entries are always present: two dividers, general settings, information and
            // disclaimer. Health sensors add the dashboard and health settings entries, and the
            // gesture flag adds one. Example: both present gives 5 + 2 + 1 = 8 slots.
            int menu = 5;

            if (Utils.hasHealthSensors(application.features))
                menu += 2;

            /* Gestures feature flag */
            if (Utils.isFeatureEnabled(application.features, (byte) 16))
                menu += 1;

            drawerItems = new IDrawerItem[menu];
            // Reused as the fill index; each position field is stored after the increment, so it
            // equals array index + 1. Example with both present: dashboard 1, gestures 2, divider
            // 3, general settings 4, health settings 5, divider 6, information 7, disclaimer 8.
            menu = 0;

            if (Utils.hasHealthSensors(application.features)) {
                drawerItems[menu] = new PrimaryDrawerItem().withName(R.string.drawer_health_sensors)
                        .withIcon(GoogleMaterial.Icon.gmd_watch);
                menu += 1;
                menuDashboard = menu;
            }

            if (Utils.isFeatureEnabled(application.features, (byte) 16)) {
                drawerItems[menu] = new PrimaryDrawerItem().withName(R.string.drawer_gestures)
                        .withIcon(GoogleMaterial.Icon.gmd_gesture);

                menu += 1;
                menuGestures = menu;
            }

            drawerItems[menu] = new DividerDrawerItem();
            menu += 1;

            drawerItems[menu] = new PrimaryDrawerItem().withName(R.string.drawer_general_settings)
                    .withIcon(GoogleMaterial.Icon.gmd_settings);
            menu += 1;
            menuGeneralSettings = menu;

            if (Utils.hasHealthSensors(application.features)) {
                drawerItems[menu] = new PrimaryDrawerItem().withName(R.string.drawer_health_settings)
                        .withIcon(GoogleMaterial.Icon.gmd_favorite);
                menu += 1;
                menuHealthSettings = menu;
            }

            drawerItems[menu] = new DividerDrawerItem();
            menu += 1;

            drawerItems[menu] = new PrimaryDrawerItem().withName(R.string.drawer_information)
                    .withIcon(R.drawable.cic_info).withSelectedIcon(R.drawable.cic_info_selected);
            menu += 1;
            menuInfo = menu;

            drawerItems[menu] = new PrimaryDrawerItem().withName(R.string.drawer_disclaimer)
                    .withIcon(R.drawable.cic_disclaimer).withSelectedIcon(R.drawable.cic_disclaimer_selected);
            // The last entry has no increment after it, hence menu + 1 to keep the 1-based
            // numbering; at this point the array is exactly full.
            menuDisclaimer = menu + 1;
        }

        // Drawer, header, footer and click listener are built only once; later calls replace just
        // the main items, and the existing listener compares against the menu* fields as rewritten
        // above.
        if (drawer == null) {
            disconnectButton = new SecondaryDrawerItem() {
                @Override
                public void onPostBindView(IDrawerItem drawerItem, View view) {
                    super.onPostBindView(drawerItem, view);
                    // Applied on every bind, so the footer keeps its button colour whenever its
                    // view is recreated.
                    view.setBackgroundColor(getResources().getColor(R.color.button_color));
                }

                @Override
                @LayoutRes
                public int getLayoutRes() {
                    return R.layout.disconnect_drawer_button;
                }
            }.withTextColor(ContextCompat.getColor(this, android.R.color.white))
                    .withName(R.string.drawer_disconnect).withIdentifier(300);
            disconnectButton.withEnabled(true);

            AccountHeader drawerHeader = new AccountHeaderBuilder()
                    .withActivity(this)
                    .withHeaderBackground(R.color.navigation_bar_background)
                    .addProfiles(new ProfileDrawerItem().withName(getString(R.string.app_name))
                            .withEmail(getString(R.string.dialog_semiconductor)))
                    .withProfileImagesClickable(false)
                    .withProfileImagesVisible(false)
                    .withSelectionListEnabledForSingleProfile(false)
                    .withTextColor(getResources().getColor(android.R.color.white))
                    .build();

            drawer = new DrawerBuilder()
                    .withActivity(this)
                    .withAccountHeader(drawerHeader)
                    .withToolbar(toolbar)
                    .addDrawerItems(drawerItems)
                    .addStickyDrawerItems(disconnectButton)
                    .withStickyFooterShadow(false)
                    .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {

                        @Override
                        public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                            Log.d(TAG, "Menu position: " + String.valueOf(position));

                            // Sets the toolbar subtitle to the chosen section's name; a position
                            // matching no field, such as a divider, keeps the previous subtitle.
                            if (position == menuDashboard)
                                toolbar.setSubtitle(R.string.drawer_health_sensors);
                            else if (position == menuGestures)
                                toolbar.setSubtitle(R.string.drawer_gestures);
                            else if (position == menuNfc)
                                toolbar.setSubtitle(R.string.drawer_nfc_payments);
                            else if (position == menuGeneralSettings)
                                toolbar.setSubtitle(R.string.drawer_general_settings);
                            else if (position == menuHealthSettings)
                                toolbar.setSubtitle(R.string.drawer_health_settings);
                            else if (position == menuInfo)
                                toolbar.setSubtitle(R.string.drawer_information);
                            else if (position == menuDisclaimer)
                                toolbar.setSubtitle(R.string.drawer_disclaimer);

                            /* Disconnect button */
                            if (position == -1) {
                                // Finishing leads to onDestroy, which disconnects GATT and resets
                                // the application state.
                                finish();
                            } else {
                                changeFragment(getFragmentItem(position), position);
                            }

                            // Returns false, so the click is not marked as consumed and the
                            // library's own handling still runs.
                            return false;
                        }
                    })
                    .build();

        } else {
            drawer.setItems(Arrays.asList(drawerItems));
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            // Shows the drawer toggle icon in the toolbar in place of an up arrow.
            drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();

        // Unregistering comes before the teardown below, so a late broadcast cannot call finish or
        // rebuild the drawer on a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionStateReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(featureReceiver);

        if (application.bluetoothGatt != null)
            application.bluetoothGatt.disconnect();

        // Stops the repeating upload, then sends one final batch so data gathered since the last
        // tick is still uploaded; resetToDefaults runs only after that.
        mHandler.removeCallbacks(googleFitUpdateTimer);
        GoogleFitHelper.getInstance().sendAllData();
        application.resetToDefaults();
    }

    @Override
    public void onBackPressed() {

        /* Close drawer */
        if (drawer != null && drawer.isDrawerOpen()) {
            // Back first closes an open drawer; only a press with the drawer closed runs the
            // deactivation sequence, stops the service and finishes the activity.
            drawer.closeDrawer();
        }
        /*Close application*/
        else {
            application.bluetoothManager.startDeactivationSequence(this);
            stopService();
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only on a portrait or landscape change, and only while drawer position 1 is selected,
        // the fragment at position 1 is cast to SensorFragment and told to refresh its sensors.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ||
                newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            if (drawer != null) {

                if (drawer.getCurrentSelectedPosition() == 1) {
                    Log.d(TAG, "FragmentActivity - onConfigurationChanged. Calling refreshSensors.");
                    SensorFragment fragment = (SensorFragment) getFragmentItem(1);
                    fragment.refreshSensors();
                }
            }
        }
    }

    /**
     * Shows the given fragment and updates the state of the previous and new one.
     *
     * @param newFragment fragment to show
     * @param newFragmentID drawer position of the fragment
     */
    public void changeFragment(Fragment newFragment, int newFragmentID) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // replace removes whatever fragment the container held and adds the new one; commit
        // schedules the transaction, so the status and refresh calls below run before it executes.
        transaction.replace(R.id.fragment_container, newFragment);
        transaction.commit();

        // The off step runs before the on step, so re-selecting health settings, with previous and
        // new both equal to menuHealthSettings, ends with status true.
        if (previousFragmentID == menuHealthSettings) {
            HCSSettingsFragment fragment = (HCSSettingsFragment) getFragmentItem(menuHealthSettings);
            fragment.setStatus(false);
        }

        if (newFragmentID == menuHealthSettings) {
            HCSSettingsFragment fragment = (HCSSettingsFragment) getFragmentItem(menuHealthSettings);
            fragment.setStatus(true);
        } else if (newFragmentID == menuDashboard) {
            // Each switch to the dashboard or the gestures screen asks that fragment to refresh
            // its sensors.
            Log.d(TAG, "FragmentActivity - changeFragment on menuDashboard. Calling refreshSensors.");
            SensorFragment fragment = (SensorFragment) getFragmentItem(menuDashboard);
            fragment.refreshSensors();
        } else if (newFragmentID == menuGestures) {
            Log.d(TAG, "FragmentActivity - changeFragment on menuGestures. Calling refreshSensors.");
            GestureFragment fragment = (GestureFragment) getFragmentItem(menuGestures);
            fragment.refreshSensors();
        }

        // Recorded so the next call knows which section it is leaving.
        previousFragmentID = newFragmentID;
    }
}
