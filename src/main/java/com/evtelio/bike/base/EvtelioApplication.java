package com.evtelio.bike.base;

import android.app.Activity;
import android.app.Application;

import com.evtelio.bike.database.DatabaseManager;
import com.evtelio.bike.util.nav.NavController;
import com.evtelio.bike.util.nav.NavLocationManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The application object. It keeps the list of open activities (BaseActivity adds and removes
 * itself), the database manager and the navigation singletons, which are only built on first use.
 */
public class EvtelioApplication extends Application {

    private static EvtelioApplication instance;

    private final List<Activity> activities = new ArrayList<Activity>();

    public DatabaseManager dataManager;

    public static EvtelioApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        dataManager = DatabaseManager.getInstance(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    void addActivity(Activity activity) {
        synchronized (activities) {
            activities.add(activity);
        }
    }

    void removeActivity(Activity activity) {
        synchronized (activities) {
            activities.remove(activity);
        }
    }

    public boolean containsActivity(Activity activity) {
        synchronized (activities) {
            return activities.contains(activity);
        }
    }

    /**
     * Finishes every open activity. Each one removes itself from the list in its onDestroy.
     */
    public void finishAllActivities() {
        List<Activity> open;
        synchronized (activities) {
            open = new ArrayList<Activity>(activities);
        }
        for (Activity activity : open) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Closes every screen, then ends the process.
     */
    public void exit() {
        finishAllActivities();
        killApp();
    }

    public void killApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public NavController getNaviManager() {
        return NavController.getInstance(this);
    }

    public NavLocationManager getLocationManager() {
        return NavLocationManager.getInstance(this);
    }

    /**
     * True for a Chinese locale, where the default (AMap) map is used even when Google Play
     * services are present; other locales use the Google map.
     */
    public boolean preferDefaultMap() {
        Locale locale = getResources().getConfiguration().locale;
        return locale != null && Locale.CHINESE.getLanguage().equals(locale.getLanguage());
    }
}
