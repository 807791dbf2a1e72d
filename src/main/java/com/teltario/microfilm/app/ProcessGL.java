/*
 * Renders a micro movie with OpenGL ES 2.0. setScript turns the script's effects into one
 * ElementInfo each and picks the photo each element shows; drawFrame walks those elements along
 * the time line and draws each one active at the given time with the shader its transition's id
 * maps to. Photos are cropped to the frame on demand and uploaded into a small set of texture
 * slots, and the slogan is painted into its own slot. setScript, getElementCount and drawFrame
 * share one lock, so the element lists never change mid-frame, and nothing is drawn until
 * onSurfaceCreated has built the shaders.
 */
package com.teltario.microfilm.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;
import android.util.SparseArray;

import com.teltario.microfilm.media.ElementInfo;
import com.teltario.microfilm.media.MediaInfo;
import com.teltario.microfilm.preview.MicroMovieActivity;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.effects.Effect;
import com.teltario.microfilm.script.effects.TransControl;
import com.teltario.microfilm.shader.BurstShader;
import com.teltario.microfilm.shader.CircleBubbleShader;
import com.teltario.microfilm.shader.CircleTopOnDefaultShader;
import com.teltario.microfilm.shader.DefaultShader;
import com.teltario.microfilm.shader.DiamondShader;
import com.teltario.microfilm.shader.GridShader;
import com.teltario.microfilm.shader.HalfMirrorShader;
import com.teltario.microfilm.shader.LatticeBarShader;
import com.teltario.microfilm.shader.LatticeCrossShader;
import com.teltario.microfilm.shader.PageShader;
import com.teltario.microfilm.shader.PhotoShader;
import com.teltario.microfilm.shader.PhotoShadowShader;
import com.teltario.microfilm.shader.QuadBarShader;
import com.teltario.microfilm.shader.RotatePhotoShader;
import com.teltario.microfilm.shader.RotateShader;
import com.teltario.microfilm.shader.Shader;
import com.teltario.microfilm.shader.SlideShader;
import com.teltario.microfilm.shader.TiltCoverShader;
import com.teltario.microfilm.util.LoadTexture;
import com.teltario.microfilm.util.LoaderCache;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The movie's renderer: lays the script's effects on the time line and draws, for the time it is
 * given, every effect shown then with the shader its transition names, over the photo that effect
 * shows. The same drawing serves the preview (a GLSurfaceView) and the saving (an encoder's
 * surface).
 */
public class ProcessGL implements GLSurfaceView.Renderer {
    private static final String TAG = "ProcessGL";

    /** Texture units: photos take 0..4, the slogan's words 5, the blending picture 6, the special picture 7. */
    private static final int PHOTO_SLOTS = 5;
    private static final int TEXT_SLOT = 5;
    /** The element shows the slogan's words instead of a photo. */
    private static final int SLOGAN = -2;
    /**
     * Effect type that marks an element as showing the slogan instead of a photo.
     */
    private static final int SLOGAN_EFFECT = 4;
    private static final int BLEND_SLOT = 6;
    private static final int SPECIAL_SLOT = 7;

    /**
     * Frame size in pixels: 1280x720 until onSurfaceChanged reports the surface's size through
     * setScreenSize, which also resets ScreenRatio.
     */
    public int ScreenWidth = 1280;
    public int ScreenHeight = 720;
    public float ScreenRatio = 1280f / 720f;

    public LoadTexture mLoadTexture = new LoadTexture();
    public LoadTexture.TextureData mBlendingTextureID;
    public LoadTexture.TextureData mSpecialTextureID;

    private final MicroMovieActivity mActivity;
    private Script mScript;
    private final ArrayList<ElementInfo> mElements = new ArrayList<ElementInfo>();
    /**
     * Parallel to mElements: for each element, the index of its photo in the media list, SLOGAN,
     * or -1 when it shows nothing.
     */
    private final ArrayList<Integer> mElementPhoto = new ArrayList<Integer>();
    private final ArrayList<Shader> mShaders = new ArrayList<Shader>();
    private final SparseArray<Shader> mShaderById = new SparseArray<Shader>();
    private Shader mDefaultShader;
    /**
     * Photo index held by each of the five photo slots, -1 when empty; bindPhoto reads it to skip
     * uploads.
     */
    private final int[] mSlotPhoto = new int[PHOTO_SLOTS];
    /**
     * Slogan text already painted into TEXT_SLOT, so the slogan bitmap is redrawn only when the
     * text changes.
     */
    private String mTextInSlot;
    private boolean mUseBlend = false;
    /**
     * volatile because setTime takes no lock, yet onDrawFrame on the GL thread reads the value it
     * wrote.
     */
    private volatile long mTime = 0;

    private final float[] mModelMatrix = new float[16];
    private final float[] mViewMatrix = new float[16];
    private final float[] mProjectionMatrix = new float[16];

