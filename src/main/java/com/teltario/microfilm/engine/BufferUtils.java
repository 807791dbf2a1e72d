/*
 * Builds direct, native-order float buffers holding a four-corner quad's positions and matching
 * texture coordinates. A static Matrix maps xy in [-1,1] to uv in [0,1] with y inverted.
 * xyToUvFlip applies that matrix to each vertex pair, and generateRotatedTextureFlipBuffer rotates
 * the result by starting the corner list at a later corner. The static block fills the constant
 * buffers once, at class load.
 */
package com.teltario.microfilm.engine;

import android.graphics.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class BufferUtils {

    public static final float[] SQUARE_V = new float[] {
            -1.0f, -1.0f,  // 0 bottom left
            1.0f, -1.0f,  // 1 bottom right
            1.0f, 1.0f,  // 2 top right
            -1.0f, 1.0f}; // 3 top left
    /**
     * The same corners with y negated, so the quad is upside down compared with SQUARE_V.
     */
    public static final float[] SQUARE_V_FLIP = new float[] {
            -1.0f, 1.0f,
            1.0f, 1.0f,
            1.0f, -1.0f,
            -1.0f, -1.0f};
    public static final FloatBuffer SQUARE_V_BUFFER;
    public static final FloatBuffer SQUARE_V_BUFFER_FLIP;
    public static final FloatBuffer SQUARE_T_BUFFER_FLIP;
    private static Matrix xy2UvMatrix;
    /**
     * A two-float scratch point reused by every xyToUvFlip call.
     */
    private static float[] tmpArr;

    static {
        xy2UvMatrix = new Matrix();
        // Applied in this order (flip y, add 1, halve), the mapping is u = (x+1)/2 and v =
        // (1-y)/2. For example, (-1,-1) becomes (-1,1), then (0,2), then (0,1).
        xy2UvMatrix.setScale(1.0f, -1.0f);
        xy2UvMatrix.postTranslate(1.0f, 1.0f);
        xy2UvMatrix.postScale(0.5f, 0.5f);
        tmpArr = new float[2];

        SQUARE_V_BUFFER = ByteBuffer.allocateDirect(SQUARE_V.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // position(0) rewinds after the put so readers start at the first vertex.
        SQUARE_V_BUFFER.put(SQUARE_V).position(0);
        SQUARE_V_BUFFER_FLIP = ByteBuffer.allocateDirect(SQUARE_V_FLIP.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        SQUARE_V_BUFFER_FLIP.put(SQUARE_V_FLIP).position(0);
        // Mapping SQUARE_V gives the uv corners (0,1), (1,1), (1,0), (0,0).
        float[] uvFlip = xyToUvFlip(SQUARE_V);
        SQUARE_T_BUFFER_FLIP = ByteBuffer.allocateDirect(uvFlip.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        SQUARE_T_BUFFER_FLIP.put(uvFlip).position(0);
    }

    public static float[] xyToUvFlip(float[] vert) {
        float[] uvArr = new float[vert.length];
        // The input is read as x,y pairs. If the length is odd, the last slot of the result stays
        // 0.
        for (int i = 0; i < vert.length / 2; i++) {
            System.arraycopy(vert, i * 2, tmpArr, 0, 2);
            xy2UvMatrix.mapPoints(tmpArr);
            System.arraycopy(tmpArr, 0, uvArr, i * 2, 2);
        }
        return uvArr;
    }

    /**
     * tx scales the right edge and ty the bottom edge before mapping; with ty = 0.5 the bottom
     * lies at y = -0.5, so v = 0.75. Rotations other than 0, 90, 180 and 270 leave every
     * coordinate at 0.
     */
    public static FloatBuffer generateRotatedTextureFlipBuffer(int rotation, float tx, float ty) {
        float[] squareVert = new float[]{
                -1.0f, -1.0f * ty,
                1.0f * tx, -1.0f * ty,
                1.0f * tx, 1.0f,
                -1.0f, 1.0f};
        float[] uvFlip = xyToUvFlip(squareVert);
        float[] rotatedUV = new float[uvFlip.length];
        switch(rotation) {
            case 0:
                System.arraycopy(uvFlip, 0, rotatedUV, 0, 8);
                break;
            case 90:
                // For 90 the corner order becomes 1, 2, 3, 0, which shifts each texture coordinate
                // back by one corner.
                System.arraycopy(uvFlip, 2, rotatedUV, 0, 6);
                System.arraycopy(uvFlip, 0, rotatedUV, 6, 2);
                break;
            case 270:
                // For 270 the corner order becomes 3, 0, 1, 2.
                System.arraycopy(uvFlip, 6, rotatedUV, 0, 2);
                System.arraycopy(uvFlip, 0, rotatedUV, 2, 6);
                break;
            case 180:
                System.arraycopy(uvFlip, 4, rotatedUV, 0, 4);
                System.arraycopy(uvFlip, 0, rotatedUV, 4, 4);
                break;
            default:
                break;
        }
        FloatBuffer buffer = ByteBuffer.allocateDirect(rotatedUV.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(rotatedUV).position(0);
        return buffer;
    }
}
