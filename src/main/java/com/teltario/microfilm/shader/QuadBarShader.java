/*
 * Draws one element's grid mesh with OpenGL ES 2.0, using the element's texture and, when blending
 * is active, a second blend texture. It can also animate the mesh column by column in a "bar"
 * transition picked by linearAnimationID. The constructor compiles and links the program once and
 * caches every attribute and uniform location. drawRender then runs each frame: it asks the
 * element's effect for the transition at the current elapsed time. During a transition it rebuilds
 * the vertex positions, moving whole columns vertically and setting an alpha window around the
 * active column. Otherwise it draws the element's stored vertices, and both paths then set the
 * matrices and draw indexed triangles with blending.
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

/**
 * The location handles are filled once by CreateProgram, and drawRender relies on them being valid
 * for mProgram.
 */
public class QuadBarShader extends Shader {

    /**
     * Holds 0 when linking fails, and then CreateProgram returns before looking up any location.
     */
    private int mProgram;
    private int mMVPMatrixHandle;
    private int mPositionHandle;
    private int mMVMMatrixHandle;
    private int mTextureHandle;
    private int mSamplerHandle;
    private int mSamplerBlendHandle;
    private int mAlphaHandle;
    private int mShowAlphaStartPosHandle;
    private int mShowAlphaEndPosHandle;
    private int mResolutionHandle;
    private int mThemeHandle;
    private int mSetBoundHandle;
    private int mBoundHandle;
    private ProcessGL mProcessGL;
    /**
     * Scratch matrix reused on every draw; it ends up holding projection × view × model-view.
     */
    private float[] mMVPMatrix = new float[16];

    /**
     * Compiling and linking here issues GLES20 calls, so the object must be built on a thread with
     * a current GL context.
     */
    public QuadBarShader(MicroMovieActivity activity, ProcessGL processGL) {
        super(activity);
        mProcessGL = processGL;
        CreateProgram();
    }

