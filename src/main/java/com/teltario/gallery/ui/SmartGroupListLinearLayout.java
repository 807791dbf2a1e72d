/*
 * Shows every row of a CursorAdapter as a child of a plain LinearLayout. setAdapter only registers
 * the observer; children are built when the adapter reports a change, which posts a full rebuild
 * through refreshViews.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;


public class SmartGroupListLinearLayout extends LinearLayout {
    private CursorAdapter adapter;
    public SmartGroupListLinearLayout(Context context, AttributeSet attrs){
        super(context, attrs);
    }
    private DataSetObserver observer = new DataSetObserver(){
        @Override
        public void onChanged(){
            super.onChanged();
            // Rebuilds the children on every change, so edited rows show their new content even
            // when the item count stays the same.
            if( getChildCount() != adapter.getCount()){
                refreshViews();
            }else{
                refreshViews();
            }
        }
    };

    public void refreshViews(){
        post(new Runnable(){
            @Override
            public void run(){
                removeAllViews();
                // Read when the posted task runs, so the adapter must be set by then and the rows
                // reflect its state at that moment.
                int numItems = adapter.getCount();
                for(int i = 0; i < numItems; ++i){
                    View v = adapter.getView(i, null, SmartGroupListLinearLayout.this);
                    addView(v);
                }
                requestLayout();
            }
        });
    }

    public void setAdapter(CursorAdapter adapter){
        // No initial build happens here; the layout stays empty until the first data change.
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(observer);
    }
}
