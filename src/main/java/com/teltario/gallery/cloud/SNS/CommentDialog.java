/*
 * Shows a slide-up comment panel for one social-network media item inside a host RelativeLayout.
 * setData reads the owner, like state and comments from the social content provider into a
 * CommentData snapshot, then posts message 0 to mHandler, whose refreshList fills the header and
 * hands a cloned copy to the list adapter on the UI thread. The panel's position is its bottom
 * margin, which runs from -MaxHeight (hidden) to 0 (fully up). touchListener drags that margin and
 * on release picks toTopAnimation or hideDialog; the isScroll flag hands upward drags to the
 * ListView until scrollListener sees the list resting at the top. The send button acts as a close
 * button while isSendAsBack is true; focusing or typing in the text box switches it to post mode
 * and leaves full-screen. User actions leave through PostListener, so setListener must be called
 * before a hide, send or like can happen.
 */
package com.teltario.gallery.cloud.SNS;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.teltario.gallery.GoogleAnalytics.AsusTracker;
import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.common.Utils;
import com.teltario.provider.SocialNetworkContract;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements the edit text's BackListener so the back key, while the text box has focus, lands in
 * onBackPressed.
 */
public class CommentDialog implements CommentEditText.BackListener {
    private RelativeLayout mDialog;
    private RelativeLayout mContainer = null;
    private RelativeLayout mContent;
    private CommentEditText mCommentTxt;
    private ListView mCommentList;
    private Button mSend;
    private ImageView mImg;
    private TextView mCaption, mTime;
    private TextView mPostNum, mLikeNum;
    private ImageView mDot1, mPostNumIcon, mLikeNumIcon;
    private View mHeader;
    private CommentAdapter mAdapter;
    private final LayoutInflater mInflater;
    private Activity mActivity;
    private PostListener mListener;
    private CommentData mData;
    /**
     * Becomes true only when the show animation ends and false as soon as hideDialog starts, so it
     * stays false while the panel slides in.
     */
    private boolean isShown = false;
    /**
     * While true, touchListener returns false so the ListView scrolls its comments instead of the
     * panel moving; set by an upward drag on a fully shown panel, cleared by scrollListener or
     * showDialog.
     */
    private boolean isScroll = false;
    /**
     * True when the send button closes the panel instead of posting; starts true, so an untouched
     * panel closes on send.
     */
    private boolean isSendAsBack = true;
    /**
     * Panel and list height in pixels, re-read from resources in onOrientationChanged; its
     * negative is the hidden bottom margin.
     */
    private int MaxHeight;
    /**
     * Distance in pixels from either end within which a released drag snaps to that end, whatever
     * the drag direction.
     */
    private int moveThreshold;
    /**
     * Smallest per-event finger movement in pixels that changes the remembered drag direction.
     */
    private int tapTolerance;

