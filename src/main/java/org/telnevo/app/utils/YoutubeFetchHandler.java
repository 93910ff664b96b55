package org.telnevo.app.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.telnevo.lib.linkfetcher.customhandlers.CustomHandler;

/**
 * Custom handler registered as "wf_youtube": holds the video quality picked in the settings.
 */
public class YoutubeFetchHandler implements CustomHandler {

    private static final Logger LOGGER = Logger.getLogger(YoutubeFetchHandler.class.getName());

    public enum Quality {
        BEST("Best available"),
        P2160("2160p"),
        P1440("1440p"),
        P1080("1080p"),
        P720("720p"),
        P480("480p"),
        P360("360p"),
        P240("240p"),
        P144("144p");

        private final String text;

        Quality(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private volatile Quality defaultQuality = Quality.BEST;

    /**
     * Takes the quality by its display text (as stored in the settings); unknown text is logged
     * and leaves the current quality.
     */
    public void setDefaultQuality(String qualityText) {
        for (Quality q : Quality.values()) {
            if (q.toString().equals(qualityText)) {
                defaultQuality = q;
                return;
            }
        }
        LOGGER.log(Level.WARNING, "Unknown video quality: {0}", qualityText);
    }
}
