/*
 * Draws an element as a single textured quad, using a fragment shader driven by a growing bubble
 * radius during a transition. drawRender fetches the transition for the current elapsed time and
 * draws nothing if there is none. It binds the frame texture and the optional blend texture. While
 * transitioning, it eases a radius by progress and sets a direction flag from the resource id.
 * Outside a transition, the radius, ratio and direction are zeroed. The six bubble centres, set
 * once by the constructor, are uploaded on every draw.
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
import com.teltario.microfilm.util.Easing;
import com.teltario.microfilm.util.LoadTexture;
import com.teltario.microfilm.util.LoaderCache;

import java.nio.FloatBuffer;

public class CircleBubbleShader extends Shader {
	private int mProgram;
	// Handles
	private int mThemeHandle, mPositionHandle, mTextureHandle, mSamplerHandle, mSamplerBlendHandle, mAlphaHandle, mResolutionHandle, mMVMMatrixHandle, mMVPMatrixHandle;
	/**
	 * Handles for the bubble uniforms; values are written only in drawRender.
	 */
	private int mRediusHandle, mIsTransInHandle, mImageRatioHandle, mBubblePositionHandle;
	private ProcessGL mProcessGL;
	// matrix
	private float[] mMVPMatrix = new float[16];
	// Bubble Position
	private float[] mBubblePosition = new float[12];

	/**
	 * Builds the program first, then fills the fixed bubble centres. Both must happen before
	 * drawRender, on a thread with a current GL context.
	 */
	public CircleBubbleShader(MicroMovieActivity mma, ProcessGL gl) {
		super(mma);
		mProcessGL = gl;
		CreateProgram();
		initial();
	}

	// On draw
	@Override
	public void drawRender(float[] mMVMatrix, float[] mPMatrix, float[] mRMatrix, LoadTexture.TextureData mTData,
			ElementInfo mInfo, int aResID) {

		float theme = 0.0f;
		long vTimeElapse = mInfo.timer.getElapse();
		TransControl ptbt = mInfo.effect.getTrans(vTimeElapse);

		if (ptbt == null)
			return;// no Trans yet

		// Add program to OpenGL environment
		GLES20.glUseProgram(mProgram);

		// Draw Frame Texture====//
		// Set the active texture unit of the frame texture.
		// Bind the texture to this unit
		GLES20.glActiveTexture(mTData.mTextureUnit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTData.mTextureName);

		// Tell the texture uniform sampler to use this texture in the shader
		GLES20.glUniform1i(mSamplerHandle, mTData.mTextureID);

		// Blending Frame Texture
		if (mProcessGL.UseBlendMode(true) && LoaderCache.get(5) != null) {
			// Set the active texture unit of the blending texture.
			// Bind the texture to this unit
			GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);

			// Tell the texture uniform sampler to use this texture in the
			// shader
			GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
			theme = mProcessGL.getBlendDrawType();
		}

		// Pass theme
		GLES20.glUniform1f(mThemeHandle, theme);

		// A uniform keeps its last value in the program, so a resource id other than 446 or 447
		// reuses whatever direction was set earlier.
		if (ptbt.getIsTransition()) {

			// Direction of the bubble transition
			if (aResID == 446)
				GLES20.glUniform1f(mIsTransInHandle, 1);
			else if (aResID == 447)
				GLES20.glUniform1f(mIsTransInHandle, -1);

			float ratio = mInfo.width / mInfo.height;
			// Progress is measured from the start of this transition.
			float progress = ptbt.getProgressByElapse(vTimeElapse - ptbt.getPrevTime());
			float r1 = Easing.Easing(ptbt.getUtil(), progress, 0, 1 * ratio, 1);
			// A negative eased value is clamped so the radius never drops below 0.
			if (r1 < 0)
				r1 = 0;
			GLES20.glUniform1f(mRediusHandle, r1);
			// All six (x, y) centres are sent in both branches, so the shader always receives the
			// array.
			GLES20.glUniform2fv(mBubblePositionHandle, 6, mBubblePosition, 0);
			GLES20.glUniform1f(mImageRatioHandle, ratio);
		} else {
			// Outside a transition, the radius, ratio and direction are all 0.
			GLES20.glUniform1f(mRediusHandle, 0);
			GLES20.glUniform2fv(mBubblePositionHandle, 6, mBubblePosition, 0);
			GLES20.glUniform1f(mImageRatioHandle, 0);
			GLES20.glUniform1f(mIsTransInHandle, 0);
		}

		// Apply the projection and Modelview transformation
		Matrix.multiplyMM(mMVPMatrix, 0, mPMatrix, 0, mMVMatrix, 0);

		// TextureBuf
		FloatBuffer textureBuf = mInfo.mSTextureCoords;
		GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, textureBuf);
		GLES20.glEnableVertexAttribArray(mTextureHandle);

		// VertexBuf
		FloatBuffer vertexBuf = mInfo.mSVertices;
		// The vertex buffer is rewound before GL reads it, because other code can leave its
		// position moved.
		vertexBuf.position(0);
		GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuf);
		GLES20.glEnableVertexAttribArray(mPositionHandle);

		// Alpha
		float mAlpha = ptbt.getAlpha(vTimeElapse - ptbt.getPrevTime());
		GLES20.glUniform1f(mAlphaHandle, mAlpha);

		// Set resolution to fragment
		GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth, mProcessGL.ScreenHeight);

		// This builds R · P · MV, the same order as the mesh shader, after P · MV was formed
		// above.
		Matrix.multiplyMM(mMVPMatrix, 0, mRMatrix, 0, mMVPMatrix, 0);

		// Set Modelview matrix
		GLES20.glUniformMatrix4fv(mMVMMatrixHandle, 1, false, mMVMatrix, 0);
		// Apply the projection and view transformation
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

		// Draw square
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
		// Four vertices as a triangle strip make two triangles covering the quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisable(GLES20.GL_BLEND);
		checkGlError("CircleBubbleShader");

	}

	/**
	 * On a 0 program, this logs and returns with every handle left at 0.
	 */
	private void CreateProgram() {
		// Prepare shaders and OpenGL program
		int vertexShader = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
		int fragmentShader = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());

		checkGlError("CircleBubbleShader");

		mProgram = GLUtil.createAndLinkProgram(vertexShader, fragmentShader);

		if (mProgram == 0) {
			Log.e("CircleBubbleShader", "mProgram is 0");
			return;
		}

		// Handles
		mPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
		mTextureHandle = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
		mSamplerHandle = GLES20.glGetUniformLocation(mProgram, "Texture");
		mSamplerBlendHandle = GLES20.glGetUniformLocation(mProgram, "TextureBlend");
		mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		mMVMMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVMMatrix");
		mAlphaHandle = GLES20.glGetUniformLocation(mProgram, "mAlpha");
		mResolutionHandle = GLES20.glGetUniformLocation(mProgram, "resolution");
		mThemeHandle = GLES20.glGetUniformLocation(mProgram, "mTheme");

		mRediusHandle = GLES20.glGetUniformLocation(mProgram, "mRedius");
		mIsTransInHandle = GLES20.glGetUniformLocation(mProgram, "mIsTransIn");
		mImageRatioHandle = GLES20.glGetUniformLocation(mProgram, "mImageRatio");
		mBubblePositionHandle = GLES20.glGetUniformLocation(mProgram, "mBubblePosition");

		checkGlError("DefaultCreateProgram");

	}

	private String VertexShader() {
		return getShaderRaw(R.raw.mesh_vertex_shader);
	}

	private String FragmentShader() {
		return getShaderRaw(R.raw.bubble_fragment_shader);
	}

	// Interleave bubble centres as (x, y) pairs
	private void initial() {
		// Six fixed centres with x in -0.3 to 0.3 and y in -0.3 to 0.4. They fill all 12 slots as
		// alternating x, y values.
		float[] xs = { 0.30f, -0.30f, 0.0f, -0.3f, 0.0f, 0.2f };
		float[] ys = { 0.30f, -0.30f, 0.4f, 0.1f, 0.0f, -0.2f };

		int index = 0;
		for (int i = 0; i < xs.length; i++) {
			mBubblePosition[index++] = xs[i];
			mBubblePosition[index++] = ys[i];
		}
	}
}