    public ProcessGL(MicroMovieActivity activity) {
        mActivity = activity;
        android.opengl.Matrix.setIdentityM(mModelMatrix, 0);
        // Eye at z=3 looking at the origin with y up; with the frustum's near plane at distance 3,
        // the z=0 plane spans exactly -ScreenRatio..ScreenRatio by -1..1, the whole frame.
        android.opengl.Matrix.setLookAtM(mViewMatrix, 0, 0f, 0f, 3f, 0f, 0f, 0f, 0f, 1f, 0f);
        // Builds the projection for the default 1280x720 frame, a ratio of about 1.78.
        setScreenSize(ScreenWidth, ScreenHeight);
    }

    /**
     * Takes the script to draw: one element a effect, each showing the next photo when its effect
     * takes one.
     */
    public synchronized void setScript(Script script) {
        mScript = script;
        mElements.clear();
        mElementPhoto.clear();
        if (script == null) {
            return;
        }
        // Blending is used unless the script's blend mode type is 1, and only when LoaderCache
        // holds a bitmap under key 5, the same bitmap onSurfaceCreated uploads as the blending
        // texture.
        mUseBlend = script.getBlendModeType() != 1 && LoaderCache.get(5) != null;
        ArrayList<Effect> effects = script.getEffects();
        int photoCount = ((MicroFilmImpl) mActivity.getApplication()).getMediaInfo().size();
        int photo = 0;
        for (int i = 0; i < effects.size(); i++) {
            Effect effect = effects.get(i);
            effect.setProcessGL(this);
            ElementInfo element = new ElementInfo(effect, ScreenWidth, ScreenHeight);
            // Non-positive texture scale ratios fall back to 1.
            element.setQuad(ScreenRatio, 1f, 0.5f, 0.5f,
                    effect.getTextureWidthScaleRatio() > 0 ? effect.getTextureWidthScaleRatio() : 1f,
                    effect.getTextureHightScaleRatio() > 0 ? effect.getTextureHightScaleRatio() : 1f);
            element.scaleW = ScreenRatio;
            element.scaleH = 1f;
            mElements.add(element);
            // Photo choice worked through: with 3 photos and effects A, B, C, D, E where only B is
            // not counted, A gets 0, B and C get 1, D gets 2 and E wraps to 0. The slogan effect
            // takes no photo and does not advance the count.
            if (effect.getEffectType() == SLOGAN_EFFECT) {
                mElementPhoto.add(SLOGAN);
            } else if (!effect.getIsNoItem() && photoCount > 0) {
                mElementPhoto.add(photo % photoCount);
                if (effect.getIsInCount()) {
                    photo++;
                }
            } else {
                // No-item effects, and every effect when there are no photos, get -1 and are
                // skipped by drawFrame.
                mElementPhoto.add(-1);
            }
        }
        // Slot contents are forgotten so that every photo and the frame-sized slogan are uploaded
        // again when next drawn, after the frame size may have changed.
        for (int i = 0; i < PHOTO_SLOTS; i++) {
            mSlotPhoto[i] = -1;
        }
        mTextInSlot = null;
    }

    public void setTime(long timeMs) {
        mTime = timeMs;
    }

    public long getTime() {
        return mTime;
    }

    public synchronized int getElementCount() {
        return mElements.size();
    }

    /**
     * Whether the blending picture takes part: only when asked and the script blends.
     */
    public boolean UseBlendMode(boolean use) {
        return use && mUseBlend;
    }

    /**
     * 0 when no script is set.
     */
    public float getBlendDrawType() {
        return mScript != null ? mScript.getBlendDrawType() : 0;
    }

