/*
 * Carries a video's title, message and local file path, together with an id. Every string field
 * starts as the shared unused-string constant. The three-argument constructor sets only the title,
 * message and path, and setId is the only way to change a value afterwards.
 */
package com.teltario.socialnetwork.parameters;

public class VideoParameters {

    private String mTitle = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mMessage = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mLocalPath = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mUserId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private String mId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    
    public VideoParameters(){

    }
    
    public VideoParameters(String title, String message, String localPath){
    	super();
    	this.mTitle = title;
    	this.mMessage = message;
    	this.mLocalPath = localPath;
    }

    public String getTitle(){
    	return mTitle;
    }
    
    public String getMessage(){
    	return mMessage;
    }
    
    public String getPath(){
    	return mLocalPath;
    }

    public void setId(String id) {
        this.mId = id;
    }
    
    public String getId() {
        return mId;
    }
}
