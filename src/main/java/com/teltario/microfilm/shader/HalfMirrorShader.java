/*
 * Draws one element's texture through a grid mesh, and while its effect reports a transition,
 * splits that grid into two halves that move and turn in opposite directions. drawRender reads the
 * element's timer and the active TransControl, then binds the input texture and, when enabled, the
 * blending texture held by mProcessGL. It then either rebuilds every cell's vertex positions on
 * the CPU or reuses the element's prebuilt mesh in mCMVertices. Grid size, half extents, texture
 * coordinates and the index list all come from ElementInfo, so the vertex layout written here must
 * match mCMdrawList. The program and its locations are built once in the constructor, so the
 * object must be created and used on a thread with a current GL context.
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

public class HalfMirrorShader extends Shader {
    private int mProgram;

    private int mPositionHandle;
    private int mTextureHandle;
    private int mSamplerHandle;
    private int mSamplerBlendHandle;
    private int mMVPMatrixHandle;
    private int mMVMMatrixHandle;
    private int mAlphaHandle;
    private ProcessGL mProcessGL;
    private int mResolutionHandle;
    private int mBoundHandle;
    private int mThemeHandle;
    private int mSetBoundHandle;
    /**
     * Scratch matrix reused on every draw for the combined transform, so concurrent drawRender
     * calls on one instance would overwrite each other's result.
     */
    private float[] mMVPMatrix = new float[16];


    /**
     * Compiles and links the program right away, which needs a current GL context; the ProcessGL
     * reference supplies screen size and blend state at draw time.
     */
    public HalfMirrorShader(MicroMovieActivity activity, ProcessGL ProcessGL) {
        super(activity);
        mProcessGL = ProcessGL;
        CreateProgram();
    }

    @Override
    public void drawRender(float[] view, float[] projection, float[] model,
                           LoadTexture.TextureData inputTexture, ElementInfo elementInfo, int transition) {


        // The elapsed time picks the active segment, and every later query passes elapse minus
        // getPrevTime, the time measured from that segment's start.
        long elapse = elementInfo.timer.getElapse();
        final TransControl trans = elementInfo.effect.getTrans(elapse);
        // With no active segment nothing is drawn and no GL state is touched, not even
        // glUseProgram.
        if (trans == null)
            return;

        GLES20.glUseProgram(mProgram);

        // Bind the input texture
        GLES20.glActiveTexture(inputTexture.mTextureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture.mTextureName);
        GLES20.glUniform1i(mSamplerHandle, inputTexture.mTextureID);

        //Draw Blending Texture
        if (mProcessGL.UseBlendMode(true) && LoaderCache.get(5) != null) {
            // Reached only when blend mode is on and cache slot 5 holds an entry; otherwise mTheme
            // is forced to 0 instead of the blend draw type.
            GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
            GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
            GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
        } else
            GLES20.glUniform1f(mThemeHandle, 0.0f);

        if (trans.getIsTransition()) {
            float scale = trans.getScaleValues(elapse - trans.getPrevTime());

            // Overwrites the caller's view array: identity, then x and y scaled by the transition
            // scale and z by 0. That flattens depth before the matrix is uploaded as uMVMMatrix
            // and folded into the MVP.
            Matrix.setIdentityM(view, 0);
            Matrix.scaleM(view, 0, scale, scale, 0);

            // Each cell gets four vertices of its own, three floats each, shared with no
            // neighbour, so cells in different halves can separate; a 4 x 2 grid needs 4*2*4*3 =
            // 96 floats.
            float[] s_CMVertices = new float[elementInfo.mCMWidthCount * elementInfo.mCMHeightCount * 4 * 3];
            // The element spans -x..x and -y..y; with x = 1 and mCMWidthCount = 4, swidth = 2/4 =
            // 0.5, so column j starts at -1 + 0.5*j.
            float swidth = (elementInfo.x * 2f / elementInfo.mCMWidthCount);
            float sheight = (elementInfo.y * 2f / elementInfo.mCMHeightCount);
            // For transition 401 the columns j >= halfsize are mirrored, and for 402 the rows i >=
            // mCMHeightCount/2; with an odd count such as 5, halfsize is 2, so three columns fall
            // in the mirrored half.
            int halfsize = elementInfo.mCMWidthCount / 2;
            int posi = 0;
            for (int i = 0; i < elementInfo.mCMHeightCount; i++) {
                for (int j = 0; j < elementInfo.mCMWidthCount; j++) {
                    float dx = trans.getTransitionX(elapse - trans.getPrevTime());
                    float dy = trans.getTransitionY(elapse - trans.getPrevTime());
                    float[] rotate = new float[16];


                    // A fresh identity for each cell keeps one cell's rotation from accumulating
                    // into the next.
                    Matrix.setIdentityM(rotate, 0);
                    // The mirrored half moves and rotates in the opposite direction
                    if ((transition == 401 && j >= halfsize) || (transition == 402 && i >= elementInfo.mCMHeightCount / 2)) {
                        dx = dx * -1;
                        dy = dy * -1;


                        // The same reflection is applied before and after getRotate works on the
                        // matrix, negating x for 401 and y for 402.
                        if (transition == 401) {
                            Matrix.scaleM(rotate, 0, -1.0f, 1.0f, 1f);
                            trans.getRotate(rotate, elapse - trans.getPrevTime());
                            Matrix.scaleM(rotate, 0, -1.0f, 1.0f, 1f);
                        } else if (transition == 402) {
                            Matrix.scaleM(rotate, 0, 1.0f, -1.0f, 1f);
                            trans.getRotate(rotate, elapse - trans.getPrevTime());
                            Matrix.scaleM(rotate, 0, 1.0f, -1.0f, 1f);
                        }


                    } else {
                        trans.getRotate(rotate, elapse - trans.getPrevTime());
                    }

                    // The corner is shifted by the transition offset first, then multiplied by the
                    // cell's matrix with w = 1, so any translation stored in rotate also applies.
                    float[] modifyMatrix = new float[4];
                    modifyMatrix[0] = -elementInfo.x + j * swidth + dx;
                    modifyMatrix[1] = -elementInfo.y + i * sheight + dy;
                    modifyMatrix[2] = 0.0f;
                    modifyMatrix[3] = 1.0f;


                    Matrix.multiplyMV(modifyMatrix, 0, rotate, 0, modifyMatrix, 0);

                    s_CMVertices[posi++] = modifyMatrix[0];
                    s_CMVertices[posi++] = modifyMatrix[1];
                    s_CMVertices[posi++] = modifyMatrix[2];

                    // Corners are emitted in the order (j,i), (j+1,i), (j,i+1), (j+1,i+1), and the
                    // six indices per cell in mCMdrawList must refer to this order.
                    modifyMatrix = new float[4];
                    modifyMatrix[0] = -elementInfo.x + (j + 1) * swidth + dx;
                    modifyMatrix[1] = -elementInfo.y + i * sheight + dy;
                    modifyMatrix[2] = 0.0f;
                    modifyMatrix[3] = 1.0f;


                    Matrix.multiplyMV(modifyMatrix, 0, rotate, 0, modifyMatrix, 0);
                    s_CMVertices[posi++] = modifyMatrix[0];
                    s_CMVertices[posi++] = modifyMatrix[1];
                    s_CMVertices[posi++] = modifyMatrix[2];


                    modifyMatrix = new float[4];
                    modifyMatrix[0] = -elementInfo.x + j * swidth + dx;
                    modifyMatrix[1] = -elementInfo.y + (i + 1) * sheight + dy;
                    modifyMatrix[2] = 0.0f;
                    modifyMatrix[3] = 1.0f;


                    Matrix.multiplyMV(modifyMatrix, 0, rotate, 0, modifyMatrix, 0);
                    s_CMVertices[posi++] = modifyMatrix[0];
                    s_CMVertices[posi++] = modifyMatrix[1];
                    s_CMVertices[posi++] = modifyMatrix[2];


                    modifyMatrix = new float[4];
                    modifyMatrix[0] = -elementInfo.x + (j + 1) * swidth + dx;
                    modifyMatrix[1] = -elementInfo.y + (i + 1) * sheight + dy;
                    modifyMatrix[2] = 0.0f;
                    modifyMatrix[3] = 1.0f;


                    Matrix.multiplyMV(modifyMatrix, 0, rotate, 0, modifyMatrix, 0);
                    s_CMVertices[posi++] = modifyMatrix[0];
                    s_CMVertices[posi++] = modifyMatrix[1];
                    s_CMVertices[posi++] = modifyMatrix[2];
                }
            }

            FloatBuffer buffer = elementInfo.mCMVertices;
            // GL reads client-side vertex data from a direct buffer in native byte order, so a new
            // one sized at 4 bytes per float is allocated on each frame a transition runs.
            buffer = ByteBuffer.allocateDirect(s_CMVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // GL starts reading at the buffer's current position, so it must sit at the first
            // vertex.
            buffer.put(s_CMVertices).position(0);
            buffer.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, buffer);
            GLES20.glEnableVertexAttribArray(mPositionHandle);

        } else {
            // The prebuilt mesh is used unchanged outside a transition, and its position is reset
            // for the same reason as the per-frame buffer.
            elementInfo.mCMVertices.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, elementInfo.mCMVertices);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
        }

        // The result is model * (projection * view), built in two steps inside mMVPMatrix.
        Matrix.multiplyMM(mMVPMatrix, 0, projection, 0, view, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, model, 0, mMVPMatrix, 0);


        elementInfo.mCMTextureCoords.position(0);
        GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, elementInfo.mCMTextureCoords);
        GLES20.glEnableVertexAttribArray(mTextureHandle);


        // This shader always sends mSetBound as 0.
        GLES20.glUniform1f(mSetBoundHandle, 0.0f);
        // Alpha is sampled at the same relative time as scale, offset and rotation.
        GLES20.glUniform1f(mAlphaHandle, trans.getAlpha(elapse - trans.getPrevTime()));
        GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth, mProcessGL.ScreenHeight);
        GLES20.glUniformMatrix4fv(mMVMMatrixHandle, 1, false, view, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Colour is alpha-blended over the target, while the stored alpha becomes the source alpha
        // plus the destination alpha.
        GLES20.glBlendFuncSeparate(
                GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE, GLES20.GL_ONE);
        // Six indices per cell, two triangles each; a 4 x 2 grid draws 48 indices. Unsigned shorts
        // cap the vertex count at 65536, which is 16384 cells at four vertices each.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, elementInfo.mCMWidthCount * elementInfo.mCMHeightCount * 6, GLES20.GL_UNSIGNED_SHORT, elementInfo.mCMdrawList);

        // Blending is switched off again so later draws start with it disabled.
        GLES20.glDisable(GLES20.GL_BLEND);
        checkGlError("HalfMirrorShader");
    }


    /**
     * Compiles the mesh vertex and mask fragment shaders, links them and caches every location; if
     * linking returns 0, it logs and returns, leaving all handles at 0.
     */
    private void CreateProgram() {
        String vertexShader = VertexShader();
        String fragmentShader = FragmentShader();
        int vertexShaderHandle = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
        int fragmentShaderHandle = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        checkGlError("HalfMirrorShader");
        mProgram = GLUtil.createAndLinkProgram(vertexShaderHandle, fragmentShaderHandle);
        if (mProgram == 0) {
            Log.e("HalfMirrorShader", "mProgram is 0");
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
        checkGlError("HalfMirrorShader");
    }

    /**
     * The source text is loaded from a raw resource by the base class.
     */
    private String VertexShader() {
        return getShaderRaw(R.raw.mesh_vertex_shader);
    }

    private String FragmentShader() {
        return getShaderRaw(R.raw.mask_fragment_shader);
    }

}
