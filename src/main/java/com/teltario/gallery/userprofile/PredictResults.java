/*
 * Holds the three result slots from ClassifyUtils.predict, and only the middle slot can be read;
 * when that slot is null, the reader gets a zeroed GenderAge.
 */
package com.teltario.gallery.userprofile;

import java.util.ArrayList;
import java.util.List;

public class PredictResults {
    private final GenderAge mOriginGenderAge;
    private final GenderAge mSenseTimeGenderAge;
    private final GenderAge mSenseTimeDoubleGenderAge;

    PredictResults(GenderAge originGenderAge,
                   GenderAge senseTimeGenderAge,
                   GenderAge senseTimeDoubleGenderAge) {
        mOriginGenderAge = originGenderAge;
        mSenseTimeGenderAge = senseTimeGenderAge;
        mSenseTimeDoubleGenderAge = senseTimeDoubleGenderAge;
    }

    public GenderAge getSenseTimeDefaultGenderAge() {
        // A null slot means no face was found or no classification ran, and the caller then gets
        // zero gender confidences and age "0.0" instead of null.
        return (mSenseTimeGenderAge == null) ? getNoFaceResult() : mSenseTimeGenderAge;
    }

    private GenderAge getNoFaceResult() {
        List<Classifier.Recognition> noFaceResults = new ArrayList<>();
        // The -1 confidences make the GenderAge constructor take its zero branch.
        noFaceResults.add(new Classifier.Recognition("Male", "Male", -1.0f, null));
        noFaceResults.add(new Classifier.Recognition("Female", "Female", -1.0f, null));
        noFaceResults.add(new Classifier.Recognition("Age", "Age", -1.0f, null));

        return new GenderAge(noFaceResults);
    }
}
