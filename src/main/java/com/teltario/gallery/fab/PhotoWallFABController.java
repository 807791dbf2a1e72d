/*
 * Manages the floating action buttons of the gallery's photo wall, album wall and photo page, all
 * looked up from the owning activity's layout. The constructor looks up the menu and its buttons
 * and sets their labels. The screen then picks which buttons the menu holds through updateState or
 * the show methods, and attaches a click listener set that fits it. Each show method first
 * re-anchors the menu to the bottom-right corner with a shared pixel margin. Button clicks either
 * open the express button view with a function code, call back into the page, or show a dialog
 * saying the app is unsupported or disabled.
 */
package com.teltario.gallery.fab;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.app.AlbumPage;
import com.teltario.gallery.app.PhotoPage;
import com.teltario.gallery.ui.AppNotSupportDialog;
import com.teltario.gallery.ui.ExpressButtonView;
import com.teltario.gallery.util.EPhotoUtils;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

public class PhotoWallFABController{
	public static final String TAG = PhotoWallFABController.class
			.getSimpleName();
	/**
	 * Gates whether updateState passes its animation flag on; while true the caller's value goes
	 * through unchanged.
	 */
	private static boolean FABanimSwitch = true;

	private FloatingActionMenu mRoot;
	private FloatingActionButton mMicroFilmFAB, mCollageFAB, mZenCircleFAB,mCameraFAB;
	// Activity reference to show dialog box
	private AbstractEPhotoActivity mActivity;

	// This value used for button align
	private static int FAB_MARGIN = 0;

	/**
	 * The context must be an AbstractEPhotoActivity whose content view is already set, because the
	 * cast and the findViewById lookups happen right here.
	 */
	public PhotoWallFABController(Context context) {
		mActivity = (AbstractEPhotoActivity) context;
		initial();
	}

	private void initial() {
		mMicroFilmFAB = (FloatingActionButton) mActivity
				.findViewById(R.id.microfilm_btn);
		mCollageFAB = (FloatingActionButton) mActivity
				.findViewById(R.id.collage_btn);
		mZenCircleFAB = (FloatingActionButton) mActivity
				.findViewById(R.id.zencircle_btn);
		mCameraFAB = (FloatingActionButton)mActivity.findViewById(R.id.camera_btn);
		mRoot = (FloatingActionMenu) mActivity
				.findViewById(R.id.fab_window_wall_menu);

		// Converts 20dp to pixels; on a display with density 2.0 this gives 40, which the align
		// methods use as both the right and the base bottom margin.
		FAB_MARGIN = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				20.0F,
				mActivity.getResources().getDisplayMetrics());

		// Each label uses the installed app's name when getAppName returns one, and falls back to
		// the bundled string when it returns null.
		String appLabelName = EPhotoUtils.getAppName(mActivity,
				"com.teltario.microfilm");
		mMicroFilmFAB.setLabelText(appLabelName == null ? mActivity.getString(R.string.microfilm)
						: appLabelName);
		appLabelName = EPhotoUtils.getAppName(mActivity,
				"com.teltario.collage");
		mCollageFAB
				.setLabelText(appLabelName == null ? mActivity
						.getString(R.string.photo_collage) : appLabelName);

