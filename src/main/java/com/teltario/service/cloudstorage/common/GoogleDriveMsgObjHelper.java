/*
 * Returns the files array stored on a Google Drive search MsgObj.
 */
package com.teltario.service.cloudstorage.common;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;

public class GoogleDriveMsgObjHelper {

    public static FileObj[] getSearchFileResponse(MsgObj msgObj) {
        return msgObj.getFileObjFiles();
    }
}
