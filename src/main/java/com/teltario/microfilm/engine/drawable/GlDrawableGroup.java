/*
 * Renders a list of child drawables into an offscreen render buffer, then draws that buffer's
 * texture through the group's own filter, so a nested group can be moved and filtered like a
 * single drawable. Size, visibility, matrix, init and release calls pass from the group to every
 * child while the list's lock is held. Before a child whose filter blends with what lies beneath
 * it draws, the content drawn so far is resampled into a second buffer aligned to that child's
 * quad and handed to the child as a background texture. Buffer teardown after a resize is queued
 * and runs at the start of the next drawGL.
 */
package com.teltario.microfilm.engine.drawable;

import android.graphics.Matrix;
import android.opengl.GLES20;

import com.teltario.microfilm.engine.BufferUtils;
import com.teltario.microfilm.engine.RenderBuffer;
import com.teltario.microfilm.engine.filter.ClipMaskFilter;
import com.teltario.microfilm.engine.filter.LayerMaskFilter;
import com.teltario.microfilm.gpuimage.GPUImageFilter;

import java.util.ArrayList;
import java.util.List;

public class GlDrawableGroup extends GlDrawable {
    private boolean mIsRedundant;
    private final List<GlDrawable> mGlDrawableList = new ArrayList<>();

    /**
     * 4x4 column-major matrix that drawBgBuffer rebuilds for each blending child; it is allocated
     * in the constructor.
     */
    private transient float[] mBgMatrix;
    /**
     * Target that the children draw into. initializeBuffer creates it lazily at the group's width
     * and height.
     */
    private transient RenderBuffer mRenderBuffer = new RenderBuffer();
    /**
     * Holds the region under a blending child. It is created when the first blending child draws
     * and is destroyed together with mRenderBuffer.
     */
    private transient RenderBuffer mBgRenderBuffer = new RenderBuffer();
    /**
     * Alpha of the clear at the start of each draw. It stays 0 (transparent) unless set, and the
     * manager's root sets it to 1.
     */
    private transient float mBgOpacity;

    public GlDrawableGroup() {
        this(null);
    }

    public GlDrawableGroup(GPUImageFilter filter) {
        super(filter);
        mBgMatrix = new float[16];
    }

    void setBgOpacity(float opacity) {
        mBgOpacity = opacity;
    }

    public void add(int index, GlDrawable glDrawable) {
        synchronized (mGlDrawableList) {
            // The child is given this group's screen size before it joins the list, so it starts
            // at the same size as its siblings.
            glDrawable.onSizeChanged(getScreenWidth(), getScreenHeight());
            mGlDrawableList.add(index, glDrawable);
        }
    }

    public void add(GlDrawable drawable) {
        add(mGlDrawableList.size(), drawable);
    }

    /**
     * Returns the live list itself, not a copy. The group's own methods iterate it inside
     * synchronized on this list.
     */
    public List<GlDrawable> getDrawableList() {
        return mGlDrawableList;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        synchronized (mGlDrawableList) {
            for (GlDrawable drawable : mGlDrawableList) {
                drawable.onSizeChanged(width, height);
            }
        }

        // Destroying the buffers is deferred to the next drawGL. There, runPreOnDraw runs it
        // before initGL re-creates the buffers at the new size, which keeps these GL calls on the
        // thread that draws.
        preOnDraw(new Runnable() {
            @Override
            public void run() {
                destroyBuffer(mRenderBuffer);
                destroyBuffer(mBgRenderBuffer);
            }
        });
    }

