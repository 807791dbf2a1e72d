/*
 * Keeps per-id music settings in memory and maps theme type numbers to bundled music files,
 * pattern files and default lengths. Callers register an entry with putMusicElement, then read or
 * change its fields by the same long id, and destroy empties the pool. The static lookups share no
 * state with the pool and need no instance.
 */
package com.teltario.microfilm.util;

import android.util.LongSparseArray;

public class MusicManager {
	/**
	 * Plain holder of one entry's fields. It is an inner (non-static) class, so creating one
	 * outside this class needs a MusicManager instance.
	 */
	public class MusicElement{
		public MusicElement(String path, String pattern, int start, int end, boolean isUserSelectMusic, boolean isSlideshowMusic) {
			mMusicPath = path;
			mMusicPattern = pattern;
			mMusicStartTime = start;
			mMusicEndTime = end;
			mIsUserSelectMusic = isUserSelectMusic;
			mIsSlideshowMusic = isSlideshowMusic;
		}
		public String				mMusicPath;
		public String				mMusicPattern;
		public int					mMusicStartTime;
		public int					mMusicEndTime;
		public boolean				mIsUserSelectMusic;
		public boolean				mIsSlideshowMusic;
	}

	// debug
	private final String TAG = "MusicManager";

	// Music element
	public LongSparseArray<MusicElement> mMusicPool;

	public MusicManager() {
		mMusicPool = new LongSparseArray<MusicElement>();
	}

	/**
	 * Stores a new element under id. An element already stored with the same id is replaced, not
	 * merged.
	 */
	public void putMusicElement(long id, String musicPath, String musicPattern, int startTime, int endTime, boolean isUserSelectMusic, boolean isSlideshowMusic){
		MusicElement musicElement = new MusicElement(musicPath, musicPattern, startTime, endTime, isUserSelectMusic, isSlideshowMusic);
		mMusicPool.put(id, musicElement);
	}

	public MusicElement getMusicElement(long id){
		if (mMusicPool.get(id) == null) {
			return null;
		}
		else {
			return mMusicPool.get(id);
		}
	}

	/**
	 * Each getter here returns a fallback (null, 0 or false) when id is absent, so a stored 0 or
	 * false can't be told apart from a missing entry; use getMusicElement to check presence.
	 */
	public String getMusicPath(long id){
		if (mMusicPool.get(id) == null) {
			return null;
		}
		else {
			return mMusicPool.get(id).mMusicPath;
		}
	}
	public String getMusicPattern(long id){
		if (mMusicPool.get(id) == null) {
			return null;
		}
		else {
			return mMusicPool.get(id).mMusicPattern;
		}
	}
	public int getMusicStartTime(long id){
		if (mMusicPool.get(id) == null) {
			return 0;
		}
		else {
			return mMusicPool.get(id).mMusicStartTime;
		}
	}
	public int getMusicEndTime(long id){
		if (mMusicPool.get(id) == null) {
			return 0;
		}
		else {
			return mMusicPool.get(id).mMusicEndTime;
		}
	}
	public boolean IsUserSelectMusic(long id) {
		if (mMusicPool.get(id) == null) {
			return false;
		}
		else {
			return mMusicPool.get(id).mIsUserSelectMusic;
		}
	}
	public boolean IsSlideshowMusic(long id) {
		if ((mMusicPool.get(id) == null)) {
			return false;
		}
		else {
			return mMusicPool.get(id).mIsSlideshowMusic;
		}
	}
	/**
	 * Setters need id already in the pool: for an absent id get returns null and the assignment
	 * throws NullPointerException.
	 */
	public void setMusicPath(long id, String musicPath){
		mMusicPool.get(id).mMusicPath = musicPath;
	}
	public void setMusicPattern(long id, String musicPattern){
		mMusicPool.get(id).mMusicPattern = musicPattern;
	}
	public void setMusicStartTime(long id, int musicStartTime){
		mMusicPool.get(id).mMusicStartTime = musicStartTime;
	}
	public void setMusicEndTime(long id, int musicEndTime){
		mMusicPool.get(id).mMusicEndTime = musicEndTime;
	}
	public void setIsUserSelectMusic(long id, boolean bIsUserSelectMusic){
		mMusicPool.get(id).mIsUserSelectMusic = bIsUserSelectMusic;
	}

	/**
	 * Clears entries only; the manager stays usable, and putMusicElement works again afterwards.
	 */
	public void destroy() {
		mMusicPool.clear();
	}

	/**
	 * Returns 0 for any type not listed, including 13 to 17, which getFilePath does map. For
	 * example, getDefaultMusicDuration(13) is 0 while getFilePath(13) is
	 * themes/romance_1/bgm.mfim.
	 */
	static public int getDefaultMusicDuration(int themeType) {
		int totalMusicLength = 0;
		switch (themeType) {
		case 9:
			totalMusicLength = 39200;
			break;
		case 2:
			totalMusicLength = 38100;
			break;
		case 3:
			totalMusicLength = 34900;
			break;
		case 4:
			totalMusicLength = 46200;
			break;
		case 12:
			totalMusicLength = 73000;
			break;
		default:
			break;
		}
		return totalMusicLength;
	}

	/**
	 * Returns a relative path string without checking that the file exists; unlisted types give
	 * null, so callers must check before opening.
	 */
	static public String getFilePath(int themeType) {
		String musicFullname = null;
		switch (themeType) {
		case 9:
			musicFullname = "themes/Leisure/asus_leisure.mfim";
			break;
		case 2:
			musicFullname = "themes/Kids/asus_kids.mfim";
			break;
		case 3:
			musicFullname = "themes/Life/asus_life.mfim";
			break;
		case 4:
			musicFullname = "themes/Memory/asus_memory.mfim";
			break;
		case 12:
			musicFullname = "themes/Romance/asus_romance.mfim";
			break;
		case 13:
			musicFullname = "themes/romance_1/bgm.mfim";
			break;
		case 14:
			musicFullname = "themes/sentimental/bgm.mfim";
			break;
		case 15:
			musicFullname = "themes/groovy/bgm.mfim";
			break;
		case 16:
			musicFullname = "themes/comedy/bgm.mfim";
			break;
		case 17:
			musicFullname = "themes/young/bgm.mfim";
			break;
		default:
			break;
		}
		return musicFullname;
	}

	/**
	 * Covers the same five types as getDefaultMusicDuration, so others such as 14 give null. It
	 * shares its name with the instance getMusicPattern(long), and Java picks by argument type: an
	 * int argument such as 5 reaches this static lookup, not the pool entry for id 5.
	 */
	static public String getMusicPattern(int themeType) {
		String musicPatternPath = null;
		switch (themeType) {
		case 9:
			musicPatternPath = "themes/Leisure/music_pattern_leisure.txt";
			break;
		case 2:
			musicPatternPath = "themes/Kids/music_pattern_kids.txt";
			break;
		case 3:
			musicPatternPath = "themes/Life/music_pattern_life.txt";
			break;
		case 4:
			musicPatternPath = "themes/Memory/music_pattern_memory.txt";
			break;
		case 12:
			musicPatternPath = "themes/Romance/music_pattern_romance.txt";
			break;
		default:
			break;
		}
		return musicPatternPath;
	}
}
