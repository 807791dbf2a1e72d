/*
 * Shows a floating GL list menu over a tapped face on a photo page. The menu has a title row with
 * the person's name, four action rows (call, send, set as contact photo, modify) and one-pixel
 * dividers between them. The constructor builds every row, widening the menu to fit the longest
 * label, then hides it. show() stores the contact and face ids, rewrites the name row, re-colors
 * labels whose action is unavailable, clamps the position to the screen and makes the menu
 * visible. Each action-row tap hands the stored contact id to the page state, which must implement
 * PhotoPageInterface because the constructor casts it.
 */
package com.teltario.gallery.face.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.teltario.gallery.R;
import com.teltario.gallery.app.ActivityState;
import com.teltario.gallery.app.EPhotoActivity;
import com.teltario.gallery.face.FaceUtils;
import com.teltario.gallery.glrenderer.BitmapTexture;
import com.teltario.gallery.glrenderer.StringTexture;
import com.teltario.gallery.glrenderer.Texture;
import com.teltario.gallery.ui.GLView;
import com.teltario.gallery.util.EPhotoUtils;

public class FaceFunctionListMenu extends GLView {
    
    /**
     * One shared 1x1 solid-color texture used as the background of all four action rows.
     */
    private Texture mBodyBackground;
    private EPhotoActivity mActivity;
    private PhotoPageInterface mPhotoPageFunc;
    
    private int mTextSize, mTextColor, mMarginTopFromRect, mPhotoPageButtonViewHeight;
    private int mStringMargin;
    private int mlistTabHeight;
    private int mlistBodyHeight;
    /**
     * Menu width in pixels. It starts at the default tag width and only ever grows, to a label's
     * width plus mStringMargin, in the constructor and setName. A long name therefore keeps the
     * menu wide for later shows.
     */
    private int mWidth;
    /**
     * Set by show() and read by every action listener at tap time, so a tap always acts on the
     * contact from the latest show(); 0 before the first show().
     */
    private long mContact_Id = 0;
    private long mFace_Id =0;
    
    /**
     * Label color that setBackground uses for the call or send row when the contact lacks what
     * that action needs.
     */
    private int mTextGrayOutColor;
    
    private ListMenuButtonView mNameTab,
                               mCallFunctionTab,
                               mSendPhotoTab,
                               mSetContactTab,
                               mModifyTab,
                               divider1,
                               divider2,
                               divider3,
                               divider4;

    /**
     * Taps on the title row trigger nothing; it only displays the name.
     */
    private ListMenuButtonView.Listener mNameTabListener = new ListMenuButtonView.Listener(){

        @Override
        public void onSingleTapUp() {
        }

    }; 
    private ListMenuButtonView.Listener mCallFunctionTabListener = new ListMenuButtonView.Listener(){

        @Override
        public void onSingleTapUp() {
            // Reads mContact_Id when the tap happens, not when the listener was created.
            mPhotoPageFunc._onCallFunctionTabClick(mContact_Id);
        }

    }; 
    private ListMenuButtonView.Listener mSendPhotoTabListener = new ListMenuButtonView.Listener(){

        @Override
        public void onSingleTapUp() {
            mPhotoPageFunc._onSendPhotoTabClick(mContact_Id);
        }

    }; 
    private ListMenuButtonView.Listener mSetContactTabListener = new ListMenuButtonView.Listener(){

        @Override
        public void onSingleTapUp() {
            mPhotoPageFunc._onSetContactTabClick(mContact_Id);
        }

    };
    private ListMenuButtonView.Listener mModifyTabListener = new ListMenuButtonView.Listener(){

        @Override
        public void onSingleTapUp() {
            mPhotoPageFunc._onMdoifyTabClick(mContact_Id);
        }
    };
    
    /**
     * Callbacks to the page state; each receives the contact id that was current when the menu was
     * last shown.
     */
    public interface PhotoPageInterface{
        public void _onCallFunctionTabClick(long contactId);
        public void _onSendPhotoTabClick(long contactId);
        public void _onSetContactTabClick(long contactId);
        public void _onMdoifyTabClick(long contactId);
        }
    
    
    

