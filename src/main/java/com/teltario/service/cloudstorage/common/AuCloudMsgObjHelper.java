/*
 * Static factories build AuCloud request MsgObj instances around a StorageObj, and getters read
 * results back from them. Album listing sends only the storage, media search sends the type code
 * as a string, and album or single-file requests put an id on a path FileObj. File info is read
 * back from that path object, not from the files array.
 */
package com.teltario.service.cloudstorage.common;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;

public class AuCloudMsgObjHelper {

    public static MsgObj createGetAllAlbumMsgObj(StorageObj storage) {
        return new MsgObj(storage);
    }

    public static FileObj[] getGetAllAlbumResponse(MsgObj msgObj) {
        return msgObj.getFileObjFiles();
    }

    public static MsgObj createSearchAllMediaFileMsgObj(StorageObj storage, int type) {
        MsgObj msgObj = new MsgObj(storage);
        msgObj.setArgument(String.valueOf(type));
        return msgObj;
    }

    public static FileObj[] getSearchFileResponse(MsgObj msgObj) {
        return msgObj.getFileObjFiles();
    }

    public static MsgObj createGetMediaInAlbumMsgObj(StorageObj storage, String albumId, String albumName, String coverId) {
        MsgObj msgObj = new MsgObj(storage);
        // The album name, album id and cover id all ride on the one path FileObj.
        FileObj path = new FileObj(albumName, "", true, 0, 0, "", true);
        path.setFileId(albumId);
        path.setCoverId(coverId);
        msgObj.setFileObjPath(path);
        return msgObj;
    }

    public static MsgObj createGetMutipleThumbnailMsgObj(StorageObj storage, FileObj[] files, String size) {
        MsgObj msgObj = new MsgObj(storage);
        msgObj.setArgument(size);
        msgObj.setFileObjFiles(files);
        return msgObj;
    }

    /**
     * Shared by createGetFileInfoMsgObj: wraps the cloud id in an otherwise empty path FileObj.
     */
    private static MsgObj createMsgObj(StorageObj storage, String cloudId) {
        MsgObj msgObj = new MsgObj(storage);
        FileObj path = new FileObj("", "", true, 0, 0, "", true);
        path.setFileId(cloudId);
        msgObj.setFileObjPath(path);
        return msgObj;
    }

    public static MsgObj createGetFileInfoMsgObj(StorageObj storage, String cloudId) {
        return createMsgObj(storage, cloudId);
    }

    public static FileObj getGetFileInfoResponse(MsgObj msgObj) {
        return msgObj.getFileObjPath();
    }

}
