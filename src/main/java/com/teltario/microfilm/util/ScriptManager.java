/*
 * Base manager that pairs a LongSparseArray of ScriptMap entries keyed by id with an ArrayList
 * giving their display order. The int overloads look up by position and the long overloads by id.
 * Subclasses fill both collections in PrepareScript and set mIsPrepared; here PrepareScript,
 * InitialScript and setScript do nothing and every getScript returns null. Every lookup except
 * IsPrePared takes mObjectLock, and so does destroy, so a subclass rebuilding the lists under the
 * same lock is never seen half done.
 */
package com.teltario.microfilm.util;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.util.LongSparseArray;

import com.teltario.microfilm.config.ContentDB;
import com.teltario.microfilm.script.Script;

import java.util.ArrayList;

public class ScriptManager  {
	
	/**
	 * Per-entry record. It is an inner class so that DisableNewIcon can reach the outer mActivity,
	 * and mShowIndex stays -1 until a subclass copies a value in.
	 */
	public class ScriptMap{
		public ScriptMap(long id){
			mID = id;
		}
		public long mID;
		public boolean mIsContent = false;
		public int mShowIndex = -1;
		public String mMusicPath;
		public String mMusicPatternPath;
		public long mAddTime = 0;
		public long mContentID;
		public boolean mShowNewIcon = false;
		
		protected int mMainRatio = 0;
		protected int mShowRatio = 0;
		
		public int getShowRatio(){
			return mShowRatio;
		}
		
		/**
		 * Writes to the contentbox table only for content entries that still show the icon, keyed
		 * by mContentID, which can differ from mID. The in-memory flag is cleared in every case.
		 */
		public void DisableNewIcon(){
			if(mIsContent && mShowNewIcon){
				ContentDB db = new ContentDB(mActivity);
				SQLiteDatabase contentDatabase = db.getWritableDatabase(); 
				contentDatabase.execSQL("UPDATE " +
						"contentbox SET " +
						"newicon = 0 WHERE id = '"+mContentID+"'");
				contentDatabase.close();		
				db.close();
			}
			mShowNewIcon = false;
		}
	}
	
	// debug
	private final String TAG = "ScriptManager";	
	
	protected Object mObjectLock = new Object();
	
	// activity
	protected Activity mActivity;
	
	protected LongSparseArray<ScriptMap> mScriptList = new LongSparseArray<ScriptMap>();
	protected ArrayList<Long> mIndexList = new ArrayList<Long>();

	protected boolean mIsUpdate = false;
	protected boolean mIsOnlyRemove = true;

	// Check Flag
	protected boolean mIsPrepared = false;	
	
	public ScriptManager(Activity activity) {
		mActivity = activity;
	}
	
	public boolean IsPrePared(){
		return mIsPrepared;
	}
	
	public int getScriptSize(){
		synchronized (mObjectLock) {
			return mScriptList.size();
		}
	}
	
	public Script getScript(int id){ return null;}
	public Script getScript(int id, int subid){ return null;}
	public Script getScript(long id){ return null;}
	public Script getScript(long id, int subid){ return null;}
	/**
	 * Here id is a position in mIndexList, not an entry id. An out-of-range position makes
	 * ArrayList.get throw IndexOutOfBoundsException instead of returning a fallback.
	 */
	public long getThemeID(int id){
		synchronized (mObjectLock) {
			return mIndexList.get(id);
		}
	}
	/**
	 * Position-based lookups first map id through mIndexList, then fetch the entry; a listed id
	 * with no entry in mScriptList gives false or null.
	 */
	public boolean getIsContent(int id){
		synchronized (mObjectLock) {
			ScriptMap target = mScriptList.get(mIndexList.get(id));
			if(target!=null){
				return mScriptList.get(mIndexList.get(id)).mIsContent;
			}else
				return false;
		}
	}
	
	public boolean getIsShowNewIcon(int id){
		synchronized (mObjectLock) {
			ScriptMap target = mScriptList.get(mIndexList.get(id));
			if(target!=null){
				return mScriptList.get(mIndexList.get(id)).mShowNewIcon;
			}else
				return false;
		}
	}
	
	public boolean getIsContent(long id){
		synchronized (mObjectLock) {
			ScriptMap target = mScriptList.get(id);
			if(target!=null){
				return mScriptList.get(id).mIsContent;
			}else
				return false;
		}
	}
	
	
	/**
	 * Long overloads skip mIndexList and key mScriptList directly, so any id not stored simply
	 * yields null.
	 */
	public String getMusicPath(long id){
		synchronized (mObjectLock) {
			ScriptMap target = mScriptList.get(id);
			String musicPath = null;
			if(target!=null){
				musicPath = mScriptList.get(id).mMusicPath;
			}
			
			return musicPath;
		}
	}	
	
	public String getMusicPath(int id){
		synchronized (mObjectLock) {
			ScriptMap target = mScriptList.get(mIndexList.get(id));
			String musicPath=null;
			if(target!=null){
				musicPath = mScriptList.get(mIndexList.get(id)).mMusicPath;			
			}
			
			return musicPath;
		}
	}
	
	public String getMusicPatternPath(int id){
		synchronized (mObjectLock) {
			ScriptMap target = mScriptList.get(mIndexList.get(id));
			String musicPath=null;
			if(target!=null){
				musicPath = mScriptList.get(mIndexList.get(id)).mMusicPatternPath;
			}			
			
			return musicPath;
		}
	}

	public String getMusicPatternPath(long id){
		synchronized (mObjectLock) {
			ScriptMap target = mScriptList.get(id);
			String musicPath=null;
			if(target!=null){
				musicPath = mScriptList.get(id).mMusicPatternPath;
			}
			
			return musicPath;
		}
	}
	
	public void DisableNewIcon(int id){
		synchronized (mObjectLock) {
			ScriptMap target = mScriptList.get(mIndexList.get(id));
			
			if(target!=null){
				target.DisableNewIcon();
			}	
		}
	}
	
	public int getThemeShowRatio(long id) {
		synchronized (mObjectLock) {
			ScriptMap target = mScriptList.get(id);

			if (target != null) {
				return target.getShowRatio();
			}

			return 0;
		}
	}
	
	/**
	 * Subclasses override these hooks; PrepareScript must run before any position-based call,
	 * since mIndexList starts empty.
	 */
	public void PrepareScript(){}
	
	public void InitialScript(){}
	
	public void setScript(Object object){}

	/**
	 * Empties both collections together under the lock, so the position list never points at ids
	 * just removed; mIsPrepared is left unchanged.
	 */
	public void destroy() {
		synchronized (mObjectLock) {
			mScriptList.clear();
			mIndexList.clear();
		}
	}
}
