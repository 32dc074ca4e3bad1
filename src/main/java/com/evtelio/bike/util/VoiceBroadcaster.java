/*
 * Speaks navigation prompts through one shared text-to-speech engine. init() creates the engine
 * once, and the engine's start callback marks it ready and speaks any texts that arrived in the
 * meantime. Until then, speak() holds texts in pendingTexts; afterwards it queues each one on the
 * engine behind earlier ones. Registered as the navigation library's listener, it acts only in
 * onGetNavigationText and leaves every other navigation callback empty. The ready flag, the
 * pending list and the utterance counter are guarded by the object's lock, while the
 * SpeechListener is read outside it.
 */
package com.evtelio.bike.util;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.autonavi.tbt.TrafficFacilityInfo;
import com.evtelio.bike.util.nav.SpeechListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Speaks the navigation prompts with the system text to speech. As a navigation listener it
 * speaks each prompt text the engine sends; every spoken text also goes to the SpeechListener.
 */
public class VoiceBroadcaster implements AMapNaviListener {

    /**
     * Created on the first getInstance call and kept from then on; later calls ignore their
     * context argument.
     */
    private static VoiceBroadcaster instance;

    private final Context context;
    private TextToSpeech textToSpeech;
    private boolean ready;
    private SpeechListener speechListener;
    private int utteranceCount;

    /**
     * Texts asked for before the engine finished starting; spoken once it is ready.
     */
    private final List<String> pendingTexts = new ArrayList<String>();

    private VoiceBroadcaster(Context context) {
        // Keeps the application context, so the long-lived singleton holds no reference to the
        // calling screen.
        this.context = context.getApplicationContext();
    }

    public static synchronized VoiceBroadcaster getInstance(Context context) {
        if (instance == null) {
            instance = new VoiceBroadcaster(context);
        }
        return instance;
    }

    /**
     * Starts the text to speech engine (once); the prompts are Chinese.
     */
    public synchronized void init() {
        // A second init() leaves the existing engine, and any texts waiting on it, in place.
        if (textToSpeech != null) {
            return;
        }
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The engine reports its start through this callback; onEngineInit takes the
                // object's lock itself.
                onEngineInit(status);
            }
        });
    }

    private synchronized void onEngineInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            LogUtil.log("VoiceBroadcaster ---> text to speech failed to start: " + status);
            // On a failed start the held texts are dropped and ready stays false.
            pendingTexts.clear();
            return;
        }
        // The language is set before ready is raised and while the lock is held, so neither held
        // nor new texts are spoken before it.
        textToSpeech.setLanguage(Locale.CHINA);
        ready = true;
        // Held texts go out in the order speak() received them, each one queued behind the
        // previous one.
        for (String text : pendingTexts) {
            say(text);
        }
        pendingTexts.clear();
    }

    public void setSpeechListener(SpeechListener speechListener) {
        this.speechListener = speechListener;
    }

    /**
     * Speaks the text after what is already being spoken, and passes it to the SpeechListener.
     */
    public void speak(String text) {
        // Null and empty texts reach neither the engine nor the SpeechListener.
        if (text == null || text.length() == 0) {
            return;
        }
        synchronized (this) {
            if (ready) {
                say(text);
            } else if (textToSpeech != null) {
                pendingTexts.add(text);
            }
        }
        // Called outside the lock for every non-empty text, whether it was spoken, held or
        // dropped.
        if (speechListener != null) {
            speechListener.onSpeak(text);
        }
    }

    private void say(String text) {
        // Ids count up per spoken text, e.g. nav_prompt_1, then nav_prompt_2. Both callers hold
        // the lock, so the counter needs no further guard.
        String utteranceId = "nav_prompt_" + (++utteranceCount);
        // The speak overload that takes an id exists from API 21; older devices use the
        // three-argument form, which takes no id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
        } else {
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
        }
    }

    // ---------------------------------------------------------------- navigation events

    @Override
    public void onGetNavigationText(int type, String text) {
        // The type argument is ignored; every prompt text goes through speak().
        speak(text);
    }

    /**
     * This and the callbacks below are required by the listener interface and do nothing here.
     */
    @Override
    public void onInitNaviFailure() {
    }

    @Override
    public void onInitNaviSuccess() {
    }

    @Override
    public void onStartNavi(int type) {
    }

    @Override
    public void onTrafficStatusUpdate() {
    }

    @Override
    public void onLocationChange(AMapNaviLocation location) {
    }

    @Override
    public void onEndEmulatorNavi() {
    }

    @Override
    public void onArriveDestination() {
    }

    @Override
    public void onCalculateRouteSuccess() {
    }

    @Override
    public void onCalculateRouteFailure(int errorCode) {
    }

    @Override
    public void onReCalculateRouteForYaw() {
    }

    @Override
    public void onReCalculateRouteForTrafficJam() {
    }

    @Override
    public void onArrivedWayPoint(int index) {
    }

    @Override
    public void onGpsOpenStatus(boolean enabled) {
    }

    @Override
    public void onNaviInfoUpdated(AMapNaviInfo info) {
    }

    @Override
    public void onNaviInfoUpdate(NaviInfo info) {
    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo info) {
    }

    @Override
    public void OnUpdateTrafficFacility(TrafficFacilityInfo info) {
    }

    @Override
    public void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infos) {
    }

    @Override
    public void showCross(AMapNaviCross cross) {
    }

    @Override
    public void hideCross() {
    }

    @Override
    public void showLaneInfo(AMapLaneInfo[] lanes, byte[] background, byte[] recommended) {
    }

    @Override
    public void hideLaneInfo() {
    }

    @Override
    public void onCalculateMultipleRoutesSuccess(int[] routeIds) {
    }

    @Override
    public void notifyParallelRoad(int type) {
    }

    @Override
    public void updateAimlessModeStatistics(AimLessModeStat stat) {
    }

    @Override
    public void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo info) {
    }
}
