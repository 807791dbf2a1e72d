/*
 * Builds the pages of the phone settings ViewPager, one per title. Each page is created on demand
 * by matching its title against strings from SettingUtils at indexes 0, 1, 2, 3 and 5, tagged with
 * a fixed string and inserted into the pager. The container from the latest instantiateItem call
 * is kept so getView can later find a live page by its tag. getItemPosition returns POSITION_NONE,
 * so each notifyDataSetChanged makes the pager discard its pages and instantiate them again.
 */
package com.teltario.gallery.settings.phonesettings;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.settings.SettingUtils;

public class MyPagerAdapter extends PagerAdapter {
	private Activity mActivity = null;
	private Context mContext = null;
	private EPhotoApp mApp = null;
    private String[] mTitles = null;
    private Handler mHandler = null;
    /**
     * Number of pages the pager sees; it stays 0 unless setCount accepts a value.
     */
    private int mCount = 0;
    private View mContainer = null;

    public MyPagerAdapter (Activity activity, EPhotoApp app, String[] titles, Handler h) {
    	mActivity = activity;
    	mContext = activity;
    	mApp = app;
    	mTitles = titles;
    	mHandler = h;
    	setCount(mTitles.length);
    }

    @Override
    public int getCount() {
        return mCount;
    }

    /**
     * Counts outside 1..10 are ignored and leave mCount unchanged. For example, 12 titles keep
     * mCount at 0 and the pager shows no pages.
     */
    public void setCount(int count) {
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

	@Override
    public Object instantiateItem(View collection, int position) {
		ViewGroup ret_view;
		mContainer = collection;
		
		// A title equal to none of the five strings gets no view, and null is returned for that
		// position.
		if (mTitles[position].equals(SettingUtils.getString(mContext, 0))) {
			GeneralView gv = new GeneralView(mActivity, mApp);
			gv.setTag("general_view");
			((ViewPager) collection).addView(gv, 0);
			ret_view = gv;
		} else if (mTitles[position].equals(SettingUtils.getString(mContext, 1))) {
			AccountSettingView asv = new AccountSettingView(mActivity, mHandler);
			asv.setTag("account_setting_view");
			((ViewPager) collection).addView(asv, 0);
			ret_view = asv;
		} else if (mTitles[position].equals(SettingUtils.getString(mContext, 2))) {
			FaceDetectionView fdv = new FaceDetectionView(mContext, mApp);
			fdv.setTag("face_detect_setting_view");
			((ViewPager) collection).addView(fdv, 0);
			ret_view = fdv;
		} else if (mTitles[position].equals(SettingUtils.getString(mContext, 3))) {
			NearbySourceView view = new NearbySourceView(mContext, mApp);
			view.setTag("nearby_source_setting_view");
			((ViewPager) collection).addView(view, 0);
			ret_view = view;
		} else if (mTitles[position].equals(SettingUtils.getString(mContext, 5))) {
			AboutView view = new AboutView(mContext, mApp);
			view.setTag("about_setting_view");
			((ViewPager) collection).addView(view, 0);
			ret_view = view;
		} else {
			ret_view = null;
		}
		
		return ret_view;
    }
	    
	@Override
	public int getItemPosition (Object object) {
	    return POSITION_NONE;
	} 
    
    @Override
	public CharSequence getPageTitle(int position) {
        // The modulo keeps the index inside the array. With 5 titles, position 7 reads title 2.
        return mTitles [position % mTitles.length];
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewGroup) collection).removeView((View) view);
    }
    
    /**
     * Returns null before any page has been instantiated or when no child carries the tag.
     */
    public View getView(String tag) {
    	View view = null;
    	
    	if(mContainer != null) {
	    	int count = ((ViewPager) mContainer).getChildCount();
	
	    	for(int i = 0 ; i < count ; i++) {
	    		// The tag is compared by reference. This matches because callers pass the same
	    		// string literals used in setTag, and Java interns string literals.
	    		if(tag==(String)((ViewPager) mContainer).getChildAt(i).getTag()) {
	    			view = ((ViewPager) mContainer).getChildAt(i);
	    			break;
	    		}
	    	}
    	}
    	
    	return view;
    }
}
