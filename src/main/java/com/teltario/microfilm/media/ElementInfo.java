package com.teltario.microfilm.media;

import com.teltario.microfilm.script.effects.Effect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * One drawn element of a script: its effect, its clock inside the effect, where it stands on the
 * screen (half extents x, y in GL units, centre and size in texture units) and the vertex buffers
 * the shaders draw it with (S: a single quad, C and CM: a mesh of quads, MPM: a particle mesh, P:
 * a page grid).
 */
public class ElementInfo {

    /** The element's clock: the time (ms) since the element's effect began. */
    public static class Timer {
        private long mElapse;

        public long getElapse() {
            return mElapse;
        }

        public void setElapse(long elapse) {
            mElapse = elapse;
        }
    }

    public Timer timer = new Timer();
    public Effect effect;

    public float x = 1f;
    public float y = 1f;
    public float width;
    public float height;
    public float mCenterX = 0.5f;
    public float mCenterY = 0.5f;
    public float textW = 1f;
    public float textH = 1f;
    public float scaleW = 1f;
    public float scaleH = 1f;

    public FloatBuffer mSVertices;
    public FloatBuffer mSTextureCoords;
    public FloatBuffer mCVertices;
    public FloatBuffer mCTextureCoords;

    public int mCMWidthCount;
    public int mCMHeightCount;
    public FloatBuffer mCMVertices;
    public FloatBuffer mCMTextureCoords;
    public ShortBuffer mCMdrawList;
    public ShortBuffer mCMdrawInverseList;

    public int mMPMWidthCount;
    public int mMPMHeightCount;
    public FloatBuffer mMPMVertices;
    public FloatBuffer mMPMTextureCoords;
    public ShortBuffer mMPMdrawList;

    public FloatBuffer mPVertices;
    public FloatBuffer mPTextureCoords;
    public ShortBuffer mPIndexCoords;

    public ElementInfo(Effect effect, float width, float height) {
        this.effect = effect;
        this.width = width;
        this.height = height;
        setQuad(1f, 1f, 0.5f, 0.5f, 1f, 1f);
        setMesh(4, 4);
    }

    /**
     * The single quad: half extents hx, hy around the origin, showing the texture rectangle of
     * size tw x th around (cx, cy).
     */
    public void setQuad(float hx, float hy, float cx, float cy, float tw, float th) {
        x = hx;
        y = hy;
        mCenterX = cx;
        mCenterY = cy;
        textW = tw;
        textH = th;
        mSVertices = floats(new float[]{-hx, -hy, 0f, hx, -hy, 0f, -hx, hy, 0f, hx, hy, 0f});
        mSTextureCoords = floats(new float[]{cx - tw / 2, cy + th / 2, cx + tw / 2, cy + th / 2,
                cx - tw / 2, cy - th / 2, cx + tw / 2, cy - th / 2});
        mCVertices = mSVertices;
        mCTextureCoords = mSTextureCoords;
    }

    /**
     * A grid of w x h quads over the element, for the shaders that cut it into pieces.
     */
    public void setMesh(int w, int h) {
        mCMWidthCount = w;
        mCMHeightCount = h;
        mMPMWidthCount = w;
        mMPMHeightCount = h;
        float[] v = new float[(w + 1) * (h + 1) * 3];
        float[] t = new float[(w + 1) * (h + 1) * 2];
        for (int j = 0; j <= h; j++) {
            for (int i = 0; i <= w; i++) {
                int k = j * (w + 1) + i;
                v[k * 3] = -x + 2 * x * i / w;
                v[k * 3 + 1] = -y + 2 * y * j / h;
                t[k * 2] = mCenterX - textW / 2 + textW * i / w;
                t[k * 2 + 1] = mCenterY + textH / 2 - textH * j / h;
            }
        }
        short[] list = new short[w * h * 6];
        short[] inverse = new short[w * h * 6];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int k = (j * w + i) * 6;
                short a = (short) (j * (w + 1) + i);
                short b = (short) (a + 1);
                short c = (short) (a + w + 1);
                short d = (short) (c + 1);
                list[k] = a; list[k + 1] = b; list[k + 2] = c;
                list[k + 3] = b; list[k + 4] = d; list[k + 5] = c;
                int r = w * h * 6 - 6 - k;
                System.arraycopy(list, k, inverse, r, 6);
            }
        }
        mCMVertices = floats(v);
        mCMTextureCoords = floats(t);
        mCMdrawList = shorts(list);
        mCMdrawInverseList = shorts(inverse);
        mMPMVertices = mCMVertices;
        mMPMTextureCoords = mCMTextureCoords;
        mMPMdrawList = mCMdrawList;
        mPVertices = mCMVertices;
        mPTextureCoords = mCMTextureCoords;
        mPIndexCoords = mCMdrawList;
    }

    private static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static ShortBuffer shorts(short[] values) {
        ShortBuffer buffer = ByteBuffer.allocateDirect(values.length * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
