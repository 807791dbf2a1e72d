/*
 * Turns one user_profile row into recommended gender, elder and age values. The constructor copies
 * the row's probabilities from a cursor. The getters then prefer the face results and fall back to
 * the app and email classification. Gender and elder decisions share one rule: if either
 * probability lies strictly between 0.5 and 0.7, or both are zero, the result is 0 (undecided);
 * otherwise the larger side wins. Gender codes are 1 male and 2 female, and elder codes are 1 not
 * elder and 2 elder.
 */
package com.teltario.gallery.userprofile;

import android.database.Cursor;

public class UserProfileRecommender {

    private float mFaceMaleProb;
    private float mFaceFemaleProb;
    private float mFaceAge;
    private float mSelfieMaleProb;
    private float mSelfieFemaleProb;
    private float mSelfieAge;
    private float mUserClassifyMaleProbByApp;
    private float mUserClassifyFemaleProbByApp;
    private float mUserClassifyMaleProbByEmail;
    private float mUserClassifyFemaleProbByEmail;
    private float mUserClassifyElderProb;
    private float mUserClassifyNotElderProb;

    /**
     * Reads the cursor's current row, so the caller must first move the cursor onto a row that
     * holds every column named here.
     */
    public UserProfileRecommender(Cursor cursor) {
        this.mFaceMaleProb = cursor.getFloat(cursor.getColumnIndex("face_male_probability"));
        this.mFaceFemaleProb = cursor.getFloat(cursor.getColumnIndex("face_female_probability"));
        this.mFaceAge = cursor.getFloat(cursor.getColumnIndex("face_age"));
        this.mSelfieMaleProb = cursor.getFloat(cursor.getColumnIndex("selfie_male_probability"));
        this.mSelfieFemaleProb = cursor.getFloat(cursor.getColumnIndex("selfie_female_probability"));
        this.mSelfieAge = cursor.getFloat(cursor.getColumnIndex("selfie_age"));
        this.mUserClassifyMaleProbByApp = cursor.getFloat(cursor.getColumnIndex("user_classify_male_probability_by_app"));
        this.mUserClassifyFemaleProbByApp = cursor.getFloat(cursor.getColumnIndex("user_classify_female_probability_by_app"));
        this.mUserClassifyMaleProbByEmail = cursor.getFloat(cursor.getColumnIndex("user_classify_male_probability_by_email"));
        this.mUserClassifyFemaleProbByEmail = cursor.getFloat(cursor.getColumnIndex("user_classify_female_probability_by_email"));
        this.mUserClassifyElderProb = cursor.getFloat(cursor.getColumnIndex("user_classify_elder_probability"));
        this.mUserClassifyNotElderProb = cursor.getFloat(cursor.getColumnIndex("user_classify_not_elder_probability"));
    }

    public int getRecommendGender(){
        // Face probabilities are used only when both are nonzero; if either is zero, the app and
        // email results are combined instead. Example: face 0.9/0.1 gives 1 without looking at the
        // other sources.
        if (Float.compare(mFaceMaleProb, 0) != 0 && Float.compare(mFaceFemaleProb, 0) != 0){
            return decideGender(mFaceMaleProb, mFaceFemaleProb);   // 1:male 2:female
        } else {
            int maleValueByApp = decideGender(mUserClassifyMaleProbByApp, mUserClassifyFemaleProbByApp);
            int maleValueByEmail = decideGender(mUserClassifyMaleProbByEmail, mUserClassifyFemaleProbByEmail);
            return ensembleMultipleResult(new UserClassifyGender(maleValueByApp, maleValueByEmail));
        }
    }

    public int getRecommendElder(){
        if (Float.compare(mFaceAge, 0) != 0) {
            // Any nonzero face age decides this alone: 45 gives 1, while 45.5 or 46 gives 2.
            return mFaceAge > 45 ? 2 : 1;   // 2:elder 1:not elder
        } else {
            return decideElder();
        }
    }

    public float getRecommendAge(){
        return this.mFaceAge;
    }

    // 1: male 2: female 0:others
    private int decideGender(float maleProb, float femaleProb){
        // Example: male 0.6 and female 0.4 give 0, because 0.6 lies inside the open band; 0.7 and
        // 0.3 lie outside it and give 1. Exactly 0.5 or 0.7 counts as outside the band.
        if (((maleProb < 0.7) && (maleProb > 0.5)) || ((femaleProb < 0.7) && (femaleProb > 0.5)) || (Float.compare(maleProb, 0) == 0 && Float.compare(femaleProb, 0) == 0)){
            return 0;
        }
        // Equal probabilities fall through to 2.
        return maleProb > femaleProb ? 1: 2;
    }

    // 1: not elder 2: elder 0:others
    private int decideElder(){
        if (((mUserClassifyElderProb < 0.7) && (mUserClassifyElderProb > 0.5)) || ((mUserClassifyNotElderProb < 0.7) && (mUserClassifyNotElderProb > 0.5)) || (Float.compare(mUserClassifyElderProb, 0) == 0 && Float.compare(mUserClassifyNotElderProb, 0) == 0)){
            return 0;
        }
        // A tie gives 2, the elder code. Example: not elder 0.8 and elder 0.2 give 1.
        return mUserClassifyNotElderProb > mUserClassifyElderProb ? 1 : 2;
    }

    private int ensembleMultipleResult(UserClassifyGender userClassifyGender){
        int resultByApp = userClassifyGender.getUserClassifyGenderByApp();
        int resultByEmail = userClassifyGender.getUserClassifyGenderByEmail();
        // Two decided sources must agree, or the result is 0. A single undecided source defers to
        // the other, so app 0 and email 2 give 2. Two undecided sources give 0.
        if (resultByApp != 0 && resultByEmail != 0){
            if (resultByApp == resultByEmail){
                return resultByEmail;
            } else {
                return 0;
            }
        } else {
            return resultByApp == 0 ? resultByEmail : resultByApp;
        }
    }

    /**
     * Carries the app and email gender codes into ensembleMultipleResult.
     */
    private class UserClassifyGender{
        private int mUserClassifyGenderByApp;
        private int mUserClassifyGenderByEmail;
        UserClassifyGender(int resultByApp, int resultByEmail) {
            mUserClassifyGenderByApp = resultByApp;
            mUserClassifyGenderByEmail = resultByEmail;
        }

        int getUserClassifyGenderByApp() {
            return mUserClassifyGenderByApp;
        }

        int getUserClassifyGenderByEmail() {
            return mUserClassifyGenderByEmail;
        }
    }
}
