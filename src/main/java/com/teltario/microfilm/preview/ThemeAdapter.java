/*
 * Binds a grid of theme tiles from the script manager's theme list and turns taps into selection
 * changes and handler messages. getView reuses or builds a ViewHolder, sets selection and
 * mix-theme styling, then picks tile and title sizes from orientation and the column_s setting and
 * passes them to one of the two ThemeInfo overloads. ThemeInfo shows a thumbnail from mMemoryCache
 * when it is there; otherwise it starts an AsyncImageLoder, records it in mTaskPool under the
 * position, and leaves mIsNeedUpdate set for that position. The loader fills the cache and sends
 * message 4 so a later bind finds the image cached; all mTaskPool changes happen under the mObject
 * lock.
 */
package com.teltario.microfilm.preview;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.util.MusicManager;

import java.lang.ref.WeakReference;

public class ThemeAdapter extends MicroMovieAdapter {

	/**
	 * Lock object for every read and write of mTaskPool, both when tasks are started and when they
	 * finish.
	 */
	private Object mObject;
	private String TAG = "ThemeAdapter";
	/**
	 * Reused buffer that getRealMetrics fills on each portrait bind, so no new metrics object is
	 * made per cell.
	 */
	private DisplayMetrics dm = new DisplayMetrics();
	/**
	 * Position of the last tapped tile. Its title, and always the title at position 0, is drawn in
	 * the selected state.
	 */
	private int mFocusItemPos;
	/**
	 * Set by the first tap on the edit-mix tile and cleared by a tap on any other tile. It decides
	 * whether the next edit-mix tap sends message 0 or message 1.
	 */
	private boolean edit_mix_theme_flag = false;

	public ThemeAdapter(MicroMovieActivity activity, int size) {
		super(activity, size);
		mObject = new Object();
	}

	/**
	 * Runs after the base setup and registers one music element for each theme ID that has none
	 * yet. Content themes use their own music and pattern paths. Other themes use only the pattern
	 * found from their script's music ID, and are skipped when they have no script.
	 */
	@Override
	public void InitialAdapter() {
		super.InitialAdapter();
		for (int idx = 0; idx < getCount(); idx++) {
			if (mActivity.mMusicManager
					.getMusicElement(mActivity.mScriptManager.getThemeID(idx)) == null) {
				/** Add Music pattern */					
				if(mActivity.mScriptManager.getIsContent(idx)){
					mActivity.mMusicManager.putMusicElement(mActivity.mScriptManager.getThemeID(idx), 
						mActivity.mScriptManager.getMusicPath(idx), mActivity.mScriptManager.getMusicPatternPath(idx), 
						0, -1, false, false);						
				} else {
					if(mActivity.mScriptManager.getScript(idx) != null){
						mActivity.mMusicManager.putMusicElement(mActivity.mScriptManager.getThemeID(idx),
							null, MusicManager.getMusicPattern(mActivity.mScriptManager.getScript(idx).getMusicId()) , 0, -1, false, false);
					}
				}
					
			} // end if
		} // end for
	}

	/**
	 * Per-view cache of child views. mThemeID holds the theme the view last showed, or -1 for
	 * none, so a rebind of the same theme can skip reloading.
	 */
	public class ViewHolder {
		public ImageView mThemeImage;
		public long mThemeID = -1;
		public ImageView mCheckView;
		public TextView mPhotoNumber_number;
		public ImageView mShadowView;
		public ImageView mPhotoNumber_icon;
		public TextView mThemeName;
		public ImageView mThemeBadge;
		public View mPhotoNumber;
		public View mThemeView;
		public ImageView mInstagram;
		public ImageView mSelectView;
	}

