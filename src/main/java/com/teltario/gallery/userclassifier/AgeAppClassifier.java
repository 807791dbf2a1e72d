package com.teltario.gallery.userclassifier;

import android.graphics.RectF;

import java.io.Closeable;
import java.util.List;

/**
 * Classifies the user as older than 45 or not from the installed apps.
 */
public interface AgeAppClassifier extends Closeable {

    /**
     * One result: the class id, its label, the confidence and, for images, where it was found.
     */
    class Recognition {
        private final String id;
        private final String title;
        private final Float confidence;
        private final RectF location;

        public Recognition(final String id, final String title, final Float confidence, final RectF location) {
            this.id = id;
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public Float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            return location;
        }

        @Override
        public String toString() {
            return "[" + id + "] " + title + " " + confidence;
        }
    }

    List<Recognition> recognize(int[] data);

    void close();

    String getStatString();

}