    public FaceFunctionListMenu(EPhotoActivity activity, ActivityState state){
        // show() adds this 20 px to the requested y, placing the menu below the face rectangle
        // rather than on it.
        mMarginTopFromRect = 20;
        
        mActivity = activity;
        Resources resources = mActivity.getResources();
        mPhotoPageFunc = (PhotoPageInterface)state;;
        
        // The system font scale is applied only when EPhotoUtils.isVZWSku() is true; for example a
        // 30 px size at scale 1.3 becomes 39, with the int cast truncating.
        final float fontscale = resources.getConfiguration().fontScale;
        mTextSize = resources.getDimensionPixelSize(R.dimen.face_menu_normal_string_size);
        if(EPhotoUtils.isVZWSku()){ 
            mTextSize=(int) (mTextSize*fontscale);
        } 
        mTextColor = 0xffffffff;
        mStringMargin = resources.getDimensionPixelSize(R.dimen.face_menu_default_sep_width) * 2;
        mPhotoPageButtonViewHeight = resources.getDimensionPixelOffset(R.dimen.photopage_button_view_height);
        mlistTabHeight = resources.getDimensionPixelSize(R.dimen.list_tab_height);
        mlistBodyHeight = resources.getDimensionPixelSize(R.dimen.list_body_height);
        mStringMargin = resources.getDimensionPixelSize(R.dimen.face_menu_default_sep_width) * 2;
        mWidth = resources.getDimensionPixelSize(R.dimen.eface_menu_default_tag_width);
        
        // A one-pixel bitmap of a single color, used by the texture as a solid fill for the title
        // row.
        int[] color = {resources.getColor(R.color.list_title_background)};
        Bitmap bitmap = Bitmap.createBitmap(color, 1, 1, Bitmap.Config.ARGB_8888);
        Texture titleBackground = new BitmapTexture(bitmap);
        
        int[] bodyColor = {resources.getColor(R.color.list_body_background)};
        Bitmap bodybitmap = Bitmap.createBitmap(bodyColor, 1, 1, Bitmap.Config.ARGB_8888);
        mBodyBackground = new BitmapTexture(bodybitmap);
        
        mTextGrayOutColor = resources.getColor(R.color.list_menu_text_grayout_color);
        
        // The name row starts with a single space; setName replaces it each time show() runs.
        StringTexture tabString = StringTexture.newInstance(" ", mTextSize, mTextColor, false);
        mNameTab = new ListMenuButtonView(mActivity, titleBackground, tabString, 0, mWidth, mlistTabHeight, mNameTabListener);
        this.addComponent(mNameTab);
        
        tabString = StringTexture.newInstance(resources.getString(R.string.context_menu_header_make_call),mTextSize, 0xffffffff, false);
        // Width grows to fit each label plus margins. For example, with a default of 200 and a
        // label of 180 plus a margin of 24, 204 > 200 gives mWidth 204. Rows built earlier keep
        // the older width until relayList lays them all out at the final mWidth.
        if(tabString.getWidth()+mStringMargin > mWidth) mWidth = tabString.getWidth()+mStringMargin;
        mCallFunctionTab = new ListMenuButtonView(mActivity, mBodyBackground, tabString, 0, mWidth, mlistBodyHeight, mCallFunctionTabListener);
        this.addComponent(mCallFunctionTab);
        
        tabString = StringTexture.newInstance(resources.getString(R.string.context_menu_header_send_message),mTextSize, 0xffffffff, false);
        if(tabString.getWidth()+mStringMargin > mWidth) mWidth = tabString.getWidth()+mStringMargin;
        mSendPhotoTab = new ListMenuButtonView(mActivity, mBodyBackground, tabString, 0, mWidth, mlistBodyHeight, mSendPhotoTabListener);
        this.addComponent(mSendPhotoTab);
        
        tabString = StringTexture.newInstance(resources.getString(R.string.use_this_photo_as),mTextSize, 0xffffffff, false);
        if(tabString.getWidth()+mStringMargin > mWidth) mWidth = tabString.getWidth()+mStringMargin;
        mSetContactTab = new ListMenuButtonView(mActivity, mBodyBackground, tabString, 0, mWidth, mlistBodyHeight, mSetContactTabListener);
        this.addComponent(mSetContactTab);
        
        tabString = StringTexture.newInstance(resources.getString(R.string.context_menu_header_modify),mTextSize, 0xffffffff, false);
        if(tabString.getWidth()+mStringMargin > mWidth) mWidth = tabString.getWidth()+mStringMargin;
        mModifyTab = new ListMenuButtonView(mActivity, mBodyBackground, tabString, 0, mWidth, mlistBodyHeight, mModifyTabListener);
        this.addComponent(mModifyTab);
        
        //divider
        color[0] =0xffffffff;
        Bitmap dividerBitmap = Bitmap.createBitmap( color, 1, 1, Bitmap.Config.ARGB_8888);
        Texture divider = new BitmapTexture(dividerBitmap);
        StringTexture noText = StringTexture.newInstance("", mTextSize, 0xffffffff, false);
        
        // Each divider is 1 px high with no listener and sits at the top edge of an action row:
        // after the title, then one body height further each time.
        divider1 = new ListMenuButtonView(mActivity, divider, noText, mlistTabHeight, mWidth, 1, null);
        this.addComponent(divider1);
        divider2 = new ListMenuButtonView(mActivity, divider, noText, mlistTabHeight+mlistBodyHeight, mWidth, 1, null);
        this.addComponent(divider2);
        divider3 = new ListMenuButtonView(mActivity, divider, noText, mlistTabHeight+mlistBodyHeight*2, mWidth, 1, null);
        this.addComponent(divider3);
        divider4 = new ListMenuButtonView(mActivity, divider, noText, mlistTabHeight+mlistBodyHeight*3, mWidth, 1, null);
        this.addComponent(divider4);
        
        
        // The menu starts hidden with a placeholder frame; show() computes the real position and
        // height.
        setVisibility(GLView.INVISIBLE);
        layout(0, 0, mWidth, mlistTabHeight);
    }
    
