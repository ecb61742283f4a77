/*
 * Stand-in for Android's part under Robolectric, which records what the app starts and stops
 * without carrying it out: this host launches the app as a new process, runs the activities and
 * services it starts, closes those it finishes or stops, and idles the main looper in between.
 */
package com.dialog.wearableshcs.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.DrawableInflater;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dialog.wearableshcs.activities.MainActivity;
import com.dialog.wearableshcs.bluetooth.BluetoothManager;
import com.dialog.wearableshcs.global.Context;
import com.dialog.wearableshcs.global.GlobalDataProcessor;
import com.dialog.wearableshcs.global.GoogleFitHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class AndroidHost {

    private static final String SPINNER = "com.android.internal.graphics.drawable.AnimationScaleListDrawable";

    private final Application application = RuntimeEnvironment.getApplication();
    /** Open activities, the one in front first */
    private final LinkedList<ActivityController<? extends Activity>> activities = new LinkedList<ActivityController<? extends Activity>>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
    /** Intents for other apps, which are not here */
    public final List<Intent> otherApps = new ArrayList<Intent>();
    private int startId;

    /**
     * Starts the launcher activity in a new process: the app's singletons and the local
     * broadcast receivers start empty.
     */
    public MainActivity launch() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BluetoothManager.class, "instance", null);
        ReflectionHelpers.setStaticField(GlobalDataProcessor.class, "instance", null);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        Context.setContext(main.get());
        ReflectionHelpers.setStaticField(GoogleFitHelper.class, "ourInstance",
                ReflectionHelpers.callConstructor(GoogleFitHelper.class));
        // Framework drawables are inflated through the system class loader, which here holds a
        // copy of the framework apart from Robolectric's: the progress spinner's drawable class is
        // handed over from Robolectric's copy instead.
        Map<String, Object> drawables = ReflectionHelpers.getStaticField(DrawableInflater.class, "CONSTRUCTOR_MAP");
        try {
            drawables.put(SPINNER, Class.forName(SPINNER).getConstructor());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        activities.push(main.setup());
        run();
        return main.get();
    }

    public Activity front() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    /** Lets the given time pass, then runs what is due. */
    public void runFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        run();
    }

    /**
     * Runs what is due now until nothing is left. What the app starts or stops is carried out
     * after each message, as Android does while Bluetooth answers come and go.
     */
    public void run() {
        while (startServices() | stopServices() | startActivities() | closeActivities()
                || !shadowOf(Looper.getMainLooper()).isIdle()) {
            if (!shadowOf(Looper.getMainLooper()).isIdle())
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    private boolean startServices() {
        boolean any = false;
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; any = true) {
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            if (service == null) {
                service = Robolectric.buildService(serviceClass(intent), intent).create();
                services.put(intent.getComponent().getClassName(), service);
            }
            // Called directly: the controller would run the whole looper before returning
            service.get().onStartCommand(intent, 0, ++startId);
        }
        return any;
    }

    private boolean stopServices() {
        boolean any = false;
        for (Intent intent; (intent = shadowOf(application).getNextStoppedService()) != null; any = true) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null)
                service.destroy();
        }
        return any;
    }

    private boolean startActivities() {
        boolean any = false;
        for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; any = true) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(application.getPackageName())) {
                otherApps.add(intent);
                continue;
            }
            ActivityController<? extends Activity> previous = activities.peek();
            previous.pause();
            activities.push(Robolectric.buildActivity(activityClass(intent), intent).setup());
            previous.stop();
        }
        return any;
    }

    private boolean closeActivities() {
        boolean any = false;
        for (ActivityController<? extends Activity> activity : new ArrayList<ActivityController<? extends Activity>>(activities)) {
            if (!activity.get().isFinishing())
                continue;
            boolean inFront = activity == activities.peek();
            if (inFront)
                activity.pause().stop();
            activity.destroy();
            activities.remove(activity);
            if (inFront && !activities.isEmpty())
                activities.peek().restart().resume();
            any = true;
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        return (Class<? extends Activity>) loadClass(intent);
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Service> serviceClass(Intent intent) {
        return (Class<? extends Service>) loadClass(intent);
    }

    private Class<?> loadClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
