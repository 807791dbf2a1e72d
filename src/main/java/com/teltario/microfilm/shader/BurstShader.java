/*
 * Draws one element's frame texture as a grid mesh that breaks into cells while a transition is
 * active. drawRender asks the element's effect for the transition at the current elapsed time and
 * draws nothing when there is none. It binds the frame texture, and the blend texture when blend
 * mode is on. During a transition it builds a new grid of vertices whose z value holds each cell's
 * index; otherwise it reuses the element's stored mesh. It then uploads the matrices, alpha,
 * progress, mesh size and ten random offset pairs, which the constructor makes once after building
 * the program.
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
import java.util.Random;

public class BurstShader extends Shader {
	private int mProgram;
	// Handles
	private int mThemeHandle, mPositionHandle, mTextureHandle, mSamplerHandle, mSamplerBlendHandle, mSetBoundHandle, mBoundHandle, mAlphaHandle, mResolutionHandle, mMVMMatrixHandle, mMVPMatrixHandle;
	private int mDoBurstHandle, mIntensityHandle, mProgressHandle, mOffsetMapHandle, mMeshSizeHandle;
	private ProcessGL mProcessGL;
	// matrix
	private float[] mMVPMatrix = new float[16];
	/**
	 * Ten (x, y) offset pairs, filled once by initial() and uploaded on every draw as an array of
	 * ten vec2 values, so its length must stay at twice the count passed at the upload.
	 */
	private float[] mOffsetMap = new float[20];

	/**
	 * Compiles the program and looks up its handles before filling the offsets. Both steps make
	 * GLES20 calls, so this has to run on a thread with a current GL context.
	 */
	public BurstShader(MicroMovieActivity mma, ProcessGL gl) {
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
		FloatBuffer vertexBuf;
		float[] mMeshSize;
		float doBurst;

		// Before the effect's first transition nothing is drawn, not even the plain frame.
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

		// Prepare the background coordinate data
		if (ptbt.getIsTransition()) {

			// Each cell gets four corners of three floats. For example, a 4 x 3 grid needs 12
			// cells × 12 floats = 144 floats.
			float squareVertices[] = new float[mInfo.mMPMWidthCount * mInfo.mMPMHeightCount * 4 * 3];
			// Cell size spans the full width 2·x split evenly. For example, with x of 1.0 and 4
			// columns, distX is 0.5, so column 1 covers -0.5 to 0.0.
			float distX = mInfo.x * 2 / mInfo.mMPMWidthCount;
			float distY = mInfo.y * 2 / mInfo.mMPMHeightCount;

			int squareVerticesNum = 0;
			for (int i = 0; i < mInfo.mMPMHeightCount; i++) {
				for (int j = 0; j < mInfo.mMPMWidthCount; j++) {
					// The z value is not depth but the row-major cell index, shared by all four
					// corners. For example, row 2, column 1 of a 4-wide grid gives 9. Only the
					// first three entries of each corner array are copied.
					float[] upperLeft = { -mInfo.x + distX * j, -mInfo.y + distY * i, mInfo.mMPMWidthCount * i + j, 1 };
					float[] upperRight = { -mInfo.x + distX * (j + 1), -mInfo.y + distY * i,
							mInfo.mMPMWidthCount * i + j, 1 };
					float[] lowerLeft = { -mInfo.x + distX * j, -mInfo.y + distY * (i + 1),
							mInfo.mMPMWidthCount * i + j, 1 };
					float[] lowerRight = { -mInfo.x + distX * (j + 1), -mInfo.y + distY * (i + 1),
							mInfo.mMPMWidthCount * i + j, 1 };
					squareVertices[squareVerticesNum++] = upperLeft[0];
					squareVertices[squareVerticesNum++] = upperLeft[1];
					squareVertices[squareVerticesNum++] = upperLeft[2];

					squareVertices[squareVerticesNum++] = upperRight[0];
					squareVertices[squareVerticesNum++] = upperRight[1];
					squareVertices[squareVerticesNum++] = upperRight[2];

					squareVertices[squareVerticesNum++] = lowerLeft[0];
					squareVertices[squareVerticesNum++] = lowerLeft[1];
					squareVertices[squareVerticesNum++] = lowerLeft[2];

					squareVertices[squareVerticesNum++] = lowerRight[0];
					squareVertices[squareVerticesNum++] = lowerRight[1];
					squareVertices[squareVerticesNum++] = lowerRight[2];

				}
			}

			vertexBuf = mInfo.mMPMVertices;
			// GL reads the pointer data directly, so the buffer must be direct and in native byte
			// order, at 4 bytes per float. A new buffer is allocated on every transition frame.
			ByteBuffer buffer = ByteBuffer.allocateDirect(4 * squareVertices.length).order(ByteOrder.nativeOrder());
			vertexBuf = buffer.asFloatBuffer();
			vertexBuf.put(squareVertices).position(0);
			vertexBuf.position(0);
			GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuf);
			GLES20.glEnableVertexAttribArray(mPositionHandle);
			checkGlError("BurstShader");
			// Tells the shader to apply the per-cell burst. It is 0 in the else branch, where the
			// stored mesh is drawn unchanged.
			doBurst = 1;
		} else {
			// VertexBuf
			vertexBuf = mInfo.mMPMVertices;
			vertexBuf.position(0);
			GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuf);
			GLES20.glEnableVertexAttribArray(mPositionHandle);
			doBurst = 0;
		}

		// Apply the projection and Modelview transformation
		Matrix.multiplyMM(mMVPMatrix, 0, mPMatrix, 0, mMVMatrix, 0);
		// The final matrix is R · P · MV: the projection is applied to the model-view first, then
		// mRMatrix on top.
		Matrix.multiplyMM(mMVPMatrix, 0, mRMatrix, 0, mMVPMatrix, 0);

		// TextureBuf
		FloatBuffer textureBuf = mInfo.mMPMTextureCoords;
		textureBuf.position(0);
		GLES20.glVertexAttribPointer(mTextureHandle, 2, GLES20.GL_FLOAT, false, 0, textureBuf);
		GLES20.glEnableVertexAttribArray(mTextureHandle);

		// Alpha
		GLES20.glUniform1f(mSetBoundHandle, 0.0f);
		// Alpha is taken from the time since this transition began, not from the element's total
		// elapsed time.
		float mAlpha = ptbt.getAlpha(vTimeElapse - ptbt.getPrevTime());
		GLES20.glUniform1f(mAlphaHandle, mAlpha);

		// Set resolution to fragment
		GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth, mProcessGL.ScreenHeight);

		// Set Modelview matrix
		GLES20.glUniformMatrix4fv(mMVMMatrixHandle, 1, false, mMVMatrix, 0);
		// Apply the projection and view transformation
		GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);

		mMeshSize = new float[] { mInfo.mMPMWidthCount, mInfo.mMPMHeightCount };
		// The cast makes this a float division. For example, 250 ms into a 1000 ms transition
		// gives 0.25, and when aResID is 490 the next step turns it into 0.75.
		float progress = (float) (vTimeElapse - ptbt.getPrevTime()) / ptbt.getDuration();
		// Burst out runs the progress backwards
		if (aResID == 490)
			progress = 1 - progress;

		GLES20.glUniform1f(mDoBurstHandle, doBurst);
		GLES20.glUniform1f(mProgressHandle, progress);
		GLES20.glUniform1f(mIntensityHandle, 1);
		GLES20.glUniform2fv(mMeshSizeHandle, 1, mMeshSize, 0);
		// Uploads all 20 floats as ten vec2 values.
		GLES20.glUniform2fv(mOffsetMapHandle, 10, mOffsetMap, 0);

		// Draw mesh
		GLES20.glEnable(GLES20.GL_BLEND);
		// Colour uses normal source-over blending, while alpha adds source and destination at full
		// weight.
		GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
		// Six indices per cell, two triangles, are read from the element's index list. For
		// example, a 4 x 3 grid draws 72 indices.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, mInfo.mMPMWidthCount * mInfo.mMPMHeightCount * 6,
				GLES20.GL_UNSIGNED_SHORT, mInfo.mMPMdrawList);

		GLES20.glDisable(GLES20.GL_BLEND);

		checkGlError("BurstShader");

	}

	/**
	 * If linking gives 0, the error is logged and every handle stays at its default of 0. Names
	 * that are not active in the program get -1 from GL, and GL ignores uniform calls made with
	 * -1.
	 */
	private void CreateProgram() {
		// Prepare shaders and OpenGL program
		int vertexShader = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
		int fragmentShader = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());

		checkGlError("BurstShader");

		mProgram = GLUtil.createAndLinkProgram(vertexShader, fragmentShader);

		if (mProgram == 0) {
			Log.e("BurstShader", "mProgram is 0");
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

		mSetBoundHandle = GLES20.glGetUniformLocation(mProgram, "mSetBound");
		mBoundHandle = GLES20.glGetUniformLocation(mProgram, "mBound");

		mDoBurstHandle = GLES20.glGetUniformLocation(mProgram, "mDoBurst");
		mProgressHandle = GLES20.glGetUniformLocation(mProgram, "mProgress");
		mIntensityHandle = GLES20.glGetUniformLocation(mProgram, "mIntensity");
		mMeshSizeHandle = GLES20.glGetUniformLocation(mProgram, "mMeshSize");
		mOffsetMapHandle = GLES20.glGetUniformLocation(mProgram, "mOffsetMap");

		checkGlError("BurstShader");

	}

	private String VertexShader() {
		return getShaderRaw(R.raw.burst_vertex_shader);
	}

	private String FragmentShader() {
		return getShaderRaw(R.raw.mask_fragment_shader);
	}

	// Random offsets in [-1, 1] for each of the 10 offset pairs
	private void initial() {
		int index = 0;
		for (int i = 0; i < 10; i++) {
			Random r = new Random();
			// nextInt(21) gives 0–20; after subtracting 10 and dividing by 10, each value lies in
			// -1.0 to 1.0 in steps of 0.1.
			mOffsetMap[index++] = (float) (r.nextInt(21) - 10) / 10;
			mOffsetMap[index++] = (float) (r.nextInt(21) - 10) / 10;
		}
	}
}
