/*
 * Builds and drives the bottom button bar of a photo page as a GL view whose children are all
 * ButtonView objects: two background strips plus buttons for details, edit, beauty edit, rotate,
 * favorite, comment, like, download, burst and time shift. The constructor creates every button
 * once and sends each tap or long press through a private listener to the matching method of
 * PhotoPageInterface, which the owning ActivityState must implement. update() is called per media
 * item: it hides everything, then shows and places buttons from the item's supported-operation
 * bits and its source. render() then moves buttons vertically into one row, or two rows when the
 * upper strip is visible, before drawing.
 */
package com.teltario.gallery.ui;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.teltario.gallery.R;
import com.teltario.gallery.anim.AlphaAnimation;
import com.teltario.gallery.app.ActivityState;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.data.LocalImage;
import com.teltario.gallery.data.LocalVideo;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.filtershow.filters.ArcSoft;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.gallery.util.MediaSetUtils;

public class PhotoPageButtonView extends GLView {

    /**
     * Pixel sizes read from dimension resources in the constructor and used by the margin helpers
     * and render(); BUTTON_TOP_MARGIN is set to 0.
     */
    private int BUTTON_TOP_MARGIN         ;
    private int BUTTON_WIDTH              ;
    private int BUTTON_HEIGHT             ;
    private int BUTTON_BETWEEN_MARGIN     ;
    private int BUTTON_MARGIN_LEFT        ;
    private int BUTTON_MARGIN_RIGHT       ;

    /**
     * Static, so one probe result is shared by every instance; it stays false until a probe in
     * update() succeeds, so a failed probe is run again on the next update.
     */
    static boolean mHasArcsoft            = false ;

    ButtonView mDetailBtn                         ;
    ButtonView mCommentBtn                        ;
    ButtonView mLikeBtn                           ;
    ButtonView mDownloadBtn                       ;
    ButtonView mEditBtn                           ;
    ButtonView mBeautyEditBtn                     ;
    ButtonView mCWRotateBtn                       ;
    ButtonView mFavoriteBtn                       ;
    ButtonView mBurstBtn                          ;
    ButtonView mTimeShiftBtn                      ;
    ButtonView mBackground                        ;
    ButtonView mBackgroundUp                      ;

    EPhotoActivity mActivity                      ;

    /**
     * The owning state, cast from the constructor's ActivityState; every button press ends in a
     * call on this object.
     */
    private PhotoPageInterface mPhotoFunc         ;

    /**
     * When true and the upper strip is hidden, render() leaves the lower-row buttons and
     * mBackground where they already are instead of moving them.
     */
    private boolean mIsLandscape = false          ;

