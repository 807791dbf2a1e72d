/*
 * Shows a GL list menu for tagging a face: a "select people" title row plus up to three
 * suggested-contact rows with dividers between them. The constructor builds the title row sized to
 * its label and three empty suggestion rows, then hides the menu. SetRecommendPeople fills the
 * slots for nonzero ids and sets the row count and width that show() later uses. Call it before
 * show() so the layout matches the suggestions. Taps go to the page state cast to
 * PhotoPageInterface: the title opens people selection, and each suggestion row passes its stored
 * contact id.
 */
package com.teltario.gallery.face.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.teltario.gallery.R;
import com.teltario.gallery.app.ActivityState;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.face.FaceUtils;
import com.teltario.gallery.glrenderer.BitmapTexture;
import com.teltario.gallery.glrenderer.StringTexture;
import com.teltario.gallery.glrenderer.Texture;
import com.teltario.gallery.ui.GLView;
import com.teltario.gallery.util.EPhotoUtils;

public class FaceTagListMenu extends GLView {
    
    private EPhotoActivity mActivity;
    private PhotoPageInterface mPhotoPageFunc;
    /**
     * Texture for the title row label.
     */
    StringTexture mMenuString;
    private int mTextSize, mTextColor, mMarginTopFromRect, mPhotoPageButtonViewHeight;
    private int mlistTabHeight;
    private int mStringMargin;
    /**
     * Base menu width. Doubled, it also caps how wide a suggested name may be before ellipsizing.
     */
    final private int DEFAULT_WIDTH;
    private int mWidth;
    /**
     * Width of the title row alone. SetRecommendPeople restores mWidth to this before measuring,
     * so the menu can shrink again when suggestions get shorter or disappear.
     */
    private int mWidthNoRecommendContact;
    /**
     * Number of rows show() reserves height for, from 1 (title only) to 4.
     */
    private int mSelectionNumber;
    /**
     * Contact id per suggestion slot. A slot is only overwritten by a nonzero id, so a slot later
     * set to 0 keeps its old id while its row is hidden.
     */
    private long[] mRecommendId = new long[3];

    private ListMenuButtonView subMenuSelectPeople,
                               subMenuRecommendPeople1,
                               subMenuRecommendPeople2,
                               subMenuRecommendPeople3,
                               divider1,
                               divider2,
                               divider3;
    
    private ListMenuButtonView.Listener mSelectPeopleListener = new ListMenuButtonView.Listener() {
        
        @Override
        public void onSingleTapUp() {
            mPhotoPageFunc._onSelectPeopleClick();
        }
    };
    private ListMenuButtonView.Listener mRecommendPeople1Listener = new ListMenuButtonView.Listener() {
        
        @Override
        public void onSingleTapUp() {
            // Passes the id stored for slot 0 when the tap happens.
            mPhotoPageFunc._onTagPeople1Click(mRecommendId[0]);
        }
    };
    private ListMenuButtonView.Listener mRecommendPeople2Listener = new ListMenuButtonView.Listener() {
        
        @Override
        public void onSingleTapUp() {
            mPhotoPageFunc._onTagPeople2Click(mRecommendId[1]);
            
        }
    };
    private ListMenuButtonView.Listener mRecommendPeople3Listener = new ListMenuButtonView.Listener() {
        
        @Override
        public void onSingleTapUp() {
            mPhotoPageFunc._onTagPeople3Click(mRecommendId[2]);
            
        }
    };
  
    public interface PhotoPageInterface{
        public void _onSelectPeopleClick();
        public void _onTagPeople1Click(long recommendId);
        public void _onTagPeople2Click(long recommendId);
        public void _onTagPeople3Click(long recommendId);
        }