		appLabelName = EPhotoUtils.getAppName(mActivity,
				"com.teltario.zencircle");
		mZenCircleFAB.setLabelText(appLabelName == null ? mActivity
				.getString(R.string.zen_circle) : appLabelName);

	}
	
	/**
	 * Each button gets its own listener, and all of them share the same express view. The camera
	 * button is left out here.
	 */
	public void setPhotoWallFABClicklistener(ExpressButtonView ebv) {
		mMicroFilmFAB.setOnClickListener(new FABClickListener(ebv));
		mCollageFAB.setOnClickListener(new FABClickListener(ebv));
		mZenCircleFAB.setOnClickListener(new FABClickListener(ebv));
	}
	
	/**
	 * Replaces only the collage and ZenCircle listeners. Microfilm keeps whatever listener it
	 * already had.
	 */
	public void setPhotoPageFABClicklistener(OnPhotoPageFABClickListener listener) {
		mCollageFAB.setOnClickListener(new PhotoPageFABClickListener(listener));
		mZenCircleFAB.setOnClickListener(new PhotoPageFABClickListener(listener));
	}
	
	public void setAlbumWallFABClickListener(OnAlbumWallFABClickListener listener){
		mCameraFAB.setOnClickListener(new AlbumWallFABClickListener(listener));
	}

	public void showOnlyCollage(boolean show) {
		// The menu is shown without animation before its children are rebuilt, so it ends up
		// holding just this one button.
		alignFABMenu(mRoot, 0);
		mRoot.showMenu(false);
		mRoot.removeAllMenuButtons();
		mRoot.addMenuButton(mCollageFAB);
	}

	public void showOnlyMicroFilm(boolean show_animation) {
		alignFABMenu(mRoot, 0);
		mRoot.showMenu(false);
		mRoot.removeAllMenuButtons();
		mRoot.addMenuButton(mMicroFilmFAB);
	}

	/**
	 * Example: flag 5 sets bits 1 and 4, so both buttons are added. Flag 2 sets neither, so the
	 * menu is left exactly as it was.
	 */
	public void showPhotoPageFAB(int flag) {
		// bit 1: collage, bit 4: ZenCircle
		boolean supportCollage = (flag & 1) != 0;
		boolean supportZenCircle = (flag & 4) != 0;
		if(supportCollage || supportZenCircle) {
			// Lifts the menu above the photo page's button bar and the activity's bottom margin.
			alignFABMenu(mRoot, PhotoPage.getPhotoPageButtonHeight()
					+ EPhotoUtils.getActivityBottomMargin(mActivity)); // set
																		// relative
																		// margin
			mRoot.showMenu(false);
			mRoot.removeAllMenuButtons();
			if (supportCollage)
				mRoot.addMenuButton(mCollageFAB);
			if (supportZenCircle)
				mRoot.addMenuButton(mZenCircleFAB);
		}
	}
	public void showPhotoWallFAB(boolean show) {
		alignFABMenu(mRoot, 0);
		mRoot.showMenu(false);
		mRoot.removeAllMenuButtons();
		mRoot.addMenuButton(mMicroFilmFAB);
		mRoot.addMenuButton(mCollageFAB);
		// ZenCircle is added only when its package is installed. Microfilm and collage are always
		// added.
		if (EPhotoUtils.checkPakcageExist(mActivity,
				"com.teltario.zencircle")) {
			mRoot.addMenuButton(mZenCircleFAB);
		}
	}
	
	public void showAlbumWallFAB(boolean animation){
		alignFABButton(mCameraFAB,0);
		mCameraFAB.show(animation);
	}
	
	public void hideAlbumWallFAB(boolean animation){
		mCameraFAB.hide(animation);
	}

	/**
	 * An open menu is closed instantly and made invisible. A closed menu is hidden through the
	 * library's hideMenu.
	 */
	public void hideAllChild(boolean show) {
		if (mRoot.isOpened()) {
			mRoot.close(false);
			mRoot.setVisibility(View.INVISIBLE);
		} else {
			mRoot.hideMenu(false);
		}
	}

	/**
	 * Builds fresh RelativeLayout params each call, so the menu's parent must be a RelativeLayout.
	 * With FAB_MARGIN 40 and bottomMargin 100, the menu sits 140px above the bottom edge.
	 */
	private static void alignFABMenu(FloatingActionMenu fabMenu,
			int bottomMargin) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.bottomMargin = FAB_MARGIN + bottomMargin;
		lp.rightMargin = FAB_MARGIN;
		fabMenu.setLayoutParams(lp);
	}

	private static void alignFABButton(FloatingActionButton fabButton,
			int bottomMargin) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.bottomMargin = FAB_MARGIN + bottomMargin;
		lp.rightMargin = FAB_MARGIN;
		fabButton.setLayoutParams(lp);
	}

	
	public boolean isFABEnable() {
		// Mode 0 is a private preferences file. A missing key counts as enabled.
		return mActivity.getSharedPreferences("fab_sharepref", 0).getBoolean("fab_support_pref", true);
	}
	
	public static boolean isFABEnable(Context context) {
		return context.getSharedPreferences("fab_sharepref", 0).getBoolean("fab_support_pref", true);
	}
	
	/**
	 * Example: state 3 shows every item, state 2 shows microfilm only, state 1 shows collage only,
	 * and state 4 or 0 hides the menu. Bits above the lowest two are ignored.
	 */
	public void updateState(int state, boolean animation) {
		// bit 2: microfilm, bit 1: collage, both: all items
		if ((state & 3) == 3) {
			showPhotoWallFAB(FABanimSwitch ? animation : false);
		} else if ((state & 2) == 2) {
			showOnlyMicroFilm(FABanimSwitch ? animation : false);
		} else if ((state & 1) == 1) {
			showOnlyCollage(FABanimSwitch ? animation : false);
		} else {
			hideAllChild(false);
		}
	}
	
	/**
     * PhotoWall fragment FAB click listener
     *
     */
	public class FABClickListener implements View.OnClickListener {
		ExpressButtonView mExpressButtonView;

		public FABClickListener(ExpressButtonView ebv) {
			mExpressButtonView = ebv;
		}

		/**
		 * Buttons are told apart by reference against the controller's fields, so the listener
		 * only works on the buttons this controller looked up.
		 */
		@Override
		public void onClick(View view) {
			boolean show = true;
			// show mExpressButtonView
			// dialog type 0: not supported, 1: disabled
			if (view == mCollageFAB) {
				// Support is checked before the disabled state: an unsupported app gets type 0 and
				// a disabled one gets type 1. Either way the method returns without showing the
				// express view.
				if (!EPhotoUtils.getPhotoCollageAppInfo().isSupport) {
					new AppNotSupportDialog(mActivity, 0, "com.teltario.collage",
							mActivity.getString(R.string.photo_collage)).show();
					return;
				} else if(EPhotoUtils.isAppDisabled(mActivity, "com.teltario.collage")) {
				  new AppNotSupportDialog(mActivity, 1, "com.teltario.collage",
                          mActivity.getString(R.string.photo_collage)).show();
				  return;
				} else{
					// Function codes are 0 for microfilm, 1 for collage and 2 for ZenCircle.
					mExpressButtonView.setFunction(1);
				}
			} else if (view == mMicroFilmFAB) {
				if (!AlbumPage.isMicroFilmAvailable(mActivity)) {
					new AppNotSupportDialog(mActivity,
							0,
							"com.teltario.microfilm",
							mActivity.getString(R.string.microfilm)).show();
					return;
				} else if(EPhotoUtils.isAppDisabled(mActivity, "com.teltario.microfilm")) {
				  new AppNotSupportDialog(mActivity, 1, "com.teltario.microfilm",
				    mActivity.getString(R.string.microfilm)).show();
				  return;
				} else {
					mExpressButtonView.setFunction(0);
				}
			} else if (view == mZenCircleFAB) {
				// For ZenCircle the disabled check only chooses which dialog to show once support
				// has already failed.
				if (!EPhotoUtils.isSupportZenCircle(mActivity)) {
					if(EPhotoUtils.isAppDisabled(mActivity, "com.teltario.zencircle")) {
                      new AppNotSupportDialog(mActivity, 1, "com.teltario.zencircle",
                              mActivity.getString(R.string.zen_circle)).show();
					}else {
                      new AppNotSupportDialog(mActivity, 0, "com.teltario.zencircle",
                              mActivity.getString(R.string.zen_circle)).show();
					}
					return;
				} else {
					mExpressButtonView.setFunction(2);
				}
			}else{
				// Any other view leaves the express view untouched.
				show = false;
			}
			if(show){
				if (mExpressButtonView != null) {
					mExpressButtonView.show();
				}
			}
		}	
	}

	/**
     * AlbumWall fragment FAB click listener
     *
     */
	public class AlbumWallFABClickListener implements View.OnClickListener{
		OnAlbumWallFABClickListener mOnAlbumWallFABClickListener;

		public AlbumWallFABClickListener(OnAlbumWallFABClickListener listener) {
			mOnAlbumWallFABClickListener = listener;
		}
		@Override
		public void onClick(View view) {			
		   // Forwards every click to the callback without checking which view was clicked.
		   mOnAlbumWallFABClickListener.onAlbumWallFABClick();
		}
	}
	
	public interface OnAlbumWallFABClickListener{
		public void onAlbumWallFABClick();
	}
	
	/**
     * PhotoPage fragment FAB click listener
     *
     */
	public class PhotoPageFABClickListener implements View.OnClickListener {

		OnPhotoPageFABClickListener mOnPhotoPageFABClickListener;

		public PhotoPageFABClickListener(OnPhotoPageFABClickListener listener) {
			mOnPhotoPageFABClickListener = listener;
		}

		@Override
		public void onClick(View view) {
			// Unlike FABClickListener, supported actions go to the page callback instead of the
			// express view, and clicks on other views do nothing.
			if (view == mZenCircleFAB) {
				if (EPhotoUtils.isSupportZenCircle(mActivity)) {
					mOnPhotoPageFABClickListener.onZenCircleClick();
				} else {
					if (EPhotoUtils.isAppDisabled(mActivity,
							"com.teltario.zencircle")) {
						new AppNotSupportDialog(
								mActivity,
								1,
								"com.teltario.zencircle", mActivity
										.getString(R.string.zen_circle)).show();
					} else {
						new AppNotSupportDialog(
								mActivity,
								0,
								"com.teltario.zencircle", mActivity
										.getString(R.string.zen_circle)).show();
					}
				}
			} else if (view == mCollageFAB) {
				// Collage must be both supported and enabled before the callback fires. If it is
				// supported but disabled, the type 1 dialog is shown instead.
				if (EPhotoUtils.getPhotoCollageAppInfo().isSupport) {
					if (EPhotoUtils.isAppDisabled(mActivity,
							"com.teltario.collage")) {
						new AppNotSupportDialog(
								mActivity,
								1,
								"com.teltario.collage", mActivity
										.getString(R.string.photo_collage))
								.show();
					} else {
						mOnPhotoPageFABClickListener.onPhotoCollageClick();
					}
				} else {
					new AppNotSupportDialog(mActivity,
							0,
							"com.teltario.collage", mActivity
									.getString(R.string.photo_collage)).show();
				}
			}
		}
	}

	public interface OnPhotoPageFABClickListener {
		void onPhotoCollageClick();

		void onZenCircleClick();
	}
	

}
