// Stand-in for Mapbox Navigation UI 0.42 (not served): the text of one voice instruction.
package com.mapbox.services.android.navigation.ui.v5.voice;

public class SpeechAnnouncement {
    private final String announcement;

    private SpeechAnnouncement(String announcement) {
        this.announcement = announcement;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String announcement() {
        return announcement;
    }

    public static class Builder {
        private String announcement;

        public Builder announcement(String announcement) {
            this.announcement = announcement;
            return this;
        }

        public SpeechAnnouncement build() {
            return new SpeechAnnouncement(announcement);
        }
    }
}
