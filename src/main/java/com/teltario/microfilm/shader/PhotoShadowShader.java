/*
 * Draws a photo element over a drop shadow in two passes with one GL program. The first pass draws
 * a nine-patch shadow bitmap on the element's own quad. The second draws the photo on a quad
 * trimmed unevenly on opposite sides, so the shadow shows more along two edges. The constructor
 * rasterizes the nine-patch once into a landscape and a portrait bitmap. drawRender picks one by
 * the element's aspect and uploads it every frame into ProcessGL's special texture. Timing,
 * cropping, matrices and blend-texture setup follow the same steps as the plain photo shader. This
 * fragment shader also takes a blend mode and filter color chosen from the control's mask type.
 */
package com.teltario.microfilm.shader;

import com.teltario.microfilm.R;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.teltario.microfilm.app.ProcessGL;
import com.teltario.microfilm.draw.GLUtil;
import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.script.effects.TransControl;
import com.teltario.microfilm.util.LoadTexture;
import com.teltario.microfilm.util.LoaderCache;
import com.teltario.microfilm.util.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class PhotoShadowShader extends Shader {
    private static final String TAG = "PhotoShadowShader" ;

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

    private int mBlendModeHandle ;
    private int mBlendColorHandle ;
    private float[] mMVPMatrix = new float[16] ;

    private ProcessGL mProcessGL = null ;

    /**
     * Long and short sides, in pixels, of the shadow bitmaps; landscape is mLW by mSW and portrait
     * is mSW by mLW.
     */
    private int mLW = 640 , mSW = 360 ;
    /**
     * Both bitmaps live as long as the shader because drawRender re-uploads one of them on every
     * frame.
     */
    private Bitmap mShadowBitmapLand = null ;

    private Bitmap mShadowBitmapPort = null ;

    private Canvas mCanvasLand , mCanvasPort ;

    public PhotoShadowShader(MicroMovieActivity activity , ProcessGL processGL) {
        super(activity);

        mProcessGL = processGL ;
        CreateProgram() ;

        // NinePatchDrawable for shadow
        NinePatchDrawable background = (NinePatchDrawable) mActivity.getResources().getDrawable(R.drawable.photo_shadow);
        background.setBounds(new Rect(0, 0, mLW , mSW )) ;
        // An odd width gets one extra column; the drawable's bounds keep the original width, so
        // that column stays transparent. With 640 and 360 both sides are even and the plain branch
        // runs.
        if ( Util.isOdd(mLW) ) {
            mShadowBitmapLand = Bitmap.createBitmap(mLW + 1, mSW, Bitmap.Config.ARGB_8888);
        } else {
            mShadowBitmapLand = Bitmap.createBitmap(mLW, mSW, Bitmap.Config.ARGB_8888);
        }
        mCanvasLand = new Canvas(mShadowBitmapLand) ;
        background.draw(mCanvasLand) ;

        // The same drawable is reused with swapped bounds, so its nine-patch stretching is redone
        // for the portrait shape.
        background.setBounds(new Rect(0, 0, mSW , mLW)) ;
        if ( Util.isOdd(mSW) ) {
            mShadowBitmapPort = Bitmap.createBitmap(mSW + 1, mLW, Bitmap.Config.ARGB_8888);
        } else {
            mShadowBitmapPort = Bitmap.createBitmap(mSW, mLW, Bitmap.Config.ARGB_8888);
        }
        mCanvasPort = new Canvas(mShadowBitmapPort) ;
        background.draw(mCanvasPort) ;
    }

    public void drawRender(float[] modMatrix, float[] viewMatrix , float[] projMatrix ,
                           LoadTexture.TextureData mTextureID , ElementInfo mElementInfo , int frameIndex) {

        long time = mElementInfo.timer.getElapse() ;
        TransControl ctrl = mElementInfo.effect.getTrans(time);
        if (ctrl == null) return ;
        float mAlphaPtr = ctrl.getAlpha(time - ctrl.getPrevTime()) ;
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
        float margin = mElementInfo.textW / scale / 2 ;
        float margin1 = mElementInfo.textH / scale / 2 ;

        // Here the photo is trimmed more than in the plain shader: 94% of scaleH vertically, and
        // 6% of scaleH off the horizontal extent.
        float scaleX = 0.94f ;
        float scaleBack = 0.06f ;
        float linemarginHorizontal = mElementInfo.scaleW * mProcessGL.ScreenRatio - mElementInfo.scaleH * scaleBack ;
        float linemarginVertical = mElementInfo.scaleH * scaleX ;

        // check if the photo'W >= H
        Bitmap mUseBitmap = mElementInfo.scaleW * mProcessGL.ScreenRatio >= mElementInfo.scaleH
                ? mShadowBitmapLand : mShadowBitmapPort;
        // shadow offset relative to the shadow bitmap size
        int met = mElementInfo.scaleW * mProcessGL.ScreenRatio >= mElementInfo.scaleH ? mSW : mLW ;
        float margin2 = 0.5f * met ;
        // Offsets scale the shadow's pixel insets by scaleH over half the short side; e.g. scaleH
        // 0.5 and met 360 give margin2 180, ry = 2.5/180 ≈ 0.014 and rx = 8/180 ≈ 0.044.
        float ry = (mElementInfo.scaleH * 5.0f) / margin2 ;
        float rx = (mElementInfo.scaleH * 16.0f) / margin2 ;

        // Left and bottom edges move in by ry and right and top edges by rx, so the photo sits
        // off-center inside the shadow quad.
        float [] mVertices = new float[]{
                - linemarginHorizontal + ry, - linemarginVertical + ry, 0 ,
                linemarginHorizontal - rx, - linemarginVertical + ry, 0 ,
                - linemarginHorizontal + ry, linemarginVertical - rx , 0 ,
                linemarginHorizontal - rx, linemarginVertical - rx , 0 ,
        };

        FloatBuffer mSVerticesPtr = ByteBuffer.allocateDirect(mVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer() ;
        mSVerticesPtr.put(mVertices).position(0) ;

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

        Matrix.multiplyMM(mMVPMatrix, 0 , projMatrix , 0 , mMVPMatrix , 0) ;

        // shadow texture from bitmap
        LoadTexture.TextureData texType = mProcessGL.mSpecialTextureID ;

        GLES20.glActiveTexture(texType.mTextureUnit) ;
        mProcessGL.mLoadTexture.BindTexture(GLES20.GL_TEXTURE_2D,texType.mTextureName) ;
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mUseBitmap, 0);
        GLES20.glUniform1i(mSamplerHandle, texType.mTextureID);

        // Full 0..1 coordinates map the whole shadow bitmap, uncropped, onto the element's quad.
        float[] mTextures2 = {
                0, 0,
                1, 0,
                0, 1,
                1, 1,
        } ;

        FloatBuffer mSTextures2 = ByteBuffer.allocateDirect(mTextures2.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mSTextures2.put(mTextures2).position(0);
        GLES20.glVertexAttribPointer(mTextureHandle,2,
                GLES20.GL_FLOAT, false, 0,
                mSTextures2);
        GLES20.glEnableVertexAttribArray(mTextureHandle);

        // The shadow pass uses the element's untrimmed vertices, so it covers the full area around
        // the trimmed photo quad.
        mElementInfo.mSVertices.position(0) ;
        GLES20.glVertexAttribPointer(mPositionHandle, 3,
                GLES20.GL_FLOAT, false, 0,
                mElementInfo.mSVertices);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glUniform1f(mAlphaHandle, mAlphaPtr);
        GLES20.glUniform1f(mIsBGHandle, 1f);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glEnable( GLES20.GL_BLEND ) ;
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA,GLES20.GL_ONE,GLES20.GL_ONE) ;
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,4);

        GLES20.glDisable(GLES20.GL_BLEND);

        // The sampler switches back to the photo's unit before the second pass; the shadow pass
        // left it on the special texture's unit.
        GLES20.glUniform1i(mSamplerHandle, mTextureID.mTextureID);

        if (mProcessGL.UseBlendMode(true) && LoaderCache.get(5) != null) {
            GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,mProcessGL.mBlendingTextureID.mTextureName);
            GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);

            GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
        } else {
            GLES20.glUniform1f(mThemeHandle, 0.0f);
        }

        int maskType = ctrl.getMaskType();
        // Blend mode and filter color are set only when the background is hidden and the mask type
        // is positive; the mask type goes to the shader as a float, and 0 turns the mode off.
        if(!ctrl.IsShowBackGround() && maskType > 0) {
            float[] mBlendColor = ctrl.getBackGroundColor();
            GLES20.glUniform1f(mBlendModeHandle, maskType);
            GLES20.glUniform3f(mBlendColorHandle, mBlendColor[0], mBlendColor[1], mBlendColor[2]);
        } else {
            GLES20.glUniform1f(mBlendModeHandle, 0.0f);
        }

        // Photo pass: the texture coordinates are either the element's stored ones or the cropped
        // window built above.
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
        // Resolution is in screen pixels, as in the plain shader.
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
     * Same construction as in the plain shader: identity, translation by the control's X and Y
     * offsets, then the rotation applied by the control.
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
     * Caches two more uniforms than the plain shader, mBlendMode and mFilterColor; a failed link
     * only logs.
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
            mBlendModeHandle = GLES20.glGetUniformLocation(mProgram, "mBlendMode");
            mBlendColorHandle = GLES20.glGetUniformLocation(mProgram, "mFilterColor");
            checkGlError("PhotoCreateProgram") ;
        }

    }

    private String VertexShader() {
        return getShaderRaw(R.raw.photo_vertex_shader) ;
    }

    /**
     * Only the fragment stage differs from the plain photo shader; the vertex source is shared.
     */
    private String FragmentShader() {
        return getShaderRaw(R.raw.photo_shadow_fragment_shader) ;
    }
}
