/*
 * Draws a photo element as a disc with an effect-driven transition, in two passes that share one
 * GL program. The first pass draws the element's own vertices with mIsBG set to 1; the second
 * draws a generated 72-triangle disc with mIsBG set to 0. drawRender asks the element's effect for
 * the TransControl active at the current play time, and that control's bound type decides where
 * the texture coordinates and the MVP matrix come from. The constructor compiles and links the
 * program at once, so it needs a current GL context on the calling thread.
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

public class RotatePhotoShader extends Shader {

    /**
     * Linked program from CreateProgram; stays 0 if linking fails, and then every location handle
     * below also stays 0.
     */
    private int mProgram;

    private int mPositionHandle;
    private int mTextureHandle;
    private int mAlphaHandle;
    private int mMVPMatrixHandle;
    private int mResolutionHandle;
    private int mSamplerHandle;
    private int mSamplerBlendHandle;
    /**
     * Location of the mIsBG uniform, set to 1 for the background pass and 0 for the content pass
     * so one program serves both.
     */
    private int mIsBGHandle;
    private int mThemeHandle;

    /**
     * Scratch output for the combined projection, view and model matrix; it is rebuilt on every
     * drawRender call and uploaded for both passes.
     */
    private float[] mMVPMatrix = new float[16];

    private ProcessGL mProcessGL;
    /**
     * processGL supplies the screen size, the aspect ratio and the optional blend texture used on
     * every draw.
     */
    public RotatePhotoShader(MicroMovieActivity activity, ProcessGL processGL) {
        super(activity);
        mProcessGL = processGL ;
        CreateProgram();
    }

    /*
     * Draws the element as a circular fan: first a background pass over the
     * element vertices, then the photo content mapped onto a generated circle mesh.
     */
    public void drawRender(float[] modelMatrix, float[] viewMatrix,
            float[] projMatrix, LoadTexture.TextureData textureData, ElementInfo eInfo, int type) {

        long playTime = eInfo.timer.getElapse();
        TransControl mTransController = eInfo.effect.getTrans(playTime);
        // No transition at this play time means nothing is drawn for the frame and no GL state is
        // touched.
        if( mTransController == null )
            return;

        // The transition is looked up by absolute play time, but its alpha and scale are sampled
        // at the time elapsed since that transition's previous time.
        float mAlpha = mTransController.getAlpha( playTime - mTransController.getPrevTime());

        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(textureData.mTextureUnit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureData.mTextureName);

        // The bound type picks the branch below: 601 with a zoom above 1, 607, or the element's
        // default coordinates and model matrix.
        int id = mTransController.getBoundType();

        FloatBuffer photoMesh = eInfo.mCTextureCoords;
        FloatBuffer dst = eInfo.mCVertices;

        // zoom out
        float zoomOut = mTransController.getScaleSize( playTime - mTransController.getPrevTime());
        // Shifts the texture-space center so a window of half-width textW/2/ScreenRatio and
        // half-height textH/2 stays inside 0..1. For example, mCenterX 0.2 with halfWidthT 0.3
        // becomes 0.2+0.1 = 0.3, and 0.9 becomes 0.9-0.2 = 0.7. If a half-size exceeds 0.5, both
        // checks fire and the upper one wins.
        float centerTextureX = eInfo.mCenterX ;
        float centerTextureY = eInfo.mCenterY ;
        float halfWidthT =  eInfo.textW/2/mProcessGL.ScreenRatio ;
           if((eInfo.mCenterX)-halfWidthT <0){
                centerTextureX=  eInfo.mCenterX+Math.abs(eInfo.mCenterX-(halfWidthT)) ;
            }
            if((eInfo.mCenterX)+halfWidthT> 1){
                centerTextureX= eInfo.mCenterX-Math.abs((eInfo.mCenterX+halfWidthT)- 1) ;
            }
            if((eInfo.mCenterY)-eInfo.textH/2 <0){
                centerTextureY=  eInfo.mCenterY+Math.abs(eInfo.mCenterY-(eInfo.textH/2));
            }
            if((eInfo.mCenterY)+eInfo.textH/2 > 1){
                centerTextureY=
                        eInfo.mCenterY-Math.abs((eInfo.mCenterY+eInfo.textH/2)- 1) ;
            }
        // Texture radii shrink as zoomOut grows, so a larger scale shows a smaller part of the
        // photo; for example, textH 1 and zoomOut 2 give radiusZ 0.25.
        float radiusX = (eInfo.textW/(zoomOut))/mProcessGL.ScreenRatio/2;
        float radiusZ = eInfo.textH/(zoomOut)/2;
        double angle = 0;
        // The disc's model-space radius comes from scaleH in both axes and is trimmed to 96% by
        // ex.
        float radiusX1 = eInfo.scaleH;
        float radiusY1 = eInfo.scaleH;
        // 72 segments of 5 degrees
        float n = 72;
        float ex = 0.96f;
        float[] vertices = new float[(int) n*9];
        angle = 0;
        radiusX1 *= ex;
        radiusY1 *= ex;
        int i = 0;
        // 360/72 is exactly 5, so angle runs 0, 5, …, 355 and the loop runs 72 times, writing 9
        // floats each: 648 floats, or 216 xyz vertices. The ceil makes an angle a hair under 360
        // count as 360, so rounding cannot add a 73rd pass that would overrun the array.
        while (Math.ceil(angle) < 360.0) {
            double a = Math.toRadians(angle);
            angle+=360.0/n;
            double b = Math.toRadians(angle);

            // Each triangle is stored whole as center, edge at a, edge at b. In a fan every
            // triangle also shares vertex 0, which is the center, so the repeated centers only add
            // zero-area triangles and the disc is still covered.
            vertices[i++] = 0.0f;
            vertices[i++] =0.0f;
            vertices[i++] = 0.0f;

            // Negated sine with cosine starts at the top (0, r) and sweeps counterclockwise. The
            // texture meshes use the same form, so the i-th texture coordinate lines up with the
            // i-th vertex.
            vertices[i++] =  (float)(-radiusX1 * Math.sin(a));
            vertices[i++] = (float)(radiusY1 * Math.cos(a));

            vertices[i++] = 0.0f;
            vertices[i++] =  (float)(-radiusX1 * Math.sin(b));
            vertices[i++] = (float)(radiusY1 * Math.cos(b));

            vertices[i++] = 0.0f;

        }
        // A direct native-order buffer is needed because glVertexAttribPointer reads client memory
        // outside the Java heap; a new one is allocated every frame.
        FloatBuffer  vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        vertexBuffer.put(vertices).position(0);


        // Above zoom 1 the disc samples an ellipse of radii radiusX and radiusZ around the clamped
        // center, and the transition's translate-rotate matrix replaces the model matrix.
        if (id == 601
                && zoomOut> 1) {
            // 72 triangles × 3 vertices × 2 floats = 432 floats, giving the same 216 vertices as
            // the position buffer.
            float[] photoVertices = new float[(int) n * 3 * 2];
            angle = 0;
            i = 0;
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


            photoMesh =
                    ByteBuffer.allocateDirect(photoVertices.length * 4)
                            .order(ByteOrder.nativeOrder())
                            .asFloatBuffer();
            photoMesh.put(photoVertices).position(0);

            // The caller's modelMatrix plays no part in this branch; the effect matrix alone
            // places the disc.
            float[] matrix = getEffectMatrix(mTransController,
                    playTime - mTransController.getPrevTime() );

            Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, matrix, 0);
            Matrix.multiplyMM(mMVPMatrix, 0, projMatrix, 0, mMVPMatrix, 0);
        }else if(id == 607){
            // The window is fixed at the transition's starting scale, and the model is shrunk by
            // the same factor in x and y; a start scale of 2 halves both the sampled radii and the
            // drawn disc.
            float zoom= mTransController.getScaleValues(0);
            radiusX = (eInfo.textW/zoom)/mProcessGL.ScreenRatio/2;
            radiusZ = eInfo.textH/zoom/2;

            float[] photoVertices = new float[(int) n * 3*2];
            angle = 0;
            i = 0;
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
            photoMesh =
                    ByteBuffer.allocateDirect(photoVertices.length * 4)
                            .order(ByteOrder.nativeOrder())
                            .asFloatBuffer();
            photoMesh.put(photoVertices).position(0);
            // Scales the caller's modelMatrix array in place, so the caller sees the change after
            // this call; the z factor 0 flattens depth.
            Matrix.scaleM(modelMatrix, 0, 1f/mTransController.getScaleValues(0), 1f/mTransController.getScaleValues(0), 0f);
            Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0);
            Matrix.multiplyMM(mMVPMatrix, 0, projMatrix, 0, mMVPMatrix, 0);
        }else{
            // Other bound types, and 601 at zoom 1 or below, keep the element's own texture
            // coordinates and model matrix.
            Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, modelMatrix, 0);
            Matrix.multiplyMM(mMVPMatrix, 0, projMatrix, 0, mMVPMatrix, 0);
        }

        /**
         * Render Background
         */
        eInfo.mSVertices.position(0);
        // The background pass uses the same MVP matrix as the content pass, but with mIsBG set to
        // 1.
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,
                false, 0, eInfo.mCVertices);
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        GLES20.glUniform1f(mAlphaHandle, mAlpha);

        GLES20.glUniform1f(mIsBGHandle, 1.0f);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        // Color uses ordinary source-alpha blending, while destination alpha accumulates
        // additively through ONE, ONE.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE, GLES20.GL_ONE);

        // Reads 216 vertices, so eInfo.mCVertices must hold at least 648 floats.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 216);
        GLES20.glDisable(GLES20.GL_BLEND);

        /**
         * Render Content
         */
        GLES20.glUniform1i(mSamplerHandle, textureData.mTextureID);
        // The blend texture is bound only when blend mode is on and LoaderCache entry 5 is loaded;
        // otherwise mTheme 0 is sent. The active texture unit is left on the blend unit
        // afterwards.
        if (mProcessGL.UseBlendMode(true) && LoaderCache.get(5) != null) {
            GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
            GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
            GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
        }else{
            GLES20.glUniform1f(mThemeHandle, 0.0f);
        }

        // Rewinds whichever mesh was chosen, because glVertexAttribPointer reads from the buffer's
        // current position.
        photoMesh.position(0);
        GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT,
                false, 0, photoMesh);
        GLES20.glEnableVertexAttribArray(mTextureHandle);

        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT,
                false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        GLES20.glUniform1f(mAlphaHandle, mAlpha);
        GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth, mProcessGL.ScreenHeight);
        GLES20.glUniform1f(mIsBGHandle, 0.0f);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                GLES20.GL_ONE, GLES20.GL_ONE);

        // Same 216-vertex fan as the position buffer built above, now textured through photoMesh.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 216);
        GLES20.glDisable(GLES20.GL_BLEND);
        checkGlError("RotatePhotoShader");
    }

    /**
     * translateM and rotateM each post-multiply, so the result is T·R: a vertex is first rotated
     * about the origin and then moved by the transition offset. Rotate type 1, 2 or 3 picks the x,
     * y or z axis; any other value leaves only the translation.
     */
    public float[] getEffectMatrix(TransControl trans, long curTime){
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);

        Matrix.translateM(matrix, 0, trans.getTransitionX(curTime),
                trans.getTransitionY(curTime), 0f);


        switch (trans.getRotateType()) {
            case 1:
                Matrix.rotateM(matrix, 0, trans.getRotateValues(curTime), 1f, 0f, 0f);
                break;
            case 2:
                Matrix.rotateM(matrix, 0, trans.getRotateValues(curTime), 0f, 1f, 0f);
                break;
            case 3:
                Matrix.rotateM(matrix, 0, trans.getRotateValues(curTime), 0f, 0f, 1f);
                break;
        }
        return matrix;
    }

    /**
     * Compiles both shaders from raw resources and caches every location drawRender uses. On a
     * failed link it logs and returns, leaving all handles at 0.
     */
    private void CreateProgram() {
        int vertexShader = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER,
                VertexShader());
        int fragmentShader = GLUtil.compileShader(
                GLES20.GL_FRAGMENT_SHADER, FragmentShader());

        checkGlError("RotatePhotoShader");

        mProgram = GLUtil.createAndLinkProgram(vertexShader, fragmentShader);
        if (mProgram == 0) {
            Log.e("RotatePhotoShader", "mProgram is 0");
            return;
        }
        // Lookups return -1 for names that are absent or unused in the linked program, and GL
        // ignores uniform writes to location -1.
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
        mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram, "TextureBlend");
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "mAlpha");
        mResolutionHandle = GLES20.glGetUniformLocation(mProgram, "resolution");

        mIsBGHandle = GLES20.glGetUniformLocation(mProgram, "mIsBG");
        mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");

        checkGlError("PhotoCreateProgram");
    }

    private String VertexShader() {
        return getShaderRaw(R.raw.vshader_rotate_photo);
    }


    private String FragmentShader() {
        return getShaderRaw(R.raw.fshader_rotate_mtv);
    }

}
