/*
 * Extends the pinchable slot grid for an Omlet chats album with two modes chosen by mDataSortType.
 * Outside sort type 26, CoverHandler places a ChatsOwnerView strip beside or below the cover, and
 * that strip is drawn and hit-tested ahead of the slots. Under 26 the cover is hidden and the
 * nested PinchableLayout stacks per-sender blocks, each topped by a label row that renderItem
 * draws. invalidate rebuilds the head buttons in mHeadButtonSparseArray when the album reports its
 * sender starts dirty, and the same flag discards the layout's cached row tables. A shared-photos
 * click scrolls to a sender, first requesting sort 26 if needed.
 */
package com.teltario.gallery.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.common.BitmapUtils;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.face.FaceUtils;
import com.teltario.gallery.glrenderer.BitmapTexture;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.glrenderer.ResourceTexture;
import com.teltario.gallery.glrenderer.StringTexture;
import com.teltario.gallery.omlet.OmletChatsAlbum;
import com.teltario.gallery.omlet.OmletIdentitiesThumbnailHolder;
import com.teltario.gallery.omlet.OmletItem;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;

import java.util.ArrayList;

public class PinchableSlotViewForOmlet extends PinchableSlotView {
    /**
     * Set by an ACTION_DOWN that lands on the owner strip while the strip is not scrolling
     * horizontally. Until the next ACTION_DOWN clears it, events falling outside the strip are
     * swallowed, so the grid does not scroll under a gesture that began on the strip.
     */
    private boolean                     mDontLetSlotViewScroll      = false;
    /**
     * Created only when an album is passed to the constructor, and every use checks it for null.
     */
    private ChatsOwnerView              mChatsOwnerView;
    private OmletChatsAlbum             mOmletChatsAlbum;
    private ResourceTexture             mDefaultHeadIcon;

    /**
     * When true, renderItem uses the white text paints and fills the label row with a colour; when
     * false it uses the black paints.
     */
    private boolean                     mDark                       = false;
    private TextPaint                   mContactPublishNumPaint;
    private TextPaint                   mContactNamePaint;
    private TextPaint                   mContactPublishNumPaintDark;
    private TextPaint                   mContactNamePaintDark;
    /**
     * Keyed by sender id. senderStartIndexIsDirty stores one button under every id that shares a
     * linking token id, so several keys can map to the same view.
     */
    private SparseArray<OmletHeadButtonView> mHeadButtonSparseArray      = new SparseArray<OmletHeadButtonView>();
    private Handler                     mHandler;
    /**
     * Cleared by render whenever the sort type is not 26, and set by renderItem once a label row
     * is about to be drawn.
     */
    private boolean                     mHeadButtonShowing          = false;
    /**
     * Identity to scroll to once the sort by sender takes effect; -1 means nothing is pending. The
     * shared-photos click sets it and invalidate consumes it.
     */
    private int                         mMoveToIdentityIdAfterSortBySender = -1;
    /**
     * Sort type seen at the end of the previous invalidate, which lets invalidate detect a switch
     * into or out of 26. Starting at 21 makes the first invalidate under 26 count as a switch.
     */
    private int                         mPrevDataSortType           = 21;
    private SortCallback                mSortCallback;
    /**
     * Slot indexes for which renderItem draws a label row. mRenderLabelStarts keeps a copy of the
     * sender start list this was built from and is compared on each call to detect a change.
     */
    private ArrayList<Integer>          mRenderLabelSparseIntArray;
    private ArrayList<Integer>          mRenderLabelStarts;
    private OmletHeadButtonView.SharedPhotosOnClickCallback mSharedPhotosOnClickCallback;

    /**
     * Asked to re-sort the album; the shared-photos click calls it with 26.
     */
    public interface SortCallback {
        void sortBy(int type);
    }

    /**
     * The owner view's layout flag is true in non-dual landscape or when the screen category
     * resource is 0. Name paints are two units larger than count paints and fake-bold; the dark
     * pair draws in white and the other pair in black.
     */
    public PinchableSlotViewForOmlet(AbstractEPhotoActivity activity,
            Spec spec,
            boolean showCover, OmletChatsAlbum omletChatsAlbum) {
        super(activity, spec, showCover, false);

        // With a null album there is no owner view or click callback, and mOmletChatsAlbum stays
        // null. The sort-26 paths dereference mOmletChatsAlbum, so they require an album.
        if (omletChatsAlbum != null) {
            if ((EPhotoUtils.isLandscape() && !EPhotoUtils.isDualMode(mActivity))
                    || mActivity.getAndroidContext().getResources().getInteger(R.integer.config_screen_category_int) == 0) {
                mChatsOwnerView = new ChatsOwnerView(activity, omletChatsAlbum, true);
            } else {
                mChatsOwnerView = new ChatsOwnerView(activity, omletChatsAlbum, false);
            }
            mSharedPhotosOnClickCallback = new OmletHeadButtonView.SharedPhotosOnClickCallback() {

                // If the album is not yet sorted by sender, this asks for sort 26 and records the
                // identity, so invalidate can scroll once the new layout is in place. The identity
                // is recorded even when no sort callback is set. If the album is already sorted,
                // it scrolls at once.
                @Override
                public void onSharedPhotosClick(int identityId) {
                    // sort type 26 groups the photos by sender
                    if (mDataSortType != 26) {
                        if (mSortCallback != null) {
                            mSortCallback.sortBy(26);
                        }
                        mMoveToIdentityIdAfterSortBySender = identityId;

                    } else {
                        scrollToIdentity(identityId);
                    }

                }

            };
            mChatsOwnerView.setSharedPhotosOnClickCallback(mSharedPhotosOnClickCallback);

            mOmletChatsAlbum = omletChatsAlbum;
        }

        mContactPublishNumPaint = ChatsOwnerView.getDefaultPaint(activity.getResources()
                .getDimension(R.dimen.contact_text_size), Color.BLACK,
                activity.getAndroidContext());
        mContactNamePaint = ChatsOwnerView.getDefaultPaint(activity.getResources().getDimension(
                R.dimen.contact_text_size) + 2, Color.BLACK, activity.getAndroidContext());
        mContactNamePaint.setFakeBoldText(true);

        mContactPublishNumPaintDark = ChatsOwnerView.getDefaultPaint(activity.getResources()
                .getDimension(R.dimen.contact_text_size), Color.WHITE,
                activity.getAndroidContext());
        mContactNamePaintDark = ChatsOwnerView.getDefaultPaint(activity.getResources().getDimension(
                R.dimen.contact_text_size) + 2, Color.WHITE, activity.getAndroidContext());
        mContactNamePaintDark.setFakeBoldText(true);

        mDefaultHeadIcon = new ResourceTexture(activity, R.drawable.omlet_defalt_head_icon);
        mHandler = new Handler();
    }

    /**
     * Looks up the slot index for an identity through the album and scrolls so that slot's top
     * sits one head-icon height below the view top, which keeps the label row visible. For
     * example, a slot top of 900 and an icon height of 120 give scroll 780. A negative index
     * scrolls nothing, and without a thumbnail holder the offset is 0.
     */
    private void scrollToIdentity(int identityId) {
        int index = mOmletChatsAlbum.linkingTokenIdToItemListIndex(identityId);
        if (index >= 0) {
            Rect rect = mLayout.getSlotRect(index, mTempRect);
            int heightOfHead = 0;
            OmletIdentitiesThumbnailHolder holder = OmletIdentitiesThumbnailHolder.getInstance();
            if (holder != null) {
                Bitmap defalt = holder.getDefaultHeadIconWithBackground();
                heightOfHead = defalt.getHeight();
            }
            setScrollPosition(rect.top - heightOfHead);
            // Calls the base invalidate so the override, which calls this method while handling a
            // pending identity, is not re-entered.
            super.invalidate();
        }
    }

