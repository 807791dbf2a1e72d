package com.teltario.microfilm.script;

import android.util.SparseArray;

public abstract class Script {

    /**
     * Sixteen floats, enough for one 4x4 matrix.
     */
    protected float[] mMVPMatrix = new float[16];

    public abstract SparseArray<SubTitle> getUserSubTitle();
}
