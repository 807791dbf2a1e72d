/*
 * Applies the same adapter-mirroring scheme to a FlowLayout parent: setAdapter registers an
 * observer and builds every row at once, a changed count or invalidation rebuilds all children
 * through populate, and an unchanged count rebinds them in place.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CursorAdapter;

public class TagListPredicateLayout extends FlowLayout{
    private CursorAdapter adapter;
    public TagListPredicateLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    private DataSetObserver observer = new DataSetObserver(){
        @Override
        public void onChanged(){
            super.onChanged();
            // With an unchanged count the existing children are bound again to the rows now at
            // their positions, then redrawn.
            if( getChildCount() != adapter.getCount()){
                populate(adapter);
            }else{
                for(int i = 0; i < getChildCount(); ++i){
                    adapter.getView(i, getChildAt(i), TagListPredicateLayout.this);
                }
                invalidate();
            }
        }

        @Override
        public void onInvalidated(){
            super.onInvalidated();
            // Rebuilds from whatever count the adapter now reports.
            populate(adapter);
        }
    };

    public void populate(CursorAdapter adapter){
        removeAllViews();
        int numItems = adapter.getCount();
        for(int i = 0; i < numItems; ++i){
            // A null convertView makes the adapter create a new view for every row, and inserting
            // at index i keeps child i paired with row i for later rebinds.
            View v = adapter.getView(i, null, this);
            addView(v, i);
        }
        requestLayout();
    }

    public void setAdapter(CursorAdapter adapter){
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(observer);
        populate(this.adapter);
    }

}
