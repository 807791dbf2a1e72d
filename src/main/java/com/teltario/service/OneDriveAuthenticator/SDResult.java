/*
 * Holds a session's access token, refresh token and expiry text and converts them to and from a
 * flat JSON object with three fixed keys. toString gives the string the activity stores as the
 * account's auth token, and the String constructor reads that string back. getJson builds the same
 * text and parses it into a JSONObject.
 */
package com.teltario.service.OneDriveAuthenticator;

import org.json.JSONException;
import org.json.JSONObject;

public class SDResult {
    private String sd_token;
    private String sd_refresh_token;
    private String sd_expires;
    
    public SDResult(String token, String refresh_token, String expires){
        this.sd_token = token;
        this.sd_refresh_token = refresh_token;
        this.sd_expires = expires;
    }
    
    /**
     * getString throws on a missing key, and keys are read in the order expires, refresh, token.
     * So a string lacking the refresh key leaves expires set and the refresh token and token null.
     */
    public SDResult(String jsonString){
        try {
            JSONObject json = new JSONObject(jsonString);
            this.sd_expires = json.getString("ASUS_SKYDRIVER_EXPIRES_IN");
            this.sd_refresh_token = json.getString("ASUS_SKYDRIVER_REFRESH_TOKEN");
            this.sd_token = json.getString("ASUS_SKYDRIVER_TOKEN");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Same read order and partial-fill behavior as the String constructor, on an already parsed
     * object.
     */
    public SDResult(JSONObject json){
        try {
            this.sd_expires = json.getString("ASUS_SKYDRIVER_EXPIRES_IN");
            this.sd_refresh_token = json.getString("ASUS_SKYDRIVER_REFRESH_TOKEN");
            this.sd_token = json.getString("ASUS_SKYDRIVER_TOKEN");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public String getToken(){
        return this.sd_token;
    }
    
    public String getRefreshToken(){
        return this.sd_refresh_token;
    }
    
    public String getExpires(){
        return this.sd_expires;
    }
    
    public JSONObject getJson(){
        // Values are appended raw inside quotes. A null field becomes the text "null", so a null
        // refresh token reads back as the string "null".
        StringBuffer sb = new StringBuffer();
        sb.append("{").append("\"").append("ASUS_SKYDRIVER_TOKEN").append("\":\"").append(sd_token).append("\",");
        sb.append("\"").append("ASUS_SKYDRIVER_REFRESH_TOKEN").append("\":\"").append(sd_refresh_token).append("\",");
        sb.append("\"").append("ASUS_SKYDRIVER_EXPIRES_IN").append("\":\"").append(sd_expires).append("\"");
        sb.append("}");
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(sb.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // Returns null when the built text does not parse as JSON.
            return null;
        }
        
        return jsonObject;
    }
    
    
    /**
     * Produces the same text as getJson without parsing it, for example
     * {"…TOKEN":"a","…REFRESH_TOKEN":"b","…EXPIRES_IN":"123"}.
     */
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append("{").append("\"").append("ASUS_SKYDRIVER_TOKEN").append("\":\"").append(sd_token).append("\",");
        sb.append("\"").append("ASUS_SKYDRIVER_REFRESH_TOKEN").append("\":\"").append(sd_refresh_token).append("\",");
        sb.append("\"").append("ASUS_SKYDRIVER_EXPIRES_IN").append("\":\"").append(sd_expires).append("\"");
        sb.append("}");
        return sb.toString();
    }
}
