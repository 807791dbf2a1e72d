/*
 * Data-arrival callback whose onDataGot subclasses implement, carrying a solid flag fixed at
 * construction.
 */
package com.teltario.gallery.cloud;

public abstract class WaitDataCallback {

    final private boolean mSolid;
    public WaitDataCallback(boolean isSolid){
        mSolid = isSolid;
    }
    
    abstract public void onDataGot();
    
    public boolean isSolid(){
        return mSolid;
    }

}
