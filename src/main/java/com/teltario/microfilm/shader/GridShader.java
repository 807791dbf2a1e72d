/*
 * Draws one textured element as a 26 by 26 vertex grid through a GL program loaded from raw
 * resources, optionally sampling a second blend texture. Each drawRender call takes the element's
 * current TransControl and uses its bound type to choose clipping or zoom. For the curl and wipe
 * transition IDs it then rebuilds either the vertex positions (a sheet bending past a moving
 * column) or the triangle index list (a diagonal reveal), and finishes with one indexed draw. The
 * grid buffers and curlCirclePosition are shared fields: drawRender first copies the element's
 * buffers into them, then the zoom branch or the calculate methods may replace them, so those
 * methods must run after that copy and before the attribute pointers are set.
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
import java.nio.ShortBuffer;

/**
 * Holds one linked program and its attribute and uniform locations, created once in the
 * constructor and reused by every draw; because construction already issues GL calls, a GL context
 * must be current at that point.
 */
public class GridShader extends Shader {
	
	// Number of grid cells per side of the curl mesh
	private static final int CURL_COUNTS = 25;
	
	/**
	 * Program and location handles, all filled by CreateProgram; if linking fails they keep their
	 * default 0.
	 */
	private int mProgram;
	private int mPositionHandle;
	private int mTextureHandle;
	private int mSamplerHandle;
	private int mSamplerBlendHandle;
	private int mMVPMatrixHandle;
    private int mMVMMatrixHandle;
    private int mAlphaHandle;
    private int mResolutionHandle;
    private int mThemeHandle;
    private int mSetBoundHandle;
    private int mBoundHandle;
    /**
     * Scratch result for the combined matrix, reused across draws; the bound-type switch
     * overwrites it and it is then pre-multiplied by the screen matrix.
     */
    private float[] mMVPMatrix = new float[16];
    private ProcessGL mProcessGL;
    
    // grid mesh
    FloatBuffer mPVertices      = null;
    /**
     * These point at the current element's buffers at the start of each draw; the zoom branch and
     * the calculate methods swap in freshly allocated buffers, which live only in these fields and
     * are never written back to the element.
     */
    FloatBuffer mPTextureCoords = null;
    ShortBuffer mPIndexCoords   = null;
    /**
     * Grid column where the bend begins, set by drawRender from transition progress and read by
     * both vertex builders; 25 leaves a direction-1 sheet flat and 0 leaves a direction-2 sheet
     * flat.
     */
    private float curlCirclePosition = 25f;
	public GridShader(MicroMovieActivity act, ProcessGL processGL) {
		super(act);
		
		mProcessGL = processGL;
    	
    	CreateProgram();
	}
	/**
	 * Draws one frame of elem; the time on elem's timer selects its TransControl, and nothing is
	 * drawn when there is none. Program, textures, uniforms and attribute pointers must all be set
	 * before glDrawElements, and blending plus any scissor test are enabled only around the draw
	 * and switched off afterwards.
	 */
	public void drawRender(float[] modelViewMatrix, final float[] projectionMatrix, float[] screenMatrix, final LoadTexture.TextureData texture, final ElementInfo elem, int transID) {
		
		// Scissor edges as screen fractions; -1 marks an unused edge, and the scissor test is
		// applied only when bBound is set and bleft or bdown ends up non-negative.
		boolean bBound = false;
		float bleft = -1f;
		float bright = -1f;
		float btop = -1f;
		float bdown = -1f;
		
		// Most per-frame values below use elapse minus the transition's previous time rather than
		// elapse itself.
		long elapse = elem.timer.getElapse();
		TransControl trans = elem.effect.getTrans(elapse);
		
		if(trans == null) return;
		
		switch(transID){
		case 2070:
			if(!trans.getIsTransition()){
				transID = 0;
			}
			break;
		}

		// The program must be in use before the glUniform calls below, since uniforms are set on
		// the current program.
		GLES20.glUseProgram(mProgram);
    	
		// Set the active texture unit to texture unit
		GLES20.glActiveTexture(texture.mTextureUnit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.mTextureName);
		// Set the sampler to the texture unit
    	GLES20.glUniform1i(mSamplerHandle, texture.mTextureID);
    	
    	// The second texture is bound only when blend mode is on and the loader cache has an entry
    	// under key 5; otherwise mTheme is set to 0.
    	if (mProcessGL.UseBlendMode(true) && LoaderCache.get(5) != null) {
	    	// Set the active texture unit to blend texture unit
			GLES20.glActiveTexture(mProcessGL.mBlendingTextureID.mTextureUnit);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mProcessGL.mBlendingTextureID.mTextureName);
			// Set the sampler to the blend texture unit
			GLES20.glUniform1i(mSamplerBlendHandle, mProcessGL.mBlendingTextureID.mTextureID);
			GLES20.glUniform1f(mThemeHandle, mProcessGL.getBlendDrawType());
    	} else
    		GLES20.glUniform1f(mThemeHandle, 0f);
    	
