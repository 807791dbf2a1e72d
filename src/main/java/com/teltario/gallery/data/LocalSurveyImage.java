package com.teltario.gallery.data;

import com.teltario.gallery.app.EPhotoApp;

/**
 * A photo as a moment survey shows it: /local/eventsurvey/<survey id>/<media id>, the media
 * store's image with the survey it belongs to.
 */
public class LocalSurveyImage extends LocalImage {
    private final int mSurveyId;

    public LocalSurveyImage(Path path, EPhotoApp application, int surveyId, int id) {
        super(path, application, id);
        mSurveyId = surveyId;
    }

    public int getSurveyId() {
        return mSurveyId;
    }
}
