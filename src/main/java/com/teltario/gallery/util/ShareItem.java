/*
 * Holds one share target: its label, icon, activity class, package and stored pick count, with
 * both natural ordering and the ACCMULATE comparator placing higher counts first.
 */
package com.teltario.gallery.util;

import android.graphics.drawable.Drawable;

import java.util.Comparator;

public class ShareItem implements Comparable<ShareItem>{
	public String appName;
	public Drawable icon;
	public String clsName;
	public String pkgName;
	public int accmulate;

	public ShareItem(String appName, Drawable icon, String clsName, String pkgName, int accmulate) {
		this.appName = appName;
		this.icon = icon;
		this.clsName = clsName;
		this.pkgName = pkgName;
		this.accmulate = accmulate;
	}
	
	@Override
	public int compareTo(ShareItem other) {//in descending order
		return Comparators.ACCMULATE.compare(this, other);
	}
	 
		public static class Comparators {
	
		    /**
		     * Returns s2 minus s1, so larger counts sort first; for example, counts 5 and 2 give
		     * -3, which puts the 5 ahead.
		     */
		    public static Comparator<ShareItem> ACCMULATE = new Comparator<ShareItem>() {
		        public int compare(ShareItem s1, ShareItem s2) {
		        	return s2.accmulate-s1.accmulate;
		        }
		    };
	
		}
}
