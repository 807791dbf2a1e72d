/*
 * Holds one theme's settings as public fields that other code reads and writes directly: music
 * source and trim times, literal text, user subtitles keyed by int, ordering data and identifiers.
 */
package com.teltario.microfilm.config;

import android.util.SparseArray;

import com.teltario.microfilm.script.SubTitle;

import java.util.ArrayList;

public class ThemeInfo {

	public String mMusicPath;
	public int mMusicStartTime;
	public int mMusicEndTime;
	public ArrayList<ArrayList<String>> mLiteral;
	public SparseArray<SubTitle> mUserSubtitle;

	/**
	 * record is the selected music 
	 */
	public boolean mIsUserSelectMusic;

	public int mOrderType;
	public float[] mOrderCenterX;
	public float[] mOrderCenterY;
	public int[] mOrderList;
	public long mCreateDate;
	public long mThemeID;
	public boolean mNeedReScan;
	public String mMusicPattern;

	/**
	 * Only the two collections and the music fields are set here; mMusicPath, mMusicPattern and
	 * the order arrays stay null until assigned.
	 */
	public ThemeInfo() {
	    mLiteral = new ArrayList<>();
		mUserSubtitle = new SparseArray<>();
		mMusicStartTime = 0;
		mMusicEndTime = 0;
		mIsUserSelectMusic = false;
	}
}
