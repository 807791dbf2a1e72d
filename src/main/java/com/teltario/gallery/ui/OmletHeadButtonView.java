/*
 * Draws one head icon as a GL view and turns a tap on it into a popup of actions for that user.
 * The texture can be cropped by four edge masks when drawn. Touches go through onTouch into a
 * GestureDetector. A single tap notifies the Listener and, outside kids mode, calls showDialog.
 * showDialog loads data from OmletDialogData for headIconId and builds an AlertDialog with chat,
 * album and all-photo buttons. MyOnClickListener sends those buttons to OmletDialogData or to
 * mSharedPhotosOnClickCallback, then dismisses the dialog kept in ar. This view owns its texture:
 * setTexture and recycle free it, and drawing skips bitmaps that are already recycled.
 */
package com.teltario.gallery.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.app.StateManager;
import com.teltario.gallery.glrenderer.BasicTexture;
import com.teltario.gallery.glrenderer.BitmapTexture;
import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.gallery.util.AsusThemeUtility;

public class OmletHeadButtonView extends GLView {

    /**
     * Source of both drawing and size: when null, getWidth and getHeight return 0 and nothing is
     * drawn.
     */
    protected BasicTexture mTexture;

    protected final GestureDetector mGestureDetector;

    /**
     * Pixel insets trimmed from each edge when drawing. For example, with a width of 100, a left
     * mask of 10 and a right mask of 10, x runs from 10 to 90.
     */
    public int mLeftMask = 0;
    public int mRightMask = 0;
    public int mTopMask = 0;
    public int mBottomMask = 0;

    /**
     * Identifies the user for OmletDialogData and for every dialog action.
     */
    int headIconId;
    /**
     * Appended to the album button label; a value below 1 hides that button.
     */
    public int mAlbumPhotoCount = 0;
    protected BitmapTexture mDarkMaskBitmapTexture;
    protected Listener mListener;
    public SharedPhotosOnClickCallback mSharedPhotosOnClickCallback;

    Context mContext = null;
    Activity mActivity = null;
    
    /**
     * Set when a dialog is built and reset only by the dialog's dismiss listener.
     */
    boolean isClick = false;  // prevent quickly click can appear twice dialog.
    
    
    /**
     * The dialog most recently shown; the action buttons dismiss it through this field.
     */
    AlertDialog ar =null;

    public interface Listener {
        // / Called when the user clicking the button
        public void onSingleTapUp();

        public void onLongPress();
    }

