/*
 * Holds the arguments of a user-list request: a list source, an id with its id type, and a limit
 * and offset. With the no-argument constructor every int stays at -1 and the id stays at the
 * shared unused-string constant. After construction only the id and id type can change, because
 * only they have setters.
 */
package com.teltario.socialnetwork.parameters;

public class UserParameters {

    private int mUserListSource = -1;
    private String mId = ParameterConstants.PARAMETER_WITH_NO_USE_STRING;
    private int mIdType = -1;
    private int mOffset = -1;
    private int mLimit = -1;
    public UserParameters(){

    }
    
    /**
     * Limit comes before offset in this argument list, which is the reverse of the order of the
     * getters and fields.
     */
    public UserParameters(int userListSource, String id, int idType, int limit, int offset){
    	super();
    	this.mUserListSource = userListSource;
    	this.mId = id;
    	this.mIdType = idType;
    	this.mLimit = limit;
    	this.mOffset = offset;
    }
    
    /**
     * SylelinDispatcher.getUserList acts only on source 53 and returns null for any other.
     */
    public int getUserListSource(){
    	return mUserListSource;
    }
    
    public void setId(String id){
    	this.mId = id;
    }
    
    public String getId(){
    	return mId;
    }
  
    public void setIdType(int idType){
    	this.mIdType = idType;
    }
    
    public int getIdType(){
    	return mIdType;
    }
    
    public int getLimit(){
    	return mLimit;
    }
    
    public int getOffset(){
    	return mOffset;
    }
}
