/*
 * Facebook checkin that adds a list of tagged users, starting empty.
 */
package com.teltario.socialnetwork.facebook.data;

import com.teltario.socialnetwork.data.SNSCheckin;

import java.util.ArrayList;
import java.util.List;

public class Checkin extends SNSCheckin{
	
	List<User> mTags = new ArrayList<User>();
	
	
}