	/**
	 * Scales the thumbnail to the cell size. For example, with a main_grid_cell of 100px, a
	 * main_grid_cell_image of 80px and size 150, imgNewSize is 80 × 1.5 = 120px, and the cell
	 * itself becomes 150×150.
	 */
	public void ThemeInfo(int pos, View convertView, ViewHolder mHolder, int size) {
		RelativeLayout.LayoutParams ivImgLayoutParams;
		int defaultLength = mActivity.getResources().getDimensionPixelSize(R.dimen.main_grid_cell);
		int imgNewSize = (int) (mActivity.getResources().getDimensionPixelSize(R.dimen.main_grid_cell_image)*((float)size / defaultLength));
		ivImgLayoutParams = new RelativeLayout.LayoutParams(imgNewSize, imgNewSize);
		ivImgLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		convertView.findViewById(R.id.theme_view).setLayoutParams(new LinearLayout.LayoutParams(size, size));
		mHolder.mThemeImage.setLayoutParams(ivImgLayoutParams);
		long themeID = mActivity.mScriptManager.getScript(pos).getThemeId();
		
		// Loads again when the holder now shows a different valid theme, or when an earlier load
		// for this position has not yet reached the cache.
		if ((themeID != -1 && mHolder.mThemeID != themeID) || mIsNeedUpdate.get(pos)) {
			mHolder.mThemeID = themeID;
			// Clears any earlier background color so the thumbnail shows against a transparent
			// cell.
			mHolder.mThemeImage.setBackgroundColor(0);
			if (mMemoryCache.get(mHolder.mThemeID) != null) {

				mIsNeedUpdate.set(pos, false);
				mHolder.mThemeImage.setImageDrawable(mMemoryCache.get(mHolder.mThemeID));
			} else {
				// Stays true until a later bind finds the image in the cache, so the refresh after
				// message 4 loads it again from mMemoryCache.
				mIsNeedUpdate.set(pos, true);

				synchronized (mObject) {
					// Only one loader per position: an older task for it is cancelled first, and
					// its result is then recycled in onPostExecute and not shown.
					if (mTaskPool.get(pos) != null) {
						mTaskPool.get(pos).cancel(true);
						mTaskPool.remove(pos);
					}
					AsyncImageLoder aImageLoader = new AsyncImageLoder(mHolder);
					// The thread pool executor lets loads for several cells run in parallel
					// instead of one after another.
					aImageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.valueOf(pos));
					mTaskPool.put(pos, aImageLoader);
				}
			}
		}

		RelativeLayout.LayoutParams ive = new RelativeLayout.LayoutParams(size, size);
		ive.addRule(RelativeLayout.CENTER_IN_PARENT);
		mHolder.mSelectView.setLayoutParams(ive);

		mHolder.mPhotoNumber_number.setText(String.valueOf(mActivity.mScriptManager.getScript(pos).getItemCount()));

		mHolder.mThemeName.setText(mActivity.mScriptManager.getScript(pos).getThemeName(false));
		mHolder.mThemeName.setClickable(true);
		mHolder.mThemeName.setFocusable(true);
		mHolder.mThemeName.setFocusableInTouchMode(true);
		
	    // Position 0 is marked selected along with the tapped tile, whatever mFocusItemPos holds.
	    if(pos == 0 || pos == mFocusItemPos){	    
		    mHolder.mThemeName.setSelected(true);
	    } else {
	    	mHolder.mThemeName.setSelected(false);
	    }

