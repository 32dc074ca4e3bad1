package com.evtelio.bike.guide_page;

import com.evtelio.bike.base.EvtelioApplication;
import com.evtelio.bike.manager.PrefsStore;

/**
 * Records the user's way through the guide: each step taken adds one to "count" in the app's
 * preferences, which StartActivity sets back to 0 whenever the app's version changes. A count
 * above 0 means the guide of this version has been gone through.
 */
public class TrackingHelper {

    public static void onGuideStep() {
        PrefsStore preferences = new PrefsStore(EvtelioApplication.getInstance(), "com.evtelio.bike_preferences");
        preferences.putInt("count", preferences.getInt("count", 0) + 1);
    }
}