    public void show(String name, int x, int y, long contact_id, long face_Id){
        mContact_Id = contact_id;
        mFace_Id = face_Id;
        setName(name);
        setBackground();
        int ScreenWidth = EPhotoUtils.getScreenWidth();
        int ScreenHeight = EPhotoUtils.getScreenHeight();
        y += mMarginTopFromRect;
        // If the menu is already visible, the ids, name and label colors still update, but its
        // frame and position stay where they are.
        if(getVisibility() != GLView.VISIBLE){
            // Horizontal clamp: with a screen width of 1080, a menu width of 300 and x 900, the
            // right edge 1200 overflows, so x becomes 780; a negative x becomes 0.
            if(x+mWidth > ScreenWidth) x = ScreenWidth - mWidth;
            else if(x <0) x = 0;
            
            // The height always counts four action rows. For example, a tab of 60 and body rows of
            // 50 give 260.
            int totalHeight = mlistTabHeight+mlistBodyHeight*4;

            // Keeps the bottom above the photo page's button bar. With a screen height of 1920, a
            // bar of 150, a total height of 260 and y 1600, the sum 2010 > 1920, so y becomes
            // 1510. There is no lower bound on y.
            if(y +totalHeight + mPhotoPageButtonViewHeight > ScreenHeight) y = ScreenHeight - totalHeight - mPhotoPageButtonViewHeight;
            layout(x, y, x + mWidth, y + totalHeight);
            
            setVisibility(GLView.VISIBLE);
        }
    }
    
    /**
     * Renders the name with its width capped at twice the default tag width via the maxWidth
     * argument. It widens the menu if needed, then re-lays every row at the new width.
     */
    private void setName(String name){
        Resources resources = mActivity.getResources();
        int maxWidth = resources.getDimensionPixelSize(R.dimen.eface_menu_default_tag_width)*2;
        StringTexture nameString = StringTexture.newInstance(name,mTextSize, 0xffffffff, maxWidth, true, false);
        mNameTab.setString(nameString);
        if(nameString.getWidth() + mStringMargin > mWidth) mWidth = nameString.getWidth()+mStringMargin;
        relayList();
        
    }
    
