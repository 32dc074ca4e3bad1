// Stand-in for the phone that hosts the app: Robolectric plays Android, and this class plays the
// parts of the system that Robolectric leaves to its caller. It starts the stub backend on
// loopback and points the app at it, launches activities from intents as the activity manager
// would, delivers results to the activity that asked for them, finishes what the app finishes, and
// lets the main looper run while the app's background threads talk to the server.
package com.evtelio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.evtelio.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
    /** Every activity shown, in order. */
    public final List<Activity> shown = new ArrayList<>();
    /** Where set, each screen is saved here as it closes, and the top one by saveScreens. */
    public File screens;

    public AppHost() {
        server();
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

    public Activity top() {
        return live.isEmpty() ? null : live.get(live.size() - 1).get();
    }

    /** Runs the main looper for the given simulated time, handling what the app starts and finishes. */
    public void settle(long millis) {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            step();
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
