/*
 * Draws one textured element quad per call with an OpenGL ES 2.0 program built from the default
 * transition shaders. The constructor compiles and links the program once and caches its attribute
 * and uniform locations. drawRender then runs with the GL context current: it asks the element's
 * effect for the current TransControl and binds the element texture, plus the blend texture when
 * one is in use. It picks a model matrix and a texture-coordinate buffer from the control's bound
 * type, and may clip with a scissor rectangle before drawing. getEffectMatrix builds the
 * translate-and-rotate matrix used in place of the element's own model matrix for some bound
 * types.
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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class DefaultShader extends Shader{

    /**
     * Program name set by CreateProgram; it stays 0 when linking fails, and every handle field is
     * then left at 0.
     */
    private int mProgram;
    /**
     * Scratch matrix reused by every draw: it first holds view times model (or effect) matrix,
     * then projection times that.
     */
    private float[] mMVPMatrix = new float[16];
    private int mSamplerHandle;
    private int mSamplerBlendHandle;
    private int mTextureHandle;
    private int mMVPMatrixHandle;
    private int mMVMMatrixHandle;
    private int mPositionHandle;
    private int mAlphaHandle;
    private int mThemeHandle;
    private int mSetBoundHandle;
    private int mBoundHandle;
    private int mResolutionHandle;
    /**
     * Shared renderer state read on each draw: screen size, the blend mode switch, the blend
     * texture and the blend draw type.
     */
    private ProcessGL mProcessGL;
    public DefaultShader(MicroMovieActivity activity, ProcessGL processGL) {
        super(activity);
        mProcessGL = processGL;
        CreateProgram();
    }

    /**
     * Draws the element at its timer's elapsed time. boorMatrix is the element's model matrix and
     * is also passed unchanged to uMVMMatrix, while eyeMatrix and proMatrix are the view and
     * projection. A blendType of 2070 replaces the texture coordinates with a scaled rectangle
     * built further down.
     */
    public void drawRender(float[] boorMatrix, float[] eyeMatrix,
                           float[] proMatrix, LoadTexture.TextureData textData, ElementInfo element,
                           int blendType){

        long time = element.timer.getElapse();
        TransControl tCtrl = element.effect.getTrans(time);
        // Without a TransControl for this time, nothing is drawn and no GL state is touched.
        if(tCtrl == null) return;

        // the crop blend only applies while a transition is running
        if(blendType == 2070 && !tCtrl.getIsTransition()){
            blendType = 0;
        }

        GLES20.glUseProgram(mProgram);

        // The sampler reads texture unit mTextureID, so that value must be the index of the unit
        // given by mTextureUnit for the shader to see this texture.
        GLES20.glActiveTexture(textData.mTextureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textData.mTextureName);
        GLES20.glUniform1i(mSamplerHandle, textData.mTextureID);

        // The blend texture is bound only when blend mode is on and cache slot 5 holds an entry;
        // otherwise mTheme is 0 and TextureBlend is left unset.
        if(mProcessGL.UseBlendMode(true) && LoaderCache.get(5) != null){
            GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
            GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
            GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
        }else{
            GLES20.glUniform1f(mThemeHandle, 0);
        }

        // Defaults to the element's own texture coordinates; bound type 601 with a scale above 1,
        // and blendType 2070, replace it with a freshly built buffer.
        FloatBuffer bvertices = element.mSTextureCoords;

        int enterType = tCtrl.getBoundType();

        float[] bx = tCtrl.getRunPos();
        // Scale, alpha and the effect matrix are all sampled at the time elapsed since the
        // control's previous time.
        float scaleSize = tCtrl.getScaleSize(time - tCtrl.getPrevTime());
        float sx = element.mCenterX;
        float sy = element.mCenterY;

        //////edit center/////
        if(element.mCenterX - element.textW/2 < 0){
            sx = element.mCenterX + Math.abs(element.mCenterX - element.textW/2);
        }

        if(element.mCenterX + element.textW/2 > 1){
            sx = element.mCenterX - Math.abs((element.mCenterX + element.textW/2) - 1);
        }

        if(element.mCenterY - element.textH/2 < 0){
            sy = element.mCenterY + Math.abs(element.mCenterY - element.textH/2);
        }

        if(element.mCenterY + element.textH/2 > 1){
            sy = element.mCenterY - Math.abs((element.mCenterY + element.textH/2) - 1);
        }

        // Half extents shrink as scaleSize grows: textW 0.4 at scaleSize 2 gives fw 0.1, so a
        // smaller texture region is stretched over the same quad.
        float fw = element.textW / scaleSize / 2;
        float fh = element.textH / scaleSize / 2;

        // A value of -1 marks an unset crop edge; the scissor test below runs only when bCrop is
        // set and left or bottom is at least 0.
        float left = -1;
        float right = -1;
        float top = -1;
        float bottom = -1;
        boolean bCrop = false;

        switch (enterType) {

            case 2070:
                GLES20.glUniform1f(mSetBoundHandle, 0);
                // Uses the effect's translate-and-rotate matrix in place of boorMatrix.
                Matrix.multiplyMM(mMVPMatrix, 0, eyeMatrix, 0, getEffectMatrix(tCtrl, time - tCtrl.getPrevTime()), 0);
                break;

            case 602:
                GLES20.glUniform1f(mSetBoundHandle, 0);
                bCrop =true;
                // Maps bx[0] and bx[1] from -1..1 to 0..1 screen fractions, so -1 gives 0 and 0.5
                // gives 0.75. Values above 1 clamp to 1, and values below -1 give -1, which leaves
                // that edge unset.
                left = (bx[0] >= -1 && bx[0] <= 1) ? (bx[0] + 1) / 2 : (bx[0] > 1) ? 1 : -1;
                right = (bx[1] >= -1 && bx[1] <= 1) ? (bx[1] + 1) / 2 : (bx[1] > 1) ? 1 : -1;

                 /* Apply the projection and view transformation */
                Matrix.multiplyMM(mMVPMatrix, 0, eyeMatrix, 0, boorMatrix, 0);
                break;

            case 603:
                GLES20.glUniform1f(mSetBoundHandle, 0);
                bCrop =true;
                // Applies the same mapping to the vertical edges: bottom comes from bx[0] and top
                // from bx[1].
                bottom = (bx[0] >= -1 && bx[0] <= 1) ? Math.abs((bx[0]+1) / 2) : (bx[0] > 1) ? 1 : -1;
                top = (bx[1] >= -1 && bx[1] <= 1) ? Math.abs((bx[1]+1) / 2) : (bx[1] > 1) ? 1 : -1;

                /* Apply the projection and view transformation */
                Matrix.multiplyMM(mMVPMatrix, 0, eyeMatrix, 0, boorMatrix, 0);
                break;

            case 604:
                // Mode 4 hands the whole run-position array, bx.length floats, to the shader's
                // mBound uniform instead of cropping with a scissor.
                GLES20.glUniform1f(mSetBoundHandle, 4);
                GLES20.glUniform1fv(mBoundHandle, bx.length, bx, 0);
                Matrix.multiplyMM(mMVPMatrix, 0, eyeMatrix, 0, boorMatrix, 0);
                break;

            case 605:
                // Works like 604 but sets mode 5.
                GLES20.glUniform1f(mSetBoundHandle, 5);
                GLES20.glUniform1fv(mBoundHandle, bx.length, bx, 0);
                Matrix.multiplyMM(mMVPMatrix, 0, eyeMatrix, 0, boorMatrix, 0);
                break;

            case 601:
                GLES20.glUniform1f(mSetBoundHandle, 0);

                // Custom texture coordinates are built only when zoomed past 1; at a scale of 1 or
                // less the element's own coordinates and model matrix are used.
                if(scaleSize >1){
                    // Corners go in triangle-strip order: (minX,minY), (maxX,minY), (minX,maxY),
                    // (maxX,maxY).
                    float []newBound = new float[8];
                    newBound[0] = sx- fw;
                    newBound[1] = sy- fh;
                    newBound[2] = sx+ fw;
                    newBound[3] = sy- fh;
                    newBound[4] = sx- fw;
                    newBound[5] = sy+ fh;
                    newBound[6] = sx+ fw;
                    newBound[7] = sy+ fh;

                    // glVertexAttribPointer reads a direct buffer in native byte order, and the
                    // position is reset to 0 after put so that GL starts at the first float.
                    bvertices = ByteBuffer.allocateDirect(newBound.length * 4)
                            .order(ByteOrder.nativeOrder()).asFloatBuffer();
                    bvertices.put(newBound).position(0);

                    // Apply the projection and view transformation
                    Matrix.multiplyMM(mMVPMatrix, 0, eyeMatrix, 0, getEffectMatrix(tCtrl, time - tCtrl.getPrevTime()), 0);
                }
                else{
                    // Apply the projection and view transformation
                    Matrix.multiplyMM(mMVPMatrix, 0, eyeMatrix, 0, boorMatrix, 0);
                }
                break;

            default:
                GLES20.glUniform1f(mSetBoundHandle, 0);
                /* Apply the projection and view transformation */
                Matrix.multiplyMM(mMVPMatrix, 0, eyeMatrix, 0, boorMatrix, 0);
                break;
        }

        // With blendType 2070, any buffer built for bound type 601 is discarded and rebuilt below.
        if(blendType != 2070){
            bvertices.position(0);
            GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, bvertices);
            GLES20.glEnableVertexAttribArray(mTextureHandle);

            element.mSVertices.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, element.mSVertices);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
        }else{
            //we still use the TransConltrol to handle the crop range.
            float ewf = element.textW/2;
            float ewh = element.textH/2;
            float ecx = element.mCenterX;
            float ecy = element.mCenterY;

            if(ecx - ewf < 0){
                ecx += Math.abs(ecx - ewf);
            }

            if(ecx + ewf > 1){
                ecx -= Math.abs((ecx + ewf) - 1);
            }

            if(ecy - ewh < 0){
                ecy += Math.abs(ecy - ewh);
            }

            if(ecy + ewh > 1){
                ecy -= Math.abs((ecy + ewh) - 1);
            }

            ewf *= scaleSize;
            ewh *= scaleSize;
            float []newBound = new float[8];
            newBound[0] = ecx - ewf;
            newBound[1] = ecy - ewh;
            newBound[2] = ecx + ewf;
            newBound[3] = ecy - ewh;
            newBound[4] = ecx - ewf;
            newBound[5] = ecy + ewh;
            newBound[6] = ecx + ewf;
            newBound[7] = ecy + ewh;

            bvertices = ByteBuffer.allocateDirect(newBound.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            bvertices.put(newBound).position(0);
            bvertices.position(0);
            GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, bvertices);
            GLES20.glEnableVertexAttribArray(mTextureHandle);

            element.mSVertices.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, element.mSVertices);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
        }
        // Resolution is the screen size in pixels.
        GLES20.glUniform1f(mAlphaHandle, tCtrl.getAlpha(time - tCtrl.getPrevTime()));
        GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth, mProcessGL.ScreenHeight);

        // set the projection and eye
        Matrix.multiplyMM(mMVPMatrix, 0, proMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVMMatrixHandle, 1, false, boorMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Scissor rectangles are in window pixels. Horizontally, ScreenWidth 1080 with left 0.25
        // and right 0.75 gives x 270 and width 540.
        if(bCrop && (left >=0 || bottom>=0)){
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
            if(left >= 0){
                GLES20.glScissor((int)(mProcessGL.ScreenWidth * left + 0.5f), 0, (int)(mProcessGL.ScreenWidth * (right - left) + 0.5f), mProcessGL.ScreenHeight);
            }

            if(bottom >= 0){
                // Vertically, ScreenHeight 1920 with bottom 0.25 and top 0.75 turns top into 0.25
                // and gives y 480 and height 960.
                top = 1 - top;
                GLES20.glScissor(0, (int)(mProcessGL.ScreenHeight * top + 0.5f), mProcessGL.ScreenWidth, (int)(mProcessGL.ScreenHeight * ((1-bottom) - top) + 0.5f));
            }
        }
        // Color is blended over the destination by source alpha, while destination alpha adds
        // source and destination.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        // Scissor and blend are switched off again, so later draws are not clipped or blended by
        // this element's state.
        if(bCrop)
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        checkGlError("DefaultShader");

    }

    /**
     * Starts from identity and translates by the control's X and Y at the given time. It then
     * rotates by the control's angle in degrees about X (type 1), Y (type 2) or Z (type 3); any
     * other type adds no rotation. Each call returns a new array.
     */
    public float[] getEffectMatrix(TransControl tCtrl, long time){
        float[] tmp = new float[16];
        Matrix.setIdentityM(tmp, 0);
        Matrix.translateM(tmp, 0, tCtrl.getTransitionX(time), tCtrl.getTransitionY(time), 0.0f);
        switch(tCtrl.getRotateType()){
            case 1:
                Matrix.rotateM(tmp, 0, tCtrl.getRotateValues(time), 1.0f, 0.0f, 0.0f);
                break;
            case 2:
                Matrix.rotateM(tmp, 0, tCtrl.getRotateValues(time), 0.0f, 1.0f, 0.0f);
                break;
            case 3:
                Matrix.rotateM(tmp, 0, tCtrl.getRotateValues(time), 0.0f, 0.0f, 1.0f);
                break;
            default:
                break;
        }
        return tmp;
    }
    /**
     * Compiles both shaders from raw resources and links them; on a 0 program it logs and returns
     * with every handle still 0. Names absent from the linked program get location -1, and GL
     * ignores uniform calls made with -1.
     */
    private void CreateProgram() {
        int vShader = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
        int fShader = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());
        checkGlError("DefaultShader");

        mProgram = GLUtil.createAndLinkProgram(vShader, fShader);
        if (mProgram == 0) {
            Log.e("DefaultShader", "mProgram is 0");
            return;
        }

        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
        mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram, "TextureBlend");
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        mMVMMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVMMatrix");
        mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "mAlpha");
        mResolutionHandle = GLES20.glGetUniformLocation(mProgram, "resolution");
        mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");
        mSetBoundHandle = GLES20.glGetUniformLocation(mProgram, "mSetBound");
        mBoundHandle = GLES20.glGetUniformLocation(mProgram, "mBound");

        checkGlError("DefaultCreateProgram");
    }

    private String VertexShader(){
        return getShaderRaw(R.raw.defaulttransition_vsh);
    }

    private String FragmentShader(){
        return getShaderRaw(R.raw.defaulttransition_fsh);
    }
}