    /**
     * Stacks rows from the top: the title at 0, then each action row one body height below the
     * previous one, with a divider at each row's top edge.
     */
    private void relayList(){
        if (FaceUtils.isVoiceCapable(mActivity)) {
            mNameTab.relayout(0, mWidth, mlistTabHeight);
            mCallFunctionTab.relayout(mlistTabHeight, mWidth, mlistBodyHeight);
            mSendPhotoTab.relayout(mlistTabHeight+mlistBodyHeight, mWidth, mlistBodyHeight);
            mSetContactTab.relayout(mlistTabHeight+mlistBodyHeight*2, mWidth, mlistBodyHeight);
            mModifyTab.relayout(mlistTabHeight+mlistBodyHeight*3, mWidth, mlistBodyHeight);
            
            divider1.relayout(mlistTabHeight, mWidth, 1);
            divider2.relayout(mlistTabHeight+mlistBodyHeight, mWidth, 1);
            divider3.relayout(mlistTabHeight+mlistBodyHeight*2, mWidth, 1);
            divider4.relayout(mlistTabHeight+mlistBodyHeight*3, mWidth, 1);
        }
        else{
            // No call tab on devices without voice capability
            mNameTab.relayout(0, mWidth, mlistTabHeight);
            // Without voice capability the call row and the last divider are taken out with
            // setVisibility(8). The send, set and modify rows each move up one slot to fill the
            // gap.
            mCallFunctionTab.setVisibility(8);
            mSendPhotoTab.relayout(mlistTabHeight, mWidth, mlistBodyHeight);
            mSetContactTab.relayout(mlistTabHeight+mlistBodyHeight*1, mWidth, mlistBodyHeight);
            mModifyTab.relayout(mlistTabHeight+mlistBodyHeight*2, mWidth, mlistBodyHeight);
            
            divider1.relayout(mlistTabHeight, mWidth, 1);
            divider2.relayout(mlistTabHeight+mlistBodyHeight, mWidth, 1);
            divider3.relayout(mlistTabHeight+mlistBodyHeight*2, mWidth, 1);
            divider4.setVisibility(8);
        }
    }

    /**
     * Changes only the label colors of the call and send rows, not their backgrounds. Their
     * listeners still forward taps whatever color is shown.
     */
    private void setBackground(){
        if(FaceUtils.hasPhoneNumber(mActivity.getEPhotoApplication(), mContact_Id)){
            StringTexture tabCallString = StringTexture.newInstance(mActivity.getResources().getString(R.string.context_menu_header_make_call),mTextSize, mTextColor, false);
            mCallFunctionTab.setString(tabCallString);
        }
        else{
            StringTexture tabCallString = StringTexture.newInstance(mActivity.getResources().getString(R.string.context_menu_header_make_call),mTextSize, mTextGrayOutColor, false);
            mCallFunctionTab.setString(tabCallString);
        }
        
        // Send is shown in the normal color when the contact can receive either mail or a message.
        if(FaceUtils.canSendMail(mActivity, mContact_Id) || FaceUtils.canSendMessage(mActivity, mContact_Id)){
            StringTexture tabSendString = StringTexture.newInstance(mActivity.getResources().getString(R.string.context_menu_header_send_message),mTextSize, mTextColor, false);
            mSendPhotoTab.setString(tabSendString);
        }
        else{
            StringTexture tabSendString = StringTexture.newInstance(mActivity.getResources().getString(R.string.context_menu_header_send_message),mTextSize, mTextGrayOutColor, false);
            mSendPhotoTab.setString(tabSendString);
        }
    }
    /**
     * Hiding keeps the stored ids, so getFaceID and getContactID still return the values from the
     * last show().
     */
    public void hide(){  
        if(getVisibility() != GLView.INVISIBLE) setVisibility(GLView.INVISIBLE);
    }
    
    /**
     * The face id is stored only for callers to read back; none of the listeners use it.
     */
    public long getFaceID(){
        return mFace_Id;
    }
    
    public long getContactID(){
        return mContact_Id;
    }
    
}
