/*
 * Hands out TextureData records from a pool of eight GL texture names generated on the first
 * GenTexture call. Each record pairs a name with unit GL_TEXTURE0 + i and sampler index i.
 * BindTexture binds a name and sets its filtering and wrapping.
 */
package com.teltario.microfilm.util;

import android.opengl.GLES20;

public class LoadTexture {
    private String TAG = "LoadTexture";
    private int[] textureHandle = null;
    private TextureData[] mTextureID = new TextureData[8];

    public LoadTexture() {

    }

    /**
     * Binds a texture and sets linear filtering with clamp-to-edge wrapping.
     */
    public void BindTexture(int id, int bindtexture) {
        GLES20.glBindTexture(id, bindtexture);
        GLES20.glTexParameterf(id, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameterf(id, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);

        GLES20.glTexParameteri(id, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(id, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * num must be 0 to 7. Repeat calls return the same record, and the first call needs a current
     * GL context.
     */
    public TextureData GenTexture(int num) {
        if (textureHandle == null) {
            textureHandle = new int[mTextureID.length];
            GLES20.glGenTextures(mTextureID.length, textureHandle, 0);
            for (int i = 0; i < mTextureID.length; i++) {
                mTextureID[i] = new TextureData();
                // This index, not the name, is what a sampler uniform receives.
                mTextureID[i].mTextureID = i;
                mTextureID[i].mTextureUnit = GLES20.GL_TEXTURE0 + i;
                mTextureID[i].mTextureName = textureHandle[i];
            }

        }
        return mTextureID[num];
    }

    public class TextureData {
        public int mTextureID;
        public int mTextureName;
        public int mTextureUnit;
    }
}
