/*
 * Callback given the text of a spoken prompt, which NavController parses into a direction.
 */
package com.evtelio.bike.util.nav;

public interface SpeechListener {
    void onSpeak(String speakContent);
}