    @Override
    public boolean drawGL(boolean toScreen) {
        // Runs queued work first, such as buffer teardown after a resize, so initGL below rebuilds
        // at the current size.
        runPreOnDraw();
        if (checkVisible()) {
            boolean result = false;
            initGL();

            // Everything the children draw lands in this buffer. Clearing with alpha mBgOpacity
            // gives opaque black for the root (1) and transparent for nested groups left at 0.
            mRenderBuffer.bind();
            GLES20.glClearColor(0.f, 0.f, 0.f, mBgOpacity);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            synchronized (mGlDrawableList) {
                for (GlDrawable drawable : mGlDrawableList) {
                    if (drawable.checkVisible()) {
                        if (drawable.isBlendFilter()) {
                            // Captures what has been drawn so far, warped to this child's quad,
                            // before the child draws over it.
                            drawBgBuffer(drawable.getMatrix());
                            drawable.setBgTexture(mBgRenderBuffer.getTexture());

                            // clear color for clipping and masking
                            if (drawable.getFilter() instanceof LayerMaskFilter
                                    || drawable.getFilter() instanceof ClipMaskFilter) {
                                // Clears whichever target is bound after the background pass to
                                // transparent. The earlier content stays reachable by the masking
                                // child through the background texture captured above.
                                GLES20.glClearColor(0f, 0f, 0f, 0f);
                                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                            }
                        }

                        // result becomes true if any child returned true. The group's own onDraw
                        // result below is not included.
                        result |= drawable.drawGL(true);
                        // Resets the background, so the captured texture is linked to this child
                        // for this one draw only.
                        drawable.setBgTexture(-1);
                    }
                }
            }
            mRenderBuffer.unbind();

            // The composed children become the input texture for the group's own filter and
            // matrix.
            super.onDraw(mRenderBuffer.getTexture(), toScreen);
            return result;
        } else {
            // An invisible group frees its own GL resources and its children's. initGL brings them
            // back once the group is visible again.
            releaseGL();
            return false;
        }
    }

    @Override
    public void releaseGL() {
        super.releaseGL();
        synchronized (mGlDrawableList) {
            for (GlDrawable drawable : mGlDrawableList) {
                drawable.releaseGL();
            }
        }
        destroyBuffer(mRenderBuffer);
        destroyBuffer(mBgRenderBuffer);
    }

    @Override
    public void initGL() {
        super.initGL();
        synchronized (mGlDrawableList) {
            for (GlDrawable drawable : mGlDrawableList) {
                drawable.initGL();
            }
        }
        // Only the main buffer is made here. mBgRenderBuffer waits for the first blending child.
        initializeBuffer(mRenderBuffer);
    }

    /**
     * Scratch storage shared by every group; each drawBgBuffer call overwrites it.
     */
    private final static Matrix GRAPHICS_MATRIX = new Matrix();
    private final static float RECT_VECTOR[][] = {{-1f, +1f, 0f, 1f}, {+1f, +1f, 0f, 1f}, {+1f, -1f, 0f, 1f}, {-1f, -1f, 0f, 1f}};
    private final static float DEFORM_VERTEX[] = new float[8];
    private final static float RECT_VERTEX[] = {-1f, +1f, +1f, +1f, +1f, -1f, -1f, -1f};
    private final static float TEMP_VECTOR[] = new float[4];
    private final static float[] TEMP_MATRIX_VALUES = new float[9];

