/*
 * Draws one texture into the GL scene through a GPU filter, with optional strips along the edges
 * of its outline. updateMatrix turns the MatrixController's shift, rotation and scale, plus the
 * scale type, into a model-view-projection matrix. onDraw applies that matrix, with an optional
 * flip, to the filter, then draws each visible edge strip with a plain filter kept per EGL
 * context. A filter swap only queues the old filter's destroy, and onDraw runs that queue first,
 * before it draws. Alpha and the foreground listener decide visibility, which gates both the
 * matrix update and drawing; the static scratch matrices are shared by every instance.
 */
package com.teltario.microfilm.engine.drawable;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.Matrix;

import androidx.collection.ArrayMap;

import com.teltario.microfilm.engine.BufferUtils;
import com.teltario.microfilm.engine.Utils;
import com.teltario.microfilm.engine.controller.MatrixControl;
import com.teltario.microfilm.engine.controller.MatrixController;
import com.teltario.microfilm.engine.controller.VisibilityControl;
import com.teltario.microfilm.engine.controller.VisibilityController;
import com.teltario.microfilm.engine.filter.GPUFilterUtils;
import com.teltario.microfilm.engine.texture.TextTexture;
import com.teltario.microfilm.engine.texture.Texture;
import com.teltario.microfilm.engine.texture.TextureHolder;
import com.teltario.microfilm.gpuimage.GPUImageFilter;
import com.teltario.microfilm.gpuimage.GPUImageTwoInputFilter;
import com.teltario.microfilm.script.video.VideoShow;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Queue;

public abstract class GlDrawable implements MatrixControl, VisibilityControl, VideoShow.OnDrawListener {
    // Datas
    private static final float[] TEMP_MATRIX = new float[16];
    /**
     * The frustum has a half-size of 1/8 at near plane 1, so at the drawable's depth of z = -8 the
     * visible half-size is 8 * 1/8 = 1 and the default square from -1 to 1 fills the view.
     */
    private static final float[] PROJECTION_MATRIX = new float[16];

    // XXX: Size of Perspective
    static {
        // left, right, bottom, top, near, far
        Matrix.frustumM(PROJECTION_MATRIX, 0, -1f / 8, 1f / 8, -1f / 8, 1f / 8, 1, 15);
    }

    /**
     * Set by onSizeChanged and passed to the filter as its output size.
     */
    private transient int mScreenWidth, mScreenHeight;
    /**
     * Holds the finished model-view-projection matrix once updateMatrix has run, not just the
     * model transform.
     */
    private transient float[] mModelMatrix = Utils.IDENTITY_MATRIX.clone();
    private transient float[] mDrawMatrix = new float[16];
    private transient float[] mEdgeDrawMatrix = new float[16];
    /**
     * The foreground drawable; when its isCovered returns true, this drawable is treated as
     * invisible.
     */
    private VideoShow.OnDrawListener onDrawListener;

    /**
     * One 4x4 transform matrix per visible edge.
     */
    private transient float[][] mEdgeMatrix;

    /**
     * Visibility of each edge; edge i runs from corner i to corner i + 1.
     */
    private boolean[] mEdgeVisible;

    /**
     * Relative to the texture size.
     */
    private float mEdgeWidth;

    /**
     * The vertex of the texture to show, as x, y pairs.
     * <p/>
     * Default value is null (Square formed by (-1,-1), (1,-1), (1,1), and (-1,1))
     */
    private float[] mCorners;
    /**
     * Replaced filters are destroyed on the next draw through the preOnDraw list.
     */
    private transient GPUImageFilter mFilter;

    private String mFilterName;
    private transient TextureHolder mEdgeTexture;
    private transient FloatBuffer mVertexBuffer;
    private transient FloatBuffer mTextureBuffer;
    private ScaleType mScaleType = ScaleType.INSIDE;
    private MatrixController mMatControl = new MatrixController();
    private VisibilityController mAlphaController = new VisibilityController();
    private String mName = ("");
    /**
     * Used for plain filter on edges of drawable.
     */
    private static ArrayMap<EGLContext, GPUImageFilter> sFilterMap = new ArrayMap<EGLContext, GPUImageFilter>();

    /**
     * Tasks queued from any thread and run at the start of the next onDraw; every access locks on
     * the queue itself.
     */
    private final transient Queue<Runnable> mPreOnDrawList = new LinkedList<Runnable>();
    private static final float[] TEMP_ROTATE_MATRIX = new float[16];

