/*
 * Builds the slideshow theme list from contentbox rows whose type is '13' plus a set of generated
 * themes, then serves them by display position or slide id. PrepareScript turns non-preloaded rows
 * into content slides through ContentLoader and preloaded rows into one of five built-in SlideShow
 * classes. It then orders them, appends one SlideShowPlus per enum value, and publishes the result
 * into the inherited mScriptList and mIndexList under mObjectLock. Every getScript overload
 * returns the single SlideScript created in the constructor, whatever id is passed.
 */
package com.teltario.microfilm.util;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.LongSparseArray;

import com.teltario.microfilm.config.ContentDB;
import com.teltario.microfilm.config.ContentLoader;
import com.teltario.microfilm.script.Script;
import com.teltario.microfilm.script.Slide.Graceful;
import com.teltario.microfilm.script.Slide.Happy;
import com.teltario.microfilm.script.Slide.Jazz;
import com.teltario.microfilm.script.Slide.Lyric;
import com.teltario.microfilm.script.Slide.Romance;
import com.teltario.microfilm.script.Slide.Slide;
import com.teltario.microfilm.script.Slide.SlideShow;
import com.teltario.microfilm.script.Slide.SlideShowPlus;
import com.teltario.microfilm.script.Slide.SlideShowPlusEnum;
import com.teltario.microfilm.script.SlideScript;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SlideManager extends ScriptManager{
	
	/**
	 * Adds the SlideShow object to the base record; getSlide returns null until InsertTheme has
	 * been called.
	 */
	public class SlideMap extends ScriptMap{
		private SlideShow mSlideShow;
		
		public SlideMap(long id) {
			super(id);
		}
		
		public SlideShow getSlide(){
			return mSlideShow;
		}
		
		public void InsertTheme(SlideShow slideShow){
			mSlideShow = slideShow;
		}
	}
	
	// debug
	private final String TAG = "SlideManager";

	private Script SlideScript;
	private int mShowRatio = 0;
	
	public SlideManager(Activity activity) {
		super(activity);
		SlideScript = new SlideScript(activity);
	}
	
	@Override
	public void PrepareScript(){
		synchronized (mObjectLock) {
			int index = 0;

			// Built locally and copied in only after sorting and appending, so mIndexList is
			// replaced in one step at the end.
			LongSparseArray<SlideMap> slidemap = new LongSparseArray<SlideMap>();
			ArrayList<Long> list = new ArrayList<Long>();

			ContentLoader ins = new ContentLoader(mActivity);

			ContentDB db = new ContentDB(mActivity);
			SQLiteDatabase contentDatabase = db.getWritableDatabase();
			// ORDER BY sets the starting list order: showindex ascending, then newest adddate and
			// highest id first.
			Cursor cursor = contentDatabase
					.rawQuery(
							"SELECT * FROM contentbox WHERE type = '13' ORDER BY showindex ASC, adddate DESC, id DESC", null);
			while (cursor.moveToNext()) {
				long id = cursor.getLong(cursor.getColumnIndex("id"));
				// A non-preloaded row is loaded as content only when the loader is ready. If it is
				// not ready, the row falls to the else branch and is kept only if its id matches
				// one of the fixed ids.
				if (cursor.getInt(cursor.getColumnIndex("ispreload")) != 1 && ins.getIsReady()) {
					Slide cSlide = ins.LoadSlide(id);
					if(cSlide!=null){

						// Keyed by the loaded slide's own id, while the database row id goes into
						// mContentID for DisableNewIcon's update.
						SlideMap slideMap = new SlideMap(cSlide.getSlideId());
						slideMap.InsertTheme(cSlide);
						slideMap.mIsContent = true;
						slideMap.mContentID = id;
						slideMap.mShowNewIcon = (cursor.getInt(cursor.getColumnIndex("newicon"))>0)? true : false;
						slideMap.mShowIndex = cursor.getInt(cursor.getColumnIndex("showindex"));
						slideMap.mAddTime = cursor.getLong(cursor.getColumnIndex("adddate"));
						slideMap.mMusicPath = cSlide.getMusicPath();
						slidemap.put(slideMap.mID, slideMap);
						list.add(slideMap.mID);
					}else{
						Log.e(TAG, "mID" + id + " has been remove, we should delete it!!");
					}
					continue;
				} else {
					// Preloaded rows are matched by exact id; a row matching none of the five adds
					// nothing.
					if (id == 615110001) {
						SlideShow slideShow = new Romance(mActivity);
						SlideMap slideMap = new SlideMap(slideShow.getSlideId());
						slideMap.InsertTheme(slideShow);
						slideMap.mShowIndex = cursor.getInt(cursor.getColumnIndex("showindex"));
						slidemap.put(slideMap.mID, slideMap);
						list.add(slideMap.mID);
						continue;
					}

					if (id == 615110002) {
						SlideShow slideShow = new Lyric(mActivity);
						SlideMap slideMap = new SlideMap(slideShow.getSlideId());
						slideMap.InsertTheme(slideShow);
						slideMap.mShowIndex = cursor.getInt(cursor.getColumnIndex("showindex"));
						slidemap.put(slideMap.mID, slideMap);
						list.add(slideMap.mID);
						continue;
					}

					if (id == 615110003) {
						SlideShow slideShow = new Jazz(mActivity);
						SlideMap slideMap = new SlideMap(slideShow.getSlideId());
						slideMap.InsertTheme(slideShow);
						slideMap.mShowIndex = cursor.getInt(cursor.getColumnIndex("showindex"));
						slidemap.put(slideMap.mID, slideMap);
						list.add(slideMap.mID);
						continue;
					}

					if (id == 615110004) {
						SlideShow slideShow = new Happy(mActivity);
						SlideMap slideMap = new SlideMap(slideShow.getSlideId());
						slideMap.InsertTheme(slideShow);
						slideMap.mShowIndex = cursor.getInt(cursor.getColumnIndex("showindex"));
						slidemap.put(slideMap.mID, slideMap);
						list.add(slideMap.mID);
						continue;
					}

					if (id == 615110005) {
						SlideShow slideShow = new Graceful(mActivity);
						SlideMap slideMap = new SlideMap(slideShow.getSlideId());
						slideMap.InsertTheme(slideShow);
						slideMap.mShowIndex = cursor.getInt(cursor.getColumnIndex("showindex"));
						slidemap.put(slideMap.mID, slideMap);
						list.add(slideMap.mID);
						continue;
					}
				}

			}

			cursor.close();
			contentDatabase.close();		
			db.close();

			// Preloaded slides follow a fixed display order
			Collections.sort(list, new Comparator<Long>() {
				// Rank is an id's position in this array, and ids not in it keep rank 0, the same
				// as the first entry. For example, 615110001 (rank 1) against 615110004 (rank 2)
				// returns -1.
				final int[] order = {615110005, 615110001,
						615110004, 615110002, 615110003};
			    @Override
			    public int compare(Long i1, Long i2) {
			    	// Collections.sort is stable, so ids of equal rank, such as content slides,
			    	// keep the order the query gave them.
			    	int l1 = 0; int l2 = 0;
			    	for(int i =0; i < order.length; ++i){
						if(i1== order[i]){
							l1 = i;
						}

						if(i2 == order[i]){
							l2= i;
						}
					}

					if(l1 > l2)
						return 1;
					else if(l1 < l2)
						return -1;
					else
						return 0;

			    }
			});

			// Generated themes are appended after sorting, so they follow every database entry, in
			// enum declaration order.
			for (int j = 0; j < SlideShowPlusEnum.values().length; ++j) {
				SlideShow slideShow = new SlideShowPlus(mActivity, SlideShowPlusEnum.values()[j]);
				SlideMap slideMap = new SlideMap(slideShow.getSlideId());
				slideMap.InsertTheme(slideShow);
				slideMap.mShowIndex = -1;
				slidemap.put(slideMap.mID, slideMap);
				list.add(slideMap.mID);
			}

			// Copies into mScriptList without clearing it, so entries from an earlier call remain
			// unless replaced under the same key; only mIndexList is rebuilt.
			for (index = 0; index < slidemap.size(); index++) {
				mScriptList.put(slidemap.keyAt(index), slidemap.valueAt(index));
			}

			mIndexList.clear();
			mIndexList.addAll(list);
			mIsPrepared = true;
		}
	}	
	
	@Override
	public void InitialScript(){
		synchronized (mObjectLock) {
			SlideScript.InitialTheme();
		}
	}
	
	/**
	 * All four overloads return the same shared SlideScript, so callers configure one script
	 * object rather than one per theme.
	 */
	@Override
	public Script getScript(int id){
		synchronized (mObjectLock) {
			return SlideScript;
		}
	}	

	@Override
	public Script getScript(int id, int subid){
		synchronized (mObjectLock) {
			return SlideScript;
		}		
	}
	
	@Override
	public Script getScript(long id){
		synchronized (mObjectLock) {
			return SlideScript;
		}		
	}

	@Override
	public Script getScript(long id, int subid){
		synchronized (mObjectLock) {
			return SlideScript;
		}
	}

	/**
	 * Checks the upper bound, so a too-large position returns null instead of throwing.
	 */
	public SlideShow getSlide(int id){
		synchronized (mObjectLock) {			
			if(id < mIndexList.size()){
				SlideMap slidemap = (SlideMap) mScriptList.get(mIndexList.get(id));
				if(slidemap!=null){
					return slidemap.getSlide();
				}
			}
			return null;
		}		
	}
	

	public SlideShow getSlide(long id){
		synchronized (mObjectLock) {
			if(mScriptList.get(id)!=null){
				SlideMap slidemap = (SlideMap) mScriptList.get(id);
				if(slidemap!=null){
					return slidemap.getSlide();
				}
			}
			return null;
		}		
	}
	
	/**
	 * Ignores the position and returns SlideScript's theme id, without taking the lock.
	 */
	@Override
	public long getThemeID(int id){
		return SlideScript.getThemeId();
	}

	/**
	 * Returns this manager's own field for every id instead of the per-entry ratio the base method
	 * reads.
	 */
	@Override
	public int getThemeShowRatio(long id){
		return mShowRatio;
	}
}