    private void setScreenSize(int width, int height) {
        ScreenWidth = width;
        ScreenHeight = height;
        // A zero height would divide by zero, so the ratio falls back to 1.
        ScreenRatio = height > 0 ? (float) width / height : 1f;
        MicroMovieActivity.mVisioWidth = width;
        // Near plane 3 and far plane 7 bracket the z=0 plane as seen from the eye at z=3.
        android.opengl.Matrix.frustumM(mProjectionMatrix, 0, -ScreenRatio, ScreenRatio, -1f, 1f, 3f, 7f);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A newly created surface comes with a new GL context, so every shader program is built
        // again and the slot bookkeeping is reset along with the lost textures.
        mShaders.clear();
        mShaderById.clear();
        mDefaultShader = new DefaultShader(mActivity, this);
        Shader grid = new GridShader(mActivity, this);
        Shader rotate = new RotateShader(mActivity, this);
        // Transition shader ids 2111 to 2118 all share the one grid shader and 2073 uses the
        // rotate shader; drawFrame draws any other id with the default shader.
        for (int id = 2111; id <= 2118; id++) {
            mShaderById.put(id, grid);
        }
        mShaderById.put(2073, rotate);
        mShaders.add(mDefaultShader);
        mShaders.add(grid);
        mShaders.add(rotate);
        mShaders.add(new BurstShader(mActivity, this));
        mShaders.add(new CircleBubbleShader(mActivity, this));
        mShaders.add(new CircleTopOnDefaultShader(mActivity, this));
        mShaders.add(new DiamondShader(mActivity, this));
        mShaders.add(new HalfMirrorShader(mActivity, this));
        mShaders.add(new LatticeBarShader(mActivity, this));
        mShaders.add(new LatticeCrossShader(mActivity, this));
        mShaders.add(new PageShader(mActivity, this));
        mShaders.add(new PhotoShader(mActivity, this));
        mShaders.add(new PhotoShadowShader(mActivity, this));
        mShaders.add(new QuadBarShader(mActivity, this));
        mShaders.add(new RotatePhotoShader(mActivity, this));
        mShaders.add(new SlideShader(mActivity, this));
        mShaders.add(new TiltCoverShader(mActivity, this));
        for (int i = 0; i < PHOTO_SLOTS; i++) {
            mSlotPhoto[i] = -1;
        }
        // The blending and special pictures get units 6 and 7 of their own, outside the photo
        // slots.
        mBlendingTextureID = mLoadTexture.GenTexture(BLEND_SLOT);
        mSpecialTextureID = mLoadTexture.GenTexture(SPECIAL_SLOT);
        Bitmap blend = LoaderCache.get(5);
        if (blend != null) {
            upload(mBlendingTextureID, blend);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        setScreenSize(width, height);
        // setScript runs again so every ElementInfo is rebuilt with the new frame size and ratio.
        setScript(mScript);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        drawFrame(mTime);
    }

    /**
     * Draws the movie at the given time; returns how many elements were drawn.
     */
    public synchronized int drawFrame(long time) {
        // Script colours run 0..255 and are scaled to GL's 0..1; without a script the frame is
        // cleared to black.
        float[] bg = mScript != null ? mScript.BGColor() : new float[]{0f, 0f, 0f};
        GLES20.glClearColor(bg[0] / 255f, bg[1] / 255f, bg[2] / 255f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // With no script, or before onSurfaceCreated has built the shaders, only the cleared frame
        // is produced.
        if (mScript == null || mDefaultShader == null) {
            return 0;
        }
        ArrayList<Effect> effects = mScript.getEffects();
        int drawn = 0;
        // start is when effect i begins: the sum of the sleeps of the effects before it. With
        // sleeps of 2000 ms and durations of 3000 ms, effect 0 runs 0..3000 and effect 1
        // 2000..5000, so at 2500 ms both are drawn, in script order.
        long start = 0;
        for (int i = 0; i < mElements.size() && i < effects.size(); i++) {
            Effect effect = effects.get(i);
            long elapse = time - start;
            if (elapse >= 0 && elapse < effect.getDuration()) {
                ElementInfo element = mElements.get(i);
                element.timer.setElapse(elapse);
                TransControl trans = effect.getTrans(elapse);
                int photo = mElementPhoto.get(i);
                // Elements with no transition at this moment, no photo, or a picture that cannot
                // be loaded are skipped and not counted.
                if (trans != null && photo != -1) {
                    LoadTexture.TextureData texture = photo == SLOGAN ? bindSlogan() : bindPhoto(photo);
                    if (texture != null) {
                        Shader shader = mShaderById.get(trans.getShader(), mDefaultShader);
                        shader.drawRender(mModelMatrix, mViewMatrix, mProjectionMatrix, texture, element,
                                trans.getShader());
                        drawn++;
                    }
                }
            }
            // start advances for every effect, shown or not, so later effects keep their place on
            // the time line.
            start += effect.getSleep();
        }
        return drawn;
    }

    /**
     * The texture that holds the photo, uploading it into a free (or the oldest) slot first.
     */
    private LoadTexture.TextureData bindPhoto(int photo) {
        // A photo already held in a slot is reused without uploading again.
        for (int i = 0; i < PHOTO_SLOTS; i++) {
            if (mSlotPhoto[i] == photo) {
                return mLoadTexture.GenTexture(i);
            }
        }
        Bitmap bitmap = getPhoto(photo);
        if (bitmap == null) {
            return null;
        }
        // Each photo always goes into slot photo % 5, replacing whatever photo held it: photo 7
        // lands in slot 2 and evicts photo 2.
        int slot = photo % PHOTO_SLOTS;
        LoadTexture.TextureData texture = mLoadTexture.GenTexture(slot);
        upload(texture, bitmap);
        mSlotPhoto[slot] = photo;
        return texture;
    }

    /**
     * The texture that holds the slogan's words, drawn in the middle of a frame-sized picture.
     */
    private LoadTexture.TextureData bindSlogan() {
        String text = mScript.getSloganText();
        LoadTexture.TextureData texture = mLoadTexture.GenTexture(TEXT_SLOT);
        // Unchanged text reuses the painted slot; null text returns null so the element is
        // skipped.
        if (text == null || text.equals(mTextInSlot)) {
            return text == null ? null : texture;
        }
        Bitmap bitmap = Bitmap.createBitmap(ScreenWidth, ScreenHeight, Bitmap.Config.ARGB_8888);
        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // At 720 pixels high the text is 60 pixels.
        paint.setTextSize(ScreenHeight / 12f);
        paint.setTextAlign(android.graphics.Paint.Align.CENTER);
        String[] lines = text.split("\n");
        // Lines are 1.2 text sizes apart, so the first baseline moves up by half the block's span
        // to centre it: three lines at 720 high put the baselines at 288, 360 and 432.
        float y = ScreenHeight / 2f - (lines.length - 1) * paint.getTextSize() * 0.6f;
        for (String line : lines) {
            new Canvas(bitmap).drawText(line, ScreenWidth / 2f, y, paint);
            y += paint.getTextSize() * 1.2f;
        }
        upload(texture, bitmap);
        // texImage2D has already copied the pixels into the texture, so the bitmap can be freed at
        // once.
        bitmap.recycle();
        mTextInSlot = text;
        return texture;
    }

    private Bitmap getPhoto(int photo) {
        MicroFilmImpl app = (MicroFilmImpl) mActivity.getApplication();
        // Crops are cached per photo index in the application, so each photo is cut once across
        // frames.
        Bitmap cached = app.mImageCache.get(photo);
        if (cached != null) {
            return cached;
        }
        ArrayList<MediaInfo> infos = app.getMediaInfo();
        // An index past the media list, or media with no bitmap, gives null and the element is
        // skipped.
        if (photo >= infos.size() || infos.get(photo).getBitmap() == null) {
            return null;
        }
        CreateCropImageTask task = new CreateCropImageTask(infos.get(photo), ScreenWidth, ScreenHeight);
        // The task is recorded in the application's task cache and then run on this thread, so the
        // crop happens during drawing.
        app.mImageTaskCache.put(photo, task);
        Bitmap cropped = task.get();
        if (cropped != null) {
            app.mImageCache.put(photo, cropped);
        }
        return cropped;
    }

    private void upload(LoadTexture.TextureData texture, Bitmap bitmap) {
        // Selects the texture's unit before binding, so the upload goes to that unit's texture;
        // only mipmap level 0 is written.
        GLES20.glActiveTexture(texture.mTextureUnit);
        mLoadTexture.BindTexture(GLES20.GL_TEXTURE_2D, texture.mTextureName);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    /**
     * Cuts a photo to the movie's frame: turned upright, scaled to cover the frame and centred.
     */
    public static class CreateCropImageTask {
        private final MediaInfo mInfo;
        private final int mWidth;
        private final int mHeight;
        private Bitmap mResult;

        public CreateCropImageTask(MediaInfo info, int width, int height) {
            mInfo = info;
            mWidth = width;
            mHeight = height;
        }

        /**
         * synchronized so the crop runs at most once when called from several threads; a null
         * result is not kept, so the next get tries again.
         */
        public synchronized Bitmap get() {
            if (mResult == null) {
                mResult = crop();
            }
            return mResult;
        }

        private Bitmap crop() {
            Bitmap source = mInfo.getBitmap();
            if (source == null) {
                Log.w(TAG, "no bitmap for " + mInfo.getPath());
                return null;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(mInfo.getRotate());
            // The rotation is applied only when non-zero; otherwise the source bitmap is used as
            // it is.
            Bitmap upright = mInfo.getRotate() == 0 ? source
                    : Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            float frameRatio = (float) mWidth / mHeight;
            int w = upright.getWidth();
            int h = upright.getHeight();
            Rect src;
            // A photo wider than the frame loses equal strips left and right, a taller one top and
            // bottom. For a 1280x720 frame, a 4000x3000 photo keeps rows 375..2625 at full width,
            // and a 2000x500 one keeps columns 555..1444.
            if ((float) w / h > frameRatio) {
                int cw = Math.round(h * frameRatio);
                src = new Rect((w - cw) / 2, 0, (w - cw) / 2 + cw, h);
            } else {
                int ch = Math.round(w / frameRatio);
                src = new Rect(0, (h - ch) / 2, w, (h - ch) / 2 + ch);
            }
            // The output is never wider than the frame and small crops are not enlarged: 4000x3000
            // gives 1280x720, 2000x500 gives 889x500. The height is at least 1.
            int outW = Math.min(mWidth, src.width());
            int outH = Math.max(1, Math.round(outW / frameRatio));
            Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(upright, src, new Rect(0, 0, outW, outH), null);
            return out;
        }
    }
}
