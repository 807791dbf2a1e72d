/*
 * Draws one photo element per frame with a single GL program, in two passes: a background quad on
 * the element's own vertices with mIsBG set to 1, then the photo texture on a slightly inset quad
 * with mIsBG set to 0. drawRender reads the element's elapsed time and asks its effect for the
 * active TransControl, which supplies alpha, zoom scale and bound type. For bound type 601 with
 * scale above 1, it crops the texture around a clamped center and uses the translate-and-rotate
 * matrix from getEffectMatrix in place of the given model matrix. The constructor compiles the
 * program once and caches the locations that every draw reuses, so it needs a current GL context.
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
import com.teltario.microfilm.util.LoadTexture;
import com.teltario.microfilm.util.LoaderCache;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class PhotoShader extends Shader {
    private static final String TAG = "PhotoShader" ;

    private int mProgram = 0 ;

    private int mPositionHandle ;
    private int mTextureHandle ;
    private int mSamplerHandle ;
    private int mSamplerBlendHandle ;
    private int mMVPMatrixHandle ;

    private int mAlphaHandle ;
    private int mResolutionHandle ;
    private int mIsBGHandle ;
    private int mThemeHandle ;

    private int mFramColorHandle ;
    /**
     * Scratch output for the combined matrix, overwritten by multiplyMM on every draw and then
     * uploaded to uMVPMatrix for both passes.
     */
    private float[] mMVPMatrix = new float[16] ;

    private ProcessGL mProcessGL = null ;

    public PhotoShader(MicroMovieActivity activity , ProcessGL processGL) {
        super(activity);
        mProcessGL = processGL ;
        CreateProgram() ;
    }

    public void drawRender(float[] modMatrix, float[] viewMatrix , float[] projMatrix ,
                           LoadTexture.TextureData mTextureID , ElementInfo mElementInfo , int frameIndex) {

        long time = mElementInfo.timer.getElapse() ;
        TransControl ctrl = mElementInfo.effect.getTrans(time);
        if (ctrl==null) return ;
        // Control methods take time relative to getPrevTime(), so alpha and scale follow the
        // current transition's own clock rather than the element's total elapsed time.
        float mAlphaPtr = ctrl.getAlpha(time-ctrl.getPrevTime()) ;
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(mTextureID.mTextureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,mTextureID.mTextureName);

        // Effect matrix
        int boundType = ctrl.getBoundType() ;
        FloatBuffer mSTextureCoords = mElementInfo.mSTextureCoords ;
        FloatBuffer mSVertices = mElementInfo.mSVertices ;
        float scale = ctrl.getScaleSize(time - ctrl.getPrevTime());
        float x = mElementInfo.mCenterX ;
        float y = mElementInfo.mCenterY ;
        // These four checks move the crop center inward so a textW by textH window stays inside
        // 0..1; e.g. center X 0.1 with textW 0.4 gives 0.1 - 0.2 = -0.1, so x becomes 0.2 and the
        // window spans 0..0.4.
        if ( mElementInfo.mCenterX - mElementInfo.textW / 2 < 0 ) {
            x = mElementInfo.mCenterX + Math.abs(mElementInfo.mCenterX - mElementInfo.textW / 2) ;
        }
        if ( mElementInfo.mCenterX + mElementInfo.textW / 2 > 1 ) {
            x = mElementInfo.mCenterX - Math.abs(mElementInfo.mCenterX + mElementInfo.textW / 2 - 1) ;
        }
        if ( mElementInfo.mCenterY - mElementInfo.textH / 2 < 0 ) {
            y = mElementInfo.mCenterY + Math.abs(mElementInfo.mCenterY - mElementInfo.textH / 2) ;
        }
        if ( mElementInfo.mCenterY + mElementInfo.textH / 2 > 1 ) {
            y = mElementInfo.mCenterY - Math.abs(mElementInfo.mCenterY + mElementInfo.textH / 2 - 1 );
        }
        // Dividing by scale shrinks the sampled window to zoom in; with textW 0.4 and scale 2 the
        // half-width is 0.1, so only a 0.2-wide strip is stretched over the quad.
        float margin = mElementInfo.textW / scale / 2 ;
        float margin1 = mElementInfo.textH / scale / 2 ;

        float scaleY = 0.96f ;
        float scaleBack = 0.04f ;
        // Photo half-extents are inset from the element's size so the background pass shows around
        // them; e.g. scaleW 0.5, ScreenRatio 1.5, scaleH 0.5 gives 0.75 - 0.02 = 0.73 across and
        // 0.48 up.
        float linemarginHorizontal = mElementInfo.scaleW * mProcessGL.ScreenRatio - mElementInfo.scaleH * scaleBack;
        float linemarginVertical = mElementInfo.scaleH * scaleY ;

        float [] mVertices = new float[]{
                - linemarginHorizontal, - linemarginVertical,  0,
                linemarginHorizontal, - linemarginVertical,  0,
                - linemarginHorizontal, linemarginVertical,  0,
                linemarginHorizontal, linemarginVertical,  0,
        };

        // GL reads attribute data straight from memory, so the buffer must be direct and in native
        // byte order; position(0) rewinds it after put.
        FloatBuffer mSVerticesPtr = ByteBuffer.allocateDirect(mVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer() ;
        mSVerticesPtr.put(mVertices).position(0) ;

        // Only this case replaces both the texture coordinates and the model matrix; any other
        // bound type, or scale up to 1, keeps the element's stored coordinates and the caller's
        // modMatrix.
        if ( boundType == 601 ) {
            if ( scale > 1.0f ) {
                float [] mSTexturesCoords = new float[]{
                        x - margin, y - margin1,
                        x + margin, y - margin1,
                        x - margin, y + margin1,
                        x + margin, y + margin1 } ;
                mSTextureCoords = ByteBuffer.allocateDirect(mSTexturesCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer() ;
                mSTextureCoords.put(mSTexturesCoords).position(0) ;
                float [] ModMatrix = getEffectMatrix(ctrl , time-ctrl.getPrevTime()) ;
                Matrix.multiplyMM(mMVPMatrix, 0 , viewMatrix , 0 , ModMatrix , 0) ;
            } else {
                Matrix.multiplyMM(mMVPMatrix, 0 , viewMatrix , 0 , modMatrix , 0) ;
            }
        } else {
            Matrix.multiplyMM(mMVPMatrix, 0 , viewMatrix , 0 , modMatrix , 0) ;
        }

        // Left-multiplying by the projection yields proj * view * model, the order the vertex
        // shader expects in uMVPMatrix.
        Matrix.multiplyMM(mMVPMatrix, 0 , projMatrix , 0 , mMVPMatrix , 0) ;

        // Frame color of the background
        int maskType = ctrl.getMaskType();
        // The frame color is white unless the background is hidden and the mask type is 13, in
        // which case the control's background RGB is used.
        if (ctrl.IsShowBackGround() || maskType != 13) {
            GLES20.glUniform3f(mFramColorHandle, 1.0f, 1.0f, 1.0f);
        } else {
            float[] mColor = ctrl.getBackGroundColor();
            GLES20.glUniform3f(mFramColorHandle, mColor[0], mColor[1], mColor[2]);
        }

        // prepare draw background shadow
        mElementInfo.mSVertices.position(0) ;
        GLES20.glVertexAttribPointer(mPositionHandle, 3,
                GLES20.GL_FLOAT, false, 0,
                mElementInfo.mSVertices);

        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glUniform1f(mAlphaHandle, mAlphaPtr);
        GLES20.glUniform1f(mIsBGHandle, 1f);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glEnable( GLES20.GL_BLEND ) ;
        // Color blends by source alpha, while alpha itself is added (ONE, ONE), so destination
        // alpha builds up across both passes.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA,GLES20.GL_ONE,GLES20.GL_ONE) ;
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,4);
        GLES20.glDisable(GLES20.GL_BLEND);
        // end draw background shadow

        GLES20.glUniform1i(mSamplerHandle,mTextureID.mTextureID);

        // The blending texture is attached only when blend mode is on and cache entry 5 is loaded;
        // mTheme then carries the blend draw type, and 0 turns the blend path off in the shader.
        if (mProcessGL.UseBlendMode(true) && LoaderCache.get(5) != null) {
            GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,mProcessGL.mBlendingTextureID.mTextureName);
            GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);

            GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
        } else {
            GLES20.glUniform1f(mThemeHandle, 0.0f);
        }

        mSTextureCoords.position(0);
        GLES20.glVertexAttribPointer(mTextureHandle,2,
                GLES20.GL_FLOAT, false, 0,
                mSTextureCoords);
        GLES20.glEnableVertexAttribArray(mTextureHandle);

        mSVerticesPtr.position(0);
        GLES20.glVertexAttribPointer(mPositionHandle,3,
                GLES20.GL_FLOAT,false, 0,
                mSVerticesPtr);
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        // draw original texture
        GLES20.glUniform1f(mAlphaHandle, mAlphaPtr) ;
        // Resolution is sent in screen pixels, unlike the vertex data, which is in normalized
        // units.
        GLES20.glUniform2f(mResolutionHandle,mProcessGL.ScreenWidth,mProcessGL.ScreenHeight) ;
        GLES20.glUniform1f(mIsBGHandle, 0f);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);


        GLES20.glEnable( GLES20.GL_BLEND ) ;
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA,GLES20.GL_ONE,GLES20.GL_ONE) ;
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);

        checkGlError(TAG) ;

    }

    /**
     * Builds the model matrix for the cropped case: identity, translated by the control's X and Y
     * offsets at the given relative time, then passed to the control to add rotation; the array it
     * returns is used.
     */
    public float[] getEffectMatrix(TransControl mControl , long time) {

        float [] effectMatrix = new float[16] ;
        Matrix.setIdentityM(effectMatrix, 0);
        float x = mControl.getTransitionX(time);
        float y = mControl.getTransitionY(time);
        Matrix.translateM(effectMatrix,0,x,y, 0);
        effectMatrix = mControl.getRotate(effectMatrix, time);
        return effectMatrix ;

    }

    /**
     * Compiles both stages and links them; on a zero program it only logs, and the handle fields
     * keep their default values.
     */
    private void CreateProgram(){
        int mVertexShaderID = 0 ;
        int mFragmentShadeID = 0 ;
        mVertexShaderID=GLUtil.compileShader(GLES20.GL_VERTEX_SHADER,VertexShader());
        mFragmentShadeID=GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER,FragmentShader());
        checkGlError(TAG) ;
        mProgram=GLUtil.createAndLinkProgram(mVertexShaderID, mFragmentShadeID);
        if (mProgram == 0){
            Log.e(TAG,"mProgram is 0");
        } else {
            mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
            mTextureHandle = GLES20.glGetAttribLocation(mProgram,"aTextureCoord");
            mSamplerHandle = GLES20.glGetUniformLocation(mProgram,"Texture");
            mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram,"TextureBlend");
            mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
            mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "mAlpha");
            mResolutionHandle = GLES20.glGetUniformLocation(mProgram, "resolution");
            mIsBGHandle = GLES20.glGetUniformLocation(mProgram, "mIsBG");
            mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");
            mFramColorHandle = GLES20.glGetUniformLocation(mProgram, "mFramColor");
            checkGlError("PhotoCreateProgram") ;
        }

    }

    /**
     * Shader sources come from raw resources via getShaderRaw; the vertex stage is shared with the
     * shadow variant.
     */
    private String VertexShader() {
        return getShaderRaw(R.raw.photo_vertex_shader);
    }

    private String FragmentShader() {
        return getShaderRaw(R.raw.photo_fragment_shader);
    }
}