    public FaceTagListMenu(EPhotoActivity activity, ActivityState state){
        mMarginTopFromRect = 20;
        
        mActivity = activity;
        Resources resources = mActivity.getResources();
        mPhotoPageFunc = (PhotoPageInterface)state;
        // Starts with only the title row counted.
        mSelectionNumber = 1;
        //title
        String menuText=  resources.getString(R.string.select_people);
        float fontscale = resources.getConfiguration().fontScale;
        mTextSize = resources.getDimensionPixelSize(R.dimen.face_menu_normal_string_size);
        if(EPhotoUtils.isVZWSku()){ 
            mTextSize=(int) (mTextSize*fontscale);
        } 
        mTextColor = 0xffffffff;
        mPhotoPageButtonViewHeight = resources.getDimensionPixelOffset(R.dimen.photopage_button_view_height);
        mMenuString = StringTexture.newInstance(menuText,mTextSize, mTextColor);
        mlistTabHeight = resources.getDimensionPixelSize(R.dimen.list_tab_height);
        mStringMargin = resources.getDimensionPixelSize(R.dimen.face_menu_default_sep_width) * 2;

        DEFAULT_WIDTH = resources.getDimensionPixelSize(R.dimen.eface_menu_default_tag_width);
        mWidth = DEFAULT_WIDTH;

        int[] color = {resources.getColor(R.color.list_title_background)};
        Bitmap bitmap = Bitmap.createBitmap(color, 1, 1, Bitmap.Config.ARGB_8888);
        Texture titleBackground = new BitmapTexture(bitmap);

        // Widens to fit the title label plus margins on both sides.
        if(mWidth < mMenuString.getWidth()+ mStringMargin )
            mWidth = mMenuString.getWidth() + mStringMargin;

        subMenuSelectPeople = new ListMenuButtonView(mActivity, titleBackground, mMenuString, 0, mWidth, mlistTabHeight, mSelectPeopleListener);            
        this.addComponent(subMenuSelectPeople);
        // Both widths are read back from the title row's own getWidth() rather than reused from
        // the local computation.
        mWidth = subMenuSelectPeople.getWidth();
        mWidthNoRecommendContact = subMenuSelectPeople.getWidth();
        subMenuSelectPeople.setVisibility(GLView.VISIBLE);
        
        StringTexture tmp = StringTexture.newInstance(" ", mTextSize, 0xFFFFFFFF);
        // Suggestion rows start at zero size with a placeholder label; SetRecommendPeople sets
        // their text and layout.
        subMenuRecommendPeople1 = new ListMenuButtonView(mActivity, titleBackground, tmp, 0, 0, 0, mRecommendPeople1Listener);            
        this.addComponent(subMenuRecommendPeople1);

        subMenuRecommendPeople2 = new ListMenuButtonView(mActivity, titleBackground, tmp, 0, 0, 0, mRecommendPeople2Listener);            
        this.addComponent(subMenuRecommendPeople2);

        subMenuRecommendPeople3 = new ListMenuButtonView(mActivity, titleBackground, tmp, 0, 0, 0, mRecommendPeople3Listener);            
        this.addComponent(subMenuRecommendPeople3);

        color[0] = 0xffffffff;
        Bitmap dividerBitmap = Bitmap.createBitmap( color, 1, 1, Bitmap.Config.ARGB_8888);
        Texture divider = new BitmapTexture(dividerBitmap);
        StringTexture noText = StringTexture.newInstance("", mTextSize, 0xffffffff);
        
        // Dividers sit at each suggestion slot's top edge, one tab height apart, and are 1 px
        // high.
        divider1 = new ListMenuButtonView(mActivity, divider, noText, mlistTabHeight, mWidth, 1, null);
        this.addComponent(divider1);
        divider2 = new ListMenuButtonView(mActivity, divider, noText, mlistTabHeight*2, mWidth, 1, null);
        this.addComponent(divider2);
        divider3 = new ListMenuButtonView(mActivity, divider, noText, mlistTabHeight*3, mWidth, 1, null);
        this.addComponent(divider3);
        setVisibility(GLView.INVISIBLE);
        layout(0, 0, mWidth, mlistTabHeight);
    }
    
    /**
     * Positions the menu like the function menu: x is clamped into the screen, and the bottom is
     * kept above the button bar. The height is rows times tab height, for example 3 rows of 60
     * gives 180.
     */
    public void show(int x, int y){
        int ScreenWidth = EPhotoUtils.getScreenWidth();
        int ScreenHeight = EPhotoUtils.getScreenHeight();
        y += mMarginTopFromRect;
        // A menu that is already visible is left exactly where it is.
        if(getVisibility() != GLView.VISIBLE){
            if(x+mWidth > ScreenWidth) x = ScreenWidth - mWidth;
            else if(x <0) x = 0;
            
            int totalHeight = mlistTabHeight*mSelectionNumber;

            if(y +totalHeight + mPhotoPageButtonViewHeight > ScreenHeight) y = ScreenHeight - totalHeight - mPhotoPageButtonViewHeight;
            layout(x, y, x+mWidth , y+totalHeight);
            setVisibility(GLView.VISIBLE);
        }
    }

    public void hide(){  
        if(getVisibility() != GLView.INVISIBLE) setVisibility(GLView.INVISIBLE);
    }

    /**
     * Reports every touch that reaches the menu view itself as handled.
     */
    @Override
    protected boolean onTouch(MotionEvent event) {
        return true;
    }
    