    /**
     * Inflates the layout into the container at once, but view lookups happen in init;
     * runOnUiThread runs it immediately on the UI thread and posts it otherwise, so view fields
     * can be null until then and showDialog and hideDialog do nothing.
     */
    public CommentDialog(Activity activity, RelativeLayout container) {
        mInflater =
                (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.comment_dialog, container);
        mActivity = activity;
        mContainer = container;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                init();
            }
        });
    }

    /**
     * Fills a new CommentData from three provider queries (owner, media row, comments) and then
     * asks the handler to refresh. webSrc 1 also loads like counts and like flags; any other value
     * loads only ids and text, so the rows keep BaseData defaults and show no like controls.
     * Synchronized so two overlapping calls do not interleave their queries and mData replacement.
     */
    public synchronized void setData(long id, int webSrc,
                                     String ownerName, long datePublished, String summary, int mediaType, boolean canLike) {
        Log.d("CommentDialog", "setData id: " + id + " ownerName: " + ownerName +
                " datePublished: " + datePublished + " summary: " + summary + " mediaType: " + mediaType);
        // A null owner name would be a null selection argument; an empty string keeps the query
        // valid and simply matches nothing.
        if (null == ownerName) {
            ownerName = "";
        }
        // webSrc becomes the data type that needShowLike tests; mediaType and canLike decide
        // whether likes are offered.
        mData = new CommentData(id, webSrc, mediaType, canLike);
        CommentData.PhotoData phd = mData.new PhotoData();
        phd.setCaption(summary);
        phd.setName(ownerName);
        // Times are stored in seconds and multiplied back by 1000 before display, so 1500 ms
        // becomes 1 s and sub-second parts are dropped.
        phd.setTime(datePublished / 1000);
        Cursor cursor = null;
        String id_str = "";
        try {
            // Finds the owner's user_id by name; when no row matches, the user id stays at the
            // BaseData default "", and requestIcon later falls back to the default avatar.
            cursor = mActivity.getContentResolver().query(
                    SocialNetworkContract.Users.DETAIL_CONTENT_URI,
                    new String[] {
                        "user_id"
                    },
                    "user_name = ?",
                    new String[] {
                        ownerName
                    },
                    null);
            // Only the first matching row is used if several users share the name.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                id_str = cursor.getString(cursor
                        .getColumnIndex("user_id"));
                phd.setUserId(id_str);
            }
        } finally {
            Utils.closeSilently(cursor);
        }
        // Source 1 rows carry like data, so this branch reads counts and flags; the other branch
        // reads only the media_id the comments point to.
        if (webSrc == 1) {
            cursor = null;
            try {
                // The media row is found by its local _id; media_id from it becomes the parent id
                // every comment query matches on.
                cursor = mActivity.getContentResolver()
                        .query(SocialNetworkContract.Media.CONTENT_URI,
                                new String[] {
                                        "ph_data3",
                                        "ph_data1",
                                        "media_id"
                                }, "_id = ?",
                                new String[] {
                                    String.valueOf(id)
                                }, null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    phd.setLikeNum(cursor.getInt(cursor
                            .getColumnIndex("ph_data3")));
                    // The flag is compared with the exact string "1"; null or any other value
                    // means the user does not like the photo.
                    phd.setUserLikes("1".equals(cursor.getString(cursor
                            .getColumnIndex("ph_data1"))));
                    phd.setPhotoId(cursor
                            .getString(cursor
                                    .getColumnIndex("media_id")));
                }
            } finally {
                Utils.closeSilently(cursor);
            }
            String[] projection = {
                    "comment_id",
                    "message",
                    "timestamp",
                    "author_id",
                    "cm_data1",
                    "cm_data2",
                    "user_name",
                    "can_like"
            };
            cursor = null;
            try {

                // Comments are linked by parent_object_id to the media_id read above and sorted by
                // timestamp, oldest first, so the list reads in posting order.
                cursor = mActivity.getContentResolver()
                        .query(SocialNetworkContract.Comments.DETAIL_CONTENT_URI,
                                projection, "parent_object_id = ?",
                                new String[] {
                                    phd.getPhotoId()
                                }, "timestamp");
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        CommentData.CommentListData listData;

                        // Column indexes are looked up once before the loop instead of once per
                        // row.
                        int column_id = cursor.getColumnIndex("comment_id");
                        int column_message = cursor.getColumnIndex("message");
                        int column_author_id =
                                cursor.getColumnIndex("author_id");
                        int column_user_name =
                                cursor.getColumnIndex("user_name");
                        int column_timestamp =
                                cursor.getColumnIndex("timestamp");
                        int column_like_count =
                                cursor.getColumnIndex("cm_data1");
                        int column_user_like =
                                cursor.getColumnIndex("cm_data2");
                        int column_canlike =
                                cursor.getColumnIndex("can_like");
                        do {
                            // Each row becomes its own CommentListData, queued onto mData through
                            // addCommentListData, which applies it on the UI thread.
                            listData = mData.new CommentListData();
                            listData.setId(cursor.getString(column_id));
                            listData.setComment(cursor.getString(column_message));
                            listData.setUserId(cursor.getString(column_author_id));
                            listData.setName(cursor.getString(column_user_name));
                            // Stored in seconds like the photo time; refreshList and getView
                            // multiply by 1000 again.
                            listData.setTime(cursor.getLong(column_timestamp) / 1000);

                            listData.setLikeNum(cursor.getInt(column_like_count));
                            // Like the photo row, these flags are compared against the exact
                            // string. Only "1" yields true.
                            listData.setUserLikes("1".equals(cursor.getString(column_user_like)));
                            listData.setCanLikeData("1".equals(cursor.getString(column_canlike)));
                            mData.addCommentListData(listData);

                        } while (cursor.moveToNext());
                    }
                }
            } finally {
                Utils.closeSilently(cursor);
            }
        } else {
            // Same media lookup as the source 1 branch, without the like columns.
            cursor = null;
            try {
                cursor = mActivity.getContentResolver()
                        .query(SocialNetworkContract.Media.CONTENT_URI,
                                new String[] {
                                    "media_id"
                                }, "_id = ?",
                                new String[] {
                                    String.valueOf(id)
                                }, null);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    phd.setPhotoId(cursor
                            .getString(cursor
                                    .getColumnIndex("media_id")));
                }
            } finally {
                Utils.closeSilently(cursor);
            }

            // No like columns here, so each comment keeps a like count of 0 and canLike false, and
            // getView hides its like icon.
            String[] projection = {
                    "comment_id",
                    "message",
                    "timestamp",
                    "author_id",
                    "user_name"
            };
            cursor = null;
            try {
                cursor = mActivity.getContentResolver()
                        .query(SocialNetworkContract.Comments.DETAIL_CONTENT_URI,
                                projection, "parent_object_id = ?",
                                new String[] {
                                    phd.getPhotoId()
                                }, "timestamp");
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        CommentData.CommentListData listData;
                        int column_id = cursor.getColumnIndex("comment_id");
                        int column_message = cursor.getColumnIndex("message");
                        int column_author_id =
                                cursor.getColumnIndex("author_id");
                        int column_user_name =
                                cursor.getColumnIndex("user_name");
                        int column_timestamp =
                                cursor.getColumnIndex("timestamp");
                        do {
                            listData = mData.new CommentListData();
                            listData.setId(cursor.getString(column_id));
                            listData.setComment(cursor.getString(column_message));
                            listData.setUserId(cursor.getString(column_author_id));
                            listData.setName(cursor.getString(column_user_name));
                            listData.setTime(cursor.getLong(column_timestamp) / 1000);
                            mData.addCommentListData(listData);

                        } while (cursor.moveToNext());
                    }

                }
            } finally {
                Utils.closeSilently(cursor);
            }
        }
        // Photo data goes in after all comments, and the refresh message is sent last, after every
        // UI-thread post made above.
        mData.addPhotoData(phd);
        // Message 0 is the only case the handler acts on; it calls refreshList.
        mHandler.sendEmptyMessage(0);
    }

    public boolean isDialogShown() {
        return isShown;
    }

    /**
     * Resets the margin to 0 first and then animates from MaxHeight pixels below to 0, so the
     * panel always slides up from fully hidden, whatever drag state it was left in.
     */
    public void showDialog() {
        if (null != mDialog) {
            // Scrolls back to the first comment so the header with the photo caption is in view on
            // each show.
            mCommentList.setSelectionAfterHeaderView();
            // Clears any leftover list-scroll mode so the first drag moves the panel again.
            isScroll = false;
            mDialog.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams param =
                    (RelativeLayout.LayoutParams) mContent.getLayoutParams();
            param.bottomMargin = 0;
            mContent.setLayoutParams(param);

            Animation initAnim =
                    new TranslateAnimation(0, 0, MaxHeight, 0);
            // Takes 750 ms, and isShown only turns true when this animation ends.
            initAnim.setDuration(750);
            initAnim.setInterpolator(AnimationUtils.loadInterpolator(mActivity,
                    android.R.anim.decelerate_interpolator));
            initAnim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    isShown = true;
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            mContent.startAnimation(initAnim);
        }
    }

    /**
     * Moves the layout to the hidden margin at once and plays a translation that starts where the
     * panel was seen, so it looks like a slide down from its current spot.
     */
    public void hideDialog() {
        if (null != mDialog) {
            isShown = false;
            RelativeLayout.LayoutParams param =
                    (RelativeLayout.LayoutParams) mContent.getLayoutParams();
            // Example with MaxHeight 600 and a current margin of -200: start is -400, the margin
            // becomes -600, so the view drops 400 pixels and the animation begins 400 pixels up,
            // exactly where it was.
            int start = 0 - MaxHeight - param.bottomMargin;
            param.bottomMargin = 0 - MaxHeight;
            mContent.setLayoutParams(param);

            Animation endAnim =
                    new TranslateAnimation(0, 0, start, 0);
            endAnim.setDuration(250);
            endAnim.setInterpolator(AnimationUtils.loadInterpolator(mActivity,
                    android.R.anim.decelerate_interpolator));
            endAnim.setAnimationListener(new Animation.AnimationListener() {
                // After the slide, onOrientationChanged resets heights and the margin to 0 so the
                // next showDialog starts from a known state, and the header and comment data are
                // cleared before the listener hears of the hide.
                public void onAnimationEnd(Animation animation) {
                    mDialog.setVisibility(View.INVISIBLE);
                    onOrientationChanged();
                    mCaption.setText("");
                    mTime.setText("");
                    if(mDot1 != null){
                        mDot1.setVisibility(View.GONE);
                    }
                    mPostNum.setText("0");
                    mPostNumIcon.setVisibility(View.GONE);
                    mPostNum.setVisibility(View.GONE);
                    mLikeNum.setText("0");
                    mLikeNumIcon.setVisibility(View.GONE);
                    mLikeNum.setVisibility(View.GONE);
                    // Only mData's own list is cleared; the adapter keeps its cloned copy until
                    // the next refreshList hands it a new one.
                    if (null != mData) {
                        mData.clearListData();
                    }
                    // Requires setListener to have been called; there is no null check.
                    mListener.onHideDialog();
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            mContent.startAnimation(endAnim);
        }
    }

    public void setListener(PostListener listener) {
        mListener = listener;
    }

    /**
     * Hides the keyboard, returns to full-screen and reapplies the panel and list heights, because
     * the max-height dimension can differ by orientation.
     */
    public void onOrientationChanged() {
        // resize dialog height if changed
        InputMethodManager imm =
                (InputMethodManager) mActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mCommentTxt.getWindowToken(), 0);
        mCommentTxt.clearFocus();
        addFullScreen();

        // The dimension is re-read rather than cached, so each orientation gets its own resource
        // value.
        MaxHeight = mActivity.getResources().getDimensionPixelSize(
                R.dimen.comment_dialog_max_height);
        // The layout params objects are changed in place; these values are applied when the views
        // are next laid out.
        LayoutParams lp1 = (LayoutParams) mContent.getLayoutParams();
        lp1.height = MaxHeight;
        LayoutParams lp2 = (LayoutParams) mCommentList.getLayoutParams();
        lp2.height = MaxHeight;
        lp1.bottomMargin = 0;
    }

    /**
     * Shared by the panel and the comment list; its fields carry one gesture's state from
     * ACTION_DOWN to ACTION_UP.
     */
    OnTouchListener touchListener = new OnTouchListener() {
        float firstTap = 0, delta = 0, preTap = 0;
        int originHeight;
        boolean isUp = false;

        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the ListView scroll the comments itself while list-scroll mode
            // is on.
            if (isScroll) {
                return false;
            }
            LayoutParams param;
            int newHeight;
            switch (event.getAction()) {
                // Records where the finger started and the bottom margin at that moment; every
                // move is measured from these.
                case MotionEvent.ACTION_DOWN:
                    firstTap = event.getRawY();
                    delta = 0;
                    preTap = event.getRawY();
                    param = (LayoutParams) mContent.getLayoutParams();
                    originHeight = param.bottomMargin;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Positive delta means the finger moved down since ACTION_DOWN.
                    delta = event.getRawY() - firstTap;
                    // The direction only flips when one step exceeds tapTolerance, so small jitter
                    // keeps the last clear direction for the release decision.
                    if (event.getRawY() - preTap > tapTolerance) {
                        isUp = false;
                    } else if (preTap - event.getRawY() > tapTolerance) {
                        isUp = true;
                    }
                    preTap = event.getRawY();
                    // Example with MaxHeight 600: starting at margin 0 and moving down 150 gives
                    // newHeight -150, pulling the panel 150 pixels lower.
                    newHeight = originHeight - (int) delta;
                    // Only values strictly between -MaxHeight and 0 are applied, so a drag past
                    // either end leaves the margin where it last was.
                    if (newHeight > 0 - MaxHeight && newHeight < 0) {
                        param = (LayoutParams) mContent.getLayoutParams();
                        param.bottomMargin = newHeight;
                        mContent.setLayoutParams(param);
                    } else if (newHeight > 0 && originHeight == 0) {
                        isScroll = true;
                        return false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Decides where a released drag settles, using the same offset the last move
                    // applied.
                    newHeight = originHeight - (int) delta;
                    if (newHeight > 0 - MaxHeight && newHeight < 0) {
                        // Example with MaxHeight 600 and moveThreshold 100: -550 is 50 from the
                        // bottom and hides; -50 is 50 from the top and snaps up; -300 follows the
                        // last direction.
                        if (newHeight - (0 - MaxHeight) < moveThreshold) {
                            hideDialog();
                        } else if (0 - newHeight < moveThreshold) {
                            toTopAnimation();
                        } else if (isUp) {
                            toTopAnimation();
                        } else {
                            hideDialog();
                        }
                    } else if (originHeight == 0 - MaxHeight
                            && newHeight < 0 - MaxHeight) {
                        hideDialog();
                    }
                    break;
                default:
                    break;
            }
            // Every other event is consumed so the panel, not the list, tracks the finger.
            return true;
        }
    };

    /**
     * Returns drag control to the panel once the list has come to rest at its top.
     */
    OnScrollListener scrollListener = new OnScrollListener() {
        // Screen y of the first visible child at the last idle state; -1 before any idle event.
        int lastVisiblePositionY = -1;

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                return;
            }
            // Example: the first idle at the top records y 300; a later idle with y still 300
            // shows the list has stopped at the top, so isScroll is cleared and drags move the
            // panel again.
            if (isScroll && view.getFirstVisiblePosition() == 0) {
                int[] location = new int[2];
                view.getChildAt(0).getLocationOnScreen(location);
                int y = location[1];
                if (y == lastVisiblePositionY) {
                    isScroll = false;
                }
                lastVisiblePositionY = y;
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Callbacks for user actions; the like callbacks receive the requested new state, the inverse
     * of what the stored data showed.
     */
    public interface PostListener {
        void onSendClick(String text);

        void onHideDialog();

        void onPhotoLike(boolean like);

        void onCommentLike(boolean like, String id);
    }

    /**
     * Created with no looper argument, so it runs on the thread that constructed this object.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    refreshList();
                    break;
                default:
                    break;
            }
        }
    };

    // Init content view
    private void init() {
        MaxHeight =
                mActivity.getResources().getDimensionPixelSize(
                        R.dimen.comment_dialog_max_height);
        moveThreshold =
                mActivity.getResources().getDimensionPixelSize(
                        R.dimen.move_threshold);
        tapTolerance = mActivity.getResources().getDimensionPixelSize(
                R.dimen.tap_tolerance);
        mDialog = (RelativeLayout) mContainer.findViewById(R.id.comment_dialog_bg);
        mContent = (RelativeLayout) mContainer.findViewById(R.id.comment_dialog_layout);
        // The same listener goes on the panel and the list so a drag starting over comments also
        // moves the panel.
        mContent.setOnTouchListener(touchListener);
        mCommentList = (ListView) mContainer.findViewById(R.id.comment_list);
        // The header is inflated with the list as parent only for layout params, then added as a
        // header view so it scrolls with the comments and sits before them.
        mHeader = mInflater.inflate(R.layout.comment_header, mCommentList, false);
        mCommentList.addHeaderView(mHeader);
        mAdapter = new CommentAdapter();
        mCommentList.setAdapter(mAdapter);
        mCommentList.setOnTouchListener(touchListener);
        mCommentList.setOnScrollListener(scrollListener);
        mImg = (ImageView) mHeader.findViewById(R.id.comment_photo_img);
        mImg.setImageResource(R.drawable.googleplus_userimg);
        mCaption = (TextView) mHeader.findViewById(R.id.comment_caption);
        mTime = (TextView) mHeader.findViewById(R.id.time);
        mPostNum = (TextView) mHeader.findViewById(R.id.post_num);
        mLikeNum = (TextView) mHeader.findViewById(R.id.like_num);
        mDot1 = (ImageView) mHeader.findViewById(R.id.dot1);
        mPostNumIcon = (ImageView) mHeader.findViewById(R.id.post_icon);
        mLikeNumIcon = (ImageView) mHeader.findViewById(R.id.like_icon);
        // The like icon and the send button share captionClick, which tells them apart by view id.
        mLikeNumIcon.setOnClickListener(captionClick);
        mCommentTxt = (CommentEditText) mContainer.findViewById(R.id.comment_text);
        mCommentTxt.setBackListener(this);
        mCommentTxt.setOnFocusChangeListener(new OnFocusChangeListener() {

            // Gaining focus switches the send button to post mode and leaves full-screen; losing
            // focus changes nothing here, and onBackPressed handles the way back.
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Records an analytics event for the focus.
                    AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(),
                            "Button Press", "Comment", "FocusText", null);
                    mSend.setBackgroundResource(R.drawable.comment_send_boxline_1);
                    mSend.setText(R.string.button_post);
                    isSendAsBack = false;
                    clearFullScreen();
                }
            }
        });
        mCommentTxt.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Any inserted text switches to post mode; deletions, where count is 0, never
                // switch back, even to an empty box.
                if(count > 0) {
                    mSend.setBackgroundResource(R.drawable.comment_send_boxline_1);
                    mSend.setText(R.string.button_post);
                    isSendAsBack = false;
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        mSend = (Button) mContainer.findViewById(R.id.send_comment);
        mSend.setOnClickListener(captionClick);
        // The panel starts invisible until showDialog.
        mDialog.setVisibility(View.INVISIBLE);
    }

    /**
     * Fills the header from mData's photo data and refreshes the list on the UI thread; it does
     * nothing before setData has added photo data.
     */
    private void refreshList() {
        if (mData.getPhotoData() != null) {
            try {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The owner's avatar is looked up by user id and cropped to a circle for
                        // the header.
                        mImg.setImageBitmap(roundBitmap(requestIcon(mData.getPhotoData()
                                .getUserId())));
                        mCaption.setText(combineString(mData.getPhotoData().getName(),
                                mData.getPhotoData().getCaption(), mActivity));
                        // Times are kept in seconds, so they are multiplied by 1000 to build a
                        // Date in milliseconds.
                        mTime.setText(getDiffDate(mActivity, new Date(mData.getPhotoData()
                                .getTime() * 1000)));
                        // The comment count and its icon appear only when there is at least one
                        // comment.
                        if (mData.getCommentLsitData().size() == 0) {
                            mPostNumIcon.setVisibility(View.GONE);
                            mPostNum.setVisibility(View.GONE);
                        } else {
                            mPostNumIcon.setVisibility(View.VISIBLE);
                            mPostNum.setText(Integer.toString(mData.getCommentLsitData()
                                    .size()));
                            mPostNum.setVisibility(View.VISIBLE);
                        }
                        // Like controls appear only for source 1 data whose like rules allow it.
                        if (mData.needShowLike()) {
                            if(mDot1 != null){
                                mDot1.setVisibility(View.VISIBLE);
                            }
                            mLikeNumIcon.setVisibility(View.VISIBLE);
                            if (mData.isLikeEnable()) {
                                mLikeNumIcon.setClickable(true);
                                // The dark image marks a photo the user already likes.
                                if (mData.getPhotoData().getUserLikes()) {
                                    mLikeNumIcon
                                            .setImageResource(R.drawable.grid_thumb_complete_entry_dark);
                                } else {
                                    mLikeNumIcon
                                            .setImageResource(R.drawable.grid_thumb_complete_entry);
                                }
                            } else {
                                mLikeNumIcon.setClickable(false);
                                mLikeNumIcon
                                        .setImageResource(R.drawable.list_expand_arrow_disabled);
                            }
                            mLikeNum.setText(Integer.toString(mData.getPhotoData().getLike()));
                            mLikeNum.setVisibility(View.VISIBLE);
                        } else {
                            if(mDot1 != null){
                                mDot1.setVisibility(View.GONE);
                            }
                            mLikeNumIcon.setVisibility(View.GONE);
                            mLikeNum.setVisibility(View.GONE);
                        }
                        // The adapter receives a clone, so later clearing or refilling of mData
                        // does not change the rows on screen until the next refresh.
                        mAdapter.setCommentData(mData);
                        mAdapter.notifyDataSetChanged();
                    }
                });
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Feeds the comment rows to the ListView from its own cloned CommentData, which is replaced on
     * each refreshList.
     */
    public class CommentAdapter extends BaseAdapter {
        private CommentData mCommentData;

        public void setCommentData(CommentData cd) {
            try {
                // If cloning fails, the previous copy stays in use.
                mCommentData = (CommentData) cd.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reports zero rows until the first setCommentData.
         */
        public int getCount() {
            return (mCommentData != null) ? mCommentData.getCommentLsitData().size() : 0;
        }

        public Object getItem(int position) {
            return (mCommentData != null) ? mCommentData.getCommentLsitData()
                    .get(position) : null;
        }

        /**
         * Positions double as ids, since comment ids are strings.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Holds the view holder of the row currently being bound; each getView call overwrites it.
         */
        private ItemView itemView;

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows carry their holder in the tag, so findViewById runs only for newly
            // inflated rows.
            if (convertView != null) {
                itemView = (ItemView) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.comment_item, parent, false);
                itemView = new ItemView();
                itemView.mIcon = (ImageView) convertView
                        .findViewById(R.id.comment_icon);
                itemView.mContent = (TextView) convertView
                        .findViewById(R.id.comment_content);
                itemView.mTime = (TextView) convertView.findViewById(R.id.time);
                itemView.mLikeNum = (TextView) convertView.findViewById(R.id.like_num);
                itemView.mDot1 = (ImageView) convertView.findViewById(R.id.dot1);
                itemView.mLikeNumIcon = (ImageView) convertView
                        .findViewById(R.id.like_icon);
                convertView.setTag(itemView);
            }
            CommentData.CommentListData listData = mCommentData.getCommentLsitData().get(
                    position);
            // The avatar is queried from the provider on every bind, including rebinds of recycled
            // rows.
            itemView.mIcon.setImageBitmap(requestIcon(listData.getUserId()));
            itemView.mContent.setText(combineString(listData.getName(),
                    listData.getComment(), mActivity));
            itemView.mTime.setText(getDiffDate(mActivity,
                    new Date(listData.getTime() * 1000)));
            // Only comments read from source 1 data can have this flag set; others hide the like
            // count and icon.
            if (listData.getCanLikeData()) {
                itemView.mDot1.setVisibility(View.VISIBLE);
                itemView.mLikeNum.setText(Integer.toString(listData.getLike()));
                itemView.mLikeNum.setVisibility(View.VISIBLE);
                itemView.mLikeNumIcon.setVisibility(View.VISIBLE);
                itemView.mLikeNumIcon.setClickable(true);
                if (listData.getUserLikes()) {
                    itemView.mLikeNumIcon
                            .setImageResource(R.drawable.grid_thumb_complete_entry_dark);
                } else {
                    itemView.mLikeNumIcon
                            .setImageResource(R.drawable.grid_thumb_complete_entry);
                }
            } else {
                itemView.mDot1.setVisibility(View.GONE);
                itemView.mLikeNumIcon.setVisibility(View.GONE);
                itemView.mLikeNum.setVisibility(View.GONE);
            }
            // A fresh listener per bind captures this row's like state and id, so a recycled view
            // never acts for its old comment.
            itemView.mLikeNumIcon
                    .setOnClickListener(new CommentClickListener(listData
                            .getUserLikes(), listData.getId()));
            return convertView;
        }
    }

    /**
     * View holder stored in each row's tag.
     */
    private class ItemView {
        ImageView mIcon, mDot1, mLikeNumIcon;
        TextView mContent, mTime, mLikeNum;
    }

    /**
     * Builds "name content" with the name in bold and the name color and the text after the space
     * in the content color. Example: "Ann" and "hi" give "Ann hi", name styling on 0 to 3 and
     * content color on 4 to 6; null parts become empty strings.
     */
    private static SpannableString combineString(String name, String content,
                                                 Context ctx) {
        if (null == name) {
            name = "";
        }
        if (null == content) {
            content = "";
        }
        SpannableString spannable = new SpannableString(name + " " + content);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(
                        R.color.comment_name_color)), 0, name.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(
                        R.color.comment_content_color)), name.length() + 1,
                spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Formats a time relative to now: yesterday as the yesterday label plus HH:mm, today as whole
     * hours, minutes or seconds ago, and anything else with the platform's default date-time
     * format. A null date is treated as now.
     */
    private static String getDiffDate(Context _context, Date mDate) {
        if (mDate == null) {
            mDate = new Date();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mDate);
        Resources r = _context.getResources();
        String str_yesterday = r.getString(R.string.yesterday);
        String str_hour_s = r.getString(R.string.hour_s);
        String str_hour_p = r.getString(R.string.hour_p);
        String str_second_s = r.getString(R.string.second_s);
        String str_second_p = r.getString(R.string.second_p);
        String str_minute_s = r.getString(R.string.minute_s);
        String str_minute_p = r.getString(R.string.minute_p);
        // Midnight today, built from the current time with hour, minute and second set to 0.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        Date today = cal.getTime();
        // Yesterday spans the 24 hours before midnight; the strict after and before checks exclude
        // both edges.
        Date yesterday_start = new Date(today.getTime() - 1000 * 60 * 60 * 24);
        Date yesterday_end = new Date(today.getTime());
        DateFormat df = DateFormat.getDateTimeInstance();
        String str_time = df.format(mDate); // full date and time as default
        if (mDate.after(yesterday_start) && mDate.before(yesterday_end)) {
            str_time =
                    str_yesterday + " " + String.format("%1$02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":"
                            + String.format("%1$02d", calendar.get(Calendar.MINUTE));
        } else {
            Date Today_start = new Date(today.getTime());
            Date Today_end = new Date();
            // Only times from midnight up to now get a relative text; future times keep the full
            // date format.
            if (mDate.after(Today_start) && mDate.before(Today_end)) {
                long diff = Today_end.getTime() - mDate.getTime();
                long diff_sec = diff / 1000;

                // Example: 5400 seconds is more than 3600, and 5400 / 3600 is 1, so the singular
                // hour text is used; exactly 3600 seconds falls to the minute branch as 60
                // minutes, plural.
                if (diff_sec > 3600) {
                    // Whether the plural seconds string holds %d decides for every unit whether
                    // the number is put into the template or written before the unit word.
                    str_time =
                            (str_second_p.contains("%d")) ? ((diff_sec / 3600 > 1) ? str_hour_p
                                    .replace("%d", Long.toString(diff_sec / 3600))
                                    : str_hour_s.replace("%d",
                                    Long.toString(diff_sec / 3600)))
                                    : ((diff_sec / 3600 > 1) ? ((diff_sec / 3600) + " " + str_hour_p)
                                    : ((diff_sec / 3600) + " " + str_hour_s));
                } else if (diff_sec > 60) {
                    str_time =
                            (str_second_p.contains("%d")) ? ((diff_sec / 60 > 1) ? str_minute_p
                                    .replace("%d", Long.toString(diff_sec / 60))
                                    : str_minute_s.replace("%d", Long.toString(diff_sec / 60)))
                                    : ((diff_sec / 60 > 1) ? ((diff_sec / 60) + " " + str_minute_p)
                                    : ((diff_sec / 60) + " " + str_minute_s));
                } else if (diff_sec > 0) {
                    str_time =
                            (str_second_p.contains("%d")) ? ((diff_sec > 1) ? str_second_p
                                    .replace("%d", Long.toString(diff_sec)) : str_second_s
                                    .replace("%d", Long.toString(diff_sec)))
                                    : ((diff_sec > 1) ? (diff_sec + " " + str_second_p)
                                    : (diff_sec + " " + str_second_s));
                }
            }
        }
        return str_time;
    }

    /**
     * Snaps the panel fully up: the margin jumps to 0 and the view is animated from its old
     * offset. Example: margin -200 gives start 200, so the view begins 200 pixels below and slides
     * up over 750 ms. isShown is not changed.
     */
    private void toTopAnimation() {
        LayoutParams param =
                (RelativeLayout.LayoutParams) mContent.getLayoutParams();
        int start = 0 - param.bottomMargin;
        param.bottomMargin = 0;
        mContent.setLayoutParams(param);

        Animation upAnim =
                new TranslateAnimation(0, 0, start, 0);
        upAnim.setDuration(750);
        upAnim.setInterpolator(AnimationUtils.loadInterpolator(mActivity,
                android.R.anim.decelerate_interpolator));
        mContent.startAnimation(upAnim);
    }

    /**
     * Sends a like toggle for one comment; the stored state is already inverted, so it is the
     * state being requested.
     */
    class CommentClickListener implements OnClickListener {
        private boolean mLike;
        private String mId;

        public CommentClickListener(boolean isLike, String id) {
            mLike = !isLike;
            mId = id;
        }

        @Override
        public void onClick(View v) {
            ((ImageView)v).setImageResource(R.drawable.list_expand_arrow_disabled);
            v.setClickable(false);
            mListener.onCommentLike(mLike, mId);
        }
    }

    /**
     * Handles the send button and the header's like icon, told apart by view id.
     */
    OnClickListener captionClick = new OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.send_comment:
                    // In back mode the button only closes the panel; nothing is posted.
                    if (isSendAsBack) {
                        AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(),
                                "Button Press", "Comment", "SendasBack", null);
                        hideDialog();
                        return;
                    } else {
                        AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(),
                                "Button Press", "Comment", "post", null);
                    }
                    // Posts the current text; afterwards the keyboard is hidden, full-screen comes
                    // back, the box is cleared and the button returns to back mode.
                    mListener.onSendClick(mCommentTxt.getText().toString());
                    InputMethodManager imm =
                            (InputMethodManager) mActivity
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mCommentTxt.getWindowToken(), 0);
                    mCommentTxt.clearFocus();
                    addFullScreen();
                    mCommentTxt.setText("");
                    mSend.setBackgroundResource(R.drawable.comment_send_boxline);
                    mSend.setText("");
                    isSendAsBack = true;
                    break;
                case R.id.like_icon:
                    // Shows the disabled image and blocks further taps, then asks for the inverse
                    // of the stored like state; the next refresh restores the icon.
                    if (mData != null) {
                        mLikeNumIcon.setImageResource(R.drawable.list_expand_arrow_disabled);
                        mLikeNumIcon.setClickable(false);
                        mListener.onPhotoLike(!mData.getPhotoData().getUserLikes());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Fields shared by the photo and comment records; clone is a field-by-field copy, and all
     * fields are primitives or strings.
     */
    private class BaseData implements Cloneable {
        protected String mUserName = "";
        protected String mUserId = "";
        /**
         * Seconds since the epoch, as set by setData.
         */
        protected long mTime = 0;
        protected int mLikeNum = 0;
        protected boolean mUserLikes = false;
        protected boolean mCanLikeData = false;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        public void setName(String name) {
            mUserName = name;
        }

        public void setUserId(String id) {
            mUserId = id;
        }

        public void setTime(long time) {
            mTime = time;
        }

        public void setLikeNum(int num) {
            mLikeNum = num;
        }

        public void setUserLikes(boolean likes) {
            mUserLikes = likes;
        }

        public void setCanLikeData(boolean canLike) {
            mCanLikeData = canLike;
        }

        public String getName() {
            return mUserName;
        }

        public String getUserId() {
            return mUserId;
        }

        public long getTime() {
            return mTime;
        }

        public int getLike() {
            return mLikeNum;
        }

        public boolean getUserLikes() {
            return mUserLikes;
        }

        public boolean getCanLikeData() {
            return mCanLikeData;
        }
    }

    /**
     * One snapshot of a photo and its comments; clone copies the photo and each comment so the
     * adapter's copy is independent of this list.
     */
    private class CommentData implements Cloneable {
        private PhotoData mPhotoData;
        private ArrayList<CommentListData> mCommentListData =
                new ArrayList<CommentData.CommentListData>();
        /**
         * Holds the webSrc value; needShowLike tests it for 1.
         */
        private int mDataType;
        private int mMediaType;
        private boolean mCanLike;

        /**
         * The id argument is not stored.
         */
        public CommentData(long id, int type, int mediaType, boolean canLike) {
            mDataType = type;
            mMediaType = mediaType;
            mCanLike = canLike;
        }

        public Object clone() throws CloneNotSupportedException {
            CommentData cd = (CommentData) super.clone();
            if (null != mPhotoData) {
                cd.mPhotoData = (CommentData.PhotoData) mPhotoData.clone();
            }
            if (null != mCommentListData) {
                // A new list of cloned entries, so clearing this object's list leaves the clone's
                // rows in place.
                cd.mCommentListData = new ArrayList<CommentData.CommentListData>();
                for (CommentListData cld : mCommentListData) {
                    cd.mCommentListData.add((CommentData.CommentListData) cld.clone());
                }
            }
            return cd;
        }

        /**
         * Applies on the UI thread; when called from another thread the field is set only once the
         * post runs.
         */
        public void addPhotoData(final PhotoData photoData) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mPhotoData = photoData;
                }
            });
        }

        /**
         * Like addPhotoData, appends on the UI thread, so the list is only changed there.
         */
        public void addCommentListData(final CommentListData commentListData) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mCommentListData.add(commentListData);
                }
            });
        }

        public PhotoData getPhotoData() {
            return mPhotoData;
        }

        public ArrayList<CommentData.CommentListData> getCommentLsitData() {
            return mCommentListData;
        }

        /**
         * Clears only the comments; the photo data stays until setData builds a new CommentData.
         */
        public void clearListData() {
            mCommentListData.clear();
        }

        /**
         * Like controls are offered only for source 1 data and only when isLikeEnable also holds.
         */
        public boolean needShowLike() {
            return (mDataType == 1) ? isLikeEnable()
                    : false;
        }

        public boolean isLikeEnable() {
            // Likes are enabled only when the caller allowed them and the media type is not 4.
            return mCanLike && mMediaType != 4;
        }

        /**
         * Adds the caption and media_id to the shared fields; media_id is the parent id the
         * comment query matches.
         */
        public class PhotoData extends BaseData implements Cloneable {
            protected String mCaption;
            protected String mPhotoId;

            @Override
            public Object clone() throws CloneNotSupportedException {
                return super.clone();
            }

            public void setCaption(String caption) {
                mCaption = caption;
            }

            public void setPhotoId(String photoId) {
                mPhotoId = photoId;
            }

            public String getCaption() {
                return mCaption;
            }

            public String getPhotoId() {
                return mPhotoId;
            }
        }

        /**
         * Adds the comment id, passed to onCommentLike, and the comment text.
         */
        public class CommentListData extends BaseData implements Cloneable {
            private String mCommentId, mComment;

            @Override
            public Object clone() throws CloneNotSupportedException {
                return super.clone();
            }

            public void setId(String id) {
                mCommentId = id;
            }

            public void setComment(String comment) {
                mComment = comment;
            }

            public String getId() {
                return mCommentId;
            }

            public String getComment() {
                return mComment;
            }
        }
    }

    /**
     * Looks up a user's avatar path by user id. With a stored path, the file is decoded; without
     * one, including when no user row exists and id stays 0, the bundled default image is returned
     * and a notifier is registered on that user's avatar URI.
     */
    private Bitmap requestIcon(String userId) {
        Cursor cursor = null;
        String path = null;
        int id = 0;
        Bitmap result = null;
        try {
            cursor = mActivity.getContentResolver().query(
                    SocialNetworkContract.Users.DETAIL_CONTENT_URI,
                    new String[] {
                            "_id", "usd_data1"
                    },
                    "user_id = ?",
                    new String[] {
                            userId
                    },
                    null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                id = cursor
                        .getInt(cursor.getColumnIndex("_id"));
                path = cursor
                        .getString(cursor.getColumnIndex("usd_data1"));
            }
        } finally {
            Utils.closeSilently(cursor);
        }

        if (null == path) {
            // When the avatar changes later, the callback runs notifyDataSetChanged on the UI
            // thread, so rows rebind and query the icon again.
            CommentDataNotifier notifier = new CommentDataNotifier(
                    new CommentIconCallback() {
                        public void onIconUpdated() {
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    });
            notifier.register(Uri.withAppendedPath(SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI,
                    String.valueOf(id)), (EPhotoApp) mActivity.getApplication());
            result = BitmapFactory.decodeResource(mActivity.getResources(),
                    R.drawable.googleplus_userimg);
        } else {
            result = BitmapFactory.decodeFile(path);
        }
        return result;
    }

    public interface CommentIconCallback {
        public void onIconUpdated();
    }

    // round bitmap
    private static Bitmap roundBitmap(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        Bitmap rounder = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rounder);

        Paint xferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The color is irrelevant; DST_IN only uses the mask's alpha.
        xferPaint.setColor(Color.RED);
        canvas.drawCircle(w / 2, h / 2, w / 2, xferPaint);

        xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(result);
        resultCanvas.drawBitmap(src, 0, 0, null);
        resultCanvas.drawBitmap(rounder, 0, 0, xferPaint);
        // Only the temporary mask is recycled; the source bitmap is left to the caller.
        rounder.recycle();
        return result;
    }

    @Override
    public void onBackPressed() {
        if (null != mCommentTxt) {
            mCommentTxt.clearFocus();
            addFullScreen();
            if(mCommentTxt.getText().toString().length() == 0){
                mSend.setBackgroundResource(R.drawable.comment_send_boxline);
                mSend.setText("");
                isSendAsBack = true;
            }
        }
    }

    /**
     * Leaving full-screen while typing; addFullScreen restores it after send, back or an
     * orientation reset.
     */
    private void clearFullScreen() {
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void addFullScreen() {
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
