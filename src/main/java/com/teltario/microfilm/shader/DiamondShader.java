/*
 * Draws one textured element quad per call with the diamond transition program, which the
 * constructor compiles, links and looks up once. drawRender binds the element texture, and the
 * blend texture under the same condition as the default shader. While the element's TransControl
 * reports a transition, it passes the shader a motion mode chosen from blendType and a scaled
 * progress; outside a transition, motion and progress are 0. The element's own model matrix is
 * used, with no cropping or scissor.
 */
package com.teltario.microfilm.shader;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.draw.GLUtil;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.script.effects.TransControl;
import com.teltario.microfilm.util.LoadTexture;
import com.teltario.microfilm.util.LoaderCache;

public class DiamondShader extends Shader{

    private int mProgram;
    private float[] mMVPMatrix = new float[16];
    private int mSamplerHandle;
    private int mSamplerBlendHandle;
    private int mTextureHandle;
    private int mMVPMatrixHandle;
    private int mPositionHandle;
    private int mAlphaHandle;
    private int mProgressHandle;
    private int mMotionHandle;
    private int mThemeHandle;
    private int mResolutionHandle;
    private ProcessGL mProcessGL;

    public DiamondShader(MicroMovieActivity activity, ProcessGL processGL) {
        super(activity);
        mProcessGL = processGL;
        CreateProgram();
    }

    /**
     * Expects the GL context to be current; boorMatrix, eyeMatrix and proMatrix are the model,
     * view and projection matrices.
     */
    public void drawRender(float[] boorMatrix, float[] eyeMatrix,
                           float[] proMatrix, LoadTexture.TextureData textData, ElementInfo element,
                           int blendType){

        long time = element.timer.getElapse();
        TransControl tCtrl = element.effect.getTrans(time);
        // Nothing is drawn without a TransControl for the current time.
        if(tCtrl == null) return;

        GLES20.glUseProgram(mProgram);

        GLES20.glActiveTexture(textData.mTextureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textData.mTextureName);
        GLES20.glUniform1i(mSamplerHandle, textData.mTextureID);

        // The blend texture is bound and mTheme is set only when blend mode is on and cache slot 5
        // holds an entry; otherwise mTheme is 0.
        if(mProcessGL.UseBlendMode(true) && LoaderCache.get(5) != null){
            GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
            GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
            GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
        }else{
            GLES20.glUniform1f(mThemeHandle, 0);
        }

        element.mSTextureCoords.position(0);
        GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, element.mSTextureCoords);
        GLES20.glEnableVertexAttribArray(mTextureHandle);

        element.mSVertices.position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, element.mSVertices);
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        // Progress is reset to 0 on each draw, because uniform values persist in the program
        // between draws.
        GLES20.glUniform1f(mProgressHandle, 0);
        GLES20.glVertexAttrib2f(mResolutionHandle, mProcessGL.ScreenWidth, mProcessGL.ScreenHeight);

        if (tCtrl.getIsTransition()){
            float prog = tCtrl.getProgressByElapse(time - tCtrl.getPrevTime());

            // During a transition, only blendType 801 and 802 are drawn, as motion 1 and 2; any
            // other value returns here with nothing drawn.
            switch (blendType) {
                case 801:
                    GLES20.glUniform1f(mMotionHandle, 1);
                    break;
                case 802:
                    GLES20.glUniform1f(mMotionHandle, 2);
                    break;
                default:
                    return;
            }

            // Progress is sent multiplied by 10, so 0.5 becomes 5.
            GLES20.glUniform1f(mProgressHandle, prog * 10);
        }else{
            GLES20.glUniform1f(mMotionHandle, 0);
        }

        // mMVPMatrix ends as projection times view times model.
        Matrix.multiplyMM(mMVPMatrix, 0, eyeMatrix, 0, boorMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, proMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniform1f(mAlphaHandle, tCtrl.getAlpha(time - tCtrl.getPrevTime()));
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Color is blended by source alpha, while alpha is added to the destination's.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);

        checkGlError("DiamondShader");

    }

    /**
     * Follows the same build steps as the default shader, and leaves every handle at 0 on a link
     * failure. Resolution is looked up as an attribute, matching the glVertexAttrib2f call in
     * drawRender.
     */
    private void CreateProgram() {
        int vShader = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
        int fShader = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());
        checkGlError("DiamondShader");

        mProgram = GLUtil.createAndLinkProgram(vShader, fShader);
        if (mProgram == 0) {
            Log.e("DiamondShader", "mProgram is 0");
            return;
        }

        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
        mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram, "TextureBlend");
        mProgressHandle = GLES20.glGetUniformLocation(mProgram, "mProgress");
        mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "mAlpha");
        mMotionHandle = GLES20.glGetUniformLocation(mProgram, "mMotion");
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");
        mResolutionHandle = GLES20.glGetAttribLocation(mProgram, "resolution");
        checkGlError("DiamondCreateProgram");
    }

    private String VertexShader(){
        return getShaderRaw(R.raw.diamondtransition_vsh);
    }

    private String FragmentShader(){
        return getShaderRaw(R.raw.diamondtransition_fsh);
    }
}