    /**
     * Requires state to implement PhotoPageInterface, or the cast below throws ClassCastException.
     * Most buttons start at x = 0 and are only placed when update() computes their slots; details
     * and favorite get fixed left positions here.
     */
    public PhotoPageButtonView(EPhotoActivity activity, ActivityState state, int mHight) {
        mActivity = activity ;
        final WindowManager wm = mActivity.getWindowManager();
        final DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        BUTTON_TOP_MARGIN                       = 0 ;
        BUTTON_WIDTH                            = activity.getResources().getDimensionPixelOffset(R.dimen.asus_ep_pv_button_width                 );
        BUTTON_HEIGHT                           = activity.getResources().getDimensionPixelOffset(R.dimen.asus_ep_pv_button_width                 );
        BUTTON_BETWEEN_MARGIN                   = activity.getResources().getDimensionPixelOffset(R.dimen.asus_ep_pv_button_between_margin        );
        BUTTON_MARGIN_LEFT                      = activity.getResources().getDimensionPixelOffset(R.dimen.asus_ep_pv_button_margin_left           );
        BUTTON_MARGIN_RIGHT                     = activity.getResources().getDimensionPixelOffset(R.dimen.asus_ep_pv_button_margin_left           );

        mIsLandscape = EPhotoUtils.isLandscape() ;

        mPhotoFunc = (PhotoPageInterface) state ;

        // The upper strip is added before the buttons, so it comes first in the child order that
        // render() walks. Its width comes from getWidth() at construction and is refreshed in
        // layout().
        mBackgroundUp = new ButtonView(activity,
                activity.getResources().getColor(R.color.bottombar_background_color),
                0,
                BUTTON_TOP_MARGIN,
                getWidth(),
                BUTTON_HEIGHT) ;

        addComponent(mBackgroundUp);

        int color ;
        if (EPhotoUtils.hasPhotoViewFullScreenMode(activity)) {
            color = activity.getResources().getColor(R.color.pv_full_screen_color);
        } else {
            color = activity.getResources().getColor(R.color.bottombar_background_color);
        }

        // The lower strip uses the full-screen color when that mode is available, otherwise the
        // same bar color as the upper strip.
        mBackground = new ButtonView(activity,
                color,
                0,
                BUTTON_TOP_MARGIN,
                getWidth(),
                BUTTON_HEIGHT) ;

        addComponent(mBackground);

        int left_margin = BUTTON_MARGIN_LEFT;

        mDetailBtn = new ButtonView(activity,
                R.drawable.ic_info_normal_asus,
                R.drawable.ic_info_press_asus,
                left_margin,
                BUTTON_TOP_MARGIN,
                BUTTON_WIDTH,
                BUTTON_HEIGHT);
        mDetailBtn.setListener(mDetailListener);
        addComponent(mDetailBtn);

        mEditBtn = new ButtonView(activity,
                R.drawable.ic_edit_normal_asus,
                R.drawable.ic_edit_press_asus,
                0,
                BUTTON_TOP_MARGIN,
                BUTTON_WIDTH,
                BUTTON_HEIGHT);
        mEditBtn.setListener(mEditListener);
        addComponent(mEditBtn);

        mBeautyEditBtn = new ButtonView(activity,
                R.drawable.ic_edit_beauty_normal_asus,
                R.drawable.ic_edit_beauty_press_asus,
                0,
                BUTTON_TOP_MARGIN,
                BUTTON_WIDTH,
                BUTTON_HEIGHT);
        mBeautyEditBtn.setListener(mBeautyEditListener);
        addComponent(mBeautyEditBtn);

        mCWRotateBtn = new ButtonView(activity,
                R.drawable.ic_rotate_normal_asus,
                R.drawable.ic_rotate_press_asus,
                0,
                BUTTON_TOP_MARGIN,
                BUTTON_WIDTH,
                BUTTON_HEIGHT);
        mCWRotateBtn.setListener(mCWRotateListener);
        addComponent(mCWRotateBtn);

        // Favorite sits one slot right of the details button: BUTTON_MARGIN_LEFT + BUTTON_WIDTH +
        // BUTTON_BETWEEN_MARGIN.
        left_margin += BUTTON_WIDTH       + BUTTON_BETWEEN_MARGIN ;

        mFavoriteBtn = new ButtonView(activity,
                R.drawable.ic_favorite_normal_asus,
                R.drawable.ic_favorite_press_asus,
                left_margin,
                BUTTON_TOP_MARGIN,
                BUTTON_WIDTH,
                BUTTON_HEIGHT);
        mFavoriteBtn.setListener(mFavoriteListener);
        addComponent(mFavoriteBtn);

        mCommentBtn = new ButtonView(activity,
                R.drawable.ic_comment_normal_asus,
                R.drawable.ic_comment_press_asus,
                0,
                BUTTON_TOP_MARGIN,
                BUTTON_WIDTH,
                BUTTON_HEIGHT);
        mCommentBtn.setListener(mCommentListener);
        addComponent(mCommentBtn);

        mLikeBtn = new ButtonView(activity,
                R.drawable.ic_photo_like_normal_asus,
                R.drawable.ic_photo_like_press_asus,
                0,
                BUTTON_TOP_MARGIN,
                BUTTON_WIDTH,
                BUTTON_HEIGHT);
        mLikeBtn.setListener(mLikeListener);
        addComponent(mLikeBtn);

        mDownloadBtn = new ButtonView(activity,
                R.drawable.ic_download_normal_asus,
                R.drawable.ic_download_press_asus,
                0,
                BUTTON_TOP_MARGIN,
                BUTTON_WIDTH,
                BUTTON_HEIGHT);
        mDownloadBtn.setListener(mDownloadListener);
        addComponent(mDownloadBtn);

        mBurstBtn = new ButtonView(activity,
                R.drawable.ic_burstshots_normal_asus,
                R.drawable.ic_burstshots_press_asus,
                0,
                BUTTON_TOP_MARGIN,
                BUTTON_WIDTH,
                BUTTON_HEIGHT);
        mBurstBtn.setListener(mBurstListener);
        addComponent(mBurstBtn);

        mTimeShiftBtn = new ButtonView(activity,
                R.drawable.ic_burstshots_normal_asus,
                R.drawable.ic_burstshots_press_asus,
                0,
                BUTTON_TOP_MARGIN,
                BUTTON_WIDTH,
                BUTTON_HEIGHT);
        mTimeShiftBtn.setListener(mTimeShiftListener);
        addComponent(mTimeShiftBtn);
    }

