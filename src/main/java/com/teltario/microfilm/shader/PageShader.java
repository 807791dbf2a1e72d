/*
 * Draws one element's textured grid as a page-style transition with OpenGL ES 2.0. The constructor
 * compiles and links the program and looks up its attribute and uniform locations. For each frame,
 * drawRender binds the element texture (and a blend texture when one is available), chooses vertex
 * positions and a model matrix from the transition code in mSlide, multiplies in the view and
 * projection matrices, and draws indexed triangles with blending on. For codes 454 and 455 it
 * rebuilds the whole vertex grid on the CPU through mRotationMatrix, which getPositionAfterRotate
 * reads, so that matrix must be set before the grid loop. For codes 450–453, getEffectMatrix
 * supplies a rotation about a shifted pivot.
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

public class PageShader extends Shader {
    private int mProgram;
    private int mPositionHandle;
    private int mTextureHandle;
    private int mSamplerHandle;
    private int mSamplerBlendHandle;
    private int mMVPMatrixHandle;
    private int mMVMMatrixHandle;
    private int mAlphaHandle;

    private float[] mMVPMatrix = new float[16];
    /**
     * State shared between drawRender and getPositionAfterRotate; it is reset to identity at the
     * start of each 454/455 frame.
     */
    private float[] mRotationMatrix = new float[16];

    private int mResolutionHandle;

    private int mThemeHandle;

    private int mSetBoundHandle;
    private int mBoundHandle;
    private ProcessGL mProcessGL;

    /**
     * Compiles the program in the constructor, so the caller's thread must have a current GL
     * context.
     */
    public PageShader(MicroMovieActivity activity, ProcessGL processGL) {
        super(activity);
        mProcessGL = processGL;
        CreateProgram();
    }

    /**
     * Draws nothing when the effect has no TransControl for the element's elapsed time.
     */
    public void drawRender(float[] mMatrix, float[] mVMatrix, float[] mPMatrix, LoadTexture.TextureData textureData, ElementInfo elementInfo, int mSlide) {
        long currentTime = elementInfo.timer.getElapse();

        TransControl transControl = elementInfo.effect.getTrans(currentTime);
        if (transControl == null) return;

        float[] mMVMatrix = mMatrix;

        GLES20.glUseProgram(mProgram);

        GLES20.glActiveTexture(textureData.mTextureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureData.mTextureName);
        GLES20.glUniform1i(mSamplerHandle, textureData.mTextureID);

        // The blend texture is bound only when blend mode is on and cache slot 5 holds something;
        // otherwise mTheme is 0.
        if (mProcessGL.UseBlendMode(true) && LoaderCache.get(5) != null) {
            GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
            GLES20.glUniform1i(mSamplerBlendHandle,mProcessGL.mBlendingTextureID.mTextureID);
            GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
        }
        else
            GLES20.glUniform1f(mThemeHandle, 0.0f);

        if (transControl.getIsTransition()) {
            FloatBuffer vertex = elementInfo.mCMVertices;
            // page-turning transitions: one half of the grid is rotated about the horizontal axis
            if(mSlide == 454 || mSlide == 455){

                // This is the fraction of the transition that has elapsed: 250 ms into a 1000 ms
                // transition gives 0.25.
                float timePercent = (currentTime-transControl.getPrevTime())/(float)transControl.getDuration();
                double timePercentForIf = timePercent;

                Matrix.setIdentityM(mRotationMatrix, 0);

                // In the first half, 454 rotates about the line y = +1 and 455 about y = -1. The
                // angle runs from -180 to 0 for 454 and from 180 to 0 for 455, so at 0.25 it is
                // -90 or 90.
                if(timePercentForIf <= 0.5){
                    float Dpec = 1.0f;

                    if (mSlide == 454) {
                        Matrix.translateM(mRotationMatrix,0,0,Dpec,0);
                        Matrix.rotateM(mRotationMatrix, 0, timePercent*180f/0.5f -180f, 1, 0, 0);
                        Matrix.translateM(mRotationMatrix,0,0,-Dpec,0);

                    }else if (mSlide == 455) {
                        Matrix.translateM(mRotationMatrix,0,0,-Dpec,0);
                        Matrix.rotateM(mRotationMatrix, 0, 180f-timePercent*180f/0.5f, 1, 0, 0);
                        Matrix.translateM(mRotationMatrix,0,0,Dpec,0);
                    }

                }else{
                    // In the second half, the rotation is about the x axis through the origin. For
                    // 454 the angle goes from -180 at 0.5 to 0 at 1.0, which is -90 at 0.75.
                    if (mSlide == 454)
                        Matrix.rotateM(mRotationMatrix, 0, -180f+(timePercent - 0.5f)*180f/0.5f, 1, 0, 0);
                    else if (mSlide == 455)
                        Matrix.rotateM(mRotationMatrix, 0, 180f-(timePercent-0.5f)*180f/0.5f, 1, 0, 0);
                }

                // four vertices of three floats per grid cell
                float vertices[] = new float[elementInfo.mCMWidthCount*elementInfo.mCMHeightCount*4*3];
                // The grid spans -x..x and -y..y, so with x = 1 and 10 columns each cell is 0.2
                // wide.
                float realWidth = elementInfo.x*2/elementInfo.mCMWidthCount;
                float realHight = elementInfo.y*2/elementInfo.mCMHeightCount;
                int ii = 0;
                // Integer split of the rows: with 5 rows, half is 2, so rows 0–1 form the lower
                // part and rows 2–4 the upper part.
                int half = elementInfo.mCMHeightCount/2;
                for(int j = 0; j < elementInfo.mCMHeightCount; j++){
                    for(int i = 0; i < elementInfo.mCMWidthCount; i++){

                        // In the first half, 454 rotates rows at or above half and 455 rotates
                        // rows below half; the second half swaps the two sets. Each corner of a
                        // rotated row goes through mRotationMatrix with w = 1, and only x, y and z
                        // are kept.
                        if ((timePercentForIf <= 0.5 && (mSlide == 454 && j >= half
                                || mSlide == 455 && j < half))
                                || (timePercentForIf > 0.5 && (mSlide == 454 && j < half
                                || mSlide == 455 && j >= half))) {

                            float vertex1after[] = getPositionAfterRotate(new float[]{-elementInfo.x + i*realWidth, -elementInfo.y + j*realHight, 0 , 1});
                            vertices[ii++] = vertex1after[0]; vertices[ii++] = vertex1after[1]; vertices[ii++] = vertex1after[2];

                            float vertex2after[] = getPositionAfterRotate(new float[]{-elementInfo.x + (i+1)*realWidth, -elementInfo.y + j*realHight, 0 , 1});
                            vertices[ii++] = vertex2after[0]; vertices[ii++] = vertex2after[1]; vertices[ii++] = vertex2after[2];

                            float vertex3after[] = getPositionAfterRotate(new float[]{-elementInfo.x + i*realWidth, -elementInfo.y + (j+1)*realHight, 0 , 1});
                            vertices[ii++] = vertex3after[0]; vertices[ii++] = vertex3after[1]; vertices[ii++] = vertex3after[2];

                            float vertex4after[] = getPositionAfterRotate(new float[]{-elementInfo.x + (i+1)*realWidth, -elementInfo.y + (j+1)*realHight, 0 , 1});
                            vertices[ii++] = vertex4after[0]; vertices[ii++] = vertex4after[1]; vertices[ii++] = vertex4after[2];

                        }else if (timePercentForIf <= 0.5 && (mSlide == 454 && j < half
                                || mSlide == 455 && j >= half)) {//skip draw
                            // The other rows in the first half collapse to the origin, so their
                            // triangles have zero area and draw nothing.
                            vertices[ii++] = 0; vertices[ii++] = 0; vertices[ii++] = 0;
                            vertices[ii++] = 0; vertices[ii++] = 0; vertices[ii++] = 0;
                            vertices[ii++] = 0; vertices[ii++] = 0; vertices[ii++] = 0;
                            vertices[ii++] = 0; vertices[ii++] = 0; vertices[ii++] = 0;
                        }else{
                            // The remaining rows stay flat. The corner order (i,j), (i+1,j),
                            // (i,j+1), (i+1,j+1) matches the rotated branch, so the same indices
                            // reach the same corners.
                            vertices[ii++] = -elementInfo.x + i*realWidth;  vertices[ii++] = -elementInfo.y +j*realHight; vertices[ii++] = 0.0f ;
                            vertices[ii++] = -elementInfo.x + (i+1)*realWidth; vertices[ii++] = -elementInfo.y + j*realHight; vertices[ii++] = 0.0f ;
                            vertices[ii++] = -elementInfo.x + i*realWidth; vertices[ii++] = -elementInfo.y + (j+1)*realHight; vertices[ii++] = 0.0f ;
                            vertices[ii++] = -elementInfo.x + (i+1)*realWidth; vertices[ii++] = -elementInfo.y + (j+1)*realHight; vertices[ii++] = 0.0f ;
                        }
                    }
                }

                // A direct, native-order buffer of 4 bytes per float is allocated each frame for
                // glVertexAttribPointer. Only the local variable is replaced;
                // elementInfo.mCMVertices is left unchanged.
                ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length*4);
                bb.order(ByteOrder.nativeOrder());
                vertex = bb.asFloatBuffer();
                vertex.put(vertices);
                vertex.position(0);

            }
            // Other transition codes use the element's own mCMVertices as is.
            vertex.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, vertex);
            GLES20.glEnableVertexAttribArray(mPositionHandle);    //need use when vertex has been changed

            if (mSlide == 450
                    || mSlide == 451
                    || mSlide == 452
                    || mSlide == 453) {
                // Effect time is measured from the start of the transition, not from the element's
                // start.
                mMVMatrix = getEffectMatrix(transControl, elementInfo.effect.getTextureWidthScaleRatio(), elementInfo.effect.getTextureHightScaleRatio(), currentTime - transControl.getPrevTime(), mSlide);

            } else {
                // set identity matrix for transition element will not perform translate, rotate, scale
                Matrix.setIdentityM(mMVMatrix, 0);
            }

        } else {
            elementInfo.mCMVertices.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, elementInfo.mCMVertices);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
        }

        // The combined matrix is P·V·MV, built in two steps; reversing the operand order would
        // apply the transforms in the wrong order.
        Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMVMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, mPMatrix, 0, mMVPMatrix, 0);

        elementInfo.mCMTextureCoords.position(0);
        GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, elementInfo.mCMTextureCoords);
        GLES20.glEnableVertexAttribArray(mTextureHandle);

        GLES20.glUniform1f(mSetBoundHandle, 0.0f);

        // The alpha curve also uses time relative to the start of the transition.
        GLES20.glUniform1f(mAlphaHandle, transControl.getAlpha(currentTime - transControl.getPrevTime()));  // control photo transparent
        GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth, mProcessGL.ScreenHeight);
        GLES20.glUniformMatrix4fv(mMVMMatrixHandle, 1, false, mMVMatrix, 0);   //set matrix to shader
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Colour is blended source-over by source alpha, while the alpha channel adds source and
        // destination alpha.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA,GLES20.GL_ONE,GLES20.GL_ONE);

        // Each cell has two triangles, which is 6 indices. Code 454 reads the inverse index list
        // instead.
        if(mSlide != 454) {
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, elementInfo.mCMWidthCount * elementInfo.mCMHeightCount * 6, GLES20.GL_UNSIGNED_SHORT, elementInfo.mCMdrawList);
        }else{  //reverse draw for front side
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, elementInfo.mCMWidthCount * elementInfo.mCMHeightCount * 6, GLES20.GL_UNSIGNED_SHORT, elementInfo.mCMdrawInverseList);
        }

        // Blending is turned off again so later draws do not inherit it.
        GLES20.glDisable(GLES20.GL_BLEND);
        checkGlError("PageShader");
    }

    /**
     * The Matrix calls post-multiply, so vertices are first shifted by (distance, height), then
     * rotated, shifted back, flattened to z = 0 and finally moved by the transition X/Y. The pivot
     * ends up at (-distance, -height). For 450 with ratio 1 and ScreenRatio 0.5625, the pivot is
     * at x = -0.5625.
     */
    public float[] getEffectMatrix(TransControl transControl, float texturewidthratio, float positiveTexturehight, long currentTime, int EffectID){

        float[] modelMatrix = new float[16];
        float distance = 0f;

        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, transControl.getTransitionX(currentTime), transControl.getTransitionY(currentTime), 0); //finally translate to become pageflip
        Matrix.scaleM(modelMatrix, 0, 1, 1, 0); //scale become pageflip

        // Codes 450 and 451 pivot on x only. Code 452 negates the height, so its pivot is y =
        // +height, while 453 keeps y = -height. Any other code pivots at the origin.
        if(EffectID == 450){
            distance = texturewidthratio*mProcessGL.ScreenRatio;
            positiveTexturehight = 0f;
        } else if(EffectID == 451){
            distance = -texturewidthratio*mProcessGL.ScreenRatio;
            positiveTexturehight = 0f;
        } else if(EffectID == 452){
            positiveTexturehight = -positiveTexturehight;
        } else if(EffectID != 453){
            positiveTexturehight = 0f;
        }

        Matrix.translateM(modelMatrix, 0, -1*distance, -1*positiveTexturehight, 0); //translate to original position

        // Rotate type 1, 2 or 3 selects the x, y or z axis; any other value leaves the matrix
        // without rotation.
        switch (transControl.getRotateType()) {
            case 1:
                Matrix.rotateM(modelMatrix, 0, transControl.getRotateValues(currentTime), 1, 0, 0);
                break;

            case 2:
                Matrix.rotateM(modelMatrix, 0, transControl.getRotateValues(currentTime), 0, 1, 0);
                break;

            case 3:
                Matrix.rotateM(modelMatrix, 0, transControl.getRotateValues(currentTime), 0, 0, 1);
                break;
            default:
                break;
        }
        Matrix.translateM(modelMatrix, 0, distance, positiveTexturehight, 0); //translate to left-top side position
        return modelMatrix;
    }

    /**
     * Multiplies a homogeneous vec4 by mRotationMatrix. A null input gives (0,0,0,0).
     */
    public float[] getPositionAfterRotate(float position[]){
        float positionAfterRotally[] = new float[4];
        if(position != null){
            Matrix.multiplyMV(positionAfterRotally, 0, mRotationMatrix, 0, position, 0);
        }

        return positionAfterRotally;
    }

    /**
     * If linking returns 0, it logs and returns, and every location field keeps Java's default of
     * 0. The names looked up below must match the identifiers in the raw shader sources.
     */
    private void CreateProgram() {
        int vs = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
        int fs = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());
        checkGlError("PageShader");
        mProgram = GLUtil.createAndLinkProgram(vs, fs);
        if (mProgram == 0) {
            Log.e("PageShader", "mProgram is 0");
            return;
        }

        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
        mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram, "TextureBlend");
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");     //get matrix handle from shader
        mMVMMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVMMatrix");
        mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "mAlpha");

        mResolutionHandle = GLES20.glGetUniformLocation(mProgram, "resolution");
        mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");

        mSetBoundHandle = GLES20.glGetUniformLocation(mProgram, "mSetBound");
        mBoundHandle = GLES20.glGetUniformLocation(mProgram, "mBound");

        checkGlError("PageShader");
    }

    /**
     * Shader source text is read from the raw resources: the mesh vertex shader here and the mask
     * fragment shader below.
     */
    private String VertexShader() {
        return getShaderRaw(R.raw.mesh_vertex_shader);
    }

    private String FragmentShader() {
        return getShaderRaw(R.raw.mask_fragment_shader);
    }
}
