/*
 * Carries a response back across processes: three device lists, result and error codes, login
 * state, account details, token and sync state. It uses the same scheme as RequestModel:
 * writeToParcel packs every field into one JSON string, and the Parcel constructor, reached
 * through CREATOR, parses that string back key by key. Missing keys fall back to defaults, so a
 * partly filled object still round-trips. toString gives a Gson JSON rendering.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.teltario.service.cloudstorage.dataprovider.utils.UserGsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseModel implements Parcelable {
    /**
     * The three device lists start empty rather than null. On read they are replaced only when
     * their key holds an array.
     */
    public List<String> deviceNameList = new ArrayList<String>();
    public List<String> deviceIDList = new ArrayList<String>();
    public List<Integer> deviceStateList = new ArrayList<Integer>();
    public int resultCode;
    public int ErrMsg;
    public String accountName;
    public int isLogin;
    public String resultText;
    public String accountType;
    public String authTokenType;
    /**
     * The default -1 matches the fallback used by the reader when the key is absent.
     */
    public int autosyncState= -1;
    public String token;
    public int isFirstRequest;

    public ResponseModel() {
    }

    /**
     * Reads exactly one string, matching writeToParcel. A JSON parse failure is caught and leaves
     * every field at its initial value.
     */
    public ResponseModel(Parcel in) {
        String str = in.readString();
        Log.d("Rowan", "ResponseModel, parecel in string read");
        JSONObject msgJsonObject;
        try {
            msgJsonObject = new JSONObject(str);
            // optString turns each element into text, so a numeric entry 7 reads back as "7".
            if (msgJsonObject.has("deviceNameList")) {
                JSONArray fileslist = msgJsonObject.optJSONArray("deviceNameList");
                if (fileslist != null) {
                    this.deviceNameList = new ArrayList<String>();
                    for (int i = 0; i < fileslist.length(); i++) {
                        deviceNameList.add(fileslist.optString(i));
                    }
                }
            }

            if (msgJsonObject.has("deviceIDList")) {
                JSONArray fileslist = msgJsonObject.optJSONArray("deviceIDList");
                if (fileslist != null) {
                    this.deviceIDList = new ArrayList<String>();
                    for (int i = 0; i < fileslist.length(); i++) {
                        deviceIDList.add(fileslist.optString(i));
                    }
                }
            }
            // Entries that are not numbers become 0 through optInt.
            if (msgJsonObject.has("deviceStateList")) {
                JSONArray fileslist = msgJsonObject.optJSONArray("deviceStateList");
                if (fileslist != null) {
                    this.deviceStateList = new ArrayList<Integer>();
                    for (int i = 0; i < fileslist.length(); i++) {
                        deviceStateList.add(fileslist.optInt(i));
                    }
                }
            }
            // A missing int key reads as 0, so a resultCode of 0 cannot be told apart from one
            // that was never sent.
            this.resultCode = msgJsonObject.optInt("resultCode");
            this.ErrMsg = msgJsonObject.optInt("ErrMsg");
            this.accountName = msgJsonObject.optString("accountName");
            this.isLogin = msgJsonObject.optInt("isLogin");
            this.resultText = msgJsonObject.optString("resultText");
            this.accountType = msgJsonObject.optString("accountType");
            this.authTokenType = msgJsonObject.optString("authTokenType");
            this.accountName = msgJsonObject.optString("accountName");
            // Falls back to -1 only when the key is absent, matching the field default.
            this.autosyncState = msgJsonObject.optInt("autosyncState", -1);
            this.token = msgJsonObject.optString("token");
            this.isFirstRequest = msgJsonObject.optInt("isFirstRequest");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds one JSONObject and writes it as a single string. The object built so far is still
     * written even if a JSONException occurs.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {

        JSONObject msgJsonObject = new JSONObject();
        try {
            // A null list leaves out its key, and the reader then keeps an empty list, so null
            // comes back as empty.
            if (this.deviceNameList != null) {
                JSONArray storagessArray = new JSONArray();
                for (int i = 0; i < this.deviceNameList.size(); i++) {
                    storagessArray.put(this.deviceNameList.get(i));
                }
                msgJsonObject.put("deviceNameList", storagessArray);
            }
            if (this.deviceIDList != null) {
                JSONArray storagessArray = new JSONArray();
                for (int i = 0; i < this.deviceIDList.size(); i++) {
                    storagessArray.put(this.deviceIDList.get(i));
                }
                msgJsonObject.put("deviceIDList", storagessArray);
            }
            if (this.deviceStateList != null) {
                JSONArray storagessArray = new JSONArray();
                for (int i = 0; i < this.deviceStateList.size(); i++) {
                    storagessArray.put(this.deviceStateList.get(i));
                }
                msgJsonObject.put("deviceStateList", storagessArray);
            }

            msgJsonObject.put("resultCode", this.resultCode);
            msgJsonObject.put("ErrMsg", this.ErrMsg);
            msgJsonObject.put("isLogin", this.isLogin);
            // A null string value removes the key from the JSONObject, so a null resultText reads
            // back as "".
            msgJsonObject.put("resultText", this.resultText);
            msgJsonObject.put("accountType", this.accountType);
            msgJsonObject.put("authTokenType", this.authTokenType);
            msgJsonObject.put("accountName", this.accountName);
            msgJsonObject.put("autosyncState", this.autosyncState);
            msgJsonObject.put("token", this.token);
            msgJsonObject.put("isFirstRequest", this.isFirstRequest);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Rowan", "RequestModel, JSONException: " + e.toString());
        }
        out.writeString(msgJsonObject.toString());
    }

    /**
     * Parcelable requires this static CREATOR. createFromParcel defers to the Parcel constructor.
     */
    public static final Parcelable.Creator<ResponseModel> CREATOR = new Parcelable.Creator<ResponseModel>() {
        public ResponseModel createFromParcel(Parcel in) {
            return new ResponseModel(in);
        }

        public ResponseModel[] newArray(int size) {
            return new ResponseModel[size];
        }
    };

    /**
     * Gson leaves out static fields by default, so CREATOR does not appear in the output.
     */
    @Override
    public String toString() {
        return UserGsonUtils.toJson(this);
    }
}
