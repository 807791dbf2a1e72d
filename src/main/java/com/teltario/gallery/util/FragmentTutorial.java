/*
 * Shows a full-screen, frameless tutorial dialog whose layout is picked by an integer type read
 * from the arguments or from saved state. Types 4 and 5 have layouts here. For the collage layout,
 * three line views and three count labels are placed at fractions of the screen size that depend
 * on orientation. Rotation rebuilds the content in place through recreateViews. When the view is
 * destroyed, leaveTutorial writes a boolean preference keyed by type unless exitMethod is 2.
 * exitMethod starts at 1 when the view is created, becomes 0 on OK, and can be set from outside.
 */
package com.teltario.gallery.util;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.gallery.R;

public class FragmentTutorial extends DialogFragment {
    Button mButton;
    LayoutInflater mInflater;
    Button mNextButton;
    private int mTutorialType;

    private static Context 	mContext;
    /**
     * Exit code read by setPref: 1 is set in onCreateView, 0 on OK, any other value through
     * setExitMethod; 2 suppresses the preference write.
     */
    private int exitMethod;

    private static final String KEY_TUTORIAL_TYPE = "tutorialType";

    private View.OnClickListener mOkButtonListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {        	
        	exitMethod = 0;
        	dismiss();            
        }
    };

    /**
     * Switches to type 3 and rebuilds; recreateViews has no case for 3, so the container is left
     * empty apart from whatever else the layout holds.
     */
    private View.OnClickListener mNextButtonListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {        	
            mTutorialType = 3;
            recreateViews();
        }    	
    };

    public static FragmentTutorial newInstance(Context context, int tutorialType){
       FragmentTutorial ft = new FragmentTutorial();        
       Bundle args = new Bundle();
       args.putInt(KEY_TUTORIAL_TYPE, tutorialType);       
       ft.setArguments(args);
       // Stored in a static field, so each call replaces it for every instance.
       mContext = context;
       return ft;

    }
    
    public void setExitMethod(int method){
    	exitMethod = method;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Saved state wins over arguments so a type changed after creation survives recreation;
        // onSaveInstanceState writes the same key.
        Bundle arg = (savedInstanceState == null) ? getArguments() : savedInstanceState;
        mTutorialType = arg.getInt(KEY_TUTORIAL_TYPE);    
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AlbumDialogTheme);        
		// In dual mode the tutorial is dismissed as soon as it is created.
		if(EPhotoUtils.isDualMode(getActivity())){
			dismiss();
		}
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {        
        super.onConfigurationChanged(newConfig);
        recreateViews();       
    }    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {  
        
        mInflater = inflater;
        
        // Window features must be requested before content is set, which is why this happens
        // before the view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_PROGRESS);  
        if (EPhotoUtils.isShowStatusBar() == false) {
            getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                                              WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Reset on every view creation, so a value given through setExitMethod before this point
        // is overwritten.
        exitMethod  =  1;
        
        View mRoot 	=	setTutorial();
        mButton  	=  (Button) mRoot.findViewById(R.id.tutorialOkButton);
        if(mButton != null)
            mButton.setOnClickListener(mOkButtonListener);

        if(mNextButton != null)
            mNextButton.setOnClickListener(mNextButtonListener);
        
        return mRoot;
    }
    
    private void recreateViews() {
        // Empties the tutorial container and inflates the current type's layout straight into it,
        // then rebinds the OK button because the old one was removed with the views.
        ViewGroup relativeLayout = (ViewGroup) getView().findViewById(R.id.layout_tutorial);
        if( relativeLayout.getChildCount() != 0 )
            relativeLayout.removeAllViews(); 
        switch(mTutorialType){
            case 4: // collage
                mInflater.inflate(R.layout.tutorial_collage, relativeLayout, true);
                break;
            case 5: // play to
            	Log.i("[FragmentTutorial]","FragmentTutorial recreateViews in !!!   ConstantValue.TUTORIAL_PLAYTO case");
                mInflater.inflate(R.layout.tutorial_playto, relativeLayout, true);
                break;
        }
        mButton  =  (Button) getView().findViewById(R.id.tutorialOkButton);
        if(mButton != null)
            mButton.setOnClickListener(mOkButtonListener);

        if(mNextButton != null)
            mNextButton.setOnClickListener(mNextButtonListener);
        relativeLayout.invalidate();        
    }
    
    private View setTutorial() {
        View view = null;
        
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.tutorial_bg);
        
        // Types other than 4 and 5 inflate nothing and return null.
        switch(mTutorialType){
            case 4: // collage
                view = mInflater.inflate(R.layout.tutorial_collage, null);
                View line1 = view.findViewById(R.id.collageLine01);
                View line2 = view.findViewById(R.id.collageLine02);
                View line3 = view.findViewById(R.id.collageLine03);
                TextView countField01 = (TextView) view.findViewById(R.id.collageTextCount01);
                TextView countField02 = (TextView) view.findViewById(R.id.collageTextCount02);
                TextView countField03 = (TextView) view.findViewById(R.id.collageTextCount03);

            	int scalableWidth = EPhotoUtils.getScreenWidth();
            	int scalableHeight = EPhotoUtils.getScreenHeight();
            	
				// set widget layout dynamically
            	if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            	{
            		// Portrait: each line view is a square 0.2×height wide, centred, with tops at
            		// 9%, 36% and 63% of height; each label sits 21% below its square's top. For
            		// height 1920: squares 384 px at 172, 691, 1209; labels at 576, 1094, 1612.
            		RelativeLayout.LayoutParams lineParams01 = new RelativeLayout.LayoutParams((int) (scalableHeight * 0.2),
                            (int)( scalableHeight * 0.2 ));
            		lineParams01.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            		lineParams01.topMargin =(int)(scalableHeight * 0.09);
            		line1.setLayoutParams(lineParams01);
            		RelativeLayout.LayoutParams lineParams02 = new RelativeLayout.LayoutParams((int) (scalableHeight * 0.2),
                            (int)( scalableHeight * 0.2 ));
            		lineParams02.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            		lineParams02.topMargin =(int)(scalableHeight * 0.36);
            		line2.setLayoutParams(lineParams02);
            		RelativeLayout.LayoutParams lineParams03 = new RelativeLayout.LayoutParams((int) (scalableHeight * 0.2),
                            (int)( scalableHeight * 0.2 ));
            		lineParams03.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            		lineParams03.topMargin =(int)(scalableHeight * 0.63);
            		line3.setLayoutParams(lineParams03);

            		RelativeLayout.LayoutParams countParams01 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            		countParams01.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            		countParams01.topMargin = (int)(scalableHeight * 0.3);
            		countField01.setLayoutParams(countParams01);
            		RelativeLayout.LayoutParams countParams02 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            		countParams02.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            		countParams02.topMargin = (int)(scalableHeight * 0.57);
            		countField02.setLayoutParams(countParams02);
            		RelativeLayout.LayoutParams countParams03 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            		countParams03.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            		countParams03.topMargin = (int)(scalableHeight * 0.84);
            		countField03.setLayoutParams(countParams03);
            	}
            	else
            	{
            		// Landscape: squares still sized by height, left edge at 24% of width, tops at
            		// 21%, 43%, 65% of height; labels at 37% of width and 25%, 46%, 68% of height.
            		// For width 1920, height 1080: squares 216 px at left 460, tops 226, 464, 702;
            		// labels at left 710, tops 270, 496, 734.
            		RelativeLayout.LayoutParams lineParams01 = new RelativeLayout.LayoutParams((int) (scalableHeight * 0.2),
                            (int)( scalableHeight * 0.2 ));
            		lineParams01.topMargin =(int)(scalableHeight * 0.21);
            		lineParams01.leftMargin =(int)(scalableWidth * 0.24);
            		line1.setLayoutParams(lineParams01);
            		RelativeLayout.LayoutParams lineParams02 = new RelativeLayout.LayoutParams((int) (scalableHeight * 0.2),
                            (int)( scalableHeight * 0.2 ));
            		lineParams02.topMargin =(int)(scalableHeight * 0.43);
            		lineParams02.leftMargin =(int)(scalableWidth * 0.24);
            		line2.setLayoutParams(lineParams02);
            		RelativeLayout.LayoutParams lineParams03 = new RelativeLayout.LayoutParams((int) (scalableHeight * 0.2),
                            (int)( scalableHeight * 0.2 ));
            		lineParams03.topMargin =(int)(scalableHeight * 0.65);
            		lineParams03.leftMargin =(int)(scalableWidth * 0.24);
            		line3.setLayoutParams(lineParams03);

            		RelativeLayout.LayoutParams countParams01 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            		countParams01.topMargin = (int)(scalableHeight * 0.25);
            		countParams01.leftMargin = (int)(scalableWidth * 0.37);
            		countField01.setLayoutParams(countParams01);
            		RelativeLayout.LayoutParams countParams02 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            		countParams02.topMargin = (int)(scalableHeight * 0.46);
            		countParams02.leftMargin = (int)(scalableWidth * 0.37);
            		countField02.setLayoutParams(countParams02);
            		RelativeLayout.LayoutParams countParams03 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            		countParams03.topMargin = (int)(scalableHeight * 0.68);
            		countParams03.leftMargin = (int)(scalableWidth * 0.37);
            		countField03.setLayoutParams(countParams03);

            	}
                // Combined with the check in onCreateView, the collage tutorial ends up full
                // screen whether or not the status bar is shown.
                if( EPhotoUtils.isShowStatusBar() )
                	getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);                
                break;
            case 5: // play to
            	Log.i("[FragmentTutorial]","FragmentTutorial setTutorial in !!!   ConstantValue.TUTORIAL_PLAYTO case");
                view = mInflater.inflate(R.layout.tutorial_playto, null);
                break;
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_TUTORIAL_TYPE, mTutorialType);        
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
    		Log.i("[FragmentTutorial]","onDestroyView() exitMethod= "+exitMethod);
    		// Runs before super so the preference is written while getActivity is still available.
    		leaveTutorial();
        super.onDestroyView();
        
    }
    
    private void leaveTutorial(){
    		// Type 2 writes false; type 3 first becomes 2 and then writes true under the type-2
    		// key; all other types write true under their own key.
    		switch(mTutorialType){
        
	    		case 2:
	    				setPref(false);
	    		break;
	    		
	            case 3:
	                	 mTutorialType = 2;
	            		 setPref(true);
	            break;
	            
	            default:
	            		setPref(true);
	            break;
        }
         
    }
    
    private void setPref(boolean b){
    	  // Exit code 2 skips the write; commit saves synchronously.
    	  if(exitMethod!= 2)		{  		  	
            	  SharedPreferences prefs =  getActivity().getSharedPreferences("com.teltario.Ephoto_preferences", Context.MODE_PRIVATE);
  		  		  SharedPreferences.Editor editor = prefs.edit();
  		  		  editor.putBoolean(getMatchPref(), b);
                  editor.commit();
    		}
    }
    
    /**
     * Maps type to preference key; types outside 0 to 5 give null.
     */
    private String getMatchPref(){
    		String str = null;
    		 
    		 switch(mTutorialType)
    		 {
                case 0:
                    str = "PREF_TUTORIAL_BURST";
                    break;
                case 1:
                    str = "PREF_TUTORIAL_GRID_LAYOUT";
                    break;
                case 2:
                    str = "PREF_TUTORIAL_FACEDETECT_TAP_FACE";
                    break; 
                case 3:
                    str = "PREF_TUTORIAL_FACEDETECT_TAP_NAME";
                    break; 
                case 4:
                    str = "PREF_TUTORIAL_COLLAGE";
                    break;
                case 5:
                    str = "PREF_TUTORIAL_PLAYTO";
                    break;

            }
    		
    	    return str;	
    }

    /**
     * Reflects the current type, which changes after Next or after leaving type 3.
     */
    public int getTutoType(){
        return mTutorialType;
    }
}
