/*
 * Holds a Dropbox user id, access token key and secret, and renders them as one flat JSON-style
 * object string. DbxLoginActivity stores that string and returns it as the auth token.
 */
package com.teltario.service.DropboxAuthenticator;

public class DbxResult{
	
	private String dbx_key;
	private String dbx_secret;
	private long dbx_uid;
	private final String KEY_ASUS_DROPBOX_UID = "ASUS_DROPBOX_UID";
	private final String KEY_ASUS_DROPBOX_TOKEN_KEY = "ASUS_DROPBOX_TOKEN_KEY";
	private final String KEY_ASUS_DROPBOX_TOKEN_SECRET = "ASUS_DROPBOX_TOKEN_SECRET";

	public DbxResult(long uid,String key, String secret){
		this.dbx_uid = uid;
		this.dbx_key = key;
		this.dbx_secret = secret;
	}
	
	@Override
	public String toString(){
		// {"ASUS_DROPBOX_UID":"2131371","ASUS_DROPBOX_TOKEN_KEY":"123","ASUS_DROPBOX_TOKEN_SECRET":"45612"}
		StringBuffer sb = new StringBuffer(); 		
		sb.append("{");
		// The numeric uid is written in decimal inside quotes, so a reader gets all three values
		// as strings.
		sb.append("\"").append(KEY_ASUS_DROPBOX_UID).append("\":\"").append(dbx_uid).append("\",");
		sb.append("\"").append(KEY_ASUS_DROPBOX_TOKEN_KEY).append("\":\"").append(dbx_key).append("\",");
		sb.append("\"").append(KEY_ASUS_DROPBOX_TOKEN_SECRET).append("\":\"").append(dbx_secret).append("\"");
		sb.append("}");
				
		return sb.toString();
	}
	
}