    private class MyGestureListener implements
            GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent arg0) {
            // Returning true here lets the detector go on to report taps and long presses for the
            // gesture, and makes ACTION_DOWN count as consumed in onTouch.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mListener != null)
                mListener.onLongPress();
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mListener != null)
                mListener.onSingleTapUp();
            // The listener always hears the tap first; the dialog opens only when kids mode is
            // off.
            if (!EPhotoActivity.isKidsMode)
                showDialog();
            return true;
        }
    }

    public OmletHeadButtonView(Activity activity, BasicTexture t, int headIconId, Handler mHandler) {
        // Gesture callbacks are delivered on the thread of the given handler.
        mGestureDetector = new GestureDetector(activity.getApplicationContext(),new MyGestureListener(), mHandler);
        mTexture = t;
        mContext = activity.getApplicationContext();
        mActivity = activity;
        this.headIconId = headIconId;
    }

    public void setTexture(BasicTexture texture) {
        // Recycles only when a different non-null texture arrives, which also frees the dark mask.
        // Passing null drops the reference without recycling.
        if (texture != null && !texture.equals(mTexture)) {
            recycle();
        }
        mTexture = texture;
    }

    /**
     * Compares with equals; a null argument matches only when no texture is held.
     */
    public boolean useSameTexture(BasicTexture compare) {
        if (compare != null) {
            return compare.equals(mTexture);
        } else {
            return mTexture == null;
        }
    }

    /**
     * True when there is no texture, or when a BitmapTexture has a null or recycled bitmap. Other
     * texture types are never reported as recycled.
     */
    public boolean isRecycled() {
        boolean isRecycled = false;
        if (mTexture != null) {
            if (mTexture instanceof BitmapTexture) {
                Bitmap bitmap = ((BitmapTexture) mTexture).getBitmap();
                if (bitmap != null) {
                    isRecycled = bitmap.isRecycled();
                } else {
                    isRecycled = true;
                }
            }
        } else {
            isRecycled = true;
        }
        return isRecycled;
    }

    public void recycle() {
        if (mTexture != null) {
            if (mTexture instanceof BasicTexture) {
                mTexture.recycle();
            }
            mTexture = null;
        }

        if (mDarkMaskBitmapTexture != null) {
            mDarkMaskBitmapTexture.recycle();
            mDarkMaskBitmapTexture = null;
        }
    }

    @Override
    public int getWidth() {
        return (mTexture == null) ? 0 : mTexture.getWidth();
    }

    @Override
    public int getHeight() {
        return (mTexture == null) ? 0 : mTexture.getHeight();
    }

    protected void drawTexture(GLCanvas canvas) {
        if (mTexture != null) {
            if (mTexture instanceof BitmapTexture) {
                Bitmap bitmap = ((BitmapTexture) mTexture).getBitmap();
                if (bitmap == null || bitmap.isRecycled()) {
                    return;
                }
            }
            // The same rect is used as source and destination, so the unmasked region keeps its
            // position and scale. With a 100x100 texture and a top mask of 20, rows 20 to 100 are
            // drawn in place.
            RectF virtualRect = new RectF(mLeftMask, mTopMask, getWidth()
                    - mRightMask, getHeight() - mBottomMask);
            canvas.drawTexture(mTexture, virtualRect, virtualRect);
        }
    }

    protected void drawTexture(GLCanvas canvas, int x, int y) {
        if (mTexture != null) {
            if (mTexture instanceof BitmapTexture) {
                Bitmap bitmap = ((BitmapTexture) mTexture).getBitmap();
                if (bitmap == null || bitmap.isRecycled()) {
                    return;
                }
            }
            // This overload ignores the masks and draws the full texture at x, y.
            canvas.drawTexture(mTexture, x, y, getWidth(), getHeight());
        }
    }

    @Override
    protected void render(GLCanvas canvas) {
        drawTexture(canvas);
        // The texture is drawn before super.render so that anything drawn there lands on top of
        // it.
        super.render(canvas);
    }

    public void clearMask() {
        mLeftMask = 0;
        mRightMask = 0;
        mTopMask = 0;
        mBottomMask = 0;
    }

    public static abstract interface SharedPhotosOnClickCallbackInterface {
        public abstract void onSharedPhotosClick(int headId);
    }

    public static abstract class SharedPhotosOnClickCallback implements
            SharedPhotosOnClickCallbackInterface {
        public SharedPhotosOnClickCallback() {
        }
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        // The parent gets every ACTION_DOWN plus any event the detector does not consume, such as
        // scroll moves. This lets a containing list still scroll when the drag starts on a head.
        boolean refuse = mGestureDetector.onTouchEvent(event);
        if ((refuse == false || event.getAction() == MotionEvent.ACTION_DOWN)
                && mParent != null) {
            mParent.onTouch(event);
        }
        return refuse;
    }

    /** 按鈕dialog */
    private void showDialog() {
    	
    	if(!isClick)
    	{
    		// Set before any work, so a second tap before dismissal opens nothing.
    		isClick = true;
    		//這邊拉資料
    		final OmletDialogData mOmletDialogData = new OmletDialogData(mActivity,headIconId);
    		//new一個客制化的dialog
        	 AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        	 //dialog的佈局檔
        	 LayoutInflater  factory  = LayoutInflater.from(new ContextThemeWrapper(mActivity,AsusThemeUtility.getInstance(mActivity).getResourceIdByAttribute(AsusThemeUtility.ATTR_ALERT_DIALOG_MESSAGE_STYLE)));
        	 View omletDialogTitleView = factory.inflate(R.layout.omlet_dialog_title, null);
        	 ImageView iv_head = (ImageView)omletDialogTitleView.findViewById(R.id.omlet_dialog_image);
        	 TextView tv_title = (TextView)omletDialogTitleView.findViewById(R.id.omlet_dialog_title);
        	 
        	 
        	 View omletDialogContentView = factory.inflate(R.layout.omlet_alert_content,null);
        	 Button btn_chat =  (Button) omletDialogContentView.findViewById(R.id.omlet_alert_button_chat_now);
        	 Button btn_photo =  (Button) omletDialogContentView.findViewById(R.id.omlet_alert_button_photo);
        	 Button btn_allphoto =  (Button) omletDialogContentView.findViewById(R.id.omlet_alert_button_all_photo);
        	 final View v1 =  omletDialogContentView.findViewById(R.id.omlet_alert_button_big_line_5);
        	 final View v2 =  omletDialogContentView.findViewById(R.id.omlet_alert_button_small_line_5);
        	 
        	 
        	 dialog.setCustomTitle(omletDialogTitleView);
        	 dialog.setView(omletDialogContentView);
        	 
        	 
        	//設定dialog內容
        	 final Bitmap icon = mOmletDialogData.getIcon(headIconId, mContext);
        	 // This bitmap is recycled in onDismiss, so it lives only as long as the dialog.
        	 iv_head.setImageBitmap(icon);
        	 tv_title.setText(mOmletDialogData.getUserName());
        	 
        	 btn_chat.setText(mContext.getResources().getString(R.string.menu_chat_now));
        	 
        	 String mPhoto =  mContext.getResources().getString(R.string.menu_album);
        	 // With three album photos, the label becomes the menu_album text followed by " (3)".
        	 mPhoto = mPhoto + " (" + mAlbumPhotoCount + ")";
        	 btn_photo.setText(mPhoto);
        	 
        	 String mAllPhoto =  mContext.getResources().getString(R.string.menu_all_photos);
        	 mAllPhoto = mAllPhoto + " (" + mOmletDialogData.getUserShareCount() + ")";
        	 btn_allphoto.setText(mAllPhoto);
        	 
        	 //有幾個的話要顯示or不顯示(0的話就不顯示)
        	 //自己的不可以和自己chat
        	 if(OmletDialogData.isOwned(mOmletDialogData.userId, mContext)){
        		 btn_chat.setVisibility(View.GONE);
        		 v1.setVisibility(View.GONE);
        	 }
        	 //相冊沒有photo 則不顯示btn_photo
        	 if(mAlbumPhotoCount<1){
        		 btn_photo.setVisibility(View.GONE);
        		 v1.setVisibility(View.GONE);
        	 }
        	 //所有share photo如果0 則不顯示
        	 if(mOmletDialogData.userShareCount<1){
        		 btn_allphoto.setVisibility(View.GONE);
        		 v2.setVisibility(View.GONE);
        	 }
        	 
	        
	        // One listener serves all three buttons and picks the action by view id.
	        MyOnClickListener listener = new MyOnClickListener(mOmletDialogData.getUserName());
		     btn_chat.setOnClickListener(listener);
	        btn_photo.setOnClickListener(listener);
	        btn_allphoto.setOnClickListener(listener);
	         
	        // The positive slot carries the system cancel label and only closes the dialog.
	        dialog.setPositiveButton(android.R.string.cancel ,new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface btnOrg, int which) {
					if (btnOrg != null)
						btnOrg.dismiss();
				}
			});
        	
	        // Runs however the dialog closes, whether by cancel, by an action button or by other
	        // dismissal. It re-enables taps and frees the icon.
	        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					isClick=false;
					if(icon !=null && !icon.isRecycled())
						icon.recycle();
				}
			});
	        // Kept so that MyOnClickListener can dismiss the dialog after an action.
	        ar =	dialog.create();
	        ar.show();
    	}

    }
    
     public class MyOnClickListener implements View.OnClickListener
    {
    	/**
    	 * The user name captured when the dialog was built, passed on to chatNow.
    	 */
    	private String userName;
    	public MyOnClickListener(String username)
    	{
    		userName = username;
    	}
		@Override
		public void onClick(View v) {
			switch(v.getId())
			{
				case R.id.omlet_alert_button_chat_now: //chatnow
					OmletDialogData.chatNow(headIconId, userName, mActivity);
					
					if(ar.isShowing() && ar != null)
					{
						ar.dismiss();
					}
					break;
					
				case R.id.omlet_alert_button_all_photo: //all photo
					// Navigation goes through the hosting activity's StateManager.
					OmletDialogData.goUserAlbum(headIconId, mActivity, getStateManager(mActivity));
					
					if(ar.isShowing() && ar != null)
					{
						ar.dismiss();
					}
					
					break;
					
					
				case R.id.omlet_alert_button_photo: //albumphoto
					// The album action is delegated; without a callback the button only closes the
					// dialog.
					if(mSharedPhotosOnClickCallback!=null){
				        mSharedPhotosOnClickCallback.onSharedPhotosClick(headIconId);
					}
					
					if(ar.isShowing() && ar != null)
					{
						ar.dismiss();
					}
					
					break;
			}
			
			
		}
    	
    }
    private StateManager getStateManager(Activity activity) {
        // The cast throws ClassCastException if the activity is not an AbstractEPhotoActivity.
        return ((AbstractEPhotoActivity) activity).getStateManager();
    }
}
