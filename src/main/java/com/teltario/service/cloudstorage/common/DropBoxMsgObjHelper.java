/*
 * Static factories build DropBox request MsgObj instances around a StorageObj: thumbnail requests
 * carry the files plus a size argument, search requests carry the media type code as a string, and
 * file-URI requests carry only the files. getSearchFileResponse returns the files array stored on
 * a MsgObj.
 */
package com.teltario.service.cloudstorage.common;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;

public class DropBoxMsgObjHelper {

    public static MsgObj createGetMutipleThumbnailMsgObj(StorageObj storage, FileObj[] files, String size) {
        MsgObj msgObj = new MsgObj(storage);
        msgObj.setArgument(size);
        msgObj.setFileObjFiles(files);
        return msgObj;
    }

    public static FileObj[] getSearchFileResponse(MsgObj msgObj) {
        return msgObj.getFileObjFiles();
    }

    public static MsgObj createSearchAllMediaFileMsgObj(StorageObj storage, int type) {
        MsgObj msgObj = new MsgObj(storage);
        msgObj.setArgument(String.valueOf(type));
        return msgObj;
    }

    public static MsgObj createGetFileUriMsgObj(StorageObj storage, FileObj[] files) {
        MsgObj msgObj = new MsgObj(storage);
        msgObj.setFileObjFiles(files);
        return msgObj;
    }

}
