/*
 * Shows every item of an ArrayAdapter as a child of a plain LinearLayout rather than a recycling
 * list. setAdapter stores the adapter, registers an observer and calls refreshViews, which posts a
 * rebuild that removes all children and creates a view for each item.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;


public class SmartGroupAlbumListLinearLayout extends LinearLayout {
    private ArrayAdapter adapter;
    public SmartGroupAlbumListLinearLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    private DataSetObserver observer = new DataSetObserver(){
        @Override
        public void onChanged(){
            super.onChanged();
        }
    };

    public void refreshViews(){
        // The rebuild is posted to the UI thread. Each item gets a fresh view because
        // convertView is null.
        post(new Runnable(){
            @Override
            public void run(){
                removeAllViews();
                // The count is read when the posted task runs, so the rebuild reflects the adapter
                // at that moment, not when refreshViews was called.
                int numItems = adapter.getCount();
                for(int i = 0; i < numItems; ++i){
                    View v = adapter.getView(i, null, SmartGroupAlbumListLinearLayout.this);
                    addView(v);
                }
                requestLayout();
            }
        });
    }


    public void setAdapter(ArrayAdapter adapter){
        Log.i("GroupAlbumListLayout" , "setAdapter");
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(observer);
        refreshViews();

    }
}
