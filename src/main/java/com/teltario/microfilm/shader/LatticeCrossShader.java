/*
 * Draws one element as a four-vertex triangle strip through the lattice-cross fragment shader,
 * setting a motion mode, an eased size and a radius based on screen size during a transition. As
 * in the bar variant, a non-zero mask type replaces the transition code unless the code is 211.
 * The blend texture is bound when available, and codes other than 207 and 208 draw nothing during
 * a transition. The program and its locations are built once in the constructor, which needs a
 * current GL context.
 */
package com.teltario.microfilm.shader;

import com.teltario.microfilm.R;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.draw.GLUtil;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.script.effects.TransControl;
import com.teltario.microfilm.util.Easing;
import com.teltario.microfilm.util.LoadTexture;
import com.teltario.microfilm.util.LoaderCache;

public class LatticeCrossShader extends Shader {
    private int mProgram;

    private int mPositionHandle;
    private int mTextureHandle;
    private int mMVPMatrixHandle;
    private int mSamplerHandle;
    private int mSamplerBlendHandle;
    private int mAlphaHandle;
    private int mRadiusHandle;
    private int mSizeHandle;
    private int mResolutionHandle;
    private int mMotionHandle;
    private int mThemeHandle;

    private float[] mMVPMatrix = new float[16];

    private ProcessGL mProcessGL;


    public LatticeCrossShader(MicroMovieActivity activity, ProcessGL ProcessGL) {
        super(activity);
        mProcessGL = ProcessGL;
        CreateProgram();
    }

    @Override
    public void drawRender(float[] view, float[] projection, float[] model,
                           LoadTexture.TextureData inputTexture, ElementInfo elementInfo, int transition) {

        long elapse = elementInfo.timer.getElapse();
        final TransControl trans = elementInfo.effect.getTrans(elapse);
        if (trans == null)
            return;

        // A non-zero mask type overrides the caller's code, except that 211 is never replaced.
        if (trans.getMaskType() != 0 && transition != 211) {
            transition = trans.getMaskType();
        }
        GLES20.glUseProgram(mProgram);

        // Draw original Texture
        GLES20.glActiveTexture(inputTexture.mTextureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture.mTextureName);
        GLES20.glUniform1i(mSamplerHandle, inputTexture.mTextureID);
        // Binds the blend texture only when blend mode is on and cache slot 5 holds an entry;
        // otherwise mTheme is 0.
        if (mProcessGL.UseBlendMode(true) && LoaderCache.get(5) != null) {
            GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
            GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
            GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
        } else
            GLES20.glUniform1f(mThemeHandle, 0f);

        // Unlike in LatticeBarShader, the quad's arrays are bound for every code, including 211.
        elementInfo.mSTextureCoords.position(0);
        GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, elementInfo.mSTextureCoords);
        GLES20.glEnableVertexAttribArray(mTextureHandle);

        elementInfo.mSVertices.position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, elementInfo.mSVertices);
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        GLES20.glUniform1f(mSizeHandle, 0f);
        // resolution is an attribute location, so the screen size is set as a constant generic
        // attribute value.
        GLES20.glVertexAttrib2f(mResolutionHandle, mProcessGL.ScreenWidth, mProcessGL.ScreenHeight);
        if (trans.getIsTransition()) {
            float progress = trans.getProgressByElapse(elapse - trans.getPrevTime());
            // Progress is turned back into time as progress * duration and passed to
            // Easing.easeOutCubic with start 0, change 4 and the full duration, and 2 is taken
            // from the result; progress 0.25 with duration 800 gives t = 200.
            float duration = trans.getDuration();
            switch (transition) {
                case 207:
                    // The radius is half the sum of the screen sides here and a quarter for 208;
                    // 1080 x 1920 gives 1500 and 750. mMotion is 2 for 207 and 1 for 208.
                    GLES20.glUniform1f(mRadiusHandle, (mProcessGL.ScreenWidth + mProcessGL.ScreenHeight) / 2);
                    GLES20.glUniform1f(mMotionHandle, 2f);
                    GLES20.glUniform1f(mSizeHandle, Easing.easeOutCubic(progress * duration, 0f, 4f, duration) - 2f);
                    break;
                case 208:
                    GLES20.glUniform1f(mRadiusHandle, (mProcessGL.ScreenWidth + mProcessGL.ScreenHeight) / 4);
                    GLES20.glUniform1f(mMotionHandle, 1f);
                    GLES20.glUniform1f(mSizeHandle, Easing.easeOutCubic(progress * duration, 0f, 4f, duration) - 2f);
                    break;
                // Any other code during a transition leaves the program in use but draws nothing.
                default:
                    return;
            }
        } else {
            // Outside a transition mMotion and mSize are 0, and mRadius is not sent, so it keeps
            // the last value uploaded to this program.
            GLES20.glUniform1f(mMotionHandle, 0f);
        }
        // The result is model * (projection * view).
        Matrix.multiplyMM(mMVPMatrix, 0, projection, 0, view, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, model, 0, mMVPMatrix, 0);
        GLES20.glUniform1f(mAlphaHandle, trans.getAlpha(elapse - trans.getPrevTime()));
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(
                GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE, GLES20.GL_ONE);
        // Draws the four vertices of the element's quad as a triangle strip.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);
        checkGlError("LatticeShader");
    }


    /**
     * Compiles the shared lattice vertex shader and the cross fragment shader, then caches every
     * location, mRadius included; if linking returns 0, it logs and returns with the handles left
     * at 0.
     */
    private void CreateProgram() {
        String vertexShader = VertexShader();
        String fragmentShader = FragmentShader();
        int vertexShaderHandle = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fragmentShaderHandle = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        checkGlError("LatticeCrossShader");
        mProgram = GLUtil.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle);
        if (mProgram == 0) {
            Log.e("LatticeCrossShader", "mProgram is 0");
            return;
        }

        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
        mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram, "TextureBlend");
        mSizeHandle = GLES20.glGetUniformLocation(mProgram, "mSize");
        mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "mAlpha");
        mMotionHandle = GLES20.glGetUniformLocation(mProgram, "mMotion");
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");
        mResolutionHandle = GLES20.glGetAttribLocation(mProgram, "resolution");
        mRadiusHandle = GLES20.glGetUniformLocation(mProgram, "mRadius");
        checkGlError("LatticeCrossCreateProgram");
    }

    // Lattice shader
    private String VertexShader() {
        return getShaderRaw(R.raw.lattice_vertex_shader);
    }

    /**
     * Only this fragment shader differs from the bar variant's.
     */
    private String FragmentShader() {
        return getShaderRaw(R.raw.lattice_cross_fragment_shader);
    }
}
