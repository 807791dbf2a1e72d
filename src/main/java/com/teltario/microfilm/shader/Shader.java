package com.teltario.microfilm.shader;

import android.opengl.GLES20;
import android.util.Log;

import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.util.LoadTexture;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Base of the movie maker's shaders: reads a shader's source from the raw resources and draws one
 * element of the script with it.
 */
public abstract class Shader {
    private static final String TAG = "Shader";

    protected MicroMovieActivity mActivity;

    public Shader(MicroMovieActivity activity) {
        mActivity = activity;
    }

    public abstract void drawRender(float[] modelMatrix, float[] viewMatrix, float[] projMatrix,
                                    LoadTexture.TextureData textureData, ElementInfo elementInfo, int type);

    /**
     * The text of a raw resource, or null when it cannot be read.
     */
    protected String getShaderRaw(int rawId) {
        InputStream in = mActivity.getResources().openRawResource(rawId);
        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            Log.e(TAG, "read shader " + rawId + " failed: " + e.getMessage());
            return null;
        }
        return builder.toString();
    }

    protected void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
        }
    }
}