    /**
     * Recycles each button but leaves its entries in the map. renderItem reloads a texture for any
     * button that reports isRecycled.
     */
    private void clearHeadButtonSparseArray() {
        if (mHeadButtonSparseArray != null) {
            for (int i = 0; i < mHeadButtonSparseArray.size(); i++) {
                int value = mHeadButtonSparseArray.keyAt(i);
                OmletHeadButtonView headButton = mHeadButtonSparseArray.get(value);
                if (headButton != null)
                    headButton.recycle();
            }
        }

    }

    /**
     * Mode 1 turns dark rendering on and mode 2 turns it off; any other mode leaves mDark
     * unchanged. The owner view, when present, receives the same value.
     */
    @Override
    public void onSelectionModeChange(int mode) {
        super.onSelectionModeChange(mode);
        if (mode == 1) {
            mDark = true;
            if (mChatsOwnerView != null)
                mChatsOwnerView.setDark(mDark);
        } else if (mode == 2) {
            mDark = false;
            if (mChatsOwnerView != null)
                mChatsOwnerView.setDark(mDark);
        }
    }

    /**
     * Outside sort 26 the owner strip is drawn before the base render. It is shifted by the layout
     * padding and given the negative scroll position, so it moves with the content.
     */
    @Override
    protected void render(GLCanvas canvas) {
        if (mDataSortType != 26) {
            if (mHeadButtonShowing)
                mHeadButtonShowing = false;
            if (mChatsOwnerView != null) {
                canvas.save(3);
                canvas.translate(mLayout.mHorizontalPadding,
                        mLayout.mVerticalPadding);
                mChatsOwnerView.render(canvas, -mScroller.getPosition());
                canvas.restore();
            }
        }
        super.render(canvas);
    }

