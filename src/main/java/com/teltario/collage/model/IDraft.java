package com.teltario.collage.model;

import org.json.JSONObject;

/**
 * A common interface for objects whose state is saved and restored as a draft
 */
public interface IDraft {
    JSONObject saveDraft();

    void restoreDraft(JSONObject draft);
}
