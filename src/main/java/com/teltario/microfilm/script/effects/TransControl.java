/*
 * Animates one layer through a timed transition by interpolating position, uniform scale, rotation
 * angle and alpha from start to end values over mDuration. Progress is elapsed time over duration,
 * clamped to 0..1, and is applied linearly or through Easing when mUtil is nonzero.
 * getEffectMatrix combines these values into a 4x4 OpenGL matrix for a given elapsed time.
 * setProcessGL should run before matrices are built, because X offsets are multiplied by
 * mScreenRatio. setRotateAxis should also run first for rotate types 4 to 10, because those pivots
 * and axes read the rotate-axis fields. The background, run-position, bound-type and transition
 * setters only store values that the matching getters return.
 */
package com.teltario.microfilm.script.effects;

import android.opengl.Matrix;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.util.Easing;

public class TransControl {
    private final String TAG = "TransitionControl";
    /**
     * Multiplies every X offset, both translation and rotation pivot, while Y is not scaled. It
     * stays 1 until setProcessGL is called.
     */
    private float mScreenRatio = 1f;



    private int mShader       = 2001;
    private int mDuration    = 0;
    private int mPrevTime    = 0;
    private float mStartX     = 0f;
    private float mEndX       = 0f;
    private float mStartY     = 0f;
    private float mEndY       = 0f;
    private float mStartAngle = 0f;
    private float mEndAngle   = 0f;
    private float mStartScale = 1f;
    private float mEndScale   = 1f;
    private float mStartAlpha = 1f;
    private float mEndAlpha   = 1f;
    /**
     * Chooses the branch in getRotate. 1 to 3 rotate about X, Y or Z through the origin. 4 to 6
     * rotate about a fixed pivot. 7 to 9 rotate about a pivot moving from the start axis to the
     * end axis. 10 rotates about an arbitrary axis. Any other value adds no rotation.
     */
    private int  mRotateType = 0;
    private int  mMask = 0;
    private int mUtil = 0;  /*util easing type*/
    /**
     * Holds the pivot point for types 4 to 9 or the axis direction for type 10. These six fields
     * stay zero unless setRotateAxis sets them.
     */
    private float mRotateStartX_Axis = 0f;
    private float mRotateEndX_Axis = 0f;
    private float mRotateStartY_Axis = 0f;
    private float mRotateEndY_Axis = 0f;
    private float mRotateStartZ_Axis = 0f;
    private float mRotateEndZ_Axis = 0f;


    private boolean mIsShowBackGround = false;
    private float[] mBackGroundColor  = {1f, 1f, 1f, 1f};
    private boolean mTransition = false;
    /**
     * getRunPos returns this same array, so writes through the returned array change the stored
     * values.
     */
    private float[] mRunPos     = {1f, 1f};
    private int mBoundType = 0;
    public  TransControl(int aDuration, int aShader, float aScaleS, float aScaleE,
                         float aAlphaS, float aAlphaE, float aXS, float aXE, float aYS,
                         float aYE, float aAngleS, float aAngleE,int aMaskType,int aUtilType, int aRotateType) {

        mDuration = aDuration;
        mShader = aShader; // Shader 是转场种类
        mStartX = aXS;
        mEndX = aXE;
        mStartY = aYS;
        mEndY = aYE;
        mStartAngle = aAngleS;
        mEndAngle = aAngleE;
        mStartScale = aScaleS;
        mEndScale = aScaleE;
        mStartAlpha = aAlphaS;
        mEndAlpha = aAlphaE;
        mMask = aMaskType;
        mUtil = aUtilType;
        mRotateType = aRotateType;

    }


    public void setProcessGL(ProcessGL aProcessGL){
        mScreenRatio = aProcessGL.ScreenRatio;
    }