    /**
     * Outside sort 26 the owner strip sees the event first. Under 26 an ACTION_DOWN is hit-tested
     * against the visible head buttons and, if none takes it, handed to onTouch. Every other case
     * goes to the base dispatch, with any earlier result ORed in.
     */
    @Override
    protected boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDontLetSlotViewScroll = false;
        }
        boolean result = false;
        if (mChatsOwnerView != null && mDataSortType != 26) {
            // The strip is attached to the GL root lazily, on the first event it could receive.
            if (mChatsOwnerView.getGLRoot() == null) {
                mChatsOwnerView.attachToRoot(getGLRoot());
            }
            // The touch point is shifted by the view's scroll so it can be compared with the
            // strip's position.
            float eventX = event.getX() + mScrollX;
            float eventY = event.getY() + mScrollY;

            // The strip's bounds are widened by 50 px on every side, so touches just outside it
            // still reach it.
            if (eventX > mChatsOwnerView.getX() - 50 &&
                    eventX < mChatsOwnerView.getX() + mChatsOwnerView.getWidth() + 50 &&
                    eventY > mChatsOwnerView.getY() - 50 &&
                    eventY < mChatsOwnerView.getY() + mChatsOwnerView.getHeight() + 50) {
                // Moves the event into the strip's local coordinates for its dispatch. The
                // matching offset below restores it, so the base dispatch and any later caller see
                // the original location.
                event.offsetLocation(-mChatsOwnerView.getX() + mScrollX,
                        -mChatsOwnerView.getY() + mScrollY);
                result = mChatsOwnerView.dispatchTouchEvent(event);

                event.offsetLocation(mChatsOwnerView.getX() - mScrollX,
                        mChatsOwnerView.getY() - mScrollY);

                // While the strip scrolls horizontally, the event falls through to the base
                // dispatch as well. Otherwise it is consumed here, and a consumed ACTION_DOWN also
                // arms mDontLetSlotViewScroll.
                if (!mChatsOwnerView.getScrollingHorizontally()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mDontLetSlotViewScroll = true;
                    }
                    return true;
                }
            } else if (mDontLetSlotViewScroll) {
                return true;
            }

        }
        // Only ACTION_DOWN is hit-tested against head buttons; under 26 every other action takes
        // the base dispatch below.
        if (!result && mDataSortType == 26
                && event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Senders spanned by the visible range. Using mVisibleEnd + 1 also covers a sender
            // that starts right after the range, since its label sits above its first slot. With
            // starts [0, 5, 12] and visible slots 3 through 9, the loop covers senders 0 and 1.
            int firstVisiableSenderIdx = getSenderIndexFromSlotIndex(mLayout.mVisibleStart);
            int lastVisiableSenderIdx = getSenderIndexFromSlotIndex(mLayout.mVisibleEnd + 1);
            Integer[] INDICATES = mOmletChatsAlbum.getEachSenderStartIndexArray();
            int startIndex;
            for (int i = firstVisiableSenderIdx; i <= lastVisiableSenderIdx; i++) {
                startIndex = INDICATES[i];
                // Reads the sender's first item only to get its sender id, which is the key of its
                // head button.
                ArrayList<MediaItem> list = mOmletChatsAlbum.getMediaItem(startIndex, 1, 26);
                if (list != null && list.size() > 0) {
                    GLView hitGLView = mHeadButtonSparseArray
                            .get((int) ((OmletItem) list.get(0)).getSenderId());
                    if (hitGLView != null && hitGLView.getVisibility() == 0) {
                        // A button that consumes the down becomes mMotionTarget, and the event
                        // stops here.
                        boolean consume = dispatchTouchEvent(event, x, y, hitGLView, true);
                        if (consume) {
                            mMotionTarget = hitGLView;
                            return true;
                        }

                    }
                }
            }
            // No head button took the down, so it goes to onTouch rather than to the base
            // dispatch.
            return onTouch(event);
        } else {
            result |= super.dispatchTouchEvent(event);
        }
        return result;
    }

    /**
     * After the base release, the head buttons are recycled and the owner strip is paused; the map
     * keeps its entries.
     */
    @Override
    public void freeResources() {
        super.freeResources();
        clearHeadButtonSparseArray();
        if (mChatsOwnerView != null)
            mChatsOwnerView.pause();
    }

    public void setSortCallback(SortCallback sortCallback) {
        this.mSortCallback = sortCallback;
    }

    /**
     * Binary search in the ascending sender start array for the last start not greater than
     * slotIndex, which is the sender that owns the slot. With starts [0, 5, 12, 20], slot 13
     * visits mid 2, then 3, then 2 again and returns 2. Slot 5 hits set[1] exactly and returns 1,
     * and slot 25 stops at the last index, 3. A single start returns 0, and a null or empty array
     * returns -1.
     */
    private int getSenderIndexFromSlotIndex(int slotIndex) {
        int right = -1;
        int mid = 0;
        Integer[] set = mOmletChatsAlbum.getEachSenderStartIndexArray();
        if (set != null && set.length > 0) {
            right = set.length - 1;
            mid = set.length / 2;
            if (set.length > 1) {
                int left = 0;
                while (true) {
                    if (slotIndex > set[mid]) {
                        if (mid == right) {
                            break;
                        }
                        left = mid;
                        // Rounds up so mid always moves past left and the search cannot stall.
                        mid = (mid + right + 1) / 2;
                    } else if (slotIndex >= set[mid]) {
                        break;
                    } else {
                        right = mid - 1;
                        // Stopping when mid meets left returns left, which is either 0 or an index
                        // already found to start below slotIndex.
                        mid = (mid + left) / 2;
                        if (mid == left) {
                            break;
                        }
                    }
                }
            }
        } else {
            return -1;
        }
        return mid;
    }

    /**
     * Lays out the cover, description and info bounds, plus the owner strip when present, for four
     * cases: landscape outside dual mode and otherwise, each split by whether the screen category
     * is 0. Each bound's width is a fraction of the width, and the cover height follows a 16:9
     * ratio. Under sort 26 the handler reports height 0 and draws nothing.
     */
    protected class CoverHandler extends PinchableSlotView.CoverHandler {

        @Override
        public void initWidth(int startX, int startY, int width) {
            mNeedPaddingBottom = true;
            mStartX = startX;
            mStartY = startY;
            mWidth = width;

            mIsPhoneLayout = mActivity.getAndroidContext().getResources()
                    .getInteger(R.integer.config_screen_category_int) == 0;

            // Each width is the bound's percentage over totalPercentage times mWidth. The totals
            // differ per case, so 24 over 40 in the last case means 60%.
            int coverPrecentage = 0;
            int infoPrecentage = 0;
            int describePrecentage = 0;
            int totalPercentage = 100;

            if (EPhotoUtils.isLandscape()
                    && !EPhotoUtils.isDualMode(mActivity)) {
                // Landscape with screen category 0, for example width 1920. The cover height is
                // 0.34 × 1920 × 9 / 16, or 367 after truncation, and the cover is 652 wide.
                // Without the strip, description and info take the left 66% and the cover the
                // right 34%. With the strip, the cover moves left and the strip is centred
                // vertically across the description's width.
                if (mIsPhoneLayout) {
                    coverPrecentage = 34;
                    describePrecentage = 66;
                    totalPercentage = 100;

                    int coverHeight = (int) ((float) coverPrecentage / totalPercentage * mWidth * 9.0F / 16.0F);
                    if (mChatsOwnerView == null) {
                        mDescriptionBound = new Rect(
                                0,
                                0,
                                (int) (mWidth * ((float) describePrecentage / totalPercentage)),
                                1);
                        mInfoBound = new Rect(
                                mDescriptionBound.left,
                                (int) (coverHeight * 0.5f),
                                mDescriptionBound.right,
                                coverHeight);

                        mCoverBound = new Rect(
                                mInfoBound.right,
                                0,
                                mInfoBound.right
                                        + (int) (mWidth * ((float) coverPrecentage / totalPercentage)),
                                coverHeight);
                    } else {
                        mCoverBound = new Rect(
                                0,
                                0,
                                (int) (mWidth * ((float) coverPrecentage / totalPercentage)),
                                coverHeight);
                        mDescriptionBound = new Rect(
                                mCoverBound.right,
                                0,
                                mCoverBound.right
                                        + (int) (mWidth * ((float) describePrecentage / totalPercentage)),
                                1);
                        mInfoBound = new Rect(
                                mDescriptionBound.left,
                                (int) (coverHeight * 0.5f),
                                mDescriptionBound.right,
                                0);

                        // Dividing (coverHeight minus the strip height) by 2 centres the strip
                        // vertically beside the cover.
                        mChatsOwnerView.init(mDescriptionBound.left,
                                (coverHeight - mChatsOwnerView.getHeight()) / 2,
                                mDescriptionBound.right - mDescriptionBound.left,
                                mChatsOwnerView.getHeight());

                        mChatsOwnerView.setStartPadding(mLayout.mHorizontalPadding);
                        mChatsOwnerView.setEndPadding(0);
                    }
                    mHeight = coverHeight;
                } else {
                    // Landscape on other screen categories, split 25/22/53. Width 2560, for
                    // example, gives a cover 640 wide and 360 tall. With the strip, it spans both
                    // the description and info columns (75% of the width) and is switched to
                    // horizontal scrolling.
                    coverPrecentage = 25;
                    infoPrecentage = 22;
                    describePrecentage = 53;
                    totalPercentage = 100;

                    int coverHeight = (int) ((float) coverPrecentage / totalPercentage * mWidth * 9.0F / 16.0F);

                    if (mChatsOwnerView == null) {
                        mDescriptionBound = new Rect(
                                0,
                                0,
                                (int) (mWidth * ((float) describePrecentage / totalPercentage)),
                                1);
                        mInfoBound = new Rect(
                                mDescriptionBound.right,
                                0,
                                mDescriptionBound.right
                                        + (int) (mWidth * ((float) infoPrecentage / totalPercentage)),
                                coverHeight);
                        mCoverBound = new Rect(
                                mInfoBound.right,
                                0,
                                mInfoBound.right
                                        + (int) (mWidth * ((float) coverPrecentage / totalPercentage)),
                                coverHeight);
                    } else {
                        mCoverBound = new Rect(
                                0,
                                0,
                                (int) (mWidth * ((float) coverPrecentage / totalPercentage)),
                                coverHeight);
                        mDescriptionBound = new Rect(
                                mCoverBound.right,
                                0,
                                mCoverBound.right
                                        + (int) (mWidth * ((float) describePrecentage / totalPercentage)),
                                1);
                        mInfoBound = new Rect(
                                mDescriptionBound.right,
                                0,
                                mDescriptionBound.right
                                        + (int) (mWidth * ((float) infoPrecentage / totalPercentage)),
                                0);

                        if (!mChatsOwnerView.getScrollingHorizontally()) {
                            mChatsOwnerView.setScrollingHorizontally(true);
                        }
                        mChatsOwnerView.init(mDescriptionBound.left,
                                (coverHeight - mChatsOwnerView.getHeight()) / 2,
                                mInfoBound.right - mDescriptionBound.left,
                                mChatsOwnerView.getHeight());
                        mChatsOwnerView.setStartPadding(mLayout.mHorizontalPadding);
                        mChatsOwnerView.setEndPadding(0);
                    }
                    mHeight = coverHeight;
                }
            } else {
                // Portrait with screen category 0. Every percentage equals the total, so each
                // bound is full width and the cover is width × 9 / 16 tall, for example 607 for
                // width 1080. A 1 px description row follows the cover. Without the strip, an info
                // band 35% of the cover height (212) follows, giving a height of 607 + 1 + 212 =
                // 820. With the strip, the strip takes the place of that band and its height is
                // added instead.
                if (mIsPhoneLayout) {
                    coverPrecentage = 10;
                    infoPrecentage = 10;
                    describePrecentage = 10;
                    totalPercentage = 10;
                    int coverHeight = (int) ((float) coverPrecentage / totalPercentage * mWidth * 9.0F / 16.0F);

                    mCoverBound = new Rect(
                            0,
                            0,
                            (int) (mWidth * ((float) coverPrecentage / totalPercentage)),
                            coverHeight);
                    mDescriptionBound = new Rect(
                            0,
                            mCoverBound.bottom,
                            (int) (mWidth * ((float) describePrecentage / totalPercentage)),
                            mCoverBound.bottom + 1);

                    if (mChatsOwnerView == null) {
                        mInfoBound = new Rect(
                                0,
                                mDescriptionBound.bottom,
                                (int) (mWidth * ((float) infoPrecentage / totalPercentage)),
                                mDescriptionBound.bottom + (int) (coverHeight * 0.35f));

                        mHeight = mInfoBound.bottom - mCoverBound.top;
                    } else {
                        mInfoBound = new Rect(
                                0,
                                mDescriptionBound.bottom,
                                (int) (mWidth * ((float) describePrecentage / totalPercentage)),
                                mDescriptionBound.bottom);

                        mChatsOwnerView.init(0, mInfoBound.bottom, width,
                                mChatsOwnerView.getHeight());
                        mChatsOwnerView.setStartPadding(0);
                        mChatsOwnerView.setEndPadding(0);

                        mHeight = mInfoBound.bottom + mChatsOwnerView.getHeight() - mCoverBound.top;
                    }

                } else {
                    // Portrait on other screen categories, over a total of 40. Info takes 40% of
                    // the width and the cover 60%, for example 640 and 960 for width 1600, with
                    // cover height 0.6 × 1600 × 9 / 16 = 540. With the strip, it fills the info
                    // area at cover height with horizontal scrolling turned off, and the handler
                    // is exactly coverHeight tall. Without it, a 1 px description row below makes
                    // the height 541.
                    coverPrecentage = 24;
                    infoPrecentage = 16;
                    describePrecentage = 40;
                    totalPercentage = 40;
                    int coverHeight = (int) ((float) coverPrecentage / totalPercentage * mWidth * 9.0F / 16.0F);
                    if (mChatsOwnerView == null) {
                        mInfoBound = new Rect(
                                0,
                                0,
                                (int) (mWidth * ((float) infoPrecentage / totalPercentage)),
                                coverHeight);
                        mCoverBound = new Rect(
                                mInfoBound.right,
                                0,
                                mInfoBound.right
                                        + (int) (mWidth * ((float) coverPrecentage / totalPercentage)),
                                coverHeight);
                        mDescriptionBound = new Rect(
                                0,
                                mInfoBound.bottom,
                                (int) (mWidth * ((float) describePrecentage / totalPercentage)),
                                mInfoBound.bottom + 1);

                        mHeight = mDescriptionBound.bottom - mCoverBound.top;
                    } else {
                        mInfoBound = new Rect(
                                0,
                                0,
                                (int) (mWidth * ((float) infoPrecentage / totalPercentage)),
                                0);
                        mCoverBound = new Rect(
                                mInfoBound.right,
                                0,
                                mInfoBound.right
                                        + (int) (mWidth * ((float) coverPrecentage / totalPercentage)),
                                coverHeight);
                        mDescriptionBound = new Rect(
                                0,
                                0,
                                (int) (mWidth * ((float) describePrecentage / totalPercentage)),
                                1);

                        if (mChatsOwnerView.getScrollingHorizontally()) {
                            mChatsOwnerView.setScrollingHorizontally(false);
                        }
                        mChatsOwnerView.init(0, 0, mInfoBound.right, coverHeight);
                        mChatsOwnerView.setStartPadding(0);
                        mChatsOwnerView.setEndPadding(0);

                        mHeight = coverHeight - mCoverBound.top;
                    }
                }
            }

            updateInfoAndmDescription();
        }

        /**
         * Crops the loaded thumbnail to a 16:9 frame, swapped to 9:16 for rotations of 90 or 270,
         * and centres the crop on a detected face when there is one. It then installs the result
         * as the cover texture and posts updateInfoAndmDescription to the UI thread. A null or
         * recycled input or crop result leaves the current content unchanged.
         */
        @Override
        public void onLoadingDone(Bitmap bitmap) {

            if (null == bitmap || bitmap.isRecycled()) {
                return;
            }

            Point p = FaceUtils.detectFace(bitmap);
            int rot = mItem.getRotation();
            Bitmap croppedBitmap;
            // A face point with either coordinate equal to 0 is treated as no face found, and a
            // plain rotated crop is used instead.
            if (p.x == 0 || p.y == 0) {
                Matrix m = new Matrix();
                m.setRotate(rot);
                Rect r = new Rect();
                if (rot == 90 || rot == 270) {
                    r.set(0, 0, 9, 16);
                } else
                    r.set(0, 0, 16, 9);
                croppedBitmap = BitmapUtils.cropBitmap(r, bitmap, m, true);

            } else {
                Matrix m = new Matrix();
                m.setRotate(rot);
                Rect r = new Rect();
                if (rot == 90 || rot == 270) {
                    r.set(0, 0, 9, 16);
                } else
                    r.set(0, 0, 16, 9);
                croppedBitmap = BitmapUtils.cropBitmapWithFace(r, bitmap, m, p, true);
            }

            if (croppedBitmap != null && !croppedBitmap.isRecycled()) {
                mBitmapTexture = new BitmapTexture(croppedBitmap);
                mContent = mBitmapTexture;
            }
            else {
                return;
            }
            Runnable invalidate = new Runnable() {
                @Override
                public void run() {
                    updateInfoAndmDescription();
                }
            };
            mActivity.runOnUiThread(invalidate);
        }

        /**
         * Returns zero when the cover is hidden or the sort is 26, which drops the cover band from
         * every layout offset that adds this height. Otherwise it returns mHeight plus
         * mPaddingBottom, since initWidth always sets mNeedPaddingBottom; for example, 367 + 24 =
         * 391.
         */
        @Override
        public int getHeight() {
            int observeHeight = 0;
            if (mShowCover && mDataSortType != 26) {
                observeHeight = !mNeedPaddingBottom ? mHeight : mHeight + mPaddingBottom;
            }
            return observeHeight;
        }

        /**
         * Video items are decoded on the activity's video thread pool and everything else on the
         * general pool; the listener receives the requested thumbnail.
         */
        @Override
        protected Future<Bitmap> getBitmapFuture(FutureListener<Bitmap> listener) {
            // media type 4 is video
            return (MediaObject.MEDIA_TYPE_VIDEO == mItem.getMediaType() ? mActivity.getVideoThreadPool()
                    : mActivity.getThreadPool()).submit(mItem.requestImage(MediaItem.TYPE_THUMBNAIL), listener);
        }

        protected CoverHandler() {
            super();
        }

        /**
         * Draws the cover only outside sort 26, translated to its start and moved up by the scroll
         * position, with drawContent run under LOCK. Returns drawContent's result, or false when
         * drawing is skipped.
         */
        @Override
        public boolean render(GLCanvas canvas) {
            boolean canvasSaved = false;
            if (mDataSortType != 26) {
                canvas.save(3);
                canvas.translate(mStartX,
                        -mScroller.getPosition() + mStartY);

                synchronized (LOCK) {
                    canvasSaved = drawContent(canvas);
                }

                canvas.restore();
            }
            return canvasSaved;
        }
    }

    @Override
    protected CoverHandler getCoverHandler() {
        return new CoverHandler();
    }

    /**
     * Positions the canvas at the slot, through the paper transform when it is active, and applies
     * any running animation. Under sort 26 it then draws the sender label row when this slot needs
     * one. Finally it renders the slot and returns the renderer's request flags.
     */
    @Override
    protected int renderItem(GLCanvas canvas, int index,
            int pass, boolean paperActive) {
        canvas.save(3);
        Rect r = mLayout.getSlotRect(index, mTempRect);
        if (paperActive) {
            canvas.multiplyMatrix(mPaper.getTransform(r, mScrollX), 0);
        } else {
            canvas.translate(r.left, r.top, 0);
        }
        if (mAnimation != null && mAnimation.isActive()) {
            mAnimation.apply(canvas, index, r);
        }

        if (mDataSortType == 26) {
            ArrayList<Integer> indexSet = mOmletChatsAlbum.getEachSenderStartIndexArrayList();
            if (indexSet != null) {

                // Holds each sender start i and, when i > 0, also i - 1. This way a sender's label
                // is also drawn when only the previous sender's last slot is rendered. The list is
                // rebuilt whenever the sender starts change.
                if (mRenderLabelSparseIntArray == null
                        || !indexSet.equals(mRenderLabelStarts)) {
                    mRenderLabelStarts = new ArrayList<Integer>(indexSet);
                    if (mRenderLabelSparseIntArray != null)
                        mRenderLabelSparseIntArray.clear();
                    else
                        mRenderLabelSparseIntArray = new ArrayList<Integer>();
                    for (int i : indexSet) {
                        if (i > 0)
                            mRenderLabelSparseIntArray.add(i - 1);
                        mRenderLabelSparseIntArray.add(i);
                    }

                }

                // Drawing a label needs the thumbnail holder; without the holder nothing is drawn
                // here.
                if (mRenderLabelSparseIntArray.contains(index)
                        && mHeadButtonSparseArray != null) {
                    OmletIdentitiesThumbnailHolder identitiesThumbnail = OmletIdentitiesThumbnailHolder
                            .getInstance();
                    if (identitiesThumbnail != null) {
                        mHeadButtonShowing = true;
                        // Label entries come as a single [start] for the first sender and [start -
                        // 1, start] pairs after it, so (indexOf + 1) / 2 recovers the sender.
                        // Starts [0, 5, 12] give [0, 4, 5, 11, 12], and slot 11, at position 3,
                        // maps to sender 2. The mapping relies on the first start being 0, which
                        // adds only one entry.
                        int senderIndex = mRenderLabelSparseIntArray.indexOf(index);
                        senderIndex = (senderIndex + 1) / 2;
                        int senderFirstIndex = indexSet.get(senderIndex);
                        ArrayList<MediaItem> mediaItemList = mOmletChatsAlbum.getMediaItem(
                                senderFirstIndex, 1, 26);
                        // The sender's first item supplies the sender id used as the button key.
                        OmletItem item = (OmletItem) mediaItemList.get(0);

                        int senderId = (int) item.getSenderId();
                        OmletHeadButtonView headButtonView = mHeadButtonSparseArray.get(senderId);
                        Rect headButtonR = null;
                        if (headButtonView != null) {
                            // A recycled button, or one still showing the default head icon, gets
                            // a fresh non-opaque texture from the sender's thumbnail when that
                            // thumbnail is available.
                            if(headButtonView.isRecycled() || headButtonView.useSameTexture(mDefaultHeadIcon)){
                                Bitmap bitmap = identitiesThumbnail
                                        .getThumbnailWithBackground(senderId);
                                if (bitmap != null) {
                                    BitmapTexture headTexture = new BitmapTexture(bitmap);
                                    headTexture.setOpaque(false);
                                    headButtonView.setTexture(headTexture);
                                }
                            }
                            // The label is always placed above the sender's first slot. When
                            // rendering the slot before it, that first slot's rect is computed;
                            // when rendering the first slot itself, its own rect r is used.
                            if (senderFirstIndex > index) {
                                headButtonR = new Rect();
                                headButtonR = mLayout.getSlotRect(senderFirstIndex, headButtonR);
                            } else if (senderFirstIndex == index) {
                                headButtonR = r;
                            }
                            // Lays out the button in view coordinates for touch hit-testing,
                            // directly above the first slot and left-aligned with it.
                            headButtonView
                                    .layout(
                                            -mScrollX + headButtonR.left,
                                            -mScrollY + headButtonR.top
                                                    - headButtonView.getHeight(),
                                            -mScrollX + headButtonR.left
                                                    + headButtonView.getWidth(),
                                            -mScrollY + headButtonR.top);

                            // The drawing offsets subtract r because the canvas is already
                            // translated to the current slot.
                            headButtonView.drawTexture(canvas,
                                    headButtonR.left - r.left,
                                    headButtonR.top - r.top
                                            - headButtonView.getHeight());

                            // The photo count is the gap to the next sender's start, or to the
                            // slot count for the last sender. For example, starts [0, 5, 12] with
                            // 20 slots give counts of 5, 7 and 8.
                            int photoCount = senderIndex == indexSet.size() - 1 ? mLayout.mSlotCount
                                    - senderFirstIndex : indexSet.get(senderIndex + 1)
                                    - senderFirstIndex;
                            headButtonView.mAlbumPhotoCount = photoCount;
                            StringTexture contactCountTextTexture = StringTexture.newInstance(
                                    " (" + photoCount + ")",
                                    mDark ? mContactPublishNumPaintDark
                                            : mContactPublishNumPaint);
                            // This is the width left for the name after the button, the count text
                            // and the margin; the name is ellipsized at the end to fit it.
                            int distance = (getWidth() - headButtonView.getWidth()
                                    - contactCountTextTexture.getWidth()
                                    - mActivity.getResources()
                                            .getDimensionPixelSize(R.dimen.contactname_2_contactcount_margin));
                            CharSequence contactName = TextUtils.ellipsize(identitiesThumbnail
                                    .getName(senderId),
                                    mDark ? mContactNamePaintDark : mContactNamePaint, distance,
                                    TextUtils.TruncateAt.END);
                            StringTexture contactNameTextTexture = StringTexture.newInstance(
                                    contactName.toString(), mDark ? mContactNamePaintDark
                                            : mContactNamePaint);
                            // The name is drawn right of the button and the count right of the
                            // name, each centred vertically in the label row. For a 120-high
                            // button and 40-high text, the text top sits (120 + 40) / 2 = 80 above
                            // the slot, so its middle is 60 above, the row's centre.
                            contactNameTextTexture.draw(canvas, headButtonR.left - r.left
                                    + headButtonView.getWidth(),
                                    headButtonR.top - r.top
                                            - (headButtonView.getHeight() +
                                            contactNameTextTexture.getHeight()) / 2);
                            contactCountTextTexture.draw(
                                    canvas,
                                    headButtonR.left - r.left + headButtonView.getWidth()
                                            + contactNameTextTexture.getWidth(),
                                    headButtonR.top - r.top
                                            - (headButtonView.getHeight() +
                                            contactCountTextTexture.getHeight()) / 2);

                            // In dark mode, the label row is filled with a colour across the full
                            // view width after the button and texts are drawn.
                            if (mDark) {
                                canvas.fillRect(
                                        headButtonR.left - r.left,
                                        headButtonR.top - r.top
                                                - headButtonView.getHeight(),
                                        getWidth(),
                                        headButtonView.getHeight(),
                                        mActivity.getResources().getColor(
                                                R.color.slot_view_current_slot_gradient_top));

                            }

                        }
                    }
                }
            }
        }
        int renderRequestFlags = mRenderer.renderSlot(
                canvas, index, pass, r.right - r.left, r.bottom - r.top);

        canvas.restore();
        return renderRequestFlags;
    }

    /**
     * Walks each sender start and creates a head button for any sender without one. The button is
     * registered under every identity sharing that sender's linking token id, or under the sender
     * id alone when no thumbnail holder exists. If the album's item count no longer matches the
     * fetched list, the starts and items are fetched again and the walk restarts. It ends by
     * dropping the layout's cached row and length tables.
     */
    private void senderStartIndexIsDirty() {
        Integer[] indexSet = mOmletChatsAlbum.getEachSenderStartIndexArray();
        ArrayList<MediaItem> eachItems = mOmletChatsAlbum.getMediaItem(0,
                mOmletChatsAlbum.getMediaItemCount(), 26);

        OmletIdentitiesThumbnailHolder identitiesThumbnail = OmletIdentitiesThumbnailHolder
                .getInstance();
        for (int i = 0; i < indexSet.length; i++) {
            // A start beyond the fetched list is skipped unless the album's count has changed, in
            // which case the data is fetched again.
            if (indexSet[i] < eachItems.size()) {
                OmletItem item = (OmletItem) eachItems.get(indexSet[i]);
                int senderId = (int) item.getSenderId();
                int ret = mHeadButtonSparseArray.indexOfKey(senderId);
                if (ret < 0) {
                    OmletHeadButtonView headButton = new OmletHeadButtonView(mActivity, null,
                            senderId, mHandler);
                    if (identitiesThumbnail != null) {
                        ArrayList<Integer> identities = identitiesThumbnail
                                .getIdsWithSameLinkingTokenId(identitiesThumbnail
                                        .getLinkingTokenId(senderId));
                        for (int id : identities) {
                            mHeadButtonSparseArray.put(id, headButton);
                        }
                    } else {
                        mHeadButtonSparseArray.put(senderId, headButton);
                    }
                    headButton.mSharedPhotosOnClickCallback = mSharedPhotosOnClickCallback;
                } else if (mOmletChatsAlbum.getMediaItemCount() != eachItems.size()) {
                    indexSet = mOmletChatsAlbum.getEachSenderStartIndexArray();
                    eachItems = mOmletChatsAlbum.getMediaItem(0,
                            mOmletChatsAlbum.getMediaItemCount(), 26);
                    // Set to -1 so the loop's increment restarts the walk at 0 on the refreshed
                    // data.
                    i = -1;
                }
            } else if (mOmletChatsAlbum.getMediaItemCount() != eachItems.size()) {
                indexSet = mOmletChatsAlbum.getEachSenderStartIndexArray();
                eachItems = mOmletChatsAlbum.getMediaItem(0,
                        mOmletChatsAlbum.getMediaItemCount(), 26);
                i = -1;
            }
        }
        ((PinchableLayout) mLayout).senderStartIndexIsDirty();
    }

    /**
     * Under sort 26 it rebuilds head buttons when the map is empty or the album's sender starts
     * are dirty. It then either performs the pending scroll, which invalidates by itself, or, on
     * the first pass after switching to 26, recomputes the visible range before invalidating. On
     * switching away from 26, the scroll is clamped to the new limit and the range is recomputed.
     * The current sort type is recorded last in every case.
     */
    @Override
    public void invalidate() {

        if (mDataSortType == 26) {
            if (mHeadButtonSparseArray.size() == 0 ||
                    mOmletChatsAlbum.isSenderStartIndexDirty()) {
                senderStartIndexIsDirty();
            }
            if (mMoveToIdentityIdAfterSortBySender >= 0) {
                scrollToIdentity(mMoveToIdentityIdAfterSortBySender);
                mMoveToIdentityIdAfterSortBySender = -1;
            } else {
                if (mPrevDataSortType != 26) {
                    ((PinchableLayout) mLayout).updateVisibleSlotRange();
                }
                super.invalidate();
            }
        } else if (mPrevDataSortType == 26) {
            // The scroll position from the sender layout can lie past the end of the normal
            // layout, so it is pulled back to the limit.
            int maxScroll = mLayout.getScrollLimit();
            if (mScroller.getPosition() > maxScroll) {
                setScrollPosition(maxScroll);
            }
            ((PinchableLayout) mLayout).updateVisibleSlotRange();
            super.invalidate();
        } else {
            super.invalidate();
        }
        mPrevDataSortType = mDataSortType;
    }

    @Override
    protected PinchableLayout getPinchableLayout() {
        return new PinchableLayout(this);
    }

    /**
     * Layout geometry for sort 26. Each sender's slots start a new row below that sender's own
     * label row of senderLabelHeight. Positions, hit tests, the visible range and the scroll limit
     * all derive from per-sender cumulative row counts. Outside 26, or with no sender starts, the
     * methods defer to the base layout.
     */
    public class PinchableLayout extends PinchableSlotView.PinchableLayout {

        /**
         * Indexed [orientation][resolution][level]; each leaf holds, per sender, the total rows
         * used by that sender and all senders before it. A null leaf is computed on demand.
         */
        private int[][][][]     mSenderAccumulatedRows      = new int[2][3][6][];
        /**
         * Read once from the thumbnail holder at construction, and 0 if no holder exists at that
         * point.
         */
        private int             senderLabelHeight           = 0;

        /**
         * Content length for each of the six levels, cached per orientation and resolution and
         * reset together with the row table.
         */
        protected int[][][]     mContentLengthTabForSortBySender = new int[2][3][];

        public PinchableLayout(SlotView slotView) {
            super(slotView);
            senderLabelHeight = 0;
            OmletIdentitiesThumbnailHolder identitiesThumbnail = OmletIdentitiesThumbnailHolder
                    .getInstance();
            if (identitiesThumbnail != null) {
                senderLabelHeight = identitiesThumbnail.getRoundBitmapWithBackgroundsHeight();
            }
        }

        /**
         * The slot centre is interpolated between the current level and the next (pinch state 1)
         * or previous (state 2) by mPinchProgress. For example, progress 0.25 with x 100 at the
         * current level and 180 at the next gives 120. The rect is a square of mCurrentHalfSize
         * around that centre.
         */
        @Override
        public Rect getSlotRect(int paddingX,
                int paddingY, int index,
                Rect rect) {
            int l, t;
            int ilevel;
            int weight;

            if (mPinchState == 1) {
                ilevel = mLevel + 1;
                weight = (int) (mPinchProgress * (getSlotX(paddingX, ilevel, index) - getSlotX(
                        paddingX, mLevel, index)) + getSlotX(paddingX, mLevel, index));
                l = weight;
                weight = (int) (mPinchProgress * (getSlotY(paddingY, ilevel, index) - getSlotY(
                        paddingY, mLevel, index)) + getSlotY(paddingY, mLevel, index));
                t = weight;
            } else if (mPinchState == 2) {
                ilevel = mLevel - 1;
                weight = (int) (-mPinchProgress
                        * (getSlotX(paddingX, mLevel, index) - getSlotX(paddingX, ilevel, index)) + getSlotX(
                        paddingX, mLevel, index));
                l = weight;
                weight = (int) (-mPinchProgress
                        * (getSlotY(paddingY, mLevel, index) - getSlotY(paddingY, ilevel, index)) + getSlotY(
                        paddingY, mLevel, index));
                t = weight;
            } else {
                l = getSlotX(paddingX, mLevel, index);
                t = getSlotY(paddingY, mLevel, index);
            }

            // Outside scaling and sort 26, the last slot of each row extends to the right edge
            // minus padding. Under 26 rows restart for each sender, so no slot is stretched.
            if (mIsScaling || (index + 1) % mUnitCountTab[mOrientation][mResolution][mLevel] != 0 || mDataSortType == 26) {
                rect.set(l - mCurrentHalfSize,
                        t - mCurrentHalfSize,
                        l + mCurrentHalfSize,
                        t + mCurrentHalfSize);
            } else
                rect.set(l - mCurrentHalfSize,
                        t - mCurrentHalfSize,
                        mWidth - mHorizontalPadding,
                        t + mCurrentHalfSize);

            return rect;
        }

        /**
         * Columns count from the sender's first slot, so each sender starts at column 0. With 4
         * slots per row and a sender starting at 5, slot 11 is in column 6 % 4 = 2. Its x is the
         * padding plus two slot-and-gap widths plus half a slot, which is the slot centre.
         */
        @Override
        public int getSlotX(int paddingX, int ilevel, int index) {
            if (mDataSortType == 26) {
                Integer[] INDICATES = mOmletChatsAlbum.getEachSenderStartIndexArray();
                int column;
                if (INDICATES != null && INDICATES.length > 0) {
                    int senderIndex = getSenderIndexFromSlotIndex(index);
                    if (senderIndex >= 0) {
                        int rightFirstIndex = INDICATES[senderIndex];
                        column = (index - rightFirstIndex)
                                % mUnitCountTab[mOrientation][mResolution][ilevel];
                        return paddingX + column
                                * (mSlotSizeTab[ilevel] + mSlotGapTab[mOrientation][mResolution][ilevel])
                                + mSlotSizeTab[ilevel] / 2;
                    }
                }
            }
            return super.getSlotX(paddingX, ilevel, index);
        }

        /**
         * The row is the rows of all earlier senders plus the row within this sender. The y adds
         * one label height per sender up to and including this one, plus the cover height. With
         * starts [0, 5, 12], 20 slots and 4 per row, the cumulative rows are [2, 4, 6], so slot 11
         * falls in row 2 + 6 / 4 = 3, below two labels.
         */
        @Override
        public int getSlotY(int paddingY, int ilevel, int index) {
            if (mDataSortType == 26) {
                Integer[] INDICATES = mOmletChatsAlbum.getEachSenderStartIndexArray();
                if (INDICATES != null && INDICATES.length > 0) {
                    int senderIndex = getSenderIndexFromSlotIndex(index);
                    if (senderIndex >= 0) {
                        int row = 0;
                        if (senderIndex > 0) {
                            int[] accumulateR = getSenderAccumulatedRows(ilevel);
                            row = accumulateR[senderIndex - 1];

                        }
                        row += (index - INDICATES[senderIndex])
                                / mUnitCountTab[mOrientation][mResolution][ilevel];
                        return paddingY + (senderIndex + 1) * senderLabelHeight
                                + row
                                * (mSlotSizeTab[ilevel] + mSlotGapTab[mOrientation][mResolution][ilevel])
                                + mSlotSizeTab[ilevel] / 2 + mCoverHandler.getHeight();
                    }
                }
            }
            return super.getSlotY(paddingY, ilevel, index);
        }

        /**
         * Binary search for the first sender whose block bottom exceeds y, with y measured from
         * below the cover. A block bottom is the label heights through that sender plus its
         * cumulative rows. With labels of 50, rows of 100 and cumulative rows [2, 4, 6], the
         * bottoms are 250, 500 and 750, so y 300 gives sender 1 and y 800 gives the last sender,
         * 2. A negative y returns -1, a single start returns 0, and an empty array returns -1.
         */
        private int getSenderIndexByAbsolutePosition(int absolutePositionY) {
            if (absolutePositionY < 0) {
                return -1;
            }
            int right = -1;
            Integer[] set = mOmletChatsAlbum.getEachSenderStartIndexArray();
            if (set != null && set.length > 1) {
                right = set.length - 1;
                int mid = set.length / 2;
                int left = 0;
                int headAndColumn = mSlotSizeTab[mLevel]
                        + mSlotGapTab[mOrientation][mResolution][mLevel];
                int maxRow, minRow;
                int[] accumulateR = getSenderAccumulatedRows(mLevel);
                while (true) {
                    maxRow = senderLabelHeight * (mid + 1) + headAndColumn
                            * accumulateR[mid];
                    if (absolutePositionY >= maxRow) {
                        if (mid == right) {
                            break;
                        }
                        left = mid + 1;
                        mid = (left + right) / 2;
                    } else {
                        minRow = senderLabelHeight * (mid + 1) + headAndColumn
                                * accumulateR[mid];
                        if (absolutePositionY >= minRow) {
                            return mid;
                        }
                        right = mid;
                        if (mid == left) {
                            break;
                        }
                        mid = (left + right) / 2;
                    }

                }
            } else if(set.length > 0){
                return 0;
            }
            return right;
        }

        /**
         * Removes the labels through this sender and the rows of earlier senders from y, then
         * returns the first slot of the row that remains. For sender 1 with cumulative rows [2, 4,
         * 6], labels of 50 and rows of 100, y 300 leaves 0 and gives slot 5. A y inside the
         * sender's label row, or a missing sender, gives -1.
         */
        private int getSlotIndexBySenderAndAbsolutePositionY(int senderIndex, int absolutePositionY) {

            if (absolutePositionY < 0 || senderIndex < 0) {
                return -1;
            }
            int accumulateRow = 0;
            if (senderIndex > 0) {
                accumulateRow = getSenderAccumulatedRows(mLevel)[senderIndex - 1];
            }
            int scrollToSenderPositionY = (mSlotSizeTab[mLevel] + mSlotGapTab[mOrientation][mResolution][mLevel])
                    * accumulateRow;

            int absolutePositionWithSlot = absolutePositionY
                    - (senderIndex + 1) * senderLabelHeight - scrollToSenderPositionY;
            if (absolutePositionWithSlot < 0) {
                return -1;
            }
            Integer[] indexSet = mOmletChatsAlbum.getEachSenderStartIndexArray();
            if (indexSet == null || indexSet.length <= senderIndex)
                return -1;
            int rightFirstSlotIndex = indexSet[senderIndex];
            int accumulatedSlotIndex = (absolutePositionWithSlot / (mSlotSizeTab[mLevel] + mSlotGapTab[mOrientation][mResolution][mLevel]))
                    * mUnitCountTab[mOrientation][mResolution][mLevel];
            return rightFirstSlotIndex + accumulatedSlotIndex;
        }

        /**
         * Adds the column under x to the row's first slot. The column is not bounded here;
         * getSlotIndexByPosition rejects results at or past the next sender's start.
         */
        private int getSlotIndexBySenderAndAbsolutePosition(int senderIndex,
                int absolutePositionX, int absolutePositionY) {
            int slotIndex = getSlotIndexBySenderAndAbsolutePositionY(senderIndex, absolutePositionY);
            if (slotIndex >= 0) {
                slotIndex += (int) Math.floor((double) absolutePositionX
                        / (mSlotSizeTab[mLevel] + mSlotGapTab[mOrientation][mResolution][mLevel]));
            }
            return slotIndex;
        }

        /**
         * Converts a view point to a content position below the padding and cover, then finds the
         * sender and slot there. It returns -1 when the point is on a label row or the result runs
         * into the next sender's block or past the last slot.
         */
        @Override
        public int getSlotIndexByPosition(float x, float y) {
            if (mDataSortType == 26) {
                Integer[] INDICATES = mOmletChatsAlbum.getEachSenderStartIndexArray();
                if (INDICATES != null
                        && INDICATES.length > 0) {
                    int absolutePositionX = Math.round(x);
                    int absolutePositionY = Math.round(y)
                            + mScrollPosition;
                    absolutePositionX = absolutePositionX - mHorizontalPadding;
                    absolutePositionY = absolutePositionY - mVerticalPadding
                            - mCoverHandler.getHeight();

                    int senderIndex = getSenderIndexByAbsolutePosition(absolutePositionY);

                    int slotIndex = getSlotIndexBySenderAndAbsolutePosition(senderIndex,
                            absolutePositionX, absolutePositionY);
                    if (senderIndex < INDICATES.length - 1) {
                        if (slotIndex >= INDICATES[senderIndex + 1]) {
                            return -1;
                        }
                        return slotIndex;
                    } else {
                        if (slotIndex >= mSlotCount) {
                            return -1;
                        }
                        return slotIndex;
                    }
                }
            }
            return super.getSlotIndexByPosition(x, y);
        }

        /**
         * Under sort 26 and not scaling, the range starts at the first slot of the row at the top
         * edge, or at the sender's first slot when the top edge falls on a label row. It spans
         * mMaxVisibleSize slots, capped at the slot count. While scaling, the range is left
         * unchanged. The index is shown only when enabled and the start has changed.
         */
        @Override
        protected void updateVisibleSlotRange() {
            if (mDataSortType == 26) {
                Integer[] INDICATES = mOmletChatsAlbum.getEachSenderStartIndexArray();
                if (INDICATES != null
                        && INDICATES.length > 0){
                    if (!mIsScaling) {
                        int position = Math.max(0, mScrollPosition - mVerticalPadding
                                - mCoverHandler.getHeight());
                        int tmp = mSlotSizeTab[mLevel]
                                + mSlotGapTab[mOrientation][mResolution][mLevel];
                        int senderIndex = getSenderIndexByAbsolutePosition(position);
                        int start = getSlotIndexBySenderAndAbsolutePositionY(senderIndex, position);
                        if(start < 0){
                            start = INDICATES[senderIndex];
                        }
                        int end = Math.min(mSlotCount, mMaxVisibleSize
                                + start);
                        setVisibleRange(start, end);
                        if (mShouldShowIndex) {
                            if (mPreviousStart != start) {
                                showIndex(start);
                            }
                        }
                    }
                } else {
                    super.updateVisibleSlotRange();
                }
            } else {
                super.updateVisibleSlotRange();
            }

        }

        /**
         * Fresh empty tables make the next row or length lookup rebuild from the current sender
         * starts.
         */
        public void senderStartIndexIsDirty() {
            mSenderAccumulatedRows = (int[][][][]) null;
            mSenderAccumulatedRows = new int[2][3][6][];
            mContentLengthTabForSortBySender = (int[][][]) null;
            mContentLengthTabForSortBySender = new int[2][3][];
        }

        /**
         * Under sort 26, the content length for each level is total rows times slot-plus-gap, plus
         * the cover height, twice the vertical padding and one label height per sender. The limit
         * is that length minus the view height, never below 0. For example, 6 rows of 100, padding
         * 20, no cover and three 50-high labels give 790, so a 700-high view scrolls 90. While
         * scaling, the level-5 length plus another two paddings is used.
         */
        @Override
        public int getScrollLimit() {
            int pinchedPosition = 0;
            if (mDataSortType == 26) {
                if(mOmletChatsAlbum.isSenderStartIndexDirty()){
                    senderStartIndexIsDirty();
                }
                int contentLength[];
                // Uses the layout instance's monitor, which getSenderAccumulatedRows is also
                // synchronized on.
                synchronized (this) {
                    contentLength = mContentLengthTabForSortBySender[mOrientation][mResolution];
                    if (contentLength == null) {
                        contentLength = new int[6];

                        Integer[] INDICATES = mOmletChatsAlbum.getEachSenderStartIndexArray();
                        if (INDICATES != null
                                && INDICATES.length > 0) {
                            for (int i = 0; i < 6; i++) {
                                int[] accumulateRows = getSenderAccumulatedRows(i);
                                contentLength[i] = accumulateRows[accumulateRows.length - 1]
                                        * (mSlotSizeTab[i] + mSlotGapTab[mOrientation][mResolution][i])
                                        + mCoverHandler.getHeight() + mVerticalPadding * 2;
                                OmletIdentitiesThumbnailHolder holder = OmletIdentitiesThumbnailHolder
                                        .getInstance();
                                if (holder != null) {
                                    contentLength[i] += INDICATES.length * holder.getRoundBitmapWithBackgroundsHeight();
                                }
                            }
                        }
                        mContentLengthTabForSortBySender[mOrientation][mResolution] = contentLength;
                    }
                }
                if (mIsScaling) {
                    pinchedPosition = mVerticalPadding * 2 + contentLength[5] - mHeight;
                } else {
                    pinchedPosition = contentLength[mLevel] - mHeight;
                }
                return pinchedPosition > 0 ? pinchedPosition : 0;
            } else {
                return super.getScrollLimit();
            }
        }

        /**
         * On a miss it fills the tables for all six levels of the current orientation and
         * resolution at once, using ceiling division per sender; the last entry is the total row
         * count. For example, starts [0, 5, 12], 20 slots and 4 per row give [2, 4, 6]. Returns
         * null when the album has no sender starts.
         */
        private synchronized int[] getSenderAccumulatedRows(int level) {
            if(mOmletChatsAlbum.isSenderStartIndexDirty()){
                senderStartIndexIsDirty();
            }
            int[] accumulatedRows = mSenderAccumulatedRows[mOrientation][mResolution][level];
            if (accumulatedRows == null) {
                Integer[] indicates = mOmletChatsAlbum.getEachSenderStartIndexArray();
                if (indicates != null && indicates.length > 0) {
                    for (int i = 0; i < 6; i++) {
                        int unitCount = mUnitCountTab[mOrientation][mResolution][i];
                        int n = 0;
                        accumulatedRows = new int[indicates.length];
                        int j;
                        for (j = 1; j < indicates.length; j++) {
                            int row = (int) Math
                                    .ceil((double) (indicates[j] - indicates[j - 1]) / unitCount);
                            n += row;
                            accumulatedRows[j - 1] = n;
                        }
                        int row = (int) Math
                                .ceil((double) (mSlotCount - indicates[indicates.length - 1])
                                        / unitCount);
                        n += row;
                        accumulatedRows[j - 1] = n;
                        mSenderAccumulatedRows[mOrientation][mResolution][i] = accumulatedRows;
                    }
                    accumulatedRows = mSenderAccumulatedRows[mOrientation][mResolution][level];
                }
            }
            return accumulatedRows;
        }

        /**
         * Picks the slot to keep steady during a pinch: slot 0 near the top, the last slot when
         * its top is within the view height, and otherwise the slot under the centre.
         */
        @Override
        protected int getPinchCenterIdx(float centerX, float centerY) {
            // get the center item index
            int idx = getSlotIndexByPosition(centerX, centerY);
            if (mScrollPosition < getSlotHeight()) {
                // adjust scroll position of top item
                idx = 0;
            } else if (idx != -1) {
                if (mSlotCount > 0) {
                    // adjust scroll position of bottom item
                    Rect r = getSlotRect(mSlotCount - 1);
                    if (r.top - mScrollPosition < mHeight) {
                        idx = mSlotCount - 1;
                    }
                }
            } else if (mSlotCount > 0) {
                // The centre lies between slots, for instance on a label row. The pick then falls
                // to the first slot of the sender after the one at that position, or to the last
                // slot when there is no such sender.
                int absolurePosition = Math.round(centerY) + mScrollPosition;
                int senderIndex = getSenderIndexByAbsolutePosition(absolurePosition) + 1;
                Integer[] INDICATES = mOmletChatsAlbum.getEachSenderStartIndexArray();
                if (INDICATES != null) {
                    if (INDICATES.length > senderIndex)
                        idx = INDICATES[senderIndex];
                    else
                        idx = mSlotCount - 1;
                } else {
                    idx = 0;
                }
            } else {
                idx = 0;
            }
            return idx;
        }

    }

}
