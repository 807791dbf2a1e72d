/*
 * Draws an element as a single blended triangle fan with its texture, alpha and optional theme
 * blend texture, driven by the TransControl that the element's effect reports for the current play
 * time. For type 2073, texture coordinates are rebuilt every frame as a 72-triangle elliptical
 * window around a clamped center, sized by the transition's scale divided by its peak. Every other
 * type uses the element's stored coordinates. Positions always come from the element's vertex
 * buffer, and the matrix is projection × view × model. The constructor compiles the program at
 * once and needs a current GL context.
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

public class RotateShader extends Shader {

    private int mProgram;
    /**
     * 72 triangles × 3 vertices = 216; this matches the generated mesh and the count read from the
     * element's vertex buffer.
     */
    private int vCount = 72*3;//頂點數量

    private int mPositionHandle;
    private int mTextureHandle;
    private int mAlphaHandle;
    private int mMVPMatrixHandle;
    private int mResolutionHandle;
    private int mSamplerHandle;
    private int mSamplerBlendHandle;
    private int mThemeHandle;

    /**
     * Rebuilt on every draw; the branch sets view × model, and projection is applied after the
     * branch.
     */
    private float[] mMVPMatrix = new float[16];

    private ProcessGL mProcessGL;

    public RotateShader(MicroMovieActivity activity, ProcessGL processGL) {
        super(activity);
        mProcessGL = processGL;
        CreateProgram();
    }

    public void drawRender(float[] modelMatrix, float[] viewMatrix, float[] projMatrix,
                           LoadTexture.TextureData textureData, ElementInfo elementInfo, int type) {
        long playTime = elementInfo.timer.getElapse();
        TransControl transControl = elementInfo.effect.getTrans(playTime);

        // Without an active transition nothing is drawn and no GL state changes.
        if(transControl == null) return ;

        // Sampled at the time since the transition's previous time, not at absolute play time.
        float scaleSize = transControl.getScaleSize( playTime - transControl.getPrevTime());

        GLES20.glUseProgram(mProgram);

        GLES20.glActiveTexture(textureData.mTextureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureData.mTextureName);
        // The photo texture is bound and its unit index assigned before the optional blend texture
        // switches the active unit.
        GLES20.glUniform1i(mSamplerHandle, textureData.mTextureID);

        // Blending needs both blend mode and LoaderCache entry 5; otherwise mTheme 0 is sent.
        if (mProcessGL.UseBlendMode(true) && LoaderCache.get(5) != null) {
            GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
            GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
            GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
        }else{
            GLES20.glUniform1f(mThemeHandle, 0.0f);
        }


        // Only type 2073 regenerates texture coordinates; all other types fall through to the
        // element's stored ones.
        if (type == 2073
        ) {


            // The peak starts as the end-of-transition scale and is raised only if sampling finds
            // a larger one.
            float maxScale = transControl.getScaleValues(transControl.getDuration() );
            // A zero or negative scale collapses every texture coordinate onto the center, so the
            // whole fan samples a single point.
            if(scaleSize <=0)
                scaleSize=0;
            else {

                // find the largest scale over the effect duration
                if(transControl.getScaleValues(transControl.getDuration() ) != transControl.getScaleValues(0 )){
                    // The scan runs only when the start and end scales differ, calling
                    // getScaleValues duration+1 times at integer steps on each frame.
                    for(int i=0 ; i<=transControl.getDuration(); i++){
                       float maxx = transControl.getScaleValues(i);
                        if(maxScale<maxx){
                            maxScale = maxx ;
                        }
                   }
                }


                // A peak above 1 is mapped to 1, so the window never exceeds the element's texture
                // size; scaleSize 1.5 with a peak of 2 gives 0.75. Peaks at or below 1 leave
                // scaleSize unchanged.
                if(maxScale>1){
                    scaleSize=scaleSize/maxScale;
                }
            }
            // Here the radius grows with scale, unlike RotatePhotoShader where it divides; textH 1
            // with scaleSize 0.75 gives radiusZ 0.375.
            float radiusX = (elementInfo.textW/2)/mProcessGL.ScreenRatio*scaleSize;
            float radiusZ = elementInfo.textH/2*scaleSize;
            // Same clamp as in RotatePhotoShader, keeping a full-size window inside 0..1; the
            // later upper-edge check wins when both edges overflow.
            float centerTextureX = elementInfo.mCenterX ;
            float centerTextureY = elementInfo.mCenterY ;
            float halfWidthT =  elementInfo.textW/2/mProcessGL.ScreenRatio ;
            if((elementInfo.mCenterX)-halfWidthT <0){
                centerTextureX=  elementInfo.mCenterX+Math.abs(elementInfo.mCenterX-(halfWidthT)) ;
            }
            if((elementInfo.mCenterX)+halfWidthT> 1){
                centerTextureX= elementInfo.mCenterX-Math.abs((elementInfo.mCenterX+halfWidthT)- 1) ;
            }
            if((elementInfo.mCenterY)-elementInfo.textH/2 <0){
                centerTextureY=  elementInfo.mCenterY+Math.abs(elementInfo.mCenterY-(elementInfo.textH/2));
            }
            if((elementInfo.mCenterY)+elementInfo.textH/2 > 1){
                centerTextureY=
                        elementInfo.mCenterY-Math.abs((elementInfo.mCenterY+elementInfo.textH/2)- 1) ;
            }
            double angle = 0;
            // 72 segments of 5 degrees
            float n = 72;
            float[] photoVertices = new float[(int) n * 3*2];
            angle = 0;
            int i = 0;
            // Runs 72 times at exact 5-degree steps, writing 432 floats: center, edge at a, edge
            // at b per triangle.
            while (Math.ceil(angle) < 360.0) {
                double a = Math.toRadians(angle);
                angle+=360.0/n;
                double b = Math.toRadians(angle);
                photoVertices[i++] = centerTextureX;
                photoVertices[i++] = centerTextureY;
                photoVertices[i++] = (float) (centerTextureX - radiusX * Math.sin(a));
                photoVertices[i++] = (float) (centerTextureY + radiusZ * Math.cos(a));
                photoVertices[i++] = (float) (centerTextureX - radiusX * Math.sin(b));
                photoVertices[i++] = (float) (centerTextureY + radiusZ * Math.cos(b));
            }

            // Direct native-order buffer for glVertexAttribPointer, allocated anew on each frame
            // of type 2073.
            FloatBuffer  dst =
                    ByteBuffer.allocateDirect(photoVertices.length * 4)
                            .order(ByteOrder.nativeOrder())
                            .asFloatBuffer();
            dst.put(photoVertices).position(0);
            dst.position(0);
            GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT,false, 0,  dst);
            GLES20.glEnableVertexAttribArray(mTextureHandle);

            // Positions are always the element's own buffer, so it must hold at least 216 xyz
            // vertices to match vCount.
            elementInfo.mCVertices.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,false, 0,  elementInfo.mCVertices);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
            Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        }
        else {
            // Default path: stored texture coordinates, rewound because GL reads from the current
            // buffer position.
            elementInfo.mCTextureCoords.position(0);
            GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT,	false, 0,  elementInfo.mCTextureCoords);
            GLES20.glEnableVertexAttribArray(mTextureHandle);

            elementInfo.mCVertices.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,false, 0,  elementInfo.mCVertices);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
            Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0);


        }
        // Alpha uses the same relative time as the scale above.
        GLES20.glUniform1f(mAlphaHandle, transControl.getAlpha(playTime - transControl.getPrevTime()));
        GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth, mProcessGL.ScreenHeight);
        // Completes projection × view × model for both branches before upload.
        Matrix.multiplyMM(mMVPMatrix, 0, projMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);


        // Color blends by source alpha while destination alpha adds with ONE, ONE.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN,0,vCount); //绘制顶点
        GLES20.glDisable(GLES20.GL_BLEND);
        checkGlError("DefaultShader") ;
    }

    /**
     * Compiles both shaders and caches locations; a failed link logs and leaves every handle at 0.
     */
    private void CreateProgram() {
        int vertexShader = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER,
                VertexShader());
        int fragmentShader = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER,
                FragmentShader());

        checkGlError("DefaultShader");

        mProgram = GLUtil.createAndLinkProgram(vertexShader, fragmentShader);
        if (mProgram == 0) {
            Log.e("RotateShader", "mProgram is 0");
            return;
        }
        // Names that are missing or unused in the program yield -1, and GL ignores uniform writes
        // to -1.
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
        mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram, "TextureBlend");
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "mAlpha");
        mResolutionHandle = GLES20.glGetUniformLocation(mProgram, "resolution");
        mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");

        checkGlError("DefaultCreateProgram");
    }



    private String VertexShader() {
        return getShaderRaw(R.raw.vshader_zoomin_zoomout);
    }

    private String FragmentShader() {
        return getShaderRaw(R.raw.fshader_rotate);
    }
}
