/*
 * Base fragment whose up action asks the hosting AsusLoginProxy activity for page 0, and
 * destroying it while visible triggers that same action.
 */
package com.teltario.service.asuscloud.client;

import android.app.Fragment;

public class AccountFragment extends Fragment{
    public static String TAG = "AccountFragment";
    
    public void onHomeAsUp(){
        ((AsusLoginProxy)getActivity()).turnToPage(0);
    }
    
    @Override
	public void onDestroy() {
    	
    	if(isVisible()){
			onHomeAsUp();
		}
    	
		super.onDestroy();
	}

}