    	// Start from the element's own buffers; later branches may replace these field references
    	// for this draw only.
    	mPVertices = elem.mPVertices;
    	mPTextureCoords = elem.mPTextureCoords;
    	mPIndexCoords = elem.mPIndexCoords;

    	// runPos feeds the clip edges and the spotlight or rectangle bounds, and scale drives the
    	// zoom, both read once per frame.
    	int boundType = trans.getBoundType();
    	float[] runPos = trans.getRunPos();
    	float scale = trans.getScaleSize(elapse - trans.getPrevTime());
    	switch (boundType) {
    	case 601:
    		GLES20.glUniform1f(mSetBoundHandle, 0f);
    		// At scale 1 or below no crop is applied and the plain model-view matrix is used.
    		if(scale > 1f){
    		    // Zoom crops the texture to a window of textW/scale by textH/scale around the
    		    // element centre. For example, textW 1 and scale 2 give halfw 0.25, so u spans
    		    // centre±0.25. One (u,v) pair is written per grid vertex, row by row from (l,t) to
    		    // (r,b), matching the 26x26 vertex grid.
    		    float halfw = elem.textW / scale / 2f;
    		    float halfh = elem.textH / scale / 2f;
    		   
    		    float[] uv = new float[(CURL_COUNTS + 1) * (CURL_COUNTS + 1) * 2];
    		    int k = 0;
    		    for (int i = 0; i <= CURL_COUNTS; i++) {
    		        for (int j = 0; j <= CURL_COUNTS; j++) {
    		            uv[k++] = elem.mCenterX - halfw + 2f * halfw * j / CURL_COUNTS;
    		            uv[k++] = elem.mCenterY - halfh + 2f * halfh * i / CURL_COUNTS;
    		        }
    		    }
    		    // Direct native-order storage is what glVertexAttribPointer needs for a
    		    // client-side array; the element's own texture coordinates stay untouched.
    		    ByteBuffer bb = ByteBuffer.allocateDirect(uv.length * 4);
        		bb.order(ByteOrder.nativeOrder());

        		mPTextureCoords = bb.asFloatBuffer();
        		mPTextureCoords.put(uv);
        		mPTextureCoords.position(0);
        		// In zoom mode modelViewMatrix is replaced by getEffectMatrix, so translation and
        		// rotation come from the transition instead.
        		Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, getEffectMatrix(trans, elapse - trans.getPrevTime()), 0);
    		} else {
    			Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
    		}
    		break;
    	case 602:
    		GLES20.glUniform1f(mSetBoundHandle, 0f);
    		Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
    		// Each runPos value is mapped from clip space [-1,1] to a screen fraction [0,1], so
    		// -0.5 becomes 0.25; values above 1 clamp to 1 and values below -1 become the -1
    		// marker.
    		float lbx = runPos[0];
			if (lbx >= -1f && lbx <= 1f)
				lbx = (lbx + 1f) / 2f;
			else if (lbx > 1f)
				lbx = 1f;
			else
				lbx = -1f;
			bBound = true;
			// Here runPos[0] sets the left edge and runPos[1] the right edge, while top and bottom
			// stay at -1.
			bleft = lbx;
			float rby = runPos[1];
			if (rby >= -1f && rby <= 1f)
				rby = (rby + 1f) / 2f;
			else if (rby > 1f)
				rby = 1f;
			else
				rby = -1f;
			bright = rby;
			btop = -1f;
			bdown = -1f;
    		break;
    	case 603:
    		GLES20.glUniform1f(mSetBoundHandle, 0f);
    		// Calculate the x and y position for boundary
    		Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
    		// Same mapping as above, but runPos[0] becomes the bottom edge and runPos[1] the top
    		// edge, with left and right at -1.
    		float rbx = runPos[0];
    		if (rbx >= -1f && rbx <= 1f)
    			rbx = Math.abs((rbx - -1f) / 2f);
			else if (rbx > 1f)
				rbx = 1f;
			else
				rbx = -1f;
			bBound = true;
			bleft = -1f;
			float ry = runPos[1];
			if (ry >= -1f && ry <= 1f)
				ry = Math.abs((ry - -1f) / 2f);
			else if (ry > 1f)
				ry = 1f;
			else
				ry = -1f;
			bright = -1f;
			btop = ry;
    		bdown = rbx;
    		break;
    	case 604: // spotlight boundary
    		// Modes 604 and 605 leave clipping to the shader: mSetBound carries 4 or 5 and the
    		// whole runPos array is uploaded as the mBound float array.
    		GLES20.glUniform1f(mSetBoundHandle, 4f);
    		GLES20.glUniform1fv(mBoundHandle, runPos.length, runPos, 0);
    		Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
    		break;
    	case 605: // Rectangle boundary
    		GLES20.glUniform1f(mSetBoundHandle, 5f);
    		GLES20.glUniform1fv(mBoundHandle, runPos.length, runPos, 0);
    		Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
    		break;
    	
