/*
 * Contract for a page indicator bound to a ViewPager that also takes a separate page-change
 * listener.
 */
package com.teltario.gallery.settings.phonesettings;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
	public void setViewPager(ViewPager view);

	public void setCurrentItem(int item);

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
