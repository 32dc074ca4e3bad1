// Stand-in for the phone that hosts the app: Robolectric plays Android, and this class plays the
// parts of the system that Robolectric leaves to its caller. It starts the stub backend on
// loopback and points the app at it, launches activities from intents as the activity manager
// would, delivers results to the activity that asked for them, finishes what the app finishes, and
// lets the main looper run while the app's background threads talk to the server.
package com.evtelio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.amap.api.navi.AMapNavi;
import com.evtelio.bike.bluetooth.BluetoothManager;
import com.evtelio.bike.manager.ActivityHelper;
import com.evtelio.bike.pojo.AppParams;
import com.evtelio.bike.network.TaskExecutor;
import com.evtelio.bike.util.VoiceBroadcaster;
import com.evtelio.bike.util.nav.NavController;
import com.evtelio.bike.util.nav.NavLocationManager;
import com.evtelio.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

public class AppHost {
    private static StubServer server;

    /** The stub backend, started once per JVM: the app reads its address once, from evtelio.server. */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("evtelio.server", server.baseUrl());
            System.setProperty("evtelio.geocode", server.baseUrl());
        }
        return server;
    }

    private final List<ActivityController<? extends Activity>> live = new ArrayList<>();
    private final List<Intent> launchIntents = new ArrayList<>();
    private final List<Activity> callers = new ArrayList<>();
    private final List<Intent> implicitIntents = new ArrayList<>();
    private final List<Activity> implicitCallers = new ArrayList<>();
    /** Every implicit intent the app started (camera, installer, ...), which no activity of this app handles. */
    public final List<Intent> implicit = new ArrayList<>();
    /** Every activity shown, in order. */
    public final List<Activity> shown = new ArrayList<>();
    /** Where set, each screen is saved here as it closes, and the top one by saveScreens. */
    public File screens;

    public AppHost() {
        // Each start meets a backend that answers and offers no newer app, whatever an earlier test set.
        server().setAnswering(true);
        server().setLatestApp(null, null, false);
        // A new start is a new process: the singletons that hold a context or a phone service
        // would otherwise keep those of an earlier test in this JVM, and so would AppParams.
        for (Class<?> c : new Class<?>[]{BluetoothManager.class, ActivityHelper.class, NavController.class,
                NavLocationManager.class, AMapNavi.class, VoiceBroadcaster.class}) {
            try {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        AppParams.getInstance().release();
        // Frames come as the phone's clock runs (every 15 ms of settle), not by themselves: a view
        // that asks for layout on every frame must not keep the looper from ever going idle.
        ShadowChoreographer.setPaused(true);
    }

    /** The launcher intent of the manifest, as the home screen starts the app. */
    public Activity startApp() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return launch(intent, null);
    }

    @SuppressWarnings("unchecked")
    public Activity launch(Intent intent, Activity caller) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            if (!live.isEmpty()) {
                live.get(live.size() - 1).pause();
            }
            live.add(controller);
            launchIntents.add(intent);
            callers.add(caller);
            controller.setup();
            shown.add(controller.get());
            if (screens != null) {
                System.out.println("AppHost: shown " + type.getName());
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Turns the phone: the top screen is destroyed and built again from its saved state. */
    public Activity rotate() {
        ActivityController<? extends Activity> old = live.get(live.size() - 1);
        Bundle state = new Bundle();
        old.pause().stop().saveInstanceState(state).destroy();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(old.get().getClass(), old.getIntent());
        live.set(live.size() - 1, controller);
        controller.setup(state);
        shown.add(controller.get());
        settle(20);
        return controller.get();
    }

    public Activity top() {
        return live.isEmpty() ? null : live.get(live.size() - 1).get();
    }

    /** Runs the main looper for the given simulated time, handling what the app starts and finishes. */
    public void settle(long millis) {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(2);
                awaitRequests();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            step();
        }
    }

    /**
     * Waits, in real time and at most 20 s, until the app's request pool and AsyncTask's pool have
     * nothing running or queued, so that the simulated clock does not run ahead of a slow machine.
     */
    private static void awaitRequests() throws InterruptedException {
        ThreadPoolExecutor pool;
        try {
            Field field = TaskExecutor.class.getDeclaredField("executor");
            field.setAccessible(true);
            pool = (ThreadPoolExecutor) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 2000 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()); i++) {
            Thread.sleep(10);
        }
    }

    /** Runs until the top activity is of the given type, or the time is up; returns the top one. */
    public <T extends Activity> T waitFor(Class<T> type, long millis) {
        for (long t = 0; t < millis && !type.isInstance(top()); t += 20) {
            settle(20);
        }
        return type.cast(top());
    }

    private void step() {
        Activity top = top();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                System.out.println("AppHost: no activity of this app handles " + next);
                implicit.add(next);
                implicitIntents.add(next);
                implicitCallers.add(top);
                continue;
            }
            launch(next, top);
        }
        for (int i = live.size() - 1; i >= 0; i--) {
            Activity activity = live.get(i).get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                ActivityController<? extends Activity> controller = live.remove(i);
                Intent launchIntent = launchIntents.remove(i);
                Activity caller = callers.remove(i);
                if (!activity.isDestroyed()) {
                    saveScreen(activity);
                    controller.pause().stop().destroy();
                }
                if (caller != null && !caller.isDestroyed()) {
                    shadowOf(caller).receiveResult(launchIntent, shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                }
                if (i == live.size() && !live.isEmpty()) {
                    live.get(live.size() - 1).resume();
                }
            }
        }
    }

    /**
     * Answers the oldest implicit intent still waiting (camera, gallery, crop) as the phone's app
     * for it would: writes picture, when given, to the file the intent's MediaStore.EXTRA_OUTPUT
     * names, and hands resultCode and data back to the activity that asked. Returns that intent.
     */
    public Intent answerImplicit(int resultCode, Intent data, byte[] picture) {
        Intent request = implicitIntents.remove(0);
        Activity caller = implicitCallers.remove(0);
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (picture != null && output != null) {
            File file = new File(output.getPath());
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(picture);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(caller).receiveResult(request, resultCode, data);
        settle(20);
        return request;
    }

    /**
     * Answers the top screen's last permission request as the phone's permission dialog would: the
     * dialog covers the screen, the user grants or refuses, the answer is handed over, and the
     * screen comes back.
     */
    public void answerPermissions(boolean grant) {
        ActivityController<? extends Activity> controller = live.get(live.size() - 1);
        Activity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (grant) {
                shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
            } else {
                shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions[i]);
            }
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        controller.pause();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume();
        settle(20);
    }

    /** Saves the screen of every activity still open. */
    public void saveScreens() {
        for (ActivityController<? extends Activity> controller : live) {
            saveScreen(controller.get());
        }
    }

    private void saveScreen(Activity activity) {
        if (screens == null) {
            return;
        }
        File png = new File(screens, shown.indexOf(activity) + 1 + "-" + activity.getClass().getSimpleName() + ".png");
        try {
            screenshot(activity, png);
            System.out.println("AppHost: saved " + png);
        } catch (Exception e) {
            System.out.println("AppHost: could not save " + png + ": " + e);
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