    /**
     * Projects the four corners of the full clip-space quad through the child's matrix, dividing
     * by w. setPolyToPoly then finds the 3x3 map from those corners back to the full quad. Drawing
     * the group's buffer through that map stretches the area under the child to fill
     * mBgRenderBuffer. Example: a child scaled by 0.5 has corners at ±0.5, so the map scales by 2
     * and the centre quarter of the group fills the background buffer. An identity matrix gives a
     * plain copy.
     */
    private void drawBgBuffer(float[] matrix) {
        final float deform[] = DEFORM_VERTEX;
        final float result[] = TEMP_VECTOR;
        final float mappedMatrix[] = TEMP_MATRIX_VALUES;

        android.opengl.Matrix.multiplyMV(result, 0, matrix, 0, RECT_VECTOR[0], 0);
        deform[0] = result[0] / result[3];
        deform[1] = result[1] / result[3];

        android.opengl.Matrix.multiplyMV(result, 0, matrix, 0, RECT_VECTOR[1], 0);
        deform[2] = result[0] / result[3];
        deform[3] = result[1] / result[3];

        android.opengl.Matrix.multiplyMV(result, 0, matrix, 0, RECT_VECTOR[2], 0);
        deform[4] = result[0] / result[3];
        deform[5] = result[1] / result[3];

        android.opengl.Matrix.multiplyMV(result, 0, matrix, 0, RECT_VECTOR[3], 0);
        deform[6] = result[0] / result[3];
        deform[7] = result[1] / result[3];

        GRAPHICS_MATRIX.setPolyToPoly(deform, 0, RECT_VERTEX, 0, 4);
        GRAPHICS_MATRIX.getValues(mappedMatrix);

        // The row-major 3x3 values go into a column-major 4x4: row 0 to indices 0, 4 and 12, row 1
        // to 1, 5 and 13, and the perspective row to 3, 7 and 15. The z part is left as identity.
        android.opengl.Matrix.setIdentityM(mBgMatrix, 0);
        mBgMatrix[0] = mappedMatrix[0];
        mBgMatrix[4] = mappedMatrix[1];
        mBgMatrix[12] = mappedMatrix[2];

        mBgMatrix[1] = mappedMatrix[3];
        mBgMatrix[5] = mappedMatrix[4];
        mBgMatrix[13] = mappedMatrix[5];

        mBgMatrix[3] = mappedMatrix[6];
        mBgMatrix[7] = mappedMatrix[7];
        mBgMatrix[15] = mappedMatrix[8];

        initializeBuffer(mBgRenderBuffer);
        mBgRenderBuffer.bind();
        GLES20.glClearColor(0.f, 0.f, 0.f, 0.f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GPUImageFilter filter = GlDrawable.getPlainFilter();
        // Full alpha, so the copy keeps the captured content at its full strength.
        filter.setAlpha(1f);
        filter.setMatrixPreDraw(mBgMatrix);
        filter.onDraw(mRenderBuffer.getTexture(), BufferUtils.SQUARE_V_BUFFER_FLIP, BufferUtils.SQUARE_T_BUFFER_FLIP);
        mBgRenderBuffer.unbind();
    }

    /**
     * Destroys a buffer only if it is initialized, so repeated release or resize calls leave an
     * already destroyed buffer alone.
     */
    private void destroyBuffer(RenderBuffer buffer) {
        if (buffer.isInitialized()) {
            buffer.destroy();
        }
    }

    private void initializeBuffer(RenderBuffer buffer) {
        if (!buffer.isInitialized()) {
            int width = getWidth();
            int height = getHeight();
            buffer.init(width, height);
        }
    }

    /**
     * All of a group's sizes follow the screen size set by onSizeChanged, so its buffers match the
     * screen.
     */
    @Override
    public int getSourceWidth() {
        return getScreenWidth();
    }

    @Override
    public int getSourceHeight() {
        return getScreenHeight();
    }

    @Override
    public int getWidth() {
        return getScreenWidth();
    }

    @Override
    public int getHeight() {
        return getScreenHeight();
    }

    @Override
    public void updateVisibility(long timeInUs) {
        super.updateVisibility(timeInUs);
        // Children of an invisible group are not updated and keep their last state.
        if (!checkVisible()) {
            return;
        }
        synchronized (mGlDrawableList) {
            for (GlDrawable drawable : mGlDrawableList) {
                drawable.updateVisibility(timeInUs);
            }
        }
    }

    @Override
    public void updateMatrix(long timeInUs, float sizeRatio) {
        super.updateMatrix(timeInUs, sizeRatio);
        if (!checkVisible()) {
            return;
        }
        synchronized (mGlDrawableList) {
            for (GlDrawable drawable : mGlDrawableList) {
                // Children get the group's own size ratio as updated by super, not the sizeRatio
                // passed in.
                drawable.updateMatrix(timeInUs, getSizeRatio());
            }
        }
    }

    public void setRedundant() {
        mIsRedundant = true;
    }

}
