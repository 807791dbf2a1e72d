/*
 * Draws one media element as a circle over a background quad, using a program built once in the
 * constructor and reused on every frame. Each frame, the element's effect supplies a TransControl
 * that sets alpha, scale, translation and rotation. drawRender then issues three blended draws:
 * the full background quad, a fan from the element's own circular vertices, and a generated
 * 72-slice circle. The last two can sample a texture window centred on a point that is shifted to
 * stay inside 0..1. getEffectMatrix turns the transition into either a theme translation or a
 * model translate-and-rotate.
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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Holds one linked program and its attribute and uniform locations; every drawRender call reuses
 * them and shares mMVPMatrix as scratch across its three passes.
 */
public class CircleTopOnDefaultShader extends Shader{
	private int mProgram;
	private int mPositionHandle;
	private int mTextureHandle;
	private int mMVPMatrixHandle;
	private int mSamplerHandle;
	private int mSamplerBlendHandle;
	private int mAlphaHandle;
    private int mResolutionHandle;
    private int mThemeHandle;
    private int mIsBGHandle;
	/**
	 * Scratch MVP matrix; each pass recomputes it before uploading it.
	 */
	private float[] mMVPMatrix = new float[16];
    /**
     * Supplies ScreenRatio for horizontal extents and ScreenWidth/ScreenHeight for the resolution
     * uniform.
     */
    private ProcessGL mProcessGL;

    public CircleTopOnDefaultShader(MicroMovieActivity activity,ProcessGL mGLSurfaceG) {
        super(activity);
        mProcessGL = mGLSurfaceG;
        // GL compile and link happen here, so construction must run with a GL context current on
        // the calling thread.
        CreateProgram();
    }