    	default:
    		// Any other bound type draws unclipped with the element's own transform.
    		GLES20.glUniform1f(mSetBoundHandle, 0f);
    		Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, modelViewMatrix, 0);
    		break;
    	}

		// Transition calculation
		switch (transID) {
			// With progress p as the time since the previous transition time over its duration,
			// and R the screen ratio, the column is p*25*R - (R-1)*25. For R 1 it moves from 0 to
			// 25, and for R 1.5 from -12.5 to 25. Outside a transition it sits at 25, where no
			// column lies beyond it, so the sheet stays flat.
			case 2111:
			{
				if ( trans.getIsTransition() )
		    	{
					curlCirclePosition = ((float) elapse - trans.getPrevTime()) / trans.getDuration() 
							* CURL_COUNTS * mProcessGL.ScreenRatio - (mProcessGL.ScreenRatio - 1.0f) * CURL_COUNTS;
		    	} else
		    	{
		    		curlCirclePosition = CURL_COUNTS;
		    	}
				// Rebuilds mPVertices from curlCirclePosition with direction 1, bending columns to
				// its right; texture coordinates and indices remain those already chosen.
				calculateSoftPageVerticesCoordsTB(mProcessGL, elem, 1);
				
				// Rewind before passing the buffer, because glVertexAttribPointer reads from the
				// buffer's current position.
				mPTextureCoords.position(0);
		    	GLES20.glVertexAttribPointer(mTextureHandle, 2,	GLES20.GL_FLOAT, false, 0, mPTextureCoords);
		    	GLES20.glEnableVertexAttribArray(mTextureHandle);	
		    	
		    	// Prepare the vertex coordinates
		    	mPVertices.position(0);
		    	GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPVertices);
		    	GLES20.glEnableVertexAttribArray(mPositionHandle);
		    	
				break;
			}
			// The column falls from 25*R to 0 as p goes from 0 to 1 (for R 1, p 0.4 gives 15);
			// direction 2 bends columns left of it, so 0 outside a transition keeps the sheet
			// flat.
			case 2112:
			{
				if ( trans.getIsTransition() )
		    	{
					curlCirclePosition = - ((float) elapse - trans.getPrevTime()) / trans.getDuration() * CURL_COUNTS + CURL_COUNTS;
		    		curlCirclePosition = curlCirclePosition * mProcessGL.ScreenRatio;
		    	} else
		    	{
		    		curlCirclePosition = 0;
		    	}
				calculateSoftPageVerticesCoordsTB(mProcessGL, elem, 2);
				
				mPTextureCoords.position(0);
		    	GLES20.glVertexAttribPointer(mTextureHandle, 2,	GLES20.GL_FLOAT, false, 0, mPTextureCoords);
		    	GLES20.glEnableVertexAttribArray(mTextureHandle);	
		    	
		    	// Prepare the vertex coordinates
		    	mPVertices.position(0);
		    	GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPVertices);
		    	GLES20.glEnableVertexAttribArray(mPositionHandle);
		    	
				break;
			}
			// (D - t)/D equals 1 - p, so the column is p*25*R, rising from 0 to 25*R, and
			// direction 2 bends the part to its left.
			case 2114:
			{
				if ( trans.getIsTransition() )
		    	{
					curlCirclePosition = (CURL_COUNTS - (trans.getDuration() - ((float) elapse - trans.getPrevTime())) / trans.getDuration() 
							* CURL_COUNTS) * mProcessGL.ScreenRatio;
		    	} else
		    	{
		    		curlCirclePosition = 0;
		    	}
				
				calculateSoftPageVerticesCoords(mProcessGL, elem, 2);
				
				mPTextureCoords.position(0);
		    	GLES20.glVertexAttribPointer(mTextureHandle, 2,	GLES20.GL_FLOAT, false, 0, mPTextureCoords);
		    	GLES20.glEnableVertexAttribArray(mTextureHandle);	
		    	
		    	// Prepare the vertex coordinates
		    	mPVertices.position(0);
		    	GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPVertices);
		    	GLES20.glEnableVertexAttribArray(mPositionHandle);
		    	
		    	break;
			}
			// Mirror of 2111: the column is (1 - p)*25*R - (R-1)*25, so for R 1 it moves back from
			// 25 to 0 while direction 1 bends the part to its right.
			case 2113:
			{
				if ( trans.getIsTransition() )
		    	{
					curlCirclePosition = (trans.getDuration() - ((float) elapse - trans.getPrevTime())) / trans.getDuration() * CURL_COUNTS;
					curlCirclePosition = curlCirclePosition * mProcessGL.ScreenRatio - (mProcessGL.ScreenRatio - 1.0f) * CURL_COUNTS;
		    	} else
		    	{
		    		curlCirclePosition = CURL_COUNTS;
		    	}
				
				calculateSoftPageVerticesCoords(mProcessGL, elem, 1);
				
				mPTextureCoords.position(0);
		    	GLES20.glVertexAttribPointer(mTextureHandle, 2,	GLES20.GL_FLOAT, false, 0, mPTextureCoords);
		    	GLES20.glEnableVertexAttribArray(mTextureHandle);	
		    	
		    	// Prepare the vertex coordinates
		    	mPVertices.position(0);
		    	GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPVertices);
		    	GLES20.glEnableVertexAttribArray(mPositionHandle);				
				
				break;
			}
			// Rather than bending vertices, this case draws only some cells: range is (int)(p*50*R
			// - (R-1)*25), so for R 1 and p 0.5 it is 25 and cells with x+y at most 25 are drawn.
			// The drawn area therefore grows from the top-left cell, and outside a transition
			// transid 2 selects the full grid.
			case 2115:
			{
				if ( trans.getIsTransition() )
		    	{
					float curlRange = ((float) elapse - trans.getPrevTime()) / trans.getDuration() * 50;
					curlRange = curlRange * mProcessGL.ScreenRatio;
					calculateGridIndexCoords(elem, 2115, (int)((curlRange) 
							- (mProcessGL.ScreenRatio-1F) * CURL_COUNTS));
		    	} else
		    	{
		    		calculateGridIndexCoords(elem, 2, 50);
		    	}
				
				mPTextureCoords.position(0);
		    	GLES20.glVertexAttribPointer(mTextureHandle, 2,	GLES20.GL_FLOAT, false, 0, mPTextureCoords);
		    	GLES20.glEnableVertexAttribArray(mTextureHandle);	
		    	
		    	// Prepare the vertex coordinates
		    	mPVertices.position(0);
		    	GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPVertices);
		    	GLES20.glEnableVertexAttribArray(mPositionHandle);
				break;
			}
			// Range is 50 minus the 2115 value and only cells with x+y above it are drawn. For R 1
			// at p 0 the range is 50 and nothing is drawn; the area then grows from the
			// bottom-right until only the top-left cell is missing at p 1.
			case 2117:
			{
				if ( trans.getIsTransition() )
		    	{
					float curlRange = ((float) elapse - trans.getPrevTime()) / trans.getDuration() * 50;
					curlRange = curlRange * mProcessGL.ScreenRatio;
					calculateGridIndexCoords(elem, 2117, 50 - (int)((curlRange) 
							- (mProcessGL.ScreenRatio-1F) * CURL_COUNTS));
		    	} else
		    	{
		    		calculateGridIndexCoords(elem, 2, 50);
		    	}
				
				mPTextureCoords.position(0);
		    	GLES20.glVertexAttribPointer(mTextureHandle, 2,	GLES20.GL_FLOAT, false, 0, mPTextureCoords);
		    	GLES20.glEnableVertexAttribArray(mTextureHandle);	
		    	
		    	// Prepare the vertex coordinates
		    	mPVertices.position(0);
		    	GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPVertices);
		    	GLES20.glEnableVertexAttribArray(mPositionHandle);
				break;
			}
			// Same range as 2115, but cells with x+y above it are drawn. For R 1 at p 0 every cell
			// but the top-left is drawn, and the area recedes toward the bottom-right until
			// nothing remains at p 1.
			case 2118:
			{
				if ( trans.getIsTransition() )
		    	{
					float curlRange = ((float) elapse - trans.getPrevTime()) / trans.getDuration() * 50;
					curlRange = curlRange * mProcessGL.ScreenRatio;
					calculateGridIndexCoords(elem, 2118, (int)((curlRange) 
							- (mProcessGL.ScreenRatio-1F) * CURL_COUNTS));
		    	} else
		    	{
		    		calculateGridIndexCoords(elem, 2, 50);
		    	}
				
				mPTextureCoords.position(0);
		    	GLES20.glVertexAttribPointer(mTextureHandle, 2,	GLES20.GL_FLOAT, false, 0, mPTextureCoords);
		    	GLES20.glEnableVertexAttribArray(mTextureHandle);	
		    	
		    	// Prepare the vertex coordinates
		    	mPVertices.position(0);
		    	GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPVertices);
		    	GLES20.glEnableVertexAttribArray(mPositionHandle);
				break;
			}
			// Range is 50 minus the growing value and cells with x+y at most range are drawn, so
			// for R 1 the area recedes toward the top-left, leaving only that cell at p 1.
			case 2116:
			{
				if ( trans.getIsTransition() )
		    	{
					float curlRange = ((float) elapse - trans.getPrevTime()) / trans.getDuration() * 50;
					curlRange = curlRange * mProcessGL.ScreenRatio;
					calculateGridIndexCoords(elem, 2116, 50 - (int)((curlRange) 
							- (mProcessGL.ScreenRatio-1F) * CURL_COUNTS));
		    	} else
		    	{
		    		calculateGridIndexCoords(elem, 2, 50);
		    	}
				
				mPTextureCoords.position(0);
		    	GLES20.glVertexAttribPointer(mTextureHandle, 2,	GLES20.GL_FLOAT, false, 0, mPTextureCoords);
		    	GLES20.glEnableVertexAttribArray(mTextureHandle);	
		    	
		    	// Prepare the vertex coordinates
		    	mPVertices.position(0);
		    	GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPVertices);
		    	GLES20.glEnableVertexAttribArray(mPositionHandle);
				break;
			}

			// Other transition IDs draw the element's buffers, or the zoom texture coordinates,
			// unchanged.
			default:
			{
				mPTextureCoords.position(0);
		    	GLES20.glVertexAttribPointer(mTextureHandle, 2,	GLES20.GL_FLOAT, false, 0, mPTextureCoords);
		    	GLES20.glEnableVertexAttribArray(mTextureHandle);	
		    	
		    	// Prepare the vertex coordinates
		    	mPVertices.position(0);
		    	GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPVertices);
		    	GLES20.glEnableVertexAttribArray(mPositionHandle);
			}
		}
    	// Alpha is evaluated at the same time offset as the scale and curl progress.
    	GLES20.glUniform1f(mAlphaHandle, trans.getAlpha(elapse - trans.getPrevTime()));
    	GLES20.glUniform2f(mResolutionHandle, mProcessGL.ScreenWidth, mProcessGL.ScreenHeight);
    	
    	// The screen matrix is applied last, as screen * (projection * model view); the clone is
    	// passed because multiplyMM's result must not share storage with an input.
    	Matrix.multiplyMM(mMVPMatrix, 0, screenMatrix, 0, mMVPMatrix.clone(), 0);
    	// uMVMMatrix always receives the incoming model-view matrix, even when the zoom branch
    	// built the MVP from the effect matrix.
    	GLES20.glUniformMatrix4fv(mMVMMatrixHandle, 1, false, modelViewMatrix, 0);
    	GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
    	
    	// Alpha blending 
    	GLES20.glEnable(GLES20.GL_BLEND);
    	//boundary 
    	if (bBound) {
    		// The scissor box is in window pixels, each fraction scaled by the screen size and
    		// rounded by adding 0.5 before truncation; bleft 0.25 on a 1080-wide screen starts at
    		// x 270.
    		if (bleft >= 0f || bdown >= 0f) {
            	GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                GLES20.glScissor((int)(0.5f + mProcessGL.ScreenWidth * bleft), (int)(0.5f + mProcessGL.ScreenHeight * bdown), (int)(0.5f + mProcessGL.ScreenWidth * (bright-bleft)), (int)(0.5f + mProcessGL.ScreenHeight * (btop-bdown)));
    		}
    	}
    	// Colour is blended by source alpha over the destination, while the alpha channel adds
    	// source and destination alpha.
    	GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
    	
    	// Draw the rectangle
    	mPIndexCoords.position(0);
    	// One call draws all 25x25 cells as 3750 unsigned-short indices into the 676-vertex grid,
    	// so the current index buffer must hold at least that many. Cells written as six zeros
    	// form zero-area triangles and produce no pixels.
    	GLES20.glDrawElements(GLES20.GL_TRIANGLES, CURL_COUNTS * CURL_COUNTS * 6, GLES20.GL_UNSIGNED_SHORT, mPIndexCoords);
    	
    	if (bBound) {
    		// Disabled under the same bBound flag that guards where it may have been enabled.
    		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    	}
    	
    	GLES20.glDisable(GLES20.GL_BLEND);
    	checkGlError("GridShader");
	}
	
	/**
	 * Builds the 26x26 vertex grid row by row (i from top to bottom, j from left to right) into a
	 * new direct buffer held in mPVertices. Flat vertices span x from -R to R and y from 1 down to
	 * -1, with R the screen ratio. Columns past curlCirclePosition (to its right for direct 1, to
	 * its left for any other value) are bent: x follows a sine and y rises by 0.4*(1 - cos), both
	 * taking 0.1 times the distance from that column. Both formulas equal the flat ones at the
	 * column itself.
	 */
	public void calculateSoftPageVerticesCoords(final ProcessGL mProcessGL, final ElementInfo elem, int direct)
	{
    	// Calculate the (CURL_COUNTS+1)*(CURL_COUNTS+1) nodes
		float[] curlPositionArray = new float[(CURL_COUNTS+1)*(CURL_COUNTS+1)*3];
		int mCurlCounts1 = CURL_COUNTS + 1;
		
		int index = 0;
		for (int i = 0; i <= CURL_COUNTS; i++)
		{
			for (int j = 0; j <= CURL_COUNTS; j++)
			{
				// Vertex (i, j) occupies x, y, z at (i*26 + j)*3, the layout the index builder
				// assumes.
				index = (i * mCurlCounts1 + j) * 3; 
				if (direct == 1)
				{
					if ( j > curlCirclePosition )
					{
						// With R 1 and curlCirclePosition 20, the vertex at j 25 lies 5 columns
						// past it: x becomes (0.8 + 0.4*sin 0.5)*2 - 1, about 0.98 instead of 1,
						// and y rises by 0.4*(1 - cos 0.5), about 0.05.
						curlPositionArray[index++] = (float) (curlCirclePosition / CURL_COUNTS + Math.sin( (j - curlCirclePosition) * 0.1f ) * 0.4f) * mProcessGL.ScreenRatio * 2 - mProcessGL.ScreenRatio;
						curlPositionArray[index++] = -(float) i / CURL_COUNTS * 2 + 1.0f + (float) (( 1- Math.cos( 0.1f * (j - curlCirclePosition) )) * 0.4f);
						curlPositionArray[index++] = 0;
					} else
					{
						curlPositionArray[index++] = (float) j / CURL_COUNTS * 2 * mProcessGL.ScreenRatio - mProcessGL.ScreenRatio;
						curlPositionArray[index++] = (float) -i / CURL_COUNTS * 2 + 1.0f;
						curlPositionArray[index++] = 0;
					}
				} else
				{
					if ( j < curlCirclePosition )
					{
						curlPositionArray[index++] = (float) (curlCirclePosition / CURL_COUNTS + Math.sin( (j - curlCirclePosition) * 0.1f ) * 0.4f) * mProcessGL.ScreenRatio * 2 - mProcessGL.ScreenRatio;
						// For direction 2 the offset j - curlCirclePosition is negative, so the
						// sine pulls x back toward the column, while 1 - cos still lifts y.
						curlPositionArray[index++] = -(float) i / CURL_COUNTS * 2 + 1.0f + (float) (( 1- Math.cos( (j - curlCirclePosition) * 0.1f )) * 0.4f);
						curlPositionArray[index++] = 0;
					} else
					{
						curlPositionArray[index++] = (float) j / CURL_COUNTS * 2 * mProcessGL.ScreenRatio - mProcessGL.ScreenRatio;
						curlPositionArray[index++] = (float) -i / CURL_COUNTS * 2 + 1.0f;
						curlPositionArray[index++] = 0;
					}
				}
			}
		}
		
		// clear only resets the old buffer's position and limit, which may be the element's own
		// buffer; its contents stay, and the field then points at the new buffer.
		if (mPVertices != null)
    		mPVertices.clear();
    	
    	ByteBuffer vbb = ByteBuffer.allocateDirect(curlPositionArray.length * 4);
    	vbb.order(ByteOrder.nativeOrder());
  	
    	mPVertices = vbb.asFloatBuffer();
    	mPVertices.put(curlPositionArray);
    	mPVertices.position(0);
	}
	/**
	 * Computes the same vertex grid as calculateSoftPageVerticesCoords; 2111 and 2112 call this
	 * one, while 2113 and 2114 call the other.
	 */
	public void calculateSoftPageVerticesCoordsTB(final ProcessGL mProcessGL, final ElementInfo elem, int direct)
	{
    	// Calculate the (CURL_COUNTS+1)*(CURL_COUNTS+1) nodes
		
		float[] curlPositionArray = new float[(CURL_COUNTS+1)*(CURL_COUNTS+1)*3];
		int mCurlCounts1 = CURL_COUNTS + 1;
		
		int index = 0;
		for (int i = 0; i <= CURL_COUNTS; i++)
		{
			for (int j = 0; j <= CURL_COUNTS; j++)
			{
				index = (i * mCurlCounts1 + j) * 3; 
				if (direct == 1)
				{
					if ( j > curlCirclePosition )
					{
						curlPositionArray[index++] = (float) (curlCirclePosition / CURL_COUNTS + Math.sin( (j - curlCirclePosition) * 0.1f ) * 0.4f) * mProcessGL.ScreenRatio * 2 - mProcessGL.ScreenRatio;
						curlPositionArray[index++] = -(float) i / CURL_COUNTS * 2 + 1.0f + (float) (( 1- Math.cos( 0.1f * (j - curlCirclePosition) )) * 0.4f);
						curlPositionArray[index++] = 0;
					} else
					{
						curlPositionArray[index++] = (float) j / CURL_COUNTS * 2 * mProcessGL.ScreenRatio - mProcessGL.ScreenRatio;
						curlPositionArray[index++] = (float) -i / CURL_COUNTS * 2 + 1.0f;
						curlPositionArray[index++] = 0;
					}
				} else
				{
					if ( j < curlCirclePosition )
					{
						curlPositionArray[index++] = (float) (curlCirclePosition / CURL_COUNTS + Math.sin( (j - curlCirclePosition) * 0.1f ) * 0.4f) * mProcessGL.ScreenRatio * 2 - mProcessGL.ScreenRatio;
						curlPositionArray[index++] = -(float) i / CURL_COUNTS * 2 + 1.0f + (float) (( 1- Math.cos( (j - curlCirclePosition) * 0.1f )) * 0.4f);
						curlPositionArray[index++] = 0;
					} else
					{
						curlPositionArray[index++] = (float) j / CURL_COUNTS * 2 * mProcessGL.ScreenRatio - mProcessGL.ScreenRatio;
						curlPositionArray[index++] = (float) -i / CURL_COUNTS * 2 + 1.0f;
						curlPositionArray[index++] = 0;
					}
				}
			}
		}
		
		if (mPVertices != null)
    		mPVertices.clear();
    	
    	ByteBuffer vbb = ByteBuffer.allocateDirect(curlPositionArray.length * 4);
    	vbb.order(ByteOrder.nativeOrder());
  	
    	mPVertices = vbb.asFloatBuffer();
    	mPVertices.put(curlPositionArray);
    	mPVertices.position(0);
	}
	
	/**
	 * Builds the six indices for each of the 25x25 cells into a new buffer held in mPIndexCoords.
	 * Cell (x, y) joins vertices y*26+x, y*26+x+1, (y+1)*26+x and (y+1)*26+x+1 as two triangles.
	 * 2115 and 2116 keep cells whose x+y is at most range, 2117 and 2118 keep those above it, and
	 * any other transid keeps all; dropped cells get six zeros. Because x+y runs from 0 to 48, a
	 * range of 48 or more keeps every cell in the at-most cases.
	 */
	public void calculateGridIndexCoords(final ElementInfo elem, int transid, int range){
		// The short array for indice creation
		short indexResult[] = new short[CURL_COUNTS * CURL_COUNTS * 2 * 3];
		
		int mCurlCounts1 = CURL_COUNTS + 1;
		
		int index;
		
		switch (transid){
		case 2115:
		{
			for (int y = 0; y < CURL_COUNTS; y++) // Set Index and walk coordinate by coordinate
			{
				for (int x = 0; x < CURL_COUNTS; x++)
				{
					// Cell slot (y*25 + x)*6 follows the same row-major order as the vertex grid.
					index = (y * CURL_COUNTS + x) * 6;
					if( (x+y) <= range) {
						indexResult[index] = (short) (y*mCurlCounts1 + x);
						indexResult[index+1] = (short) (y*mCurlCounts1 + x + 1);
						indexResult[index+2] = (short) ((y+1)*mCurlCounts1 + x);
						
						indexResult[index+3] = (short) (y*mCurlCounts1 + x + 1);
						indexResult[index+4] = (short) ((y+1)*mCurlCounts1 + x + 1);
						indexResult[index+5] = (short) ((y+1)*mCurlCounts1 + x);
					}
					else {
						indexResult[index] = (short) (0);
						indexResult[index+1] = (short) (0);
						indexResult[index+2] = (short) (0);
						
						indexResult[index+3] = (short) (0);
						indexResult[index+4] = (short) (0);
						indexResult[index+5] = (short) (0);
					}
				}
			}
			break;
		}
		case 2117:
		{
			for (int y = 0; y < CURL_COUNTS; y++) // Set Index and walk coordinate by coordinate
			{
				for (int x = 0; x < CURL_COUNTS; x++)
				{
					index = (y * CURL_COUNTS + x) * 6;
					if( (x+y) <= range) {
						indexResult[index] = (short) (0);
						indexResult[index+1] = (short) (0);
						indexResult[index+2] = (short) (0);
						
						indexResult[index+3] = (short) (0);
						indexResult[index+4] = (short) (0);
						indexResult[index+5] = (short) (0);
					}
					else {
						indexResult[index] = (short) (y*mCurlCounts1 + x);
						indexResult[index+1] = (short) (y*mCurlCounts1 + x + 1);
						indexResult[index+2] = (short) ((y+1)*mCurlCounts1 + x);
						
						indexResult[index+3] = (short) (y*mCurlCounts1 + x + 1);
						indexResult[index+4] = (short) ((y+1)*mCurlCounts1 + x + 1);
						indexResult[index+5] = (short) ((y+1)*mCurlCounts1 + x);
					}
				}
			}
			break;
		}
		case 2116:
		{
			for (int y = 0; y < CURL_COUNTS; y++) // Set Index and walk coordinate by coordinate
			{
				for (int x = 0; x < CURL_COUNTS; x++)
				{
					index = (y * CURL_COUNTS + x) * 6;
					if( (x+y) <= range) {
						indexResult[index] = (short) (y*mCurlCounts1 + x);
						indexResult[index+1] = (short) (y*mCurlCounts1 + x + 1);
						indexResult[index+2] = (short) ((y+1)*mCurlCounts1 + x);
						
						indexResult[index+3] = (short) (y*mCurlCounts1 + x + 1);
						indexResult[index+4] = (short) ((y+1)*mCurlCounts1 + x + 1);
						indexResult[index+5] = (short) ((y+1)*mCurlCounts1 + x);
					}
					else {
						indexResult[index] = (short) (0);
						indexResult[index+1] = (short) (0);
						indexResult[index+2] = (short) (0);
						
						indexResult[index+3] = (short) (0);
						indexResult[index+4] = (short) (0);
						indexResult[index+5] = (short) (0);
					}
				}
			}
			break;
		}
		case 2118:
		{
			for (int y = 0; y < CURL_COUNTS; y++) // Set Index and walk coordinate by coordinate
			{
				for (int x = 0; x < CURL_COUNTS; x++)
				{
					index = (y * CURL_COUNTS + x) * 6;
					if( (x+y) <= range) {
						indexResult[index] = (short) (0);
						indexResult[index+1] = (short) (0);
						indexResult[index+2] = (short) (0);
						
						indexResult[index+3] = (short) (0);
						indexResult[index+4] = (short) (0);
						indexResult[index+5] = (short) (0);
					}
					else {
						indexResult[index] = (short) (y*mCurlCounts1 + x);
						indexResult[index+1] = (short) (y*mCurlCounts1 + x + 1);
						indexResult[index+2] = (short) ((y+1)*mCurlCounts1 + x);
						
						indexResult[index+3] = (short) (y*mCurlCounts1 + x + 1);
						indexResult[index+4] = (short) ((y+1)*mCurlCounts1 + x + 1);
						indexResult[index+5] = (short) ((y+1)*mCurlCounts1 + x);
					}
				}
			}
			break;
		}
		default:
		{
        	for (int y = 0; y < CURL_COUNTS; y++) // Set Index and walk coordinate by coordinate
			{
				for (int x = 0; x < CURL_COUNTS; x++)
				{
					index = (y * CURL_COUNTS + x) * 6;
					indexResult[index] = (short) (y*mCurlCounts1 + x);
					indexResult[index+1] = (short) (y*mCurlCounts1 + x + 1);
					indexResult[index+2] = (short) ((y+1)*mCurlCounts1 + x);
					
					indexResult[index+3] = (short) (y*mCurlCounts1 + x + 1);
					indexResult[index+4] = (short) ((y+1)*mCurlCounts1 + x + 1);
					indexResult[index+5] = (short) ((y+1)*mCurlCounts1 + x);
				}
			}
		}
		}
		if (mPIndexCoords != null)
			mPIndexCoords.clear();
    		
    	// Direct native-order storage lets glDrawElements read it as a client-side array; the
    	// previous buffer is only cleared, not reused.
    	ByteBuffer ibb = ByteBuffer.allocateDirect(indexResult.length * 4);
    	ibb.order(ByteOrder.nativeOrder());
    	mPIndexCoords = ibb.asShortBuffer();
    	mPIndexCoords.put(indexResult);
    	mPIndexCoords.position(0);
	}
	
	/**
	 * Returns a new matrix for the time offset elapse. translateM followed by rotateM gives T*R,
	 * so vertices are rotated about the origin first and then moved. Rotate types 1, 2 and 3
	 * choose the X, Y or Z axis, and any other type skips rotation.
	 */
	public float[] getEffectMatrix(TransControl trans, long elapse){
		float[] mMatrix = new float[16];
		Matrix.setIdentityM(mMatrix, 0);
		Matrix.translateM(mMatrix, 0, trans.getTransitionX(elapse), trans.getTransitionY(elapse), 0f);
		switch(trans.getRotateType()){
		case 1:
			Matrix.rotateM(mMatrix, 0, trans.getRotateValues(elapse), 1f, 0f, 0f);
			break;
		case 2:
			Matrix.rotateM(mMatrix, 0, trans.getRotateValues(elapse), 0f, 1f, 0f);
			break;
		case 3:
			Matrix.rotateM(mMatrix, 0, trans.getRotateValues(elapse), 0f, 0f, 1f);
			break;
		default:
			break;
		}
		return mMatrix;
	}

    /**
     * Compiles both stages from raw resources, links them and looks up each location by name, so
     * the names must match those declared in the GLSL text. A failed link logs and returns before
     * any lookup.
     */
    private void CreateProgram(){
		int vshader = GLUtil.compileShader(GLES20.GL_VERTEX_SHADER, VertexShader());
    	int fshader = GLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, FragmentShader());
    	checkGlError("GridShader");
    	mProgram = GLUtil.createAndLinkProgram(vshader, fshader);
    	if ( mProgram == 0 ){
    		Log.e("GridShader", "mProgram is 0");
    		return;
    	}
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
    	checkGlError("GridCreateProgram");
	}
    /**
     * The GLSL text comes from the raw resources grid_vertex_shader and grid_fragment_shader.
     */
    private String VertexShader(){
    	return getShaderRaw(R.raw.grid_vertex_shader);    	
    }
	private String FragmentShader(){
		return getShaderRaw(R.raw.grid_fragment_shader);    	
    }

}
