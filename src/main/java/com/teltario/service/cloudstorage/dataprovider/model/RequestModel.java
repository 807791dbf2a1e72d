/*
 * Carries a request's account, token, device, folder, file-ID and option fields between processes
 * by packing them all into a single JSON string inside a Parcel. writeToParcel builds one
 * JSONObject and writes it as that one string. The Parcel constructor, reached through CREATOR,
 * reads the string back and copies each key into the field of the same name. Both sides must
 * therefore use identical key names. toString instead gives a Gson JSON rendering of the public
 * fields.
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

public class RequestModel implements Parcelable {
    public String accountType;
    public String authTokenType;
    public String accountName;
    public String token;
    public String deviceID;

    public int folderID;
    /**
     * Starts as an empty list rather than null, so a default instance writes an empty "fileIdList"
     * array.
     */
    public List<Integer> fileIdList = new ArrayList<Integer>();
    public String packageName;
    public String downloadPath;
    /**
     * The default "1" is also the value the reader falls back to when the key is absent.
     */
    public String isShowDialog = "1";
    /**
     * The default -1 is also the value the reader falls back to when the key is absent.
     */
    public int autosyncState = -1;

    static {
        // Runs once, when the class is first loaded.
        Log.d("version", "cfs-api-beta21");
    }
    public RequestModel() {
    }

    /**
     * Reads exactly one string, matching the single writeString in writeToParcel. If the JSON
     * fails to parse, the exception is caught and every field keeps its initial value: null
     * strings, folderID 0, an empty list, "1" and -1.
     */
    public RequestModel(Parcel in) {
        String str = in.readString();
        Log.d("Rowan", "RequestModel, parecel in string read");
        JSONObject msgJsonObject;
        try {
            msgJsonObject = new JSONObject(str);
            // optString returns "" for a missing key. A field that was null when written comes
            // back as "", because JSONObject.put with a null value removes the key.
            this.accountType = msgJsonObject.optString("accountType");
            this.authTokenType = msgJsonObject.optString("authTokenType");
            this.accountName = msgJsonObject.optString("accountName");
            this.token = msgJsonObject.optString("token");
            this.deviceID = msgJsonObject.optString("deviceID");
            this.folderID = msgJsonObject.optInt("folderID");
            // If the key is missing or does not hold an array, fileIdList keeps its empty initial
            // list. Entries that are not numbers become 0, so [3,"x",5] reads back as [3,0,5].
            if (msgJsonObject.has("fileIdList")) {
                JSONArray fileslist = msgJsonObject.optJSONArray("fileIdList");
                if (fileslist != null) {
                        fileIdList = new ArrayList<Integer>();
                    for (int i = 0; i < fileslist.length(); i++) {
                        fileIdList.add(fileslist.optInt(i));
                    }
                }
            }
            this.packageName = msgJsonObject.optString("packageName");
            this.downloadPath = msgJsonObject.optString("downloadPath");
            this.isShowDialog = msgJsonObject.optString("isShowDialog", "1");
            this.autosyncState = msgJsonObject.optInt("autosyncState", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Whatever was put before a JSONException is still written, so the reader always receives
     * exactly one string.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {

        JSONObject msgJsonObject = new JSONObject();
        try {
            msgJsonObject.put("accountType", this.accountType);
            msgJsonObject.put("authTokenType", this.authTokenType);
            msgJsonObject.put("accountName", this.accountName);
            msgJsonObject.put("token", this.token);
            msgJsonObject.put("deviceID", this.deviceID);
            msgJsonObject.put("folderID", this.folderID);
            // A null list leaves out the key, and the reader then keeps its empty default, so null
            // becomes an empty list after a round trip.
            if (this.fileIdList != null) {
                JSONArray storagessArray = new JSONArray();
                for (int i = 0; i < this.fileIdList.size(); i++) {
                    storagessArray.put(this.fileIdList.get(i));
                }
                msgJsonObject.put("fileIdList", storagessArray);
            }
            msgJsonObject.put("packageName", this.packageName);
            msgJsonObject.put("downloadPath", this.downloadPath);
            // When the value is null the key is skipped, so the reader falls back to "1".
            if (this.isShowDialog != null)
                msgJsonObject.put("isShowDialog", this.isShowDialog);
            msgJsonObject.put("autosyncState", this.autosyncState);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("Rowan", "RequestModel, JSONException: " + e.toString());
        }
        out.writeString(msgJsonObject.toString());
    }

    /**
     * Parcelable requires this static CREATOR. createFromParcel defers to the Parcel constructor.
     */
    public static final Parcelable.Creator<RequestModel> CREATOR = new Parcelable.Creator<RequestModel>() {
        public RequestModel createFromParcel(Parcel in) {
            return new RequestModel(in);
        }

        public RequestModel[] newArray(int size) {
            return new RequestModel[size];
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