		// The badge is set only for content themes. For other themes it stays hidden from
		// getView's earlier reset.
		if(mActivity.mScriptManager.getIsContent(pos)){
			if(mActivity.mScriptManager.getIsShowNewIcon(pos)){
				mHolder.mThemeBadge.setVisibility(View.VISIBLE);
	    	} else {
	    		mHolder.mThemeBadge.setVisibility(View.INVISIBLE);
	    	} 		    	
		}
	}

	
	/**
	 * Sizes the title bar to log_l wide and the tile to columnWidth square. The thumbnail is sized
	 * to the intrinsic width of f_img_grid_alph, not scaled to the cell. Thumbnail, count, title
	 * and badge handling then follow the other overload.
	 */
	public void ThemeInfo(int pos, View convertView, ViewHolder mHolder, int log_l,  int columnWidth) {	

		RelativeLayout.LayoutParams ivImgLayoutParams;

		((RelativeLayout)convertView.findViewById(R.id.themeTitleLayout)).setLayoutParams(new RelativeLayout.LayoutParams(log_l, LinearLayout.LayoutParams.WRAP_CONTENT));	
		((RelativeLayout)convertView.findViewById(R.id.theme_view)).setLayoutParams(new RelativeLayout.LayoutParams(columnWidth, columnWidth));			
		ImageView themeImage = (ImageView) convertView.findViewById(R.id.theme_image); 
		int imgSize = mActivity.getResources().getDrawable(R.drawable.f_img_grid_alph).getIntrinsicWidth();
		ivImgLayoutParams = new RelativeLayout.LayoutParams(imgSize, imgSize);
		ivImgLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		themeImage.setLayoutParams(ivImgLayoutParams);

		long themeID = mActivity.mScriptManager.getScript(pos).getThemeId();
		// Reloads under the same rule as the other overload: the theme has changed, or this
		// position still waits on a load.
		if ((themeID != -1 && mHolder.mThemeID != themeID) || mIsNeedUpdate.get(pos)) {
			mHolder.mThemeID = themeID;
			mHolder.mThemeImage.setBackgroundColor(0);		
			if (mMemoryCache.get(mHolder.mThemeID) != null) {
				mIsNeedUpdate.set(pos, false);
				mHolder.mThemeImage.setImageDrawable(mMemoryCache.get(mHolder.mThemeID));
			} else {
				mIsNeedUpdate.set(pos, true);
				synchronized (mObject) {
					if (mTaskPool.get(pos) != null) {
						mTaskPool.get(pos).cancel(true);
						mTaskPool.remove(pos);
					}
					AsyncImageLoder aImageLoader = new AsyncImageLoder(mHolder);
					aImageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.valueOf(pos));
					mTaskPool.put(pos, aImageLoader);
				}
			}
		}
		mHolder.mPhotoNumber_number.setText(String.valueOf(mActivity.mScriptManager.getScript(pos).getItemCount()));

	    mHolder.mThemeName.setText(mActivity.mScriptManager.getScript(pos).getThemeName(false));
	    mHolder.mThemeName.setClickable(true);
	    mHolder.mThemeName.setFocusable(true);
	    mHolder.mThemeName.setFocusableInTouchMode(true);

	    if(pos == 0 || pos == mFocusItemPos){	    
		    mHolder.mThemeName.setSelected(true);
	    } else {
	    	mHolder.mThemeName.setSelected(false);
	    }
		if(mActivity.mScriptManager.getIsContent(pos)){
			if(mActivity.mScriptManager.getIsShowNewIcon(pos)){
				mHolder.mThemeBadge.setVisibility(View.VISIBLE);
	    	} else {
	    		mHolder.mThemeBadge.setVisibility(View.INVISIBLE);
	    	} 
		}
	}

    
    /**
     * Returns the view unchanged, with no bound content or click listener, when the position has
     * no script or the script manager is not yet prepared.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mHolder = null;
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = LayoutInflater.from(mActivity).inflate(R.layout.grid_item, null);
        	mHolder.mThemeView = convertView.findViewById(R.id.theme_item);
	        // Sets the selector background only on API 21 and above.
	        if (Build.VERSION.SDK_INT >= 21) {
	            mHolder.mThemeView.setBackground(mActivity.getResources().getDrawable(R.drawable.grid_selector_bg));
	        }
	        
            mHolder.mThemeImage = (ImageView) convertView.findViewById(R.id.theme_image);	        
			if (mActivity.mScriptManager.getScript(position) != null) {
				mHolder.mThemeID = mActivity.mScriptManager.getScript(position).getThemeId();
			} else {
				mHolder.mThemeID = -1;
			}
		
            mHolder.mInstagram = (ImageView) convertView.findViewById(R.id.mix_theme_instagram_image);          
            mHolder.mShadowView = (ImageView) convertView.findViewById(R.id.shadow_view);           
            mHolder.mCheckView = ((ImageView) convertView.findViewById(R.id.theme_check));          
            mHolder.mSelectView = (ImageView) convertView.findViewById(R.id.theme_select);

            mHolder.mPhotoNumber = convertView.findViewById(R.id.photo_number_view);
            mHolder.mPhotoNumber_icon = (ImageView) convertView.findViewById(R.id.photo_number_view_icon);
            mHolder.mPhotoNumber_number = ((TextView) convertView.findViewById(R.id.photo_number_view_number));
            
            mHolder.mThemeName = ((TextView) convertView.findViewById(R.id.theme_title));
            mHolder.mThemeBadge = ((ImageView) convertView.findViewById(R.id.theme_task_image));

            // A theme ID that is set marks this position for loading on first inflation, so
            // ThemeInfo asks the cache or starts a loader even though the holder already holds
            // that ID.
            if (mHolder.mThemeID != -1) {
				if (mIsNeedUpdate.size() != 0) {
					mIsNeedUpdate.set(position, true);
				} else {
					mIsNeedUpdate.add(true);
				}
				mHolder.mThemeImage.setBackgroundColor(0);				
			}
            convertView.setTag(mHolder);
			
        } else {
			mHolder = (ViewHolder) convertView.getTag();
			// A reused view drops the listener of the position it showed before. A new one is
			// attached only if this position binds.
			mHolder.mThemeView.setOnClickListener(null);
        }

		if ((mActivity.mScriptManager.getScript(position) != null) && (mActivity.mScriptManager.IsPrePared()) ) {
			// On the first bind after preparation, the theme at mStartPosition becomes the
			// selection.
			if (SelectedID == -1 && mActivity.mScriptManager.IsPrePared()) {
				SelectedID = mActivity.mScriptManager.getScript(mStartPosition).getThemeId();
			}
			convertView.setPadding(5, 5, 5, 5);
			// Overlays are reset on every bind because recycled views keep the state of their
			// earlier position. Only the selected theme turns them on again.
			mHolder.mShadowView.setVisibility(View.INVISIBLE);
			mHolder.mCheckView.setVisibility(View.INVISIBLE);
			mHolder.mSelectView.setVisibility(View.INVISIBLE);
			mHolder.mPhotoNumber.setVisibility(View.VISIBLE);

			mHolder.mThemeBadge.setVisibility(View.INVISIBLE);
			mHolder.mThemeView.setOnClickListener(getOnClickListener(position, convertView));
			if (mActivity.mScriptManager.getScript(position).getThemeId() == SelectedID) {
				mHolder.mShadowView.setVisibility(View.VISIBLE);
				mHolder.mCheckView.setVisibility(View.VISIBLE);
				mHolder.mSelectView.setVisibility(View.VISIBLE);
			}

			if(mActivity.getMode() == MicroMovieActivity.MODE_MIX_THEME){
				/** Live mode does not need to show the number of selected photos */
				mHolder.mPhotoNumber.setVisibility(View.INVISIBLE);				
			}
				
			long mMixthemeId = mActivity.mScriptManager.getThemeID(position);
			// Style is chosen by the theme ID value. The mix tile hides check, select and photo
			// count. The edit-mix tile gets a translucent black shade and the retry icon, and
			// hides the count when it has no items. Any other theme gets the open icon.
			if(mMixthemeId == 10000000000000L){
				/** mix theme **/
				if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					mHolder.mThemeView.setPadding(0, 0, 0, 0);
				} else {
					mHolder.mThemeView.setPadding(0, 0, 0, mActivity.getResources().getDimensionPixelSize(R.dimen.main_grid_cell_padding_bottom));
				}
				
				mHolder.mShadowView.setBackgroundColor(0);
				mHolder.mCheckView.setVisibility(View.INVISIBLE);
				mHolder.mSelectView.setVisibility(View.INVISIBLE);
				mHolder.mPhotoNumber.setVisibility(View.INVISIBLE);
				
			} else if (mMixthemeId == 9999999999999L){
				/** edit mix theme **/
				if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					mHolder.mThemeView.setPadding(0, mActivity.getResources().getDimensionPixelSize(R.dimen.main_grid_cell_padding_top), 0, 0);
				} else {
					mHolder.mThemeView.setPadding(0, 0, 0, mActivity.getResources().getDimensionPixelSize(R.dimen.main_grid_cell_padding_bottom));
				}
				mHolder.mShadowView.setBackgroundColor(Color.argb(48, 0, 0, 0));
				mHolder.mCheckView.setVisibility(View.INVISIBLE);
				mHolder.mSelectView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.f_theme_retry));

				if(mActivity.mScriptManager.getScript(position).getItemCount() == 0){
					mHolder.mPhotoNumber.setVisibility(View.INVISIBLE);		
				}			
			} else {
				if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					mHolder.mThemeView.setPadding(0, mActivity.getResources().getDimensionPixelSize(R.dimen.main_grid_cell_padding_top), 0, 0);
				} else {
					mHolder.mThemeView.setPadding(0, 0, 0, mActivity.getResources().getDimensionPixelSize(R.dimen.main_grid_cell_padding_bottom));
				}
				mHolder.mShadowView.setBackgroundColor(0);
				mHolder.mSelectView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.f_theme_open));
			}

			if (mActivity.mScriptManager.getScript(position).IsInstagram()) {
				mHolder.mInstagram.setVisibility(View.VISIBLE);
			} else {
				mHolder.mInstagram.setVisibility(View.INVISIBLE);
			}
			
			// column_s above zero gives a fixed column count. Otherwise the column count and width
			// are worked out from the screen width and the default cell size.
			int column_l = mActivity.getResources().getInteger(R.integer.column_s); 
			int defaultLength = mActivity.getResources().getDimensionPixelSize(R.dimen.main_grid_cell);
			
		 	if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
		 		mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);	
		 		
		 		if(column_l > 0){
		 			// Fixed columns in portrait: the title width is the screen width split evenly.
		 			// For example, 1080px over 4 columns gives 270px, and the tile keeps the
		 			// default cell size.
		 			ThemeInfo(position, convertView, mHolder, (int) ((float)dm.widthPixels / (float)column_l), defaultLength);
		 		} else {
		 			// For example, a width of 1080px, a main_grid_cell of 300px and a rightmargin
		 			// of 20px give 3 columns, then (1080 − 30 − 40) / 3 × 0.9 ≈ 303px per column.
		 			column_l = dm.widthPixels / (defaultLength);
		 			
		 			int oSpace = mActivity.getResources().getDimensionPixelSize(R.dimen.rightmargin);
		 			
		 			int columnWidth = (int) ((dm.widthPixels - (10.0f * column_l) - (2.0f * oSpace)) / (float)column_l * 0.9f);

		 			ThemeInfo(position, convertView, mHolder, columnWidth);
		 		}
		 		
		 	} else {
		 		if(column_l > 0){
			 		 // Fixed columns in landscape: the title is 2.2 times the default cell, so
			 		 // 660px for a 300px cell, and the tile keeps the default size.
			 		 ThemeInfo(position, convertView, mHolder, (int)(defaultLength* 2.2f), defaultLength); 		 			
		 		} else {
		 			// Landscape with no fixed columns scales the whole cell to 90% of the default
		 			// length.
		 			int log_l = (int) (defaultLength* 0.9f);
		 			ThemeInfo(position, convertView, mHolder, log_l);
		 		}
			}
			
			return convertView;
		}
		return convertView;
	}

	/**
	 * Each listener holds its position and view. A tap is ignored while the control panel is
	 * tracking, and does nothing after recording focus unless the activity is initialised and the
	 * application holds at least one media item.
	 */
	private View.OnClickListener getOnClickListener(final int pos, final View convertView) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mActivity.checkControlPanelStartTrack())return;
				mFocusItemPos = pos;
	    	 
				if (mActivity.checkInitial()) {
					if (((MicroFilmImpl) mActivity.getApplicationContext()).getMediaInfo().size() == 0) {
						return;
					}
				
					// The mix tile never becomes the selection. Other themes do, and the mode name
					// is the theme ID cast to int plus 1001, so theme 5 gives "1006".
					if(mActivity.mScriptManager.getThemeID(pos) != 10000000000000L){
						setSelectedID(mActivity.mScriptManager.getScript(pos).getThemeId());
						MicroMovieActivity.setModeThemeName(Integer.toString((int)mActivity.mScriptManager.getScript(pos).getThemeId() + 1001));	
						notifyDataSetChanged();
					}
					
					ImageView mThemeBadge =  (ImageView) convertView.findViewById(R.id.theme_task_image);
					// The new badge is hidden on tap. It is turned off in the script manager only
					// for content themes.
					if(mActivity.mScriptManager.getIsShowNewIcon(pos)){
						if(mActivity.mScriptManager.getIsContent(pos)){
							mActivity.mScriptManager.DisableNewIcon(pos);
						}
						mThemeBadge.setVisibility(View.INVISIBLE);
					}
					
					// Tap sequence: the mix tile sends 2. The first tap on the edit-mix tile sends
					// 0 and sets the flag, and another tap right after sends 1. Any other theme
					// clears the flag and sends 0.
					if(mActivity.mScriptManager.getThemeID(pos) == 10000000000000L){
						/** mix theme **/
					    edit_mix_theme_flag = false;
						SendMSG(2);
					} else if (mActivity.mScriptManager.getThemeID(pos) == 9999999999999L){
						 /** edit mix theme **/
					    if(edit_mix_theme_flag){
							SendMSG(1);
					    } else {
						    edit_mix_theme_flag = true;     	
							SendMSG(0);
					    }
					} else {
						/** normal theme **/
        			    edit_mix_theme_flag = false;
						SendMSG(0);
						
					}
				}
			}
		};
	}
	
	/**
	 * Lets outside code set or clear the edit-mix state, which changes what the next edit-mix tap
	 * sends.
	 */
	public void setMixThemeSelectFlag(boolean flag){
		edit_mix_theme_flag = flag;
	}
	
	/**
	 * Only items returned by getItem that are ViewHolders with an image view are cleared. The base
	 * class cleanup runs after.
	 */
	@Override
	public void onDestroy() {
		// Items that are ViewHolders drop their thumbnail drawable. The bitmaps belong to the image
		// loader's cache and the resources, so they are not recycled here.
		for (int i = 0; i < getCount(); i++) {
			Object item = getItem(i);
			if (item instanceof ViewHolder && ((ViewHolder) item).mThemeImage != null) {
				((ViewHolder) item).mThemeImage.setImageDrawable(null);
			}
		}
        super.onDestroy();
	}
		
	/**
	 * Loads one theme thumbnail off the UI thread. The position passed to execute is stored so the
	 * finished task can remove itself from mTaskPool.
	 */
	private class AsyncImageLoder extends AsyncTask<Integer, Void, Drawable> {

		/**
		 * A weak reference so a pending load does not keep a discarded holder alive. A collected
		 * holder makes the load return null.
		 */
		private WeakReference<ViewHolder> imageViewReference;
		private int position = -1;
		/**
		 * Captured at construction, so the load still targets the theme the holder showed at that
		 * time even if the view is later rebound to another one.
		 */
		private final long mLoadThemeID;

		public AsyncImageLoder(ViewHolder holder) {
			imageViewReference = new WeakReference<ViewHolder>(holder);
			mLoadThemeID = holder.mThemeID;
		}

		@Override
		protected Drawable doInBackground(Integer... params) {
			Drawable icon = null;
			final ViewHolder holder = imageViewReference.get();
			position = params[0];
						
			// Does nothing when the holder is gone, the task was cancelled, the activity is
			// destroyed or the position is negative.
			if (holder != null && !isCancelled() && !mActivity.isDestroyed() && position >=0) {
				if (mMemoryCache != null && mMemoryCache.get(mLoadThemeID) != null) {
					icon = mMemoryCache.get(mLoadThemeID);
				} else {
					try {
						// Looks up the script by the captured theme ID and caches the image it
						// gives. An exception or OutOfMemoryError is logged and leaves icon null,
						// and the null is logged below.
						icon = mActivity.mScriptManager.getScript(mLoadThemeID).getThemeImage(mActivity);
						if (mMemoryCache != null) {
							mMemoryCache.put(mLoadThemeID, icon);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}catch(OutOfMemoryError e){
						e.printStackTrace();
					}
				}
				
				if (icon != null) {	
					return icon;
				} else {
					Log.e(TAG, "Thumbnail is null at position: " + position);
					return null;
				}
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Drawable bitmap) {
			
			// A result from a cancelled task, or one that ends after the activity is destroyed,
			// has its bitmap recycled and is not passed on.
			if((isCancelled() || mActivity.isDestroyed()) && bitmap != null){	
				((BitmapDrawable)bitmap).getBitmap().recycle();
				bitmap = null;
			}
			
			
			// notify to update current list view
			SendMSG(4);
			// Removes this task's entry under the same lock ThemeInfo uses. A negative position
			// means doInBackground never recorded one.
			synchronized (mObject) {
				if (mTaskPool != null && position >= 0)  {
					mTaskPool.remove(position);
				}
			}
			super.onPostExecute(bitmap);
		}
	}
}
