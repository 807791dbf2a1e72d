package com.teltario.service.cloudstorage.homecloud.request;

import android.text.TextUtils;

import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * Moves (isCopy false) or copies a file or folder of the device into target. With isFolder false
 * and isCopy false, id may hold a list of <fileid> elements (a copy of several files). copyType
 * says between which root folders ("synctofamily", "familytosync", "default"). The answer is
 * handed back as it came.
 */
public class getAwsUpdateRemote extends HcAwsRequest<HttpResponse> {

    public getAwsUpdateRemote(UserContext context, String infoRelay, String token, boolean isFolder,
            boolean isCopy, String userId, String id, String target, String teamAdmin, String copyType) {
        super(context, "https://" + infoRelay + (isFolder ? "/folder/move/" : isCopy ? "/file/copy/" : "/file/move/"),
                xml(body(token, isFolder, userId, id, target, teamAdmin, copyType)));
    }

    private static String body(String token, boolean isFolder, String userId, String id, String target,
            String teamAdmin, String copyType) {
        String ids = id != null && id.trim().startsWith("<") ? id : "<id>" + id + "</id>";
        return "<" + (isFolder ? "movefolder" : "updatefile") + "><token>" + token + "</token><userid>" + TextUtils.htmlEncode(userId)
                + "</userid>" + ids + "<parent>" + target + "</parent><teamadmin>" + teamAdmin
                + "</teamadmin><copytype>" + copyType + "</copytype></" + (isFolder ? "movefolder" : "updatefile")
                + ">";
    }

    @Override
    protected HttpResponse onReceiveResponse(HttpResponse response) throws IOException {
        return response;
    }
}