    /**
     * With a null filter, a plain GPUImageFilter is used. setEdge then runs with null corners and
     * the default width of 0, so no edge matrices are built.
     */
    public GlDrawable(GPUImageFilter filter) {
        // empty filter
        setFilter(filter != null ? filter : new GPUImageFilter());
        setEdge(null, mEdgeWidth, null);
    }

    public GlDrawable() {
        this(null);
    }

    /**
     * Corners are x, y pairs, and edgeVisible needs one flag per corner or calculateEdgeMatrix
     * throws. By then the vertex and texture buffers have already been replaced.
     */
    public void setEdge(float[] corners, float width, boolean[] edgeVisible) {
        mCorners = corners;
        mEdgeWidth = width;
        mEdgeVisible = edgeVisible;
        if (mCorners == null) {
            // default
            mVertexBuffer = BufferUtils.SQUARE_V_BUFFER;
            mTextureBuffer = BufferUtils.SQUARE_T_BUFFER_FLIP;
        } else {
            // vertex
            mVertexBuffer = ByteBuffer.allocateDirect(mCorners.length * 4).order(ByteOrder
                    .nativeOrder()).asFloatBuffer();
            // The buffer is rewound to position 0 so that GL reads the coordinates from the start.
            mVertexBuffer.put(mCorners).position(0);
            // texture
            float[] textureCordinates = BufferUtils.xyToUvFlip(mCorners);
            mTextureBuffer = ByteBuffer.allocateDirect(textureCordinates.length * 4).order(ByteOrder
                    .nativeOrder()).asFloatBuffer();
            mTextureBuffer.put(textureCordinates).position(0);
        }
        // This must run after the three fields are assigned, because it reads all of them.
        calculateEdgeMatrix();
    }

    /**
     * The new filter gets the current sizes at once, and the old one is only queued for destroy,
     * so it is torn down at the start of the next onDraw. A null filter fails with a
     * NullPointerException.
     */
    public void setFilter(GPUImageFilter filter) {
        final GPUImageFilter oldFilter = mFilter;
        mFilter = filter;
        mFilter.onOutputSizeChanged(getScreenWidth(), getScreenHeight(), getWidth(),
                getHeight());
        if (oldFilter != null) {
            preOnDraw(new Runnable() {
                public void run() {
                    oldFilter.destroy();
                }
            });
        }
        mFilterName = GPUFilterUtils.getFilterName(mFilter.getClass());
    }

    public GPUImageFilter getFilter() {
        return mFilter;
    }

    public VisibilityController getVisibilityController() {
        return mAlphaController;
    }

    @Override
    public boolean isCovered() {
        // A cropping drawable fills the whole output, so a drawable that has this one as its
        // listener counts itself as covered.
        return mScaleType == ScaleType.CROP;
    }

    public boolean isCoveredByForeground() {
        return onDrawListener != null && onDrawListener.isCovered();
    }

    public boolean checkVisible() {
        return mAlphaController.getAlpha() > 0 && !isCoveredByForeground();
    }

    public void setOnDrawListener(VideoShow.OnDrawListener onDrawListener) {
        this.onDrawListener = onDrawListener;
    }

    /**
     * Returns true when the texture was drawn. When the drawable is not visible, it returns false
     * and releases the filter, which initGL sets up again on the next visible draw.
     */
    protected final boolean onDraw(int textureId, boolean isShift) {
        runPreOnDraw();
        if (checkVisible()) {
            initGL();
            if (isShift) {
                // FLIP_MATRIX is on the right, so it acts on the vertices before the
                // model-view-projection.
                Matrix.multiplyMM(mDrawMatrix, 0, mModelMatrix, 0, Utils.FLIP_MATRIX, 0);
            } else {
                System.arraycopy(mModelMatrix, 0, mDrawMatrix, 0, 16);
            }
            mFilter.setAlpha(mAlphaController.getAlpha());
            mFilter.setMatrixPreDraw(mDrawMatrix);
            mFilter.onDraw(textureId, mVertexBuffer, mTextureBuffer);
            // Edges are drawn only when calculateEdgeMatrix produced matrices and an edge texture
            // has been set; each uses the shared plain filter with the same alpha.
            if (this.mEdgeMatrix != null && mEdgeTexture != null) {
                for (float[] edgeMatrix : mEdgeMatrix) {
                    // The edge matrix maps the unit square onto the strip in outline space, and
                    // the draw matrix then places it on screen.
                    Matrix.multiplyMM(mEdgeDrawMatrix, 0, mDrawMatrix, 0, edgeMatrix, 0);
                    GPUImageFilter plainFilter = getPlainFilter();
                    plainFilter.setAlpha(mAlphaController.getAlpha());
                    plainFilter.setMatrixPreDraw(mEdgeDrawMatrix);
                    plainFilter.onDraw(mEdgeTexture.getTextureId(), BufferUtils.SQUARE_V_BUFFER,
                            BufferUtils.SQUARE_T_BUFFER_FLIP);
                }
            }
            return true;
        } else {
            // released
            releaseGL();
            return false;
        }
    }