	@Override
	public void drawRender(float[] MMatrix, float[] VMatrix,
			float[] PMatrix, LoadTexture.TextureData iTextureData, ElementInfo elementInfo,int mThemeID) {
		// Elapsed time selects the active transition, and the values below are sampled at the
		// offset eTime - tc.getPrevTime() into it.
		long eTime = elementInfo.timer.getElapse();
		TransControl tc = elementInfo.effect.getTrans(eTime);
		// With no active transition, nothing is drawn this frame.
		if( tc == null )
			return;
		float alpha = tc.getAlpha(eTime - tc.getPrevTime());
		GLES20.glUseProgram(mProgram);
		GLES20.glActiveTexture(iTextureData.mTextureUnit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,iTextureData.mTextureName);
		// The sampler uniform takes mTextureID while the unit activated above is mTextureUnit, so
		// both must refer to the same unit.
		GLES20.glUniform1i(mSamplerHandle,iTextureData.mTextureID);
		int mBoundType = tc.getBoundType();
		FloatBuffer mCTextureCoords = elementInfo.mCTextureCoords;
		FloatBuffer mCVertices = elementInfo.mCVertices;
		float mScaleValues = tc.getScaleSize(eTime - tc.getPrevTime());
        float mCenterX = elementInfo.mCenterX;
        float mCenterY = elementInfo.mCenterY;
        // Half the text width in texture space, divided by ScreenRatio to match vertical units.
        float mTXScalW = elementInfo.textW / 2.0f / mProcessGL.ScreenRatio;
        // Shifts the centre so a textW by textH window around it stays within 0..1. For example,
        // mCenterX 0.1, textW 0.4 and ScreenRatio 1 give a half width of 0.2; 0.1 - 0.2 = -0.1, so
        // the centre becomes 0.2. Both tests read the original elementInfo centre, so if both
        // sides overflow, the later assignment wins.
        if( elementInfo.mCenterX - mTXScalW < 0.0f ) {
            mCenterX = elementInfo.mCenterX + Math.abs(elementInfo.mCenterX - mTXScalW);
        }
        if( elementInfo.mCenterX + mTXScalW > 1.0f ) {
            mCenterX = elementInfo.mCenterX - Math.abs(elementInfo.mCenterX + mTXScalW - 1.0f);
        }
        // Same clamp vertically, but textH is not divided by ScreenRatio.
        if( elementInfo.mCenterY - elementInfo.textH / 2.0f < 0.0f ) {
            mCenterY = elementInfo.mCenterY + Math.abs(elementInfo.mCenterY - elementInfo.textH / 2.0f);
        }
        if( elementInfo.mCenterY + elementInfo.textH / 2.0f > 1.0f ) {
            mCenterY = elementInfo.mCenterY - Math.abs(elementInfo.mCenterY + elementInfo.textH / 2.0f - 1.0f);
        }
        // Half extents of the sampled window. A larger scale samples less area and so magnifies;
        // for example, textH 0.5 at scale 2 gives tH 0.125.
        float tW = elementInfo.textW / mScaleValues / mProcessGL.ScreenRatio / 2.0f ;
        float tH = elementInfo.textH / mScaleValues / 2.0F ;
        float fRadius1,fRadius2;
        int i;
        double num = 0;
        short iValue = 0;
        // The radius grows with scaleH and with mVisioWidth relative to 1280; both radii are
        // equal, so the shape is a circle.
        fRadius1 = elementInfo.scaleH * MicroMovieActivity.mVisioWidth / (float)1280 * 0.96f;
        fRadius2 = elementInfo.scaleH * MicroMovieActivity.mVisioWidth / (float)1280 * 0.96f;
        // One triangle (center + two rim points) per 5 degree step around the circle
        float[] VertexCoords = new float[72*9];
        // num steps 0, 5, ..., 355, so 72 passes fill all 648 floats. Since x = -r sin and y = r
        // cos, the walk starts at the top point (0, r) and turns counterclockwise.
        for(i = 0; Math.ceil(num) < 360;){
            Double temp = Math.toRadians(num);
            // i only mirrors iValue, which advances 9 floats (three xyz vertices) per triangle;
            // the final 648 fits in a short.
            i = iValue;
            VertexCoords[i] = 0;
            VertexCoords[i+1] = 0;
            VertexCoords[i+2] = 0;
            VertexCoords[i+3] = (float) ( -fRadius1 * Math.sin(temp));
            VertexCoords[i+4] = (float) (fRadius2 * Math.cos(temp));
            VertexCoords[i+5] = 0;
            num += 5;
            temp = Math.toRadians(num);
            VertexCoords[i+6] = (float) ( -fRadius1 * Math.sin(temp));
            VertexCoords[i+7] = (float) (fRadius2 * Math.cos(temp));
            VertexCoords[i+8] = 0;
            iValue += 9;
        }
        // Direct native-order storage, 4 bytes per float, so glVertexAttribPointer can read it.
        FloatBuffer CCircleBuffer = ByteBuffer.allocateDirect(VertexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        CCircleBuffer.put(VertexCoords).position(0);

		// Bound type 601 rebuilds coordinates only when magnified; otherwise the element's stored
		// mCTextureCoords are kept. Here MMatrix is replaced by the non-theme effect matrix.
		if(mBoundType == 601 && mScaleValues > 1.0f) {
	        float[] TexCoords = new float[72*6];
	        num = 0;
	        iValue = 0;
	        // Same 72-step walk as the vertex loop, giving a centre and two rim points per
	        // triangle, so texture coordinates pair with circle vertices one to one.
	        for(i = 0; Math.ceil(num) < 360;){
	            double temp = Math.toRadians(num);
	            TexCoords[iValue + 0] = mCenterX;
	            TexCoords[iValue + 1] = mCenterY;
	            TexCoords[iValue + 2] = (float) (mCenterX - tW * Math.sin(temp));
	            TexCoords[iValue + 3] = (float) (mCenterY + tH * Math.cos(temp));
	            num += 5;
	            temp = Math.toRadians(num);
	            TexCoords[iValue + 4] = (float) (mCenterX - tW * Math.sin(temp));
	            TexCoords[iValue + 5] = (float) (mCenterY + tH * Math.cos(temp));
	            iValue += 6;
	        }
			mCTextureCoords = ByteBuffer.allocateDirect(TexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		    mCTextureCoords.put(TexCoords).position(0);
			MMatrix = getEffectMatrix(tc, eTime - tc.getPrevTime(),mThemeID, false);
		}else if(mBoundType == 607) {
            // Bound type 607 uses the scale at offset 0, fixed for the whole transition, instead
            // of the current scale.
            mScaleValues = tc.getScaleValues(0);
            tW = elementInfo.textW / mScaleValues / mProcessGL.ScreenRatio / 2.0f ;
            tH = elementInfo.textH / mScaleValues / 2.0F ;
	        float[] TexCoords = new float[72*6];
	        num = 0;
	        iValue = 0;
	        for(i = 0; Math.ceil(num) < 360;){
	            double temp = Math.toRadians(num);
	            TexCoords[iValue + 0] = mCenterX;
	            TexCoords[iValue + 1] = mCenterY;
	            TexCoords[iValue + 2] = (float) (mCenterX - tW * Math.sin(temp));
	            TexCoords[iValue + 3] = (float) (mCenterY + tH * Math.cos(temp));
	            num += 5;
	            temp = Math.toRadians(num);
	            TexCoords[iValue + 4] = (float) (mCenterX - tW * Math.sin(temp));
	            TexCoords[iValue + 5] = (float) (mCenterY + tH * Math.cos(temp));
	            iValue += 6;
	        }
			mCTextureCoords = ByteBuffer.allocateDirect(TexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		    mCTextureCoords.put(TexCoords).position(0);
            // Scales the caller's MMatrix array in place by the inverse start scale; the z factor
            // 0 flattens depth.
            Matrix.scaleM(MMatrix, 0,1.0f / tc.getScaleValues(0),1.0f / tc.getScaleValues(0),0.0f);
		}
        // First pass: the background quad, drawn with mTheme 5.
        GLES20.glUniform1f(mThemeHandle, 5);
		elementInfo.mSTextureCoords.position(0);
        GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, elementInfo.mSTextureCoords);
        GLES20.glEnableVertexAttribArray(mTextureHandle);
		elementInfo.mSVertices.position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, elementInfo.mSVertices);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glUniform1f(mAlphaHandle, alpha);
		GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth, mProcessGL.ScreenHeight);
		GLES20.glUniform1f(mIsBGHandle,0.0f);        
		float[] pMatrix = new float[16];
        Matrix.setIdentityM(pMatrix, 0);
        // The identity set above is replaced. The theme effect matrix only translates, and the
        // inverse texture ratios then counter the texture's own scale.
        pMatrix = getEffectMatrix(tc, eTime - tc.getPrevTime(),mThemeID, true);
        Matrix.scaleM(pMatrix, 0,1.0f/ elementInfo.effect.getTextureWidthScaleRatio(),1.0f/ elementInfo.effect.getTextureHightScaleRatio(),0.0f);
		// Multiplying V first and then P applies the model matrix before view and projection.
		Matrix.multiplyMM(mMVPMatrix, 0, VMatrix, 0, pMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, PMatrix, 0, mMVPMatrix, 0);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Colour blends by source alpha, while destination alpha accumulates source plus
        // destination.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        // The first four vertices of mSVertices form the quad as a strip.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisable(GLES20.GL_BLEND);

		// Second pass: MMatrix, possibly replaced or scaled above, with the element's circular
		// vertices and mIsBG 1. The texture attribute array stays enabled from the first pass.
		Matrix.multiplyMM(mMVPMatrix, 0, VMatrix, 0, MMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix, 0, PMatrix, 0, mMVPMatrix, 0);
        elementInfo.mSVertices.position(0);
        mCTextureCoords.position(0);
        GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mCTextureCoords);
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mCVertices);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glUniform1f(mAlphaHandle, alpha);
		GLES20.glUniform1f(mIsBGHandle,1.0f);
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        // 36 * 6 = 216 vertices.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 36 * 6);
        GLES20.glDisable(GLES20.GL_BLEND); 

        // Third pass: the generated circle with mTheme 0, reusing the MVP from the second pass.
        GLES20.glUniform1i(mSamplerHandle,iTextureData.mTextureID);
        GLES20.glUniform1f(mThemeHandle, 0);
        mCTextureCoords.position(0);
        GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, mCTextureCoords);
        GLES20.glEnableVertexAttribArray(mTextureHandle);
        CCircleBuffer.position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, CCircleBuffer);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glUniform1f(mAlphaHandle, alpha);
        GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth, mProcessGL.ScreenHeight);
        GLES20.glUniform1f(mIsBGHandle,0.0f);        
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
        // 216 vertices matches the 72 triangles of 3 vertices in CCircleBuffer.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 36 * 6);
        GLES20.glDisable(GLES20.GL_BLEND); 

        // Reports a GL error raised by any of the three passes under this tag.
        checkGlError("CircleTopOnDefaultShader");
	}
	/**
	 * Builds a fresh matrix from the transition at time. In theme mode it is only a translation:
	 * theme 465 is offset so it reaches zero at the duration, theme 466 so it starts at zero, and
	 * any other theme yields identity. Otherwise it translates by the transition position and
	 * rotates about x, y or z for rotate types 1, 2 or 3; other types add no rotation.
	 */
	public float[] getEffectMatrix(TransControl tc,long time,int mThemeID,boolean mIsTheme){
		// This local named Matrix shadows the class, which is why the calls below use the fully
		// qualified android.opengl.Matrix.
		float[] Matrix = new float[16];
		android.opengl.Matrix.setIdentityM(Matrix, 0);
		if(mIsTheme){
			if(mThemeID == 465){
				android.opengl.Matrix.translateM(Matrix, 0, tc.getTransitionX(time) - tc.getTransitionX(tc.getDuration()), tc.getTransitionY(time) - tc.getTransitionY(tc.getDuration()), 0f);
			}else if(mThemeID == 466){
				android.opengl.Matrix.translateM(Matrix, 0, tc.getTransitionX(time) - tc.getTransitionX(0), tc.getTransitionY(time) - tc.getTransitionY(0), 0f);
			}
		}else{
			android.opengl.Matrix.translateM(Matrix, 0, tc.getTransitionX(time), tc.getTransitionY(time), 0f);
			switch(tc.getRotateType()){
				case 1:
					android.opengl.Matrix.rotateM(Matrix, 0, tc.getRotateValues(time), 1.0f, 0.0f, 0.0f);
					break;
				case 2:
					android.opengl.Matrix.rotateM(Matrix, 0, tc.getRotateValues(time), 0.0f, 1.0f, 0.0f);
					break;
				case 3:
					android.opengl.Matrix.rotateM(Matrix, 0, tc.getRotateValues(time), 0.0f, 0.0f, 1.0f);
					break;	
			}
		}
		return Matrix;
	}
	
	/**
	 * Compiles both stages and links them; if the link returns 0, it logs and returns with every
	 * handle left at 0.
	 */
	private void CreateProgram() {
        int vertexShader = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
        int fragmentShader = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());
        checkGlError("CircleTopOnDefaultShader");
        mProgram = GLUtil.createAndLinkProgram(vertexShader, fragmentShader);
        if (mProgram == 0) {
            Log.e("CircleTopOnDefaultShader", "mProgram is 0");
            return;
        }
        // Locations are looked up by the names declared in the shader sources. A name absent there
        // yields -1, and GL ignores uniform uploads to location -1.
        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
        mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
        mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram, "TextureBlend");
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "mAlpha");
        mResolutionHandle = GLES20.glGetUniformLocation(mProgram, "resolution");
        mIsBGHandle = GLES20.glGetUniformLocation(mProgram, "mIsBG");
        mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");
        checkGlError("CircleTopOnDefaultShader");
    }

    private String VertexShader() {
    	// Loads the vertex stage from the photo vertex shader resource.
    	return getShaderRaw(R.raw.photo_vertex_shader);
    }

    private String FragmentShader() {
    	// Loads the fragment stage from the circle-specific shader resource.
    	return getShaderRaw(R.raw.circle_top_fragment_shader);
    }
}
