// Stand-in for Mapbox Navigation UI 0.42 (not served): what a voice player offers the navigation
// screen; the app implements it with Android TextToSpeech (NativeSpeechPlayer).
package com.mapbox.services.android.navigation.ui.v5.voice;

public interface SpeechPlayer {
    void play(SpeechAnnouncement speechAnnouncement);

    boolean isMuted();

    void setMuted(boolean isMuted);

    void onOffRoute();

    void onDestroy();
}