    public abstract boolean drawGL(boolean isShift);

    public void releaseGL() {
        if (this.mFilter != null && this.mFilter.isInitialized()) {
            this.mFilter.destroy();
        }
    }

    public void initGL() {
        if (this.mFilter != null && !this.mFilter.isInitialized()) {
            this.mFilter.init();
        }
    }

    public float getSizeRatio() {
        // Height over width, for example 1920 / 1080 = 1.78; an empty size gives 1 to avoid
        // dividing by zero.
        return getHeight() == 0 || getWidth() == 0 ? 1f : (float) getHeight() / getWidth();
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getSourceWidth();

    public abstract int getSourceHeight();

    /**
     * Only two-input blend filters take a second texture; for any other filter the call does
     * nothing.
     */
    void setBgTexture(int bgTexture) {
        if (mFilter instanceof GPUImageTwoInputFilter) {
            ((GPUImageTwoInputFilter) mFilter).setTexture2(bgTexture);
        }
    }

    boolean isBlendFilter() {
        return mFilter instanceof GPUImageTwoInputFilter;
    }

    public void onSizeChanged(int width, int height) {
        mScreenWidth = width;
        mScreenHeight = height;
        mFilter.onOutputSizeChanged(getScreenWidth(), getScreenHeight(), getWidth(), getHeight());
    }

    public MatrixController getMatrixController() {
        return mMatControl;
    }

    int getScreenWidth() {
        return mScreenWidth;
    }

    int getScreenHeight() {
        return mScreenHeight;
    }

    /**
     * Elapsed time arrives in milliseconds and the controllers take seconds.
     */
    public void updateVisibility(long elapsedTime) {
        mAlphaController.update(elapsedTime / 1000f);
    }

    /**
     * An invisible drawable returns early and keeps its last matrix. The steps are applied in this
     * order: depth, shift, aspect correction, rotation, then the controller's scale and the size
     * ratio.
     */
    public void updateMatrix(long elapsedTime, float sRatio) {
        if (!checkVisible()) {
            return;
        }
        mMatControl.update(elapsedTime / 1000f);
        Matrix.setIdentityM(mModelMatrix, 0);

        // Move the object into the view frustum. A bigger number means a smaller object.
        float z = -8f;
        Matrix.translateM(mModelMatrix, 0, 0, 0, z);

        float xDiff = 0;
        // Text textures add their own xDiff to the horizontal shift.
        if (this instanceof TextureGlDrawable) {
            Texture texture = ((TextureGlDrawable) this).mTextureHolder.getTexture();
            if (texture instanceof TextTexture) {
                xDiff = ((TextTexture) texture).xDiff;
            }
        }
        if (xDiff != 0) {
            // Y is negated, so a positive shiftY moves the drawable down.
            Matrix.translateM(mModelMatrix, 0, mMatControl.getShiftX() + xDiff, -mMatControl.getShiftY(), 0);
        } else {
            Matrix.translateM(mModelMatrix, 0, mMatControl.getShiftX(), -mMatControl.getShiftY(), 0);
        }
        switch (mScaleType) {
            case INSIDE:
            case CROP:

                // INSIDE bases on width when sRatio / sizeRatio >= 1, and CROP does the opposite.
                // Example: sRatio 1 and sizeRatio 0.5 give 2. INSIDE keeps the width and scales y
                // by 0.5, so the whole image shows. CROP bases on height and scales x by 1 / 0.5 =
                // 2, so the sides overflow.
                boolean isWidthBase = (mScaleType == ScaleType.INSIDE) ^ (sRatio / getSizeRatio() < 1);
                if (isWidthBase) {
                    // Screen aspect is corrected before rotate(), so rotation happens in square
                    // space and does not skew the image.
                    Matrix.scaleM(mModelMatrix, 0, 1, 1 / sRatio, 1);
                    rotate();
                    Matrix.scaleM(mModelMatrix, 0, mMatControl.getScaleX(), mMatControl.getScaleY() * getSizeRatio(), 1);
                } else {
                    Matrix.scaleM(mModelMatrix, 0, sRatio, 1, 1);
                    rotate();
                    Matrix.scaleM(mModelMatrix, 0, mMatControl.getScaleX() / getSizeRatio(), mMatControl.getScaleY(), 1);
                }
                break;
            case FIT:
                rotate();
                Matrix.scaleM(mModelMatrix, 0, mMatControl.getScaleX(), mMatControl.getScaleY(), 1);
                break;
            // Size is relative to the output video. For example, a source 540 wide in a 1080-wide
            // output gives scaleBase 0.5, which is half the screen width.
            case NONE:
                final boolean widthBase = sRatio / getSizeRatio() >= 1;
                if (widthBase) {
                    Matrix.scaleM(mModelMatrix, 0, 1, 1 / sRatio, 1);
                    rotate();
                    float scaleBase = (float) getSourceWidth() / VideoShow.outputVideoWidth;
                    Matrix.scaleM(mModelMatrix, 0, mMatControl.getScaleX() * scaleBase, mMatControl.getScaleY
                            () * scaleBase * getSizeRatio(), 1);
                } else {
                    Matrix.scaleM(mModelMatrix, 0, sRatio, 1, 1);
                    rotate();
                    float scaleBase = (float) getSourceHeight() / VideoShow.outputVideoHeight;
                    Matrix.scaleM(mModelMatrix, 0, mMatControl.getScaleX() * scaleBase / getSizeRatio(), mMatControl
                            .getScaleY() * scaleBase, 1);
                }
        }
        // This is actually the model view projection at first.
        Matrix.multiplyMM(TEMP_MATRIX, 0, PROJECTION_MATRIX, 0, mModelMatrix, 0);
        // From here mModelMatrix holds projection times model, which onDraw uses directly.
        System.arraycopy(TEMP_MATRIX, 0, mModelMatrix, 0, TEMP_MATRIX.length);
    }

    /**
     * Each rotation is post-multiplied in the order X, Y, Z, so Z acts on the vertices first. X
     * and Y angles are negated and Z is not.
     */
    private void rotate() {
        if (mMatControl.getRotationX() != 0) {
            rotateAxis(-mMatControl.getRotationX(), 1, 0, 0);
        }
        if (mMatControl.getRotationY() != 0) {
            rotateAxis(-mMatControl.getRotationY(), 0, 1, 0);
        }
        if (mMatControl.getRotationZ() != 0) {
            rotateAxis(mMatControl.getRotationZ(), 0, 0, 1);
        }
    }

    /**
     * TEMP_MATRIX receives the product because multiplyMM must not write into one of its own
     * inputs.
     */
    private void rotateAxis(float angle, float x, float y, float z) {
        Matrix.setIdentityM(TEMP_ROTATE_MATRIX, 0);
        Matrix.rotateM(TEMP_ROTATE_MATRIX, 0, angle, x, y, z);
        Matrix.multiplyMM(TEMP_MATRIX, 0, mModelMatrix, 0, TEMP_ROTATE_MATRIX, 0);
        System.arraycopy(TEMP_MATRIX, 0, mModelMatrix, 0, TEMP_MATRIX.length);
    }

    void preOnDraw(Runnable runnable) {
        synchronized (mPreOnDrawList) {
            mPreOnDrawList.add(runnable);
        }
    }

    /**
     * Runs every queued task in FIFO order while holding the lock, which blocks preOnDraw calls
     * from other threads until the queue is empty.
     */
    void runPreOnDraw() {
        synchronized (mPreOnDrawList) {
            while (!mPreOnDrawList.isEmpty()) {
                mPreOnDrawList.poll().run();
            }
        }
    }

    /**
     * Returns the model view projection matrix computed by updateMatrix.
     */
    float[] getMatrix() {
        return mModelMatrix;
    }

    public void setScaleType(ScaleType type) {
        mScaleType = type;
    }

    /**
     * For each visible edge from corner i to i + 1, a quad is built from the two corners and their
     * copies pushed out from the centroid by a factor of width + 1. Example: with the default
     * square and width 0.1, the outer corners sit at ±1.1.
     */
    private void calculateEdgeMatrix() {

        if (mEdgeVisible == null || mEdgeWidth == 0) {
            this.mEdgeMatrix = null;
            return;
        }
        if (mCorners == null) {
            mCorners = BufferUtils.SQUARE_V.clone();
        }
        // Default corners are filled in only here, and one visibility flag is required per corner.
        if (mEdgeVisible.length != mCorners.length / 2) {
            throw new IllegalArgumentException("Edge array length does not match the shape array.");
        }
        int count = 0;
        for (boolean b : mEdgeVisible) {
            if (b) {
                count++;
            }
        }
        if (count == 0) {
            this.mEdgeMatrix = null;
            return;
        }

        int size = mCorners.length / 2;
        float cx = 0, cy = 0;
        for (int i = 0; i < size; i++) {
            cx += mCorners[2 * i];
            cy += mCorners[2 * i + 1];
        }
        cx /= size;
        cy /= size;

        // There is one matrix per visible edge, and index runs in corner order, skipping hidden
        // edges.
        mEdgeMatrix = new float[count][16];
        // The source square's points (0,-1), (1,-1), (1,1) and (0,1) map in turn to inner a, outer
        // a, outer b and inner b.
        float[] source = new float[]{0, -1, 1, -1, 1, 1, 0, 1};
        float[] cornersCal = new float[8];
        float[] values = new float[9];
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        float scale = mEdgeWidth + 1;
        int index = 0;
        for (int i = 0; i < size; i++) {
            if (!mEdgeVisible[i]) {
                continue;
            }
            int j = (i + 1) % size;
            float ax = mCorners[2 * i], ay = mCorners[2 * i + 1];
            float bx = mCorners[2 * j], by = mCorners[2 * j + 1];
            cornersCal[0] = ax;
            cornersCal[1] = ay;
            cornersCal[2] = cx + (ax - cx) * scale;
            cornersCal[3] = cy + (ay - cy) * scale;
            cornersCal[4] = cx + (bx - cx) * scale;
            cornersCal[5] = cy + (by - cy) * scale;
            cornersCal[6] = bx;
            cornersCal[7] = by;
            matrix.setPolyToPoly(source, 0, cornersCal, 0, 4);
            matrix.getValues(values);
            // The row-major 3x3 from android.graphics.Matrix is spread into GL's column-major 4x4:
            // translation goes to 12 and 13, perspective to 3 and 7, w to 15. The z row and column
            // stay zero, so edge vertices end up at z 0.
            mEdgeMatrix[index][0] = values[0];
            mEdgeMatrix[index][4] = values[1];
            mEdgeMatrix[index][12] = values[2];
            mEdgeMatrix[index][1] = values[3];
            mEdgeMatrix[index][5] = values[4];
            mEdgeMatrix[index][13] = values[5];
            mEdgeMatrix[index][3] = values[6];
            mEdgeMatrix[index][7] = values[7];
            mEdgeMatrix[index][15] = values[8];
            index++;
        }
    }

    public void setName(String name) {
        this.mName = name;
    }

    /**
     * GL objects belong to one context, so one plain filter is kept per current EGLContext and is
     * created and initialized lazily.
     */
    static synchronized GPUImageFilter getPlainFilter() {
        EGLContext context = EGL14.eglGetCurrentContext();
        if (!sFilterMap.containsKey(context)) {
            sFilterMap.put(context, new GPUImageFilter());
        }
        GPUImageFilter filter = sFilterMap.get(context);
        if (!filter.isInitialized()) {
            filter.init();
        }
        return filter;
    }

    /**
     * Returns true only if the current context had a plain filter, which is destroyed and removed;
     * it must run with that context current.
     */
    static synchronized boolean destroyPlainFilter() {
        EGLContext context = EGL14.eglGetCurrentContext();
        GPUImageFilter filter = sFilterMap.get(context);
        if (filter != null) {
            filter.destroy();
            sFilterMap.remove(context);
            return true;
        } else {
            return false;
        }
    }

    /**
     * FIT stretches to the screen ignoring aspect, INSIDE keeps the whole image, CROP fills and
     * overflows, and NONE sizes by the source against the output video size.
     */
    public enum ScaleType {
        FIT, INSIDE, CROP, NONE
    }
}