    /**
     * In the transition path mvMatrix is overwritten with the identity, so the caller's array is
     * changed by this call.
     */
    public void drawRender(float[] mvMatrix, float[] viewMatrix, float[] projMatrix,
            LoadTexture.TextureData texture, ElementInfo elementInfo, int linearAnimationID) {
        // The elapsed time picks which transition applies; with none, nothing is drawn for this
        // frame.
        long elapse = elementInfo.timer.getElapse();
        TransControl trans = elementInfo.effect.getTrans(elapse);
        if (trans == null) {
            return;
        }

        GLES20.glUseProgram(mProgram);

        //set our texture
        GLES20.glActiveTexture(texture.mTextureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.mTextureName);
        // The sampler uniform takes a unit number, so mTextureID must be the n for which
        // mTextureUnit is GL_TEXTURE0 + n.
        GLES20.glUniform1i(mSamplerHandle, texture.mTextureID);

        // The blend texture is bound only when blend mode is on and the cache entry exists; mTheme
        // then carries getBlendDrawType(), and otherwise it is 0.
        if (mProcessGL.UseBlendMode(true) && LoaderCache.get(5) != null) {
            GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
            GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
            GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
        } else {
            GLES20.glUniform1f(mThemeHandle, 0);
        }

        //image size x,y
        float mShowAlphaStartPos_X = elementInfo.x * -2.0f;
        // By default the alpha window spans -2x..2x by -2y..2y, which encloses the whole mesh (it
        // spans -x..x and -y..y), so no column is singled out.
        float mShowAlphaStartPos_Y = elementInfo.y * -2.0f;
        float mShowAlphaEndPos_X = elementInfo.x * 2.0f;
        float mShowAlphaEndPos_Y = elementInfo.y * 2.0f;

        //move vertex if animation
        FloatBuffer triangleVB = elementInfo.mCMVertices;
        // A transition rebuilds the vertices every frame; the else branch reuses
        // elementInfo.mCMVertices unchanged.
        if (trans.getIsTransition()) {
            //compute triangle offset
            float[] trianglePos = new float[elementInfo.mCMWidthCount * elementInfo.mCMHeightCount
                    * 4 * 3];
            // Each cell's size: the mesh is 2x wide, so with x = 1 and 8 columns each cell is 0.25
            // wide.
            float mOfssetX = elementInfo.x * 2.0f / elementInfo.mCMWidthCount;
            float mOfssetY = elementInfo.y * 2.0f / elementInfo.mCMHeightCount;
            int index = 0;

            int mBarNumber = elementInfo.mCMWidthCount / 4;
            // index of the bar currently animating; animation ids 430-443 select the bar variant
            int cut = 0;
            if (linearAnimationID == 430
                    || linearAnimationID == 438
                    || linearAnimationID == 436
                    || linearAnimationID == 442
                    || linearAnimationID == 432
                    || linearAnimationID == 440) {
                // Each quarter of the duration advances one column: with duration 1000 and 600
                // elapsed since getPrevTime, cut is 2.
                cut = (int) ((elapse - trans.getPrevTime()) / (trans.getDuration() / 4));
            } else if (linearAnimationID == 435) {
                // 435 steps per half of the duration instead of per quarter.
                cut = (int) ((elapse - trans.getPrevTime()) / (trans.getDuration() / 2));
            } else if (linearAnimationID == 431
                    || linearAnimationID == 439
                    || linearAnimationID == 437
                    || linearAnimationID == 443
                    || linearAnimationID == 433
                    || linearAnimationID == 441) {
                // These ids count columns down from the right: with 8 columns and the same 600 of
                // 1000, cut is 8 - 1 - 2 = 5.
                cut = elementInfo.mCMWidthCount - 1
                        - (int) ((elapse - trans.getPrevTime()) / (trans.getDuration() / 4));
            }

            float barOffset = 0;
            if (linearAnimationID == 430) {
                // barOffset is the fraction of the current quarter, here reversed. With 600 of
                // 1000, 100 of 250 is done, so 430 gives 0.6 and 438 gives 0.4.
                barOffset = 1 - (float) (elapse - trans.getPrevTime() - cut
                        * (trans.getDuration() / 4)) / (trans.getDuration() / 4);
            } else if (linearAnimationID == 438) {
                barOffset = (float) (elapse - trans.getPrevTime() - cut
                        * (trans.getDuration() / 4)) / (trans.getDuration() / 4);
            } else if (linearAnimationID == 431) {
                // cut counts down for 431 and 439, so the quarter index is recomputed here to get
                // the forward fraction.
                int i = (int) ((elapse - trans.getPrevTime()) / (trans.getDuration() / 4));
                barOffset = 1 - (float) ((elapse - trans.getPrevTime())
                        - i * (trans.getDuration() / 4)) / (trans.getDuration() / 4);
            } else if (linearAnimationID == 439) {
                int k = (int) ((elapse - trans.getPrevTime()) / (trans.getDuration() / 4));
                barOffset = (float) (elapse - trans.getPrevTime() - k
                        * (trans.getDuration() / 4)) / (trans.getDuration() / 4);
            }

            // These four ids use the negative range: 436 goes from -1 to 0 and 442 from 0 to -1.
            // Ids 432, 433, 435, 440 and 441 keep barOffset at 0.
            if (linearAnimationID == 436) {
                barOffset = -1 + (float) (elapse - trans.getPrevTime() - cut
                        * (trans.getDuration() / 4)) / (trans.getDuration() / 4);
            } else if (linearAnimationID == 442) {
                barOffset = -1 * (float) (elapse - trans.getPrevTime() - cut
                        * (trans.getDuration() / 4)) / (trans.getDuration() / 4);
            } else if (linearAnimationID == 437) {
                int j = (int) ((elapse - trans.getPrevTime()) / (trans.getDuration() / 4));
                barOffset = -1 + (float) ((elapse - trans.getPrevTime())
                        - j * (trans.getDuration() / 4)) / (trans.getDuration() / 4);
            } else if (linearAnimationID == 443) {
                int i = (int) ((elapse - trans.getPrevTime()) / (trans.getDuration() / 4));
                barOffset = -1 * (float) ((elapse - trans.getPrevTime())
                        - i * (trans.getDuration() / 4)) / (trans.getDuration() / 4);
            }


            for (int h = 0; h < elementInfo.mCMHeightCount; h++) {
                for (int w = 0; w < elementInfo.mCMWidthCount; w++) {
                    float transitionX = 0;
                    float transitionY = 0;
                    // Here columns left of cut stay put and the active column is lifted by
                    // barOffset × 2 (0.6 gives 1.2). Every column from cut + 1 on is lifted by 2.
                    // The inner test w >= cut && w < cut + 1 holds only for w == cut.
                    if (linearAnimationID == 430
                            || linearAnimationID == 439
                            || linearAnimationID == 436
                            || linearAnimationID == 443) {
                        if (w >= cut) {
                            transitionY = 2;
                            if (w >= cut && w < cut + 1) {
                                transitionY = barOffset * 2;
                            } else if (w >= cut + 1) {
                                transitionY = 2;
                            }
                        }
                    } else if (linearAnimationID == 431
                            || linearAnimationID == 438
                            || linearAnimationID == 437
                            || linearAnimationID == 442) {
                        if (w >= cut) {
                            transitionY = 0;
                            if (w >= cut && w < cut + 1) {
                                transitionY = barOffset * 2;
                            } else if (w >= cut + 1) {
                                transitionY = 0;
                            }
                        } else if (w < cut) {
                            transitionY = 2;
                        }
                    } else if (linearAnimationID == 433
                            || linearAnimationID == 440) {
                        // Columns left of cut are lifted by 2; the active column and those after
                        // it stay in place.
                        if (w < cut) {
                            transitionY = 2;
                        } else if (w >= cut && w < cut + 1) {
                            transitionY = 0;
                        }
                    } else if (linearAnimationID == 432
                            || linearAnimationID == 441) {
                        // Columns up to and including cut stay in place; the rest are lifted by 2.
                        if (w < cut || w >= cut && w < cut + 1) {
                            transitionY = 0;
                        } else {
                            transitionY = 2;
                        }
                    } else if (linearAnimationID == 435) {
                        // Even and odd columns move in opposite directions by the effect's x/y
                        // translation, which splits the image into interleaved bars.
                        if (w % 2 == 0) {
                            transitionX = trans.getTransitionX(elapse - trans.getPrevTime());
                            transitionY = trans.getTransitionY(elapse - trans.getPrevTime());
                        } else {
                            transitionX = -trans.getTransitionX(elapse - trans.getPrevTime());
                            transitionY = -trans.getTransitionY(elapse - trans.getPrevTime());
                        }
                    }

                    // Four vertices per cell, in the order (w,h), (w+1,h), (w,h+1), (w+1,h+1),
                    // which mCMdrawList must index as two triangles. Cells share no vertices, so
                    // each column can move on its own.
                    trianglePos[index++] = -elementInfo.x + mOfssetX * w + transitionX;
                    trianglePos[index++] = -elementInfo.y + mOfssetY * h + transitionY;
                    trianglePos[index++] = 0; //z index
                    trianglePos[index++] = -elementInfo.x + mOfssetX * (w + 1) + transitionX;
                    trianglePos[index++] = -elementInfo.y + mOfssetY * h + transitionY;
                    trianglePos[index++] = 0; //z index
                    trianglePos[index++] = -elementInfo.x + mOfssetX * w + transitionX;
                    trianglePos[index++] = -elementInfo.y + mOfssetY * (h + 1) + transitionY;
                    trianglePos[index++] = 0; //z index
                    trianglePos[index++] = -elementInfo.x + mOfssetX * (w + 1) + transitionX;
                    trianglePos[index++] = -elementInfo.y + mOfssetY * (h + 1) + transitionY;
                    trianglePos[index++] = 0; //z index
                }
            }

            // GL client-side arrays need a direct buffer in native byte order; 4 bytes per float.
            triangleVB = ByteBuffer.allocateDirect(trianglePos.length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            // The position is rewound so glVertexAttribPointer reads from the first vertex.
            triangleVB.put(trianglePos).position(0);
            triangleVB.position(0);

            // GL reads this client-side array at glDrawElements time, so triangleVB must stay
            // reachable until the draw below.
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0,
                    triangleVB);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
            // The rebuilt vertices already hold the final layout, so the model-view is reset to
            // identity.
            Matrix.setIdentityM(mvMatrix, 0);
            if (linearAnimationID == 435) {
                // For 435 every column shares one alpha taken from the effect at the time elapsed
                // since getPrevTime.
                GLES20.glUniform1f(mAlphaHandle, trans.getAlpha(elapse - trans.getPrevTime()));
            } else {
                // The alpha window shrinks to the active column: from cut × cell width to (cut +
                // 1) × cell width, over the mesh's full height of mCMHeightCount × mOfssetY = 2y.
                mShowAlphaStartPos_X = -elementInfo.x + cut * mOfssetX;
                mShowAlphaStartPos_Y = -elementInfo.y;
                mShowAlphaEndPos_X = -elementInfo.x + (cut + 1) * mOfssetX;
                mShowAlphaEndPos_Y = -elementInfo.y
                        + elementInfo.mCMHeightCount * mOfssetY;
                // The progress within the current quarter is scaled back to the full duration.
                // With 600 of 1000, the fraction is 0.4, which gives 400. Alpha is then looked up
                // as if 400 of the whole effect had passed.
                float animationOpacity = (float) (elapse - trans.getPrevTime()
                        - (int) ((elapse - trans.getPrevTime()) / (trans.getDuration() / 4))
                        * (trans.getDuration() / 4)) / (trans.getDuration() / 4)
                        * trans.getDuration();
                // 440/441 fade as 1 - progress and 432/433 as progress, while the rest use the
                // effect's own alpha curve.
                if (linearAnimationID == 440
                        || linearAnimationID == 441) {
                    GLES20.glUniform1f(mAlphaHandle, 1 - trans.getProgressByElapse((long) animationOpacity));
                } else if (linearAnimationID == 432
                        || linearAnimationID == 433) {
                    GLES20.glUniform1f(mAlphaHandle, trans.getProgressByElapse((long) animationOpacity));
                } else {
                    GLES20.glUniform1f(mAlphaHandle, trans.getAlpha((long) animationOpacity));
                }
            }
        } else {
            // Without a transition the element's stored mesh and the caller's mvMatrix are used,
            // with the full-size alpha window set above.
            triangleVB.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0,
                    triangleVB);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
            GLES20.glUniform1f(mAlphaHandle, trans.getAlpha(elapse - trans.getPrevTime()));
        }
        // Together these two lines give MVP = projection × view × model-view, in that order.
        Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, mvMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, projMatrix, 0, mMVPMatrix, 0);
        // Texture coordinates come from the element in both paths, so they must line up with the
        // four-vertex-per-cell layout.
        elementInfo.mCMTextureCoords.position(0);
        GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0,
                elementInfo.mCMTextureCoords);
        GLES20.glEnableVertexAttribArray(mTextureHandle);
        GLES20.glUniform1f(mSetBoundHandle, 0);
        GLES20.glUniform2f(mShowAlphaStartPosHandle, mShowAlphaStartPos_X, mShowAlphaStartPos_Y);
        GLES20.glUniform2f(mShowAlphaEndPosHandle, mShowAlphaEndPos_X, mShowAlphaEndPos_Y);
        // The screen size is passed so the fragment shader can relate its own coordinates to the
        // alpha window.
        GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth, mProcessGL.ScreenHeight);
        GLES20.glUniformMatrix4fv(mMVMMatrixHandle, 1, false, mvMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        // Colour is blended source-over by source alpha, while the alpha channel is added (ONE,
        // ONE).
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE, GLES20.GL_ONE);
        // Each cell draws 6 indices (two triangles). Unsigned-short indices limit the mesh to
        // 65536 vertices, so width × height × 4 must stay within that.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, elementInfo.mCMWidthCount
                * elementInfo.mCMHeightCount * 6, GLES20.GL_UNSIGNED_SHORT, elementInfo.mCMdrawList);

        // Blending is switched off again so that later draws do not inherit it.
        GLES20.glDisable(GLES20.GL_BLEND);
        checkGlError("QuadBarShader");
    }

    /**
     * Compiles both stages from raw resources and links them, then caches each location. The names
     * looked up below must match the identifiers in those shader sources, or glGetUniformLocation
     * returns -1 and the matching uniform set is ignored.
     */
    private void CreateProgram() {
        //Compile
        int vertexShader = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
        int fragmentShader = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());
        checkGlError("QuadBarShader");

        //Create program
        mProgram = GLUtil.createAndLinkProgram(vertexShader, fragmentShader);
        if (mProgram == 0) {
            Log.e("QuadBarShader", "mProgram is 0");
            return;
        }
        //Position Handle
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
        mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram, "TextureBlend");

        //MVPMatrix
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        mMVMMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVMMatrix");
        mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "mAlpha");

        mShowAlphaStartPosHandle = GLES20.glGetUniformLocation(mProgram,
                "mShowAlphaStartPos");
        mShowAlphaEndPosHandle = GLES20.glGetUniformLocation(mProgram,
                "mShowAlphaEndPos");
        mResolutionHandle = GLES20.glGetUniformLocation(mProgram, "resolution");
        mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");
        mSetBoundHandle = GLES20.glGetUniformLocation(mProgram, "mSetBound");
        mBoundHandle = GLES20.glGetUniformLocation(mProgram, "mBound");
        checkGlError("QuadBarShader");
    }

    private String VertexShader() {
        // raw resource holding the vertex shader source
        return getShaderRaw(R.raw.mesh_vertex_shader);
    }

    private String FragmentShader() {
        // raw resource holding the fragment shader source
        return getShaderRaw(R.raw.quad_bar_fragment_shader);
    }

}