    public int getDuration(){
        return mDuration;
    }
    /**
     * Rescales and rounds the duration. For example, 1000 at speed 1.5 becomes 1500, and at speed
     * 0.5 becomes 500. mPrevTime is left unchanged.
     */
    public void updateDurationSpeed(float aSpeed){
        mDuration = Math.round(mDuration*aSpeed);
    }
    public void setPrevTime(int aTime){
        mPrevTime = aTime;
    }
    public int getPrevTime(){
        return mPrevTime;
    }
    /**
     * Returns false only when alpha or scale is 0 at both ends, so the layer never becomes
     * visible. A layer fading from 0 to 0.5 still counts as shown.
     */
    public boolean IsShown(){
        if (mStartAlpha == 0 && mStartAlpha == mEndAlpha)
            return false;
        if (mStartScale == 0 && mStartScale == mEndScale)
            return false;
        return true;
    }
    /**
     * Returns true when alpha or scale reaches zero at either end. When aInBounds is true, it also
     * returns true when any raw X or Y endpoint exceeds magnitude 1. For an animated layer, it
     * also returns true when the origin mapped at time 0 or at mDuration falls outside -1..1.
     */
    public boolean IsInOutTrans(boolean aInBounds){
        if ((mStartAlpha == 0) || (mEndAlpha == 0))
            return true;
        if ((mStartScale == 0) || (mEndScale == 0))
            return true;
        if (aInBounds){
            if ((Math.abs(mStartX)>1) || (Math.abs(mEndX)>1))
                return true;
            if ((Math.abs(mStartY)>1) || (Math.abs(mEndY)>1))
                return true;
            if ((mStartX != mEndX) || (mStartY != mEndY) || (mStartAngle != mEndAngle) || (mStartScale != mEndScale)||(mStartAlpha != mEndAlpha)){
                // w is 1, so multiplyMV picks up the translation column and yields the layer
                // centre's position. Mapped X includes mScreenRatio, unlike the raw checks above.
                float[] lPos = new float[]{0, 0, 0, 1};
                Matrix.multiplyMV(lPos, 0, getEffectMatrix(0), 0, lPos, 0);
                if (Math.abs(lPos[0]) > 1 || Math.abs(lPos[1]) > 1)
                    return true;
                lPos = new float[]{0, 0, 0, 1};
                Matrix.multiplyMV(lPos, 0, getEffectMatrix(mDuration), 0, lPos, 0);
                if (Math.abs(lPos[0]) > 1 || Math.abs(lPos[1]) > 1)
                    return true;
            }
        }
        return false;
    }

    /**
     * Looks at position only, so a layer that only scales, rotates or fades still counts as
     * staying.
     */
    public boolean IsStayState(){
        if (mStartX == mEndX && mStartY == mEndY)
            return true;
        return false;
    }

    public void setBackGroundColor(float [] aColor){
        // Keeps the caller's array rather than copying it, so later edits to that array show
        // through getBackGroundColor.
        mBackGroundColor = aColor;
    }

    public void setShowBackGround(boolean aShow){
        mIsShowBackGround = aShow;
    }

    public boolean IsShowBackGround(){
        return mIsShowBackGround;
    }
    public float[] getBackGroundColor(){
        return mBackGroundColor;
    }

