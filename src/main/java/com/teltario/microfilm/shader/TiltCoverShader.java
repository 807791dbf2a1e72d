/*
 * Draws one textured quad per call through a transition fragment shader. The constructor links the
 * program and caches its attribute and uniform locations for drawRender. drawRender finds the
 * transition active at the element's elapsed time and draws nothing without one. Otherwise it
 * binds the element texture and optionally a blend texture, sets the transition uniforms, may crop
 * the texture window and swap in an effect matrix, then composes the MVP and draws with blending
 * on only for that call.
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
import com.teltario.microfilm.util.Easing;
import com.teltario.microfilm.util.LoadTexture;
import com.teltario.microfilm.util.LoaderCache;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TiltCoverShader extends Shader {
    private int mReverseHandle, mTransTypeHandle, mSizeHandle, mImageRatioHandle;
    private int mSamplerHandle, mSamplerBlendHandle, mThemeHandle, mAlphaHandle;
    private int mPositionHandle, mResolutionHandle;
    private int mTextureHandle;
    private int mProgram;
    private int mMVPMatrixHandle, mMVMMatrixHandle;
    /**
     * Scratch MVP matrix; every path through drawRender writes it before reading it, so nothing
     * carries over between frames.
     */
    private float[] mMVPMatrix = new float[16];
    private ProcessGL mProcessGL;

    /**
     * Needs a current GL context, since CreateProgram runs here.
     */
    public TiltCoverShader(MicroMovieActivity activity, ProcessGL mProcessGL) {
        super(activity);
        this.mProcessGL = mProcessGL;
        CreateProgram();
    }

    /**
     * m is uploaded as uMVMMatrix and, unless the zoom path replaces it, multiplied into the MVP;
     * type selects the shader transition type.
     */
    public void drawRender(float[] m, float[] vpMatrix, float[] mProjectionMatrix,
            LoadTexture.TextureData textureData, ElementInfo elementInfo, int type) {
        long elapse = elementInfo.timer.getElapse();
        TransControl transControl = elementInfo.effect.getTrans(elapse);
        if (transControl == null)
            return;

        GLES20.glUseProgram(mProgram);

        GLES20.glActiveTexture(textureData.mTextureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureData.mTextureName);
        // A sampler uniform takes the unit index, not the texture name; LoadTexture stores that
        // index in mTextureID alongside unit GL_TEXTURE0 + index.
        GLES20.glUniform1i(mSamplerHandle, textureData.mTextureID);
        // The blend texture is bound only when blend mode is on and LoaderCache holds entry 5;
        // otherwise mTheme is 0.
        if (mProcessGL.UseBlendMode(true) && LoaderCache.get(5) != null) {
            GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
            GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
            GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
        } else {
            GLES20.glUniform1f(mThemeHandle, 0);
        }

        if (transControl.getIsTransition()) {
            float ImageRatio = mProcessGL.ScreenRatio;
            float size = transControl.getProgressByElapse(
                    elapse - transControl.getPrevTime());
            // Start 0, change 2 and duration 1, followed by minus one, map progress onto -1..1:
            // with easeNone, progress 0.25 gives 0.5 - 1 = -0.5. Back and elastic curves overshoot
            // this range, and an unknown easing code gives -1.
            size = Easing.Easing(transControl.getUtil(), size, 0, 2, 1) - 1;
            // map the draw type to the shader's transition type
            switch (type) {
                case 118:
                    GLES20.glUniform1f(mTransTypeHandle, 1);
                    break;
                case 119:
                    GLES20.glUniform1f(mTransTypeHandle, 2);
                    break;
                case 120:
                    GLES20.glUniform1f(mTransTypeHandle, 3);
                    break;
                case 121:
                    GLES20.glUniform1f(mTransTypeHandle, 4);
                    break;
                case 122:
                    GLES20.glUniform1f(mTransTypeHandle, 5);
                    break;
                case 123:
                    GLES20.glUniform1f(mTransTypeHandle, 6);
                    break;
                case 124:
                    GLES20.glUniform1f(mTransTypeHandle, 7);
                    break;
                case 125:
                    GLES20.glUniform1f(mTransTypeHandle, 8);
                    break;
                default:
                    break;
            }

            // Only mask type 9 sets mReverse to 1.
            if (transControl.getMaskType() == 9) {
                GLES20.glUniform1f(mReverseHandle, 1);
            } else {
                GLES20.glUniform1f(mReverseHandle, 0);
            }
            GLES20.glUniform1f(mSizeHandle, size);
            GLES20.glUniform1f(mImageRatioHandle, ImageRatio);
        } else {
            // All four are zeroed because uniforms persist, so a previous transition's values
            // would otherwise carry into this plain draw.
            GLES20.glUniform1f(mSizeHandle, 0);
            GLES20.glUniform1f(mImageRatioHandle, 0);
            GLES20.glUniform1f(mReverseHandle, 0);
            GLES20.glUniform1f(mTransTypeHandle, 0);
        }

        FloatBuffer mSTextureCoords = elementInfo.mSTextureCoords;
        if (transControl.getBoundType() == 601) {
            float sacle = transControl.getScaleSize(
                    elapse - transControl.getPrevTime());
            float centerX = elementInfo.mCenterX, centerY = elementInfo.mCenterY;
            // These checks shift the center so the text box stays inside 0..1: with center 0.1 and
            // width 0.4, 0.1 - 0.2 < 0, so centerX becomes 0.2 and the box spans 0 to 0.4. Each
            // check reads the unadjusted center.
            if (elementInfo.mCenterX - elementInfo.textW / 2 < 0)
                centerX = elementInfo.mCenterX + Math.abs(elementInfo.mCenterX - elementInfo.textW / 2);
            if (elementInfo.mCenterX + elementInfo.textW / 2 > 1)
                centerX = elementInfo.mCenterX - Math.abs(elementInfo.mCenterX + elementInfo.textW / 2 - 1);
            if (elementInfo.mCenterY - elementInfo.textH / 2 < 0)
                centerY = elementInfo.mCenterY + Math.abs(elementInfo.mCenterY - elementInfo.textH / 2);
            if (elementInfo.mCenterY + elementInfo.textH / 2 > 1)
                centerY = elementInfo.mCenterY - Math.abs(elementInfo.mCenterY + elementInfo.textH / 2 - 1);
            // The window half-size shrinks as scale grows: textW 0.4 at scale 2 gives 0.1, a
            // window 0.2 wide. At scale 1 or below these values go unused.
            float mWidth = elementInfo.textW / sacle / 2;
            float mHeight = elementInfo.textH / sacle / 2;
            if (sacle > 1) {
                // Corners in strip order: lower-left, lower-right, upper-left, upper-right in
                // texture space.
                final float uv[] = new float[]{
                        centerX - mWidth, centerY - mHeight,
                        centerX + mWidth, centerY - mHeight,
                        centerX - mWidth, centerY + mHeight,
                        centerX + mWidth, centerY + mHeight
                };
                // glVertexAttribPointer needs a direct, native-order buffer; each float takes 4
                // bytes, and the buffer is rewound so GL reads from the first coordinate.
                mSTextureCoords = ByteBuffer.allocateDirect(uv.length * 4).
                        order(ByteOrder.nativeOrder()).asFloatBuffer();
                mSTextureCoords.put(uv).position(0);
                // The effect matrix replaces m in the MVP, though uMVMMatrix still receives m.
                float[] scaleMatrix = getEffectMatrix(transControl,
                        elapse - transControl.getPrevTime());
                Matrix.multiplyMM(mMVPMatrix, 0, vpMatrix, 0, scaleMatrix, 0);
            } else {
                Matrix.multiplyMM(mMVPMatrix, 0, vpMatrix, 0, m, 0);
            }
        } else
            Matrix.multiplyMM(mMVPMatrix, 0, vpMatrix, 0, m, 0);

        GLES20.glVertexAttribPointer(
                mTextureHandle, 2, GLES20.GL_FLOAT,
                false, 0, mSTextureCoords);
        GLES20.glEnableVertexAttribArray(mTextureHandle);

        // glVertexAttribPointer reads from the buffer's current position, so it is reset first.
        elementInfo.mSVertices.position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false,
                0, elementInfo.mSVertices);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glUniform1f(mAlphaHandle, transControl.getAlpha(
                elapse - transControl.getPrevTime()));
        GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth, mProcessGL.ScreenHeight);
        // The final MVP is projection × vpMatrix × (m or effect matrix).
        Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVMMatrixHandle, 1, false, m, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Colour blends source-over while the alpha channel adds source and destination alpha;
        // disabling blend afterwards keeps later draws unaffected.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);
        checkGlError("TiltCoverShader");
    }

    /**
     * Applies translation, then rotation by getRotateValues degrees about X, Y or Z for rotate
     * types 1 to 3; other types translate only. Each Matrix call post-multiplies, so vertices
     * rotate about their own origin before they move.
     */
    public float[] getEffectMatrix(TransControl transControl, long time) {
        float translateX = transControl.getTransitionX(time);
        float translateY = transControl.getTransitionY(time);
        float[] MatrixTmp = new float[16];
        Matrix.setIdentityM(MatrixTmp, 0);
        Matrix.translateM(MatrixTmp, 0, translateX, translateY, 0.0f);
        switch (transControl.getRotateType()) {
            case 1:
                Matrix.rotateM(MatrixTmp, 0,
                        transControl.getRotateValues(time),
                        1.0f, 0.0f, 0.0f);
                break;

            case 2:
                Matrix.rotateM(MatrixTmp, 0,
                        transControl.getRotateValues(time),
                        0.0f, 1.0f, 0.0f);
                break;
            case 3:
                Matrix.rotateM(MatrixTmp, 0,
                        transControl.getRotateValues(time),
                        0.0f, 0.0f, 1.0f);
                break;
            default:
                break;
        }
        return MatrixTmp;
    }

    /**
     * On a zero program it only logs, leaving all locations at 0. Names must match the raw shader
     * sources: GL returns -1 for an unknown or unused name and ignores uploads to -1.
     */
    private void CreateProgram() {
        int VertexShaderHandle = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
        int FragmentShaderHandle = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());
        checkGlError("TiltCoverShader");
        mProgram = GLUtil.createAndLinkProgram(VertexShaderHandle, FragmentShaderHandle);
        if (mProgram == 0)
            Log.e("TiltCoverShader", "mProgram is 0");
        else {
            mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
            mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");

            mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
            mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram, "TextureBlend");
            mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
            mMVMMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVMMatrix");
            mResolutionHandle = GLES20.glGetUniformLocation(mProgram, "resolution");
            mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "mAlpha");
            mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");

            mTransTypeHandle = GLES20.glGetUniformLocation(mProgram, "mTransType");
            mSizeHandle = GLES20.glGetUniformLocation(mProgram, "mSize");
            mReverseHandle = GLES20.glGetUniformLocation(mProgram, "mReverse");
            mImageRatioHandle = GLES20.glGetUniformLocation(mProgram, "mImageRatio");
            checkGlError("DefaultCreateProgram");
        }
    }

    private String VertexShader() {
        return getShaderRaw(R.raw.default_vertex_shader);
    }

    private String FragmentShader() {
        return getShaderRaw(R.raw.transition_fragment_shader);
    }
}