    /**
     * Takes exactly three ids and returns unchanged for any other length. It resets to the
     * title-only state, then fills each slot whose id is nonzero and re-lays every row at the
     * resulting width.
     */
    public void SetRecommendPeople(long[] RecommendId){
        if(RecommendId.length != 3 ) return;
        mWidth = mWidthNoRecommendContact;
        int maxWidth = DEFAULT_WIDTH*2;
        // The same paint is used to ellipsize the names and to render them, so the measured width
        // matches what is drawn.
        TextPaint paint = StringTexture.getDefaultPaint(mTextSize, mTextColor);
        mSelectionNumber = 1;
        subMenuRecommendPeople1.setVisibility(8);
        subMenuRecommendPeople2.setVisibility(8);
        subMenuRecommendPeople3.setVisibility(8);
        
        divider1.setVisibility(8);
        divider2.setVisibility(8);
        divider3.setVisibility(8);
        
        // A zero id means no recommendation in that slot
        if(RecommendId[0] != 0){
            // The count is set from the slot index rather than incremented, so it reflects the
            // highest nonzero slot. For example, ids [5, 0, 7] give 4 rows of height even though
            // slot 1 is hidden.
            mSelectionNumber = 2;
            mRecommendId[0] = RecommendId[0]; 
            // The name is cut with an ellipsis at 2 × DEFAULT_WIDTH px, then " ?" is appended, so
            // the final label can slightly exceed that cap.
            String text = TextUtils.ellipsize(FaceUtils.getDisplayNameByContactID(mActivity, RecommendId[0]),
                    paint, maxWidth, TextUtils.TruncateAt.END).toString();
            StringTexture recommendPeople1 = StringTexture.newInstance(text + " ?", paint);
            subMenuRecommendPeople1.setVisibility(GLView.VISIBLE);
            subMenuRecommendPeople1.setString(recommendPeople1);
            divider1.setVisibility(GLView.VISIBLE);
            
            // The menu only grows here, to this label's width plus margins.
            if(mWidth < recommendPeople1.getWidth() + mStringMargin) 
                mWidth = recommendPeople1.getWidth() + mStringMargin;
            
        } 
        if(RecommendId[1] != 0){
            mSelectionNumber = 3;
            mRecommendId[1] = RecommendId[1];
            String text = TextUtils.ellipsize(FaceUtils.getDisplayNameByContactID(mActivity, RecommendId[1]),
                    paint, maxWidth, TextUtils.TruncateAt.END).toString();
            StringTexture recommendPeople2 = StringTexture.newInstance(text + " ?", paint);
            subMenuRecommendPeople2.setVisibility(GLView.VISIBLE);
            subMenuRecommendPeople2.setString(recommendPeople2);
            divider2.setVisibility(GLView.VISIBLE);
            if(mWidth < recommendPeople2.getWidth() + mStringMargin) 
                mWidth = recommendPeople2.getWidth() + mStringMargin;
            
        }
        if(RecommendId[2] != 0){
            mSelectionNumber = 4;
            mRecommendId[2] = RecommendId[2];
            String text = TextUtils.ellipsize(FaceUtils.getDisplayNameByContactID(mActivity, RecommendId[2]),
                    paint, maxWidth, TextUtils.TruncateAt.END).toString();
            StringTexture recommendPeople3 = StringTexture.newInstance(text + " ?", paint);
            subMenuRecommendPeople3.setVisibility(GLView.VISIBLE);
            subMenuRecommendPeople3.setString(recommendPeople3);
            divider3.setVisibility(GLView.VISIBLE);
            if(mWidth < recommendPeople3.getWidth() + mStringMargin) 
                mWidth = recommendPeople3.getWidth() + mStringMargin;
            
        }
        // All rows and dividers are laid out at fixed slots, one tab height apart, even hidden
        // ones, so every visible row ends up at the current mWidth.
        subMenuSelectPeople.relayout(0, mWidth, mlistTabHeight);
        subMenuRecommendPeople1.relayout(mlistTabHeight, mWidth, mlistTabHeight);
        subMenuRecommendPeople2.relayout(mlistTabHeight*2, mWidth, mlistTabHeight);
        subMenuRecommendPeople3.relayout(mlistTabHeight*3, mWidth, mlistTabHeight);
        divider1.relayout(mlistTabHeight, mWidth, 1);
        divider2.relayout(mlistTabHeight*2, mWidth, 1);
        divider3.relayout(mlistTabHeight*3, mWidth, 1);
    } 
    
    /**
     * Returns the width computed by the latest SetRecommendPeople, or the constructor's value if
     * it has not been called.
     */
    public int getCurrentWidth(){
        return mWidth;
    }
}
