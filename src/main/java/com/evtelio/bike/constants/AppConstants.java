/*
 * Holds the app's shared constants: the log tag, request and result codes, intent extra and
 * preference keys, HTTP and error codes, and Handler message ids. Most are static final.
 * USE_TEST_SERVER, DEBUG_TOGGLE_FLAG and CURRENT_MODE are mutable statics. ApiUrls reads
 * USE_TEST_SERVER once, when that class first loads, to choose its default host.
 */
package com.evtelio.bike.constants;

public class AppConstants {

    public static final String LOG_TAG = "bikeApp";

    /**
     * A compile-time constant, so its value is copied into each class that reads it, and changing
     * it needs those classes rebuilt.
     */
    public static final boolean DEBUG_MODE = true;

    public static final int PERMISSION_REQUEST_CODE_LOCATION = 50001;
    public static final int PERMISSION_REQUEST_CODE_STORAGE = 50002;
    public static final int PERMISSION_REQUEST_CODE_CAMERA = 50003;

    /**
     * The request codes 3021 to 3025 are distinct, so a result handler can tell the photo, pick,
     * permission, camera and gallery flows apart.
     */
    public static final int REQUEST_CODE_PHOTO = 3021;
    public static final int REQUEST_CODE_PICK = 3022;
    public static final int REQUEST_CODE_PERMISSION = 3023;
    public static final int CAMERA_REQUEST_CODE = 3024;
    public static final int GALLERY_REQUEST_CODE = 3025;
    public static final int CROP_REQUEST_CODE = 68560;
    public static final int GALLERY_RESULT_CODE = 68561;

    public static final String TEMP_IMAGE_FILE_NAME = "temp_img.png";
    public static final String DATABASE_NAME = "evtelio.db";
    public static final String ASSETS_URI_PREFIX = "assets://";
    public static final String DRAWABLE_URI_PREFIX = "drawable://";
    /**
     * The four states take the values 1 to 4 although they are declared in the order 4, 1, 2, 3,
     * so the declaration order carries no meaning.
     */
    public static final int STATE_4 = 0x4;
    public static final int STATE_1 = 0x1;
    public static final int STATE_2 = 0x2;
    public static final int STATE_3 = 0x3;
    /**
     * Success statuses 200, 201 and 202, for comparison with a response code.
     */
    public static final int HTTP_OK = 200;
    public static final int HTTP_CREATED = 201;
    public static final int HTTP_ACCEPTED = 202;
    /**
     * The error codes run from 4000 to 4007 with one value each. BAD_REQUEST is 4000 although it
     * is listed after the others.
     */
    public static final int ERROR_CODE_INVALID_PARAM = 4001;
    public static final int ERROR_CODE_AUTH_FAILED = 4002;
    public static final int ERROR_CODE_NOT_FOUND = 4003;
    public static final int ERROR_CODE_SERVER = 4004;
    public static final int ERROR_CODE_BAD_REQUEST = 4000;
    public static final int ERROR_CODE_CONFLICT = 4005;
    public static final int ERROR_CODE_LIMIT = 4006;
    public static final int ERROR_CODE_EXPIRED = 4007;
    /**
     * Handler what values: START is 30000 and CONNECT is 30001, then UPDATE, STOP, SEND, RECEIVE
     * and RECONNECT take 30010 to 30014. Each value is distinct, so a single switch on msg.what
     * can tell them apart.
     */
    public static final int MESSAGE_WHAT_START = 30000;
    public static final String EXTRA_FROM_ACTIVITY = "fromActivity";
    public static final int MESSAGE_WHAT_UPDATE = 30010;
    public static final int MESSAGE_WHAT_STOP = 30011;
    public static final int MESSAGE_WHAT_RECONNECT = 30014;
    public static final int MESSAGE_WHAT_SEND = 30012;
    public static final int MESSAGE_WHAT_RECEIVE = 30013;
    public static final int MESSAGE_WHAT_CONNECT = 30001;
    public static final String EXTRA_ADDRESS_TYPE = "address_type";
    public static final String EXTRA_IS_SIGNOUT = "is_signout";

    // User
    public static final String PREFERENCES_NAME = "com.evtelio.bike_preferences";
    /**
     * Keys inside the preferences file named by PREFERENCES_NAME.
     */
    public static final String PREF_KEY_USERNAME = "username";
    public static final String PREF_KEY_PASSWORD = "password";
    public static final String PREF_KEY_IS_CONNECTED = "is_connected";
    public static final String PREF_KEY_AUTO_LOGIN = "is_auto_login";

