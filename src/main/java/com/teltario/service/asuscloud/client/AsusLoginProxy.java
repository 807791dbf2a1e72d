/*
 * Host callbacks for the login pages: page switching and a stashed username and password pair.
 */
package com.teltario.service.asuscloud.client;

public interface AsusLoginProxy{
	void turnToPage(int page);
	String getUserName();
	String getPassword();
	void setUserInfo(String username, String password);
	
}