    public void setTransition(boolean aTransition){
        mTransition = aTransition;
    }
    public boolean getIsTransition(){
        return mTransition;
    }
    public void setRunPos(float aRunX, float aRunY){
        mRunPos[0] = aRunX;
        mRunPos[1] = aRunY;

    }
    public float[] getRunPos(){
        return mRunPos;
    }
    public void setBoundType(int aBoundType){
        mBoundType = aBoundType;
    }
    public int getBoundType(){
        return mBoundType;
    }
    public int getMaskType(){
        return mMask;
    }
    /**
     * aDistance is the caller's precomputed absolute gap, and the start/end comparison picks the
     * direction. Example, linear: start 2, end 0, distance 2, progress 0.25 gives 2 - 0.5 = 1.5. A
     * zero gap returns aStart immediately.
     */
    private float CalcTransition(float aStart,float aEnd, float aDistance,long aTime)
    {
        if (aDistance > 0) {
            // Passes Easing the clamped time (progress times mDuration), a begin of 0, the change
            // aDistance and mDuration. The result is used as the offset from aStart.
            if(mUtil!=0){
                /*run util easing effects*/

                if (aStart > aEnd)
                    return aStart - Easing.Easing(mUtil, getProgressByElapse(aTime) * mDuration, 0f, aDistance, mDuration);
                else
                    return aStart + Easing.Easing(mUtil, getProgressByElapse(aTime) * mDuration, 0f, aDistance, mDuration) ;
            }else{
                if (aStart > aEnd)
                    return aStart - (aDistance * getProgressByElapse(aTime));
                else
                    return aStart + (aDistance * getProgressByElapse(aTime));
            }
        } else
            return aStart;
    }
    /**
     * Computes elapsed time over duration, clamped to 0..1. Example: with duration 400, elapse 100
     * gives 0.25, 600 gives 1, and -50 gives 0. With duration 0, a positive elapse divides to
     * Infinity and clamps to 1. 0/0 gives NaN, which passes both checks unchanged.
     */
    public float getProgressByElapse(long aElapse)
    {
        float lProgress = (float)aElapse/(float)mDuration;
        if (lProgress > 1)
            lProgress = 1f;
        if (lProgress < 0)
            lProgress = 0f;
        return lProgress;
    }
    /**
     * Each android.opengl.Matrix call post-multiplies the matrix. A vertex is therefore rotated
     * first, then scaled, then translated by the interpolated offset.
     */
    public float[] getEffectMatrix(long aElapse)
    {
        float[] lMatrix = new float[16];
        Matrix.setIdentityM(lMatrix,0);
        Matrix.translateM(lMatrix, 0, getTransitionX(aElapse),getTransitionY(aElapse),0f);
        float lScale = getScaleValues(aElapse);
        // The Z scale factor is 0, so depth collapses onto the z = 0 plane after rotation.
        Matrix.scaleM(lMatrix,0,lScale,lScale,0f);
        return getRotate(lMatrix, aElapse);	
    }
    /**
     * Inverts only the translation, which amounts to negating the offset. It then applies the same
     * scale and rotation as getEffectMatrix, so the result is not the full inverse of that matrix.
     */
    public float[] getIEffectMatrix(long aElapse)
    {
        float[] lMatrix = new float[16];
        Matrix.setIdentityM(lMatrix,0);
        Matrix.translateM(lMatrix, 0, getTransitionX(aElapse),getTransitionY(aElapse),0f);
        Matrix.invertM(lMatrix,0,lMatrix,0);
        float lScale = getScaleValues(aElapse);
        Matrix.scaleM(lMatrix,0,lScale,lScale,0f);
        return getRotate(lMatrix, aElapse);
    }
    public float[] getRotate(float[] aMatrix,long aElapse){
        switch(mRotateType){
            case 1:
                //rotate x
                Matrix.rotateM( aMatrix, 0, getRotateValues(aElapse), 1f, 0, 0 );
                break;
            case 2:
                //rotate y
                Matrix.rotateM( aMatrix, 0, getRotateValues(aElapse), 0, 1f, 0 );
                break;
            case 3:
                //rotate z
                Matrix.rotateM( aMatrix, 0, getRotateValues(aElapse), 0, 0, 1f );
                break;
            case 4:{
                // Moves to the pivot, rotates, then moves back, so rotation happens about the
                // pivot. Y is negated and X is multiplied by the ratio, the same as in
                // getTransitionX and getTransitionY.
                Matrix.translateM( aMatrix, 0, mRotateStartX_Axis*mScreenRatio, -mRotateStartY_Axis ,mRotateStartZ_Axis);
                Matrix.rotateM( aMatrix, 0, getRotateValues(aElapse), 1f, 0, 0 );
                Matrix.translateM( aMatrix, 0, -mRotateStartX_Axis*mScreenRatio, mRotateStartY_Axis, -mRotateStartZ_Axis );
                break;
            }
            case 5:{
                Matrix.translateM( aMatrix, 0, mRotateStartX_Axis*mScreenRatio, -mRotateStartY_Axis, mRotateStartZ_Axis );
                Matrix.rotateM( aMatrix, 0, getRotateValues(aElapse), 0, 1f, 0 );
                Matrix.translateM( aMatrix, 0, -mRotateStartX_Axis*mScreenRatio, mRotateStartY_Axis, -mRotateStartZ_Axis );;
                break;
            }
            case 6:{
                Matrix.translateM( aMatrix, 0, mRotateStartX_Axis*mScreenRatio, -mRotateStartY_Axis, mRotateStartZ_Axis );
                Matrix.rotateM( aMatrix, 0, getRotateValues(aElapse), 0, 0, 1f );
                Matrix.translateM( aMatrix, 0, -mRotateStartX_Axis*mScreenRatio, mRotateStartY_Axis, -mRotateStartZ_Axis );
                break;
            }
            case 7:{

                // The pivot travels from the start axis to the end axis using the same progress
                // and easing as every other value. Each coordinate is interpolated separately.
                float ltransXS = CalcTransition(mRotateStartX_Axis*mScreenRatio, mRotateEndX_Axis*mScreenRatio, Math.abs(mRotateStartX_Axis - mRotateEndX_Axis)*mScreenRatio, aElapse);
                float ltransYS = CalcTransition(mRotateStartY_Axis, mRotateEndY_Axis, Math.abs(mRotateStartY_Axis - mRotateEndY_Axis), aElapse);
                float ltransZS = CalcTransition(mRotateStartZ_Axis, mRotateEndZ_Axis, Math.abs(mRotateStartZ_Axis - mRotateEndZ_Axis), aElapse);
                Matrix.translateM( aMatrix, 0, ltransXS, -ltransYS,  ltransZS);
                Matrix.rotateM( aMatrix, 0, getRotateValues(aElapse), 1f, 0, 0 );
                Matrix.translateM( aMatrix, 0, -ltransXS, ltransYS, -ltransZS );
                break;
            }
            case 8:{
                float ltransXS = CalcTransition(mRotateStartX_Axis*mScreenRatio, mRotateEndX_Axis*mScreenRatio, Math.abs(mRotateStartX_Axis - mRotateEndX_Axis)*mScreenRatio, aElapse);
                float ltransYS = CalcTransition(mRotateStartY_Axis, mRotateEndY_Axis, Math.abs(mRotateStartY_Axis - mRotateEndY_Axis), aElapse);
                float ltransZS = CalcTransition(mRotateStartZ_Axis, mRotateEndZ_Axis, Math.abs(mRotateStartZ_Axis - mRotateEndZ_Axis), aElapse);
                Matrix.translateM( aMatrix, 0, ltransXS, -ltransYS,  ltransZS);
                Matrix.rotateM( aMatrix, 0, getRotateValues(aElapse),  0,1f, 0 );
                Matrix.translateM( aMatrix, 0, -ltransXS, ltransYS, -ltransZS );
                break;
            }
            case 9:{
                float ltransXS = CalcTransition(mRotateStartX_Axis*mScreenRatio, mRotateEndX_Axis*mScreenRatio, Math.abs(mRotateStartX_Axis - mRotateEndX_Axis)*mScreenRatio, aElapse);
                float ltransYS = CalcTransition(mRotateStartY_Axis, mRotateEndY_Axis, Math.abs(mRotateStartY_Axis - mRotateEndY_Axis), aElapse);
                float ltransZS = CalcTransition(mRotateStartZ_Axis, mRotateEndZ_Axis, Math.abs(mRotateStartZ_Axis - mRotateEndZ_Axis), aElapse);
                Matrix.translateM( aMatrix, 0, ltransXS, -ltransYS,  ltransZS);
                Matrix.rotateM( aMatrix, 0, getRotateValues(aElapse), 0, 0, 1f );
                Matrix.translateM( aMatrix, 0, -ltransXS, ltransYS, -ltransZS );
                break;
            }
            case 10:{
                // Here the start-axis triple is the rotation axis direction rather than a pivot.
                // The end axis is ignored.
                Matrix.rotateM( aMatrix, 0, getRotateValues(aElapse), mRotateStartX_Axis,mRotateStartY_Axis,mRotateStartZ_Axis);
                break;
            }
        }

        return aMatrix;
    }
    public float getTransitionX(long aElapse)
    {
        // Example: start 0.5, end 0, ratio 1.6 gives 0.8 at time 0 and 0 at the end.
        return CalcTransition(mStartX*mScreenRatio, mEndX*mScreenRatio, Math.abs(mStartX-mEndX)*mScreenRatio, aElapse);
    }
    public float getTransitionY(long aElapse)
    {
        // Both Y endpoints are negated before interpolating, so start 0.5 and end 0 runs from -0.5
        // to 0. Y gets no screen-ratio factor.
        return CalcTransition(-mStartY, -mEndY, Math.abs(-mStartY - -mEndY), aElapse);
    }
    public float getScaleValues(long aElapse)
    {
        return CalcTransition(mStartScale,mEndScale,Math.abs(mStartScale-mEndScale),aElapse);
    }
    public float getRotateValues(long aElapse)
    {
        return CalcTransition(mStartAngle,mEndAngle,Math.abs(mStartAngle-mEndAngle),aElapse);
    }
    public float getAlpha(long aElapse)
    {
        // Alpha always moves linearly, even when mUtil selects easing. Example: 1 to 0 at progress
        // 0.3 gives 0.7.
        return mStartAlpha - (mStartAlpha - mEndAlpha)*getProgressByElapse(aElapse);
    }

    public float getScaleSize(long aElapse)
    {
        return getScaleValues(aElapse);
    }
    public int getRotateType(){
        return mRotateType;
    }
    public int getShader(){
        return mShader;
    }

    /**
     * The start axis is accepted only with exactly three elements. The end axis is read only when
     * the start is accepted and both arrays have the same length. Otherwise the end values keep
     * their previous contents, which default to zero.
     */
    public void setRotateAxis(float[] aStartAxis, float[] aEndAxis){
        if (aStartAxis != null && aStartAxis.length == 3){
            mRotateStartX_Axis = aStartAxis[0];
            mRotateStartY_Axis = aStartAxis[1];
            mRotateStartZ_Axis = aStartAxis[2];
            if (aEndAxis != null && aStartAxis.length == aEndAxis.length){
                mRotateEndX_Axis = aEndAxis[0];
                mRotateEndY_Axis = aEndAxis[1];
                mRotateEndZ_Axis = aEndAxis[2];
            }
        }
    }

    public int getUtil(){
        return mUtil;
    }
}
