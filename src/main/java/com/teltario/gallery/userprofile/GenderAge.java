/*
 * Turns a three-element Recognition list ordered male, female, age into two gender confidences and
 * an age string, and uses zeros when the list is null or its first confidence is negative.
 */
package com.teltario.gallery.userprofile;

import java.util.ArrayList;
import java.util.List;

public class GenderAge {
    private final ArrayList<Float> mGenderConfidence = new ArrayList<>();
    private String mAge;

    GenderAge(List<Classifier.Recognition> results){
        // A negative first confidence, such as the -1 of the no-face list, selects the zero
        // branch; that branch sets the age to "0.0", while the first branch gives whole numbers
        // such as "31".
        if (results != null && results.get(0).getConfidence() >= 0.0f) {
            // male in results.get(0) and female in results.get(1)
            mGenderConfidence.add(Float.valueOf(results.get(0).getConfidence()));
            mGenderConfidence.add(Float.valueOf(results.get(1).getConfidence()));
            mAge = String.valueOf(Math.round(results.get(2).getConfidence()));
        } else {
            mGenderConfidence.add(Float.valueOf(0.0f));
            mGenderConfidence.add(Float.valueOf(0.0f));
            mAge = String.valueOf(0.0f);
        }
    }

    public ArrayList<Float> getGenderConfidence() {
        return mGenderConfidence;
    }
    public String getAge() {
        return mAge;
    }
}