    /**
     * Returns the x of the nth bottom-row slot counted from the right screen edge, so slot 1 is
     * rightmost. Example with widthPixels 1080, BUTTON_WIDTH 100, BUTTON_BETWEEN_MARGIN 20,
     * BUTTON_MARGIN_RIGHT 30: n = 1 gives 1080 - 130 = 950, and n = 2 gives 1080 - (200 + 20 + 30)
     * = 830, one 120-pixel step left.
     */
    private int getLeftMargin(int button_num){
        final WindowManager wm = mActivity.getWindowManager();
        final DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);

        return dm.widthPixels - (BUTTON_WIDTH*button_num + BUTTON_BETWEEN_MARGIN*(button_num-1) + BUTTON_MARGIN_RIGHT);
    }
	/**
	 * Returns the x of the nth upper-row slot counted from the left, using no screen width. With
	 * the same numbers, n = 1 gives 30 and n = 2 gives 100 + 20 + 30 = 150.
	 */
	private int getLeftMarginForUp(int button_num) {
		return BUTTON_WIDTH * (button_num - 1) + BUTTON_BETWEEN_MARGIN
				* (button_num - 1) + BUTTON_MARGIN_RIGHT;
	}

    /**
     * The strips are built before the view has a width, so each layout pass stretches them to the
     * current width.
     */
    @Override
    public void layout(int left, int top, int right, int bottom) {
        super.layout(left, top, right, bottom);
        mBackground.updateBackgroundLayout(getWidth());
        mBackgroundUp.updateBackgroundLayout(getWidth());
    }

    /**
     * Takes the full size offered by both specs as the preferred content size.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);
        int height = View.MeasureSpec.getSize(heightSpec);
        MeasureHelper.getInstance(this)
                .setPreferredContentSize(width, height)
                .measure(widthSpec, heightSpec);
    }

    /**
     * Doubles the height when shouldShowBackgrounUp says the like/comment row appears, matching
     * the two-row layout in render(). Example: BUTTON_HEIGHT 100 gives 200 for a social web item
     * with like or comment support, else 100.
     */
    public int getButtonHeight(MediaItem mediaItem) {
        int height = BUTTON_HEIGHT ;
        if (shouldShowBackgrounUp(mediaItem)) {
            height *= 2 ;
        }

        return height ;
    }

    /**
     * 0 is the visible state and 1 the hidden one, as show() and hide() use them; both methods do
     * nothing if the view is already in the target state.
     */
    public void show() {
        if (getVisibility() != 0) {
            if (getGLRoot() != null) {
                startAnimation(null);
            }
            setVisibility(0);
        }
    }

    public void hide() {
        if (getVisibility() != 1) {
            // Fades from full to zero alpha over 300 ms, but only when attached to a GL root;
            // visibility is switched right after either way.
            AlphaAnimation alphaOut = new AlphaAnimation(1, 0) ;
            alphaOut.setDuration(300);

            if (getGLRoot() != null) {
                startAnimation(alphaOut);
            }
            setVisibility(1);
        }
    }

    /**
     * setPathString null turns off edit here and rotate in the local branch. If mediaItem is null
     * every button stays hidden.
     */
    public void update(MediaItem mediaItem, String setPathString) {
        // Probes once whether the beauty-edit engine can initialize, then releases it at once;
        // only the boolean result is kept.
        if (!mHasArcsoft) {
            ArcSoft mArcsoft = new ArcSoft() ;
            mHasArcsoft = mArcsoft.InitialArcsoft() ;
            mArcsoft.UnInitialArcsoft() ;
        }
        
        // Every button and the upper strip are hidden first, so nothing shown for the previous
        // item carries over; each branch below turns on only what applies.
        mBurstBtn.setVisibility(1);
        mCWRotateBtn.setVisibility(1);
        mFavoriteBtn.setVisibility(1);
        mCommentBtn.setVisibility(1);
        mDetailBtn.setVisibility(1);
        mDownloadBtn.setVisibility(1);
        mEditBtn.setVisibility(1);
        mBeautyEditBtn.setVisibility(1);
        mLikeBtn.setVisibility(1);
        mTimeShiftBtn.setVisibility(1);
        mBackgroundUp.setVisibility(1);

        if (mediaItem != null) {
            // Capability bits are read from the item; the local names show which bit is read as
            // which capability.
            int operation = mediaItem.getSupportedOperations() ;
            boolean supportEdit = ((operation & 0x200) != 0) ;
            if (setPathString == null) {
                supportEdit = false ;
            }
            boolean supportInfo = ((operation & 0x400) != 0) ;
            boolean isWeb = MediaSetUtils.isWebSource(mediaItem.getPath()) ;
            boolean isSNS = MediaSetUtils.isSNS(mediaItem.getPath()) ;
            boolean isSupportLike = ((operation & 0x200000) != 0) ;
            boolean isSupportComment = ((operation & 0x400000) != 0) ;
            boolean isOmlet = MediaSetUtils.isOmlet(mediaItem.getPath()) ;
            boolean isPlayFrom = MediaSetUtils.isPlayFrom(mediaItem.getPath()) ;

            // Slot counters: btnNormal numbers bottom-row slots from the right, btnUpNormal
            // numbers upper-row slots from the left. Each is pre-incremented before use, so the
            // first button shown takes slot 1.
            int btnNormal = 0 ;
            int btnUpNormal = 0 ;

            // Kids mode shows only the details button, and only if the info bit is set.
            if (EPhotoActivity.isKidsMode) {
                mDetailBtn.setVisibility(supportInfo ? 0 : 1);
            } else if (isWeb) {
                // Like and comment go in the upper row with its strip. Example: when both apply,
                // like takes up-slot 1 and comment up-slot 2.
                if (isSNS && isSupportLike) {
                    mBackgroundUp.setVisibility(0);
                    mLikeBtn.setVisibility(0);
                    mLikeBtn.changeLeftMargin(getLeftMarginForUp(++btnUpNormal));
                }

                if (isSNS && isSupportComment) {
                    mBackgroundUp.setVisibility(0);
                    mCommentBtn.setVisibility(0);
                    mCommentBtn.changeLeftMargin(getLeftMarginForUp(++btnUpNormal));
                }
                // Bottom row for web items, filled from the right: edit, then beauty edit if the
                // probe succeeded, then download. Example: edit and beauty available puts edit in
                // slot 1, beauty in slot 2 and download in slot 3.
                if (supportEdit) {
                	mEditBtn.setVisibility(0);
                	mEditBtn.changeLeftMargin(getLeftMargin(++btnNormal));
                	if (mHasArcsoft) {
                		mBeautyEditBtn.setVisibility(0);
                		mBeautyEditBtn.changeLeftMargin(getLeftMargin(++btnNormal));
                	}
                }
                mDownloadBtn.setVisibility(0);
                mDownloadBtn.changeLeftMargin(getLeftMargin(++btnNormal));

                mDetailBtn.setVisibility(supportInfo ? 0 : 1);
            } else if(isOmlet){
                if(mediaItem.getContentUri() == null){
                    // Without a content URI the buttons are positioned but stay hidden
                    if (supportEdit) {
                        mEditBtn.changeLeftMargin(getLeftMargin(++btnNormal));
                    if (mHasArcsoft) {
                        mBeautyEditBtn.changeLeftMargin(getLeftMargin(++btnNormal));
                    }
                    }
                    mDownloadBtn.changeLeftMargin(getLeftMargin(++btnNormal));
                }else{
                    if (supportEdit) {
                        mEditBtn.setVisibility(0);
                        mEditBtn.changeLeftMargin(getLeftMargin(++btnNormal));
                        if (mHasArcsoft) {
                            mBeautyEditBtn.setVisibility(0);
                            mBeautyEditBtn.changeLeftMargin(getLeftMargin(++btnNormal));
                        }
                    }
                    mDownloadBtn.setVisibility(0);
                    mDownloadBtn.changeLeftMargin(getLeftMargin(++btnNormal));
                }
                mDetailBtn.setVisibility(supportInfo ? 0 : 1);
            } else if (isPlayFrom) {
                mDownloadBtn.setVisibility(0);
                mDownloadBtn.changeLeftMargin(getLeftMargin(++btnNormal));

                mDetailBtn.setVisibility(supportInfo ? 0 : 1);
            } else {
                // Local and other items: favorite and rotate come from their own bits, and rotate
                // also needs a set path.
                boolean supportFavorite = ((operation & 0x800000) != 0) ;
                boolean supportRotate = ((operation & 2) != 0) ;
                if (setPathString == null) {
                    supportRotate = false ;
                }
                boolean supportBurst = false ;
                boolean supportTimeShift = false ;
                // For a LocalImage, burst is shown unless isInBurstFolder() returns -1; only then
                // is time shift checked, shown unless isInTimeMachineFolder() returns -1. So at
                // most one of the two appears, and items that are neither LocalImage nor
                // LocalVideo get neither.
                if (mediaItem instanceof LocalImage) {
                    supportBurst = true ;
                    supportTimeShift = false ;
                    if (((LocalImage) mediaItem).isInBurstFolder() == -1) {
                        supportBurst = false ;
                        if (((LocalImage) mediaItem).isInTimeMachineFolder() == -1) {
                            supportTimeShift = false ;
                        } else {
                            supportTimeShift = true ;
                        }
                    }

                } else if (mediaItem instanceof LocalVideo) {
                    supportBurst = false ;
                    supportTimeShift = false ;
                }

                // Slot order from the right is edit, beauty edit, rotate, burst, time shift; any
                // that are absent leave no gap. Details and favorite keep their fixed left
                // positions.
                if (supportEdit) {
                    mEditBtn.setVisibility(0);
                    mEditBtn.changeLeftMargin(getLeftMargin(++btnNormal));
                    if (mHasArcsoft) {
                        mBeautyEditBtn.setVisibility(0);
                        mBeautyEditBtn.changeLeftMargin(getLeftMargin(++btnNormal));
                    }
                }
                if (supportRotate) {
                    mCWRotateBtn.setVisibility(0);
                    mCWRotateBtn.changeLeftMargin(getLeftMargin(++btnNormal));
                }
                if (supportBurst) {
                    mBurstBtn.setVisibility(0);
                    mBurstBtn.changeLeftMargin(getLeftMargin(++btnNormal));
                }
                if (supportTimeShift) {
                    mTimeShiftBtn.setVisibility(0);
                    mTimeShiftBtn.changeLeftMargin(getLeftMargin(++btnNormal));
                }
                mDetailBtn.setVisibility(supportInfo ? 0 : 1);
                // The favorite icon pair is swapped to match whether the item is already in
                // favorites.
                if (supportFavorite) {
                    mFavoriteBtn.setVisibility(0);
                    if (mediaItem.isInFavorites()) {
                        mFavoriteBtn.changeButtonNormal(R.drawable.ic_midasset_favorite_asus);
                        mFavoriteBtn.changeButtonDown(R.drawable.ic_midasset_favorite_press_asus);
                    } else {
                        mFavoriteBtn.changeButtonNormal(R.drawable.ic_favorite_normal_asus);
                        mFavoriteBtn.changeButtonDown(R.drawable.ic_favorite_press_asus);
                    }
                }
            }
        }
    }

    /**
     * Claims every touch that reaches this method, so events not taken by a child button stop at
     * the bar.
     */
    @Override
    protected boolean onTouch(MotionEvent event) {
        return true ;
    }

    /**
     * Only the normal image changes; the pressed image stays the one set in the constructor.
     */
    public void isPhotoLike(boolean isLike) {
        mLikeBtn.changeButtonNormal(isLike ? R.drawable.ic_photo_like_press_asus
                                           : R.drawable.ic_photo_like_normal_asus) ;
        mLikeBtn.invalidate() ;
        invalidate() ;
    }

    /**
     * Runs each frame and sets each child's vertical bounds while keeping its horizontal bounds.
     * Every child must be a ButtonView or the cast fails. With the upper strip visible, it stays
     * in the top band with like and comment, and mBackground and the other buttons move down one
     * BUTTON_HEIGHT into the lower band. Example with BUTTON_HEIGHT 100: buttons sit at y 97..197
     * instead of -3..97.
     */
    @Override
    protected void render(GLCanvas canvas) {
        boolean showBU = false;
        if (mBackgroundUp.getVisibility() == 0) {       
            showBU = true;
        }
        for (int i = 0; i < getComponentCount(); i++) {
            ButtonView button = (ButtonView) getComponent(i) ;
            if (button == mBackgroundUp) {
                button.layout(button.bounds().left, BUTTON_TOP_MARGIN - 7,
                        button.bounds().right, BUTTON_TOP_MARGIN - 7 + BUTTON_HEIGHT);
            } else if (button == mLikeBtn ||
                    button == mCommentBtn ) {
                button.layout(button.bounds().left, BUTTON_TOP_MARGIN - 3,
                        button.bounds().right, BUTTON_TOP_MARGIN + BUTTON_HEIGHT - 3);
            } else if (button == mBackground) {
                if (showBU) {
                    button.layout(button.bounds().left, BUTTON_TOP_MARGIN - 7 
                            + BUTTON_HEIGHT, button.bounds().right, 
                            BUTTON_TOP_MARGIN + BUTTON_HEIGHT*2);
                } else if (!mIsLandscape) {
                    button.layout(button.bounds().left, BUTTON_TOP_MARGIN - 7,
                            button.bounds().right, BUTTON_TOP_MARGIN + BUTTON_HEIGHT);
                }
            } else {
                if (showBU) {
                    button.layout(button.bounds().left, BUTTON_TOP_MARGIN - 3 
                            + BUTTON_HEIGHT,button.bounds().right, 
                            BUTTON_TOP_MARGIN + BUTTON_HEIGHT*2 - 3);
                } else if (!mIsLandscape) {
                    button.layout(button.bounds().left, BUTTON_TOP_MARGIN - 3,
                            button.bounds().right, BUTTON_TOP_MARGIN + BUTTON_HEIGHT - 3);
                }
            }
        }
        super.render(canvas);
    }

    /**
     * Callbacks the owning state supplies, one per button; each is called from the matching
     * listener below on the thread that delivers the button's events.
     */
    public interface PhotoPageInterface {
        public void _onDetailClick();
        public void _onEditClick();
        public void _onBeautyEditClick();
        public void _onCWRotateClick();
        public void _onBurstClick();
        public void _onFavoriteClick();
        public void _onCommentClick();
        public void _onLikeClick();
        public void _onDownloadClick();
        public void _onTimeShiftClick();
    }

    /**
     * Each listener handles both a single tap and a long press with the same action, so a long
     * press works as a click.
     */
    private ButtonView.Listener mDetailListener = new ButtonView.SimpleListener() {

        @Override
        public void onSingleTapUp() {
            onDetailClick() ;
        }

        @Override
        public void onLongPress() {
            onDetailClick() ;
        }

    };

    private void onDetailClick() {
        mPhotoFunc._onDetailClick() ;
    }

    private ButtonView.Listener mEditListener = new ButtonView.SimpleListener() {

        @Override
        public void onSingleTapUp() {
            onEditClick() ;
        }

        @Override
        public void onLongPress() {
            onEditClick() ;
        }

    };

    /**
     * Public, unlike the other click methods, so code outside this class can start an edit the
     * same way the button does.
     */
    public void onEditClick() {
        mPhotoFunc._onEditClick() ;
    }

    private ButtonView.Listener mBeautyEditListener = new ButtonView.SimpleListener() {

		@Override
		public void onSingleTapUp() {
            onBeautyEditClick();
		}

		@Override
		public void onLongPress() {
            onBeautyEditClick();
		}

	};

	private void onBeautyEditClick() {
		mPhotoFunc._onBeautyEditClick();
	}

    private ButtonView.Listener mCWRotateListener = new ButtonView.SimpleListener() {

        @Override
        public void onSingleTapUp() {
            onCWRotateClick() ;
        }

        @Override
        public void onLongPress() {
            onCWRotateClick() ;
        }

    };

    private void onCWRotateClick() {
        mPhotoFunc._onCWRotateClick() ;
    }

    private ButtonView.Listener mFavoriteListener = new ButtonView.SimpleListener() {

        @Override
        public void onSingleTapUp() {
            onFavoriteClick() ;
        }

        @Override
        public void onLongPress() {
            onFavoriteClick() ;
        }

    };

    private void onFavoriteClick() {
        mPhotoFunc._onFavoriteClick() ;
    }

    private ButtonView.Listener mCommentListener = new ButtonView.SimpleListener() {

        @Override
        public void onSingleTapUp() {
            onCommentClick() ;
        }

        @Override
        public void onLongPress() {
            onCommentClick() ;
        }

    };

    private void onCommentClick() {
        mPhotoFunc._onCommentClick() ;
    }

    private ButtonView.Listener mLikeListener = new ButtonView.SimpleListener() {

        @Override
        public void onSingleTapUp() {
            onLikeClick() ;
        }

        @Override
        public void onLongPress() {
            onLikeClick() ;
        }

    };

    private void onLikeClick() {
        mPhotoFunc._onLikeClick() ;
    }

    private ButtonView.Listener mDownloadListener = new ButtonView.SimpleListener() {

        @Override
        public void onSingleTapUp() {
            onDownloadClick() ;
        }

        @Override
        public void onLongPress() {
            onDownloadClick() ;
        }

    };

    private void onDownloadClick() {
        mPhotoFunc._onDownloadClick() ;
    }

    private ButtonView.Listener mBurstListener = new ButtonView.SimpleListener() {

        @Override
        public void onSingleTapUp() {
            onBurstClick() ;
        }

        @Override
        public void onLongPress() {
            onBurstClick() ;
        }

    };

    private void onBurstClick() {
        mPhotoFunc._onBurstClick() ;
    }

    private ButtonView.Listener mTimeShiftListener = new ButtonView.SimpleListener() {

        @Override
        public void onSingleTapUp() {
            onTimeShiftClick() ;
        }

        @Override
        public void onLongPress() {
            onTimeShiftClick() ;
        }

    };

    private void onTimeShiftClick() {
        mPhotoFunc._onTimeShiftClick() ;
    }

    /**
     * Disabling also swaps in the unavailable image. Enabling only sets the flag and leaves the
     * current image, which isPhotoLike() can set.
     */
    public void setLikeBtnClickable(boolean isClickable) {
        mLikeBtn.setEnable(isClickable);
        if(!isClickable)
        {
            mLikeBtn.changeButtonNormal(R.drawable.ic_photo_like_unable_asus);
            mLikeBtn.invalidate() ;
        }
    }

	/**
	 * Showing like also shows the upper strip. Hiding like hides the strip only when comment is
	 * hidden too, so a visible comment button keeps its strip.
	 */
	public void setLikeBtnVisible(boolean show) {
		if (show) {
			mLikeBtn.setVisibility(0);
			mBackgroundUp.setVisibility(0);
		} else {
			mLikeBtn.setVisibility(1);
			if (mCommentBtn.getVisibility() == 1) {
				mBackgroundUp.setVisibility(1);
			}
		}
	}

    /**
     * Changes take effect in the next render() pass; update() does not read this field.
     */
    public void setIsLandscape(boolean isLandscape) {
        mIsLandscape  = isLandscape ;
    }

    /**
     * Unlike the like button, the image here follows the flag both ways: normal when enabled,
     * unavailable when disabled.
     */
    public void setCommentBtnClickable(boolean isClickable){
        mCommentBtn.setEnable(isClickable);
        mCommentBtn.changeButtonNormal(isClickable ? R.drawable.ic_comment_normal_asus
                : R.drawable.ic_cmt_unable_asus);
        mCommentBtn.invalidate() ;
    }

    public boolean getCommentBtnClickable(){
        return mCommentBtn.isEnable();
    }

    /**
     * Same pattern as the comment button: the flag and the normal image change together, then the
     * button is redrawn.
     */
    public void setDownloadBtnClickable(boolean isClickable){
        mDownloadBtn.setEnable(isClickable);
        mDownloadBtn.changeButtonNormal(isClickable ? R.drawable.ic_download_normal_asus
                                                    : R.drawable.ic_download_unable_asus);
        mDownloadBtn.invalidate() ;
    }

    public boolean getDownloadBtnClickable()
    {
        return mDownloadBtn.isEnable() ;
    }

    /**
     * Uses the same rule as the upper-row part of update(): a web item from a social source, not
     * in kids mode, with the like or comment bit set. It does not look at the strip's current
     * visibility, so later calls to setLikeBtnVisible are not reflected here.
     */
    private boolean shouldShowBackgrounUp(MediaItem mediaItem) {
        boolean isShow = false ;
        if (mediaItem != null) {
            int operation = mediaItem.getSupportedOperations() ;
            boolean isWeb = MediaSetUtils.isWebSource(mediaItem.getPath()) ;
            boolean isSNS = MediaSetUtils.isSNS(mediaItem.getPath()) ;
            boolean isSupportLike = ((operation & 0x200000) != 0) ;
            boolean isSupportComment = ((operation & 0x400000) != 0) ;

            if (isWeb && isSNS && !EPhotoActivity.isKidsMode && (isSupportLike || isSupportComment)) {
                isShow = true ;
            }
        }

        return isShow ;
    }
}
