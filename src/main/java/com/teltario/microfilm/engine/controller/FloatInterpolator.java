/*
 * Holds time/value keyframes sorted by ascending time and samples them, interpolating linearly
 * between neighbours and clamping outside the range; an empty list yields Float.MIN_VALUE as a
 * no-data marker.
 */
package com.teltario.microfilm.engine.controller;

import java.util.ArrayList;
import java.util.List;

public class FloatInterpolator {
    public List<float[]> mPairs;

    FloatInterpolator() {
        mPairs = new ArrayList<float[]>();
    }

    float getParams(float timeMs) {
        if(mPairs.isEmpty()) {
            return Float.MIN_VALUE;
        }
        int i = 0;
        // Stops at the first key later than timeMs, so i-1 is the last key at or before it.
        while(i < mPairs.size() && mPairs.get(i)[0] <= timeMs) {
            ++i;
        }
        if(i == 0) {
            return mPairs.get(i)[1];
        }
        if(i >= mPairs.size()) {
            return mPairs.get(i - 1)[1];
        }

        float[] p1 = mPairs.get(i);
        float[] p0 = mPairs.get(i - 1);
        // Weight of p0: keys (0,0),(100,10) at 25 give s=0.75 and a result of 2.5.
        float s = (p1[0] - timeMs) / (p1[0] - p0[0]);
        return p0[1] * s + p1[1] * (1.0f - s);
    }

    public FloatInterpolator add(float[] pair) {
        int i = 0;
        for(float[] p : mPairs) {
            if(pair[0] < p[0]) {
                break;
            }
            // An equal time replaces the old key at the same index.
            if(pair[0] == p[0]) {
                mPairs.remove(p);
                break;
            }
            ++i;
        }
        mPairs.add(i, pair);
        return this;
    }

    public FloatInterpolator add(float timeMs, float param) {
        add(new float[] {timeMs, param});
        return this;
    }
}
