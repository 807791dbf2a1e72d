/*
 * Draws one media element as a grid of textured cells with OpenGL ES 2.0, optionally sampling a
 * second blend texture. The constructor compiles and links the slide vertex and fragment shaders
 * once and caches their attribute and uniform locations, which drawRender fills on each frame.
 * drawRender asks the element's effect for a transition control at the current elapsed time.
 * During a transition it rebuilds each cell's four corners, shifted and rotated per row, into a
 * fresh vertex buffer; otherwise it uses the element's prebuilt vertices. Both paths share the
 * element's texture coordinates and index list, and they draw with blending turned on only for
 * that call.
 */
package com.teltario.microfilm.shader;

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

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SlideShader extends Shader{
    private static final String TAG = "SlideShader";
    /**
     * Supplies the blend texture, the blend draw type and the screen size used while drawing.
     */
    private ProcessGL mProcessGL;

    private int mPositionHandle;
    private int mTextureHandle;
    private int mSamplerHandle;
    private int mSamplerBlendHandle; //TextureBlend Fragment Shader
    private int mMVPMatrixHandle;
    private int mMVMMatrixHandle;
    private int mAlphaHandle;
    private int mResolutionHandle;
    private int mThemeHandle;
    private int mSetBoundHandle;
    
    /**
     * Scratch array for P·V·M, reused on every draw, so it keeps the last frame's value between
     * calls.
     */
    private float[] mMVPMatrix = new float[16];

    /**
     * Stays 0 when linking fails, and the location handles then stay at 0 as well.
     */
    private int mProgram = 0;
    
    public SlideShader(MicroMovieActivity MicroMovieActivity, ProcessGL ProcessGL) {
        super(MicroMovieActivity);
        mProcessGL = ProcessGL;
        
        // The constructor issues GL calls, so it needs a current GL context on the thread that
        // creates this shader.
        CreateProgram();
    }
    
    /**
     * During a transition MMatrix is overwritten (reset to identity, then scaled), so the caller's
     * array changes; VMatrix and PMatrix are only read. transId picks the row pattern, and only
     * 701 has a special case.
     */
    public void drawRender(float[] MMatrix, float[] VMatrix, float[] PMatrix, LoadTexture.TextureData textureData, ElementInfo ElementInfo, int transId) {
        
        long elapseTime = ElementInfo.timer.getElapse();
        TransControl ctrl = ElementInfo.effect.getTrans(elapseTime);
        
        // With no control for this time nothing is drawn and no GL state is touched.
        if(ctrl == null){
            return;
        }

        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(textureData.mTextureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureData.mTextureName);
        // The sampler uniform takes the texture unit index held in mTextureID, not the texture
        // name bound above.
        GLES20.glUniform1i(mSamplerHandle, textureData.mTextureID);
        
        // The blend texture is bound only when UseBlendMode(true) returns true and cache slot 5 is
        // loaded. mTheme is set to 0 in the other case because uniform values persist in the
        // program and would otherwise keep an earlier draw's value.
        if(mProcessGL.UseBlendMode(true) && LoaderCache.get(5)!=null){
            //Blending
            GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
            GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
            GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType()); 
        } else {
            GLES20.glUniform1f(mThemeHandle, 0.0f);
        }
        
        if (ctrl.getIsTransition()) {
            
            float duration = (float)ctrl.getDuration();
            // Each per-transition query below takes elapsed time minus ctrl.getPrevTime() as its
            // local time.
            float TransRatio = ctrl.getProgressByElapse((elapseTime - ctrl.getPrevTime()));//0.0~1.0
            
            float mScale = ctrl.getScaleValues((elapseTime - ctrl.getPrevTime()));

            Matrix.setIdentityM(MMatrix, 0);
            // A z scale of 0 flattens depth to 0. The scale acts about the origin, so the grid
            // grows or shrinks around its center.
            Matrix.scaleM(MMatrix, 0, mScale, mScale, 0);
            
            //put vertex: 4 corners (x, y, z) per grid cell
            float[] PosVertices = new float[ElementInfo.mCMWidthCount * ElementInfo.mCMHeightCount * 4 * 3];

            // The grid spans -x..x and -y..y. For example, x = 1 with 4 columns gives a cell width
            // of 0.5, so column 1 runs from -0.5 to 0.
            float GLWidthUnit = ElementInfo.x*2 / (ElementInfo.mCMWidthCount);
            float GLHeightUnit = ElementInfo.y*2 / (ElementInfo.mCMHeightCount);
            // For example, 5 rows give Center 2, so rows 2, 3 and 4 take the delayed path when
            // transId is 701.
            int Center = ElementInfo.mCMHeightCount / 2;
            
            int Count = 0;
            for (int h = 0; h < ElementInfo.mCMHeightCount; h++) {
                for (int w = 0; w < ElementInfo.mCMWidthCount; w++) {
                    float transX;
                    float transY = ctrl.getTransitionY((elapseTime - ctrl.getPrevTime()));
                    float[] RotateMatrix = new float[16];
                    // Starts as identity, and getRotate fills it in for the cell below.
                    Matrix.setIdentityM(RotateMatrix, 0); 

                    // For transId 701, rows from index Center on (Center is half the row count)
                    // wait until 40% progress. They then slide over the remaining time. With
                    // duration 1000, elapsed 400 maps to 0, 700 maps to 500 and 1000 maps to 1000.
                    if(transId == 701 && h >= Center)
                    {
                        // Delayed slide for the second half of the rows
                        if(TransRatio >= 0.4)
                            transX = ctrl.getTransitionX((long)((elapseTime - ctrl.getPrevTime()) / 0.6 - duration*0.66666666666666666));
                        else 
                            transX = ctrl.getTransitionX(0);
                        ctrl.getRotate(RotateMatrix, (elapseTime - ctrl.getPrevTime()));
                    } 
                    else
                    {
                        // These rows slide at 1/0.6 speed and reach the end by 60% progress. With
                        // duration 1000, local time 300 maps to 500, and once the ratio passes 0.6
                        // the value at 1000 is used.
                        if(TransRatio <= 0.6)
                            transX = ctrl.getTransitionX((long)((elapseTime - ctrl.getPrevTime()) / 0.6));
                        else 
                            transX = ctrl.getTransitionX((long)duration);
                        ctrl.getRotate(RotateMatrix, (elapseTime - ctrl.getPrevTime()));
                    }
                    // Corners are written as left-up, right-up, left-bottom, right-bottom, 12
                    // floats per cell. mCMdrawList indexes into this layout, so changing the order
                    // changes the triangles it forms.
                    float[] Leftup = new float[] {
                        -ElementInfo.x + GLWidthUnit * w + transX,
                        -ElementInfo.y + GLHeightUnit * h + transY, 0, 1
                    };
                    // With w = 1 the rotation acts about the origin, and only x, y and z of the
                    // result are stored.
                    Matrix.multiplyMV(Leftup, 0, RotateMatrix, 0, Leftup, 0);
                    PosVertices[Count++] = Leftup[0];
                    PosVertices[Count++] = Leftup[1];
                    PosVertices[Count++] = Leftup[2];
                    
                    float[] RightUp = new float[] {
                        -ElementInfo.x + GLWidthUnit * (w + 1) + transX,
                        -ElementInfo.y + GLHeightUnit * h + transY, 0, 1
                    };
                    Matrix.multiplyMV(RightUp, 0, RotateMatrix, 0, RightUp, 0);
                    PosVertices[Count++] = RightUp[0];
                    PosVertices[Count++] = RightUp[1];
                    PosVertices[Count++] = RightUp[2];
                    
                    
                    float[] LeftBottom = new float[] {
                        -ElementInfo.x + GLWidthUnit * w + transX,
                        -ElementInfo.y + GLHeightUnit * (h + 1) + transY, 0, 1
                    };
                    Matrix.multiplyMV(LeftBottom, 0, RotateMatrix, 0, LeftBottom, 0);
                    PosVertices[Count++] = LeftBottom[0];
                    PosVertices[Count++] = LeftBottom[1];
                    PosVertices[Count++] = LeftBottom[2];

                    
                    float[] RightBottom = new float[] {
                        -ElementInfo.x + GLWidthUnit * (w + 1) + transX,
                        -ElementInfo.y + GLHeightUnit * (h + 1) + transY, 0, 1
                    };
                    Matrix.multiplyMV(RightBottom, 0, RotateMatrix, 0, RightBottom, 0);
                    PosVertices[Count++] = RightBottom[0];
                    PosVertices[Count++] = RightBottom[1];
                    PosVertices[Count++] = RightBottom[2];
                    
                }
            }
            
            // A direct, native-order buffer is needed for GL to read the array from client memory;
            // 4 bytes per float. It is rebuilt on every frame of a transition.
            FloatBuffer mVertices =
                    ByteBuffer.allocateDirect(PosVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) mVertices.put(PosVertices)).position(0);
            
            ((Buffer) mVertices).position(0);
            // GL reads this client buffer at glDrawElements, which runs later in this same call
            // while mVertices is still referenced.
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mVertices);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
            // end put vertex
        }
        else {
            // Pass in the position information
            ((Buffer) ElementInfo.mCMVertices).position(0);
            // The position is reset to 0 because GL starts reading the buffer from its current
            // position.
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, ElementInfo.mCMVertices);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
        }
        
        //MPMatrix
        Matrix.multiplyMM(mMVPMatrix, 0, VMatrix, 0, MMatrix, 0);
        // The result is P·V·M, built by first forming V·M and then multiplying P by it.
        Matrix.multiplyMM(mMVPMatrix, 0, PMatrix, 0, mMVPMatrix, 0);
        
        
        //Texture
        ((Buffer) ElementInfo.mCMTextureCoords).position(0);
        // The texture coordinates come from the element in both branches, so they must line up
        // with the vertex layout of either path.
        GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, ElementInfo.mCMTextureCoords);
        GLES20.glEnableVertexAttribArray(mTextureHandle);
        // mSetBound is always 0 from this shader.
        GLES20.glUniform1f(mSetBoundHandle, 0.0f);
        // Alpha follows the transition control at the same local time as the motion.
        GLES20.glUniform1f(mAlphaHandle, ctrl.getAlpha((elapseTime - ctrl.getPrevTime())));
        GLES20.glUniform2f(mResolutionHandle, (float)mProcessGL.ScreenWidth, (float)mProcessGL.ScreenHeight);
        // The model matrix is also passed on its own as uMVMMatrix, next to the combined MVP.
        GLES20.glUniformMatrix4fv(mMVMMatrixHandle, 1, false, MMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
        
        GLES20.glEnable(GLES20.GL_BLEND);
        // Color blends by source alpha, while the alpha channel uses ONE, ONE, so source alpha
        // adds to destination alpha.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        // Each cell uses two triangles, which is 6 unsigned short indices; a 4×3 grid draws 72
        // indices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, ElementInfo.mCMWidthCount*ElementInfo.mCMHeightCount*6, GLES20.GL_UNSIGNED_SHORT, ElementInfo.mCMdrawList);
        // Blending is turned off right after the draw, so later draws start without it.
        GLES20.glDisable(GLES20.GL_BLEND);
        checkGlError(TAG);
    }
    
    private void CreateProgram() {
        /* Create program with shaders */
        int vertexShader = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER,
                VertexShader());
        int fragmentShader = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER,
                FragmentShader());
        checkGlError(TAG);
        
        mProgram = GLUtil.createAndLinkProgram(vertexShader, fragmentShader);
        // On link failure the method returns before querying locations, so drawRender then uses
        // program 0 and handle 0.
        if (mProgram == 0) {
            Log.e(TAG, "mProgram is 0");
            return;
        }
        
        // Names must match those in the slide shader sources. A name missing there yields -1, and
        // GL silently ignores uniform writes to location -1.
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
        mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram, "TextureBlend"); //Fragment Shader
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        mMVMMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVMMatrix");
        mAlphaHandle =  GLES20.glGetUniformLocation(mProgram, "mAlpha");
        mResolutionHandle = GLES20.glGetUniformLocation(mProgram, "resolution");
        mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");
        mSetBoundHandle = GLES20.glGetUniformLocation(mProgram, "mSetBound");

        checkGlError(TAG + "CreateProgram");
    }

    private String VertexShader() {
        // The source is read from the slide_vshader raw resource.
        return getShaderRaw(com.teltario.microfilm.R.raw.slide_vshader);
    }

    private String FragmentShader() {
        // The source is read from the slide_fshader raw resource.
        return getShaderRaw(com.teltario.microfilm.R.raw.slide_fshader);
    }

}
