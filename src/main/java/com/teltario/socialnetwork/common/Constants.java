/*
 * Holds shared names: a Privacy enum with string forms, intent action and extra keys for the
 * widget's action bars and comment viewer per network, and a list of Android permission names.
 * Only AZS_PERMISSIONS is declared final; the other string fields are static but reassignable.
 */
package com.teltario.socialnetwork.common;

public class Constants {

	/**
	 * Each value prints as its lower-case word, e.g. PUBLIC.toString() gives "public", so a value
	 * can be dropped straight into string building.
	 */
	public static enum Privacy {
		PRIVATE("private"), PUBLIC("public");

		Privacy(String name) {
			mName = name;
		}

		/**
		 * Package-private and set only by the constructor, so it is fixed per enum value.
		 */
		String mName;

		/**
		 * Returns mName instead of the constant name, so "PRIVATE" is never what gets printed.
		 */
		@Override
		public String toString() {
			return mName;
		}
	}
	// Floating action bar
	public static String ACTION_FLOATING_SHOW_ABAR = "com.teltario.davicinci.SNS.action.FLOATING_SHOW_ABAR";
	
	// define buddybuzz widget action
	public static String REFRESH_ACTION = "com.teltario.davinci.buddybuzz.REFRESH_ACTION";
	/**
	 * These action and extra keys must match on the sending and receiving sides of an intent; a
	 * changed string silently breaks delivery.
	 */
	public static String CLICK_ACTION = "com.teltario.davinci.buddybuzz.CLICK_ACTION";
	public static String FROM_ACTION = "com.teltario.davinci.buddybuzz.Widget.FROM_ACTION";
	// define buddybuzz widget action for start comment viewer
	public static String FROM_COMMENT_VIEW = "com.teltario.davinci.buddybuzz.Widget.FROM_COMMENT_VIEW";
	/**
	 * Extra key carrying which entry point started a screen, for example FROM_ACTION or
	 * FROM_COMMENT_VIEW.
	 */
	public static String FROM_WHERE = "com.teltario.davinci.buddybuzz.Widget.FROM_WHERE";
	// data postid
	public static String EXTRA_DATA_ID = "com.teltario.davinci.buddybuzz.Widget.DATA_POSTID";
	// sylelin likes
	public static String EXTRA_SYLELIN_ACTION_BAR = "com.teltario.davinci.buddybuzz.Widget.SYLELIN_ACTION_BAR";
	/**
	 * Each network has its own button set: Sylelin has like, reply, share and mute, while the
	 * others below differ in which buttons they offer.
	 */
	public static String EXTRA_ACTION_BAR_SYLELIN_LIKE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_SYLELIN_LIKE";
	public static String EXTRA_ACTION_BAR_SYLELIN_REPLY = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_SYLELIN_REPLY";
	public static String EXTRA_ACTION_BAR_SYLELIN_SHARE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_SYLELIN_SHARE";
	public static String EXTRA_ACTION_BAR_SYLELIN_MUTE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_SYLELIN_MUTE";
	// facebook likes
	public static String EXTRA_FACEBOOK_ACTION_BAR = "com.teltario.davinci.buddybuzz.Widget.FACEBOOK_ACTION_BAR";
	/**
	 * Facebook buttons are like, comment and share.
	 */
	public static String EXTRA_ACTION_BAR_FACEBOOK_LIKE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_FACEBOOK_LIKE";
	public static String EXTRA_ACTION_BAR_FACEBOOK_COMMENT = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_FACEBOOK_COMMENT";
	public static String EXTRA_ACTION_BAR_FACEBOOK_SHARE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_FACEBOOK_SHARE";
	// twitter likes
	public static String EXTRA_TWITTER_ACTION_BAR = "com.teltario.davinci.buddybuzz.Widget.TWITTER_ACTION_BAR";
	/**
	 * Twitter has four buttons, adding retweet to like, reply and share.
	 */
	public static String EXTRA_ACTION_BAR_TWITTER_LIKE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_TWITTER_LIKE";
	public static String EXTRA_ACTION_BAR_TWITTER_REPLY = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_TWITTER_REPLY";
	public static String EXTRA_ACTION_BAR_TWITTER_RETWEET = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_TWITTER_RETWEET";
	public static String EXTRA_ACTION_BAR_TWITTER_SHARE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_TWITTER_SHARE";
	// renren likes
	public static String EXTRA_RENREN_ACTION_BAR = "com.teltario.davinci.buddybuzz.Widget.RENREN_ACTION_BAR";
	/**
	 * Renren has comment, favorite and share, and no like.
	 */
	public static String EXTRA_ACTION_BAR_RENREN_COMMENT = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_RENREN_COMMENT";
	public static String EXTRA_ACTION_BAR_RENREN_FAVORITE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_RENREN_FAVORITE";
	public static String EXTRA_ACTION_BAR_RENREN_SHARE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_RENREN_SHARE";

	// action bar type
	public static String EXTRA_ACTION_BAR_TYPE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_TYPE";

	// comment viewer type
	public static String EXTRA_COMMENT_VIEWER_TYPE = "com.teltario.davinci.buddybuzz.Widget.COMMENT_VIEWER_TYPE";

	// comment viewer content
	public static String EXTRA_COMMENT_VIEWER_SYLELIN = "com.teltario.davinci.buddybuzz.Widget.COMMENT_VIEWER_SYLELIN";
	/**
	 * One content key per network, matching the four action bar groups above.
	 */
	public static String EXTRA_COMMENT_VIEWER_TWITTER = "com.teltario.davinci.buddybuzz.Widget.COMMENT_VIEWER_TWITTER";
	public static String EXTRA_COMMENT_VIEWER_RENREN = "com.teltario.davinci.buddybuzz.Widget.COMMENT_VIEWER_RENREN";
	public static String EXTRA_COMMENT_VIEWER_FACEBOOK = "com.teltario.davinci.buddybuzz.Widget.COMMENT_VIEWER_FACEBOOK";

	/**
	 * final fixes only the array reference; it holds two standard Android permission names.
	 */
	public static final String[] AZS_PERMISSIONS = new String[] {
		"android.permission.READ_CONTACTS",
		"android.permission.READ_EXTERNAL_STORAGE"};
}