    /**
     * A separate preferences file that holds the timestamp key on the next line.
     */
    public static final String TIMESTAMP_PREFERENCES_NAME = "times_tamp_preferences";
    public static final String PREF_KEY_TIMESTAMP = "timestamp";

    public static final String PREF_KEY_NEW_APP_VERSION = "new_app_version";
    public static final String PREF_KEY_NEW_FIRMWARE_VERSION = "new_firmware_version";

    /**
     * Default page size of 20 rows.
     */
    public static final int PAGE_SIZE_DEFAULT = 20;

    // Activity result codes
    public static final int REQUEST_CODE_BASE = 0x64;
    public static final int REQUEST_CODE_SETTINGS = 2002;
    /**
     * REQUEST_CODE_BASE is 0x64, which is 100 decimal, so SECOND and THIRD sit one and two steps
     * past it. SETTINGS at 2002 lies outside that run.
     */
    public static final int REQUEST_CODE_SECOND = 101;
    public static final int REQUEST_CODE_THIRD = 102;

    public static final int RESULT_CODE_BASE = 1000;
    /**
     * RESULT_CODE_ONE to THREE are BASE + 1 to BASE + 3, that is 1001 to 1003.
     */
    public static final int RESULT_CODE_ONE = 1001;
    public static final int RESULT_CODE_TWO = 1002;
    public static final int RESULT_CODE_THREE = 1003;

    /**
     * 0x456 is 1110 decimal, which lies outside the 1000 to 1003 range above.
     */
    public static final int RESULT_CODE_REFRESH = 0x456;

    // notification preferences
    public static final String NOTIFICATION_PREFERENCES_NAME = "notification_preferences";

    /**
     * Intent extra keys for the notification settings and for the fields of a single notification.
     */
    public static final String NOTIFICATION_ICON_EXTRA = "NOTIFICATION_ICON";

    public static final String EXTRA_SETTINGS_NOTIFICATION_ENABLED = "SETTINGS_NOTIFICATION_ENABLED";
    public static final String EXTRA_SETTINGS_SOUND_ENABLED = "SETTINGS_SOUND_ENABLED";
    public static final String EXTRA_SETTINGS_VIBRATE_ENABLED = "SETTINGS_VIBRATE_ENABLED";
    public static final String EXTRA_SETTINGS_TOAST_ENABLED = "SETTINGS_TOAST_ENABLED";
    public static final String EXTRA_NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String EXTRA_NOTIFICATION_API_KEY = "NOTIFICATION_API_KEY";
    public static final String EXTRA_NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
    public static final String EXTRA_NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
    public static final String EXTRA_NOTIFICATION_URI = "NOTIFICATION_URI";
    public static final String EXTRA_NOTIFICATION_IS_READ = "NOTIFICATION_ISREAD";

    // Baidu Push keys
    public static final String PUSH_RECEIVER_CLASS_NAME = "PushMessageReceiver";
    /**
     * Intent actions match by exact string, so these action values must stay unchanged for as long
     * as anything registers for them.
     */
    public static final String PUSH_KEY_METHOD = "method";
    public static final String PUSH_KEY_CONTENT = "content";
    public static final String PUSH_KEY_ERROR_CODE = "errcode";
    public static final String PUSH_ACTION_LOGIN = "com.baidu.pushdemo.action.LOGIN";
    public static final String PUSH_ACTION_MESSAGE = "com.baiud.pushdemo.action.MESSAGE";
    public static final String PUSH_ACTION_RESPONSE = "bccsclient.action.RESPONSE";
    public static final String PUSH_ACTION_SHOW_MESSAGE = "bccsclient.action.SHOW_MESSAGE";
    // Selects the test server in ApiUrls
    public static boolean USE_TEST_SERVER = false;
    /**
     * Starts false and changes only through toggleDebugFlag below.
     */
    public static boolean DEBUG_TOGGLE_FLAG = false;
    public static int CURRENT_MODE = 1;

    /**
     * Each call inverts the flag, so two calls restore its previous value.
     */
    public static void toggleDebugFlag() {
        DEBUG_TOGGLE_FLAG = !DEBUG_TOGGLE_FLAG;
    }
}
