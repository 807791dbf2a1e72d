/*
 * Dispatches on an integer cloud type to build request MsgObj and FileObj values and to read
 * search results. It delegates to the per-cloud helper classes where one exists and builds the
 * MsgObj inline for the others. Types 2, 3, 4, 5, 6 and 8 are handled, and any other value yields
 * null. The remaining methods translate command codes in the 10001 to 10018 range into a media
 * type code, a DataBaseConstants MIME type or a 200xx response code, returning -1 for an unmapped
 * code.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.util.Log;

import com.teltario.service.cloudstorage.common.AWSMsgObjHelper;
import com.teltario.service.cloudstorage.common.AuCloudMsgObjHelper;
import com.teltario.service.cloudstorage.common.DropBoxMsgObjHelper;
import com.teltario.service.cloudstorage.common.GoogleDriveMsgObjHelper;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;
import com.teltario.service.cloudstorage.common.SkyDriveMsgObjHelper;
import com.teltario.service.cloudstorage.dataprovider.database.DataBaseConstants;
import com.teltario.service.cloudstorage.dataprovider.model.FileModel;
import com.teltario.service.cloudstorage.dataprovider.utils.DataProviderUtils;

public class DataProviderCloudHelper {

    private final static String TAG = "DataProviderCloudHelper";

    public static MsgObj createSearchAllMediaFileMsgObj(int cloudType, StorageObj storage, int type) {
        // Stays null for a cloud type outside the switch, so the caller receives null for an
        // unhandled type.
        MsgObj msgObj = null;
        switch (cloudType) {
        case 3: // DropBox
            msgObj = DropBoxMsgObjHelper.createSearchAllMediaFileMsgObj(storage, type);
            break;
        case 4: // SkyDrive
            msgObj = SkyDriveMsgObjHelper.createSearchAllMediaFileMsgObj(storage, type);
            break;
        case 5: // Amazon S3
        case 6: // Amazon Cloud
            // Both share the AWS factory, which sends a JSON search holding an extension list
            // instead of the bare type number.
            msgObj = AWSMsgObjHelper.createSearchAllMediaFileMsgObj(storage, type);
            break;
        case 2: // Google Drive
            // Built inline with the type code as the argument, the same shape the DropBox and
            // SkyDrive helpers produce.
            msgObj = new MsgObj(storage);
            msgObj.setArgument(String.valueOf(type));
            break;
        case 8: // AuCloud
            Log.v(TAG, "createSearchAllMediaFileMsgObj: TYPE_AUCLOUD_STORAGE");
            // The type parameter is ignored here and the fixed code 104 is sent, so every
            // requested type produces the same request.
            msgObj = AuCloudMsgObjHelper.createSearchAllMediaFileMsgObj(storage, 104);
            break;
        }
        return msgObj;
    }

    public static FileObj[] getSearchFileResponse(int cloudType, MsgObj msgObj) {
        // Each handled branch ends in msgObj.getFileObjFiles() through a helper, so the switch
        // only decides whether null comes back for an unhandled type.
        FileObj files[] = null;
        switch (cloudType) {
        case 2:
            files = GoogleDriveMsgObjHelper.getSearchFileResponse(msgObj);
            break;
        case 3:
            files = DropBoxMsgObjHelper.getSearchFileResponse(msgObj);
            break;
        case 4:
            files = SkyDriveMsgObjHelper.getSearchFileResponse(msgObj);
            break;
        case 5:
        case 6:
            files = AWSMsgObjHelper.getSearchFileResponse(msgObj);
            break;
        case 8:
            Log.v(TAG, "getSearchFileResponse: TYPE_AUCLOUD_STORAGE");
            files = AuCloudMsgObjHelper.getSearchFileResponse(msgObj);
            break;
        }
        return files;
    }

    public static MsgObj createGetFileUriMsgObj(int cloudType, StorageObj storage, FileObj[] files) {
        MsgObj msgObj = null;
        switch (cloudType) {
        case 3:
            msgObj = DropBoxMsgObjHelper.createGetFileUriMsgObj(storage, files);
            break;
        case 4:
            msgObj = SkyDriveMsgObjHelper.createGetFileUriMsgObj(storage, files);
            break;
        case 5:
        case 6:
            msgObj = AWSMsgObjHelper.createGetFileUriMsgObj(storage, files);
            break;
        case 2:
        // Built inline with the same files-only shape that the helpers produce for the other
        // clouds.
        case 8:
            msgObj = new MsgObj(storage);
            msgObj.setFileObjFiles(files);
            break;
        }
        // Logged for every type, including unhandled ones that return null.
        Log.v(TAG, "createGetFileUriMsgObj:" + cloudType);
        return msgObj;
    }

    public static MsgObj createGetMutipleThumbnailMsgObj(int cloudType,
            StorageObj storage, FileObj[] files) {
        MsgObj msgObj = null;
        // Each cloud gets its own size argument. The two AWS-backed types share a factory but pass
        // different strings, and case 2 sets no argument at all.
        switch (cloudType) {
        case 3:
            msgObj = DropBoxMsgObjHelper.createGetMutipleThumbnailMsgObj(storage, files,
                    "BESTFIT_640x480");
            break;
        case 4:
            msgObj = SkyDriveMsgObjHelper.createGetMutipleThumbnailMsgObj(storage, files,
                    "NORMAL_800x800");
            break;
        case 5:
            msgObj = AWSMsgObjHelper.createGetMutipleThumbnailMsgObj(storage, files,
                    "640x640");
            break;
        case 6:
            msgObj = AWSMsgObjHelper.createGetMutipleThumbnailMsgObj(storage, files,
                    "3");
            break;
        case 2:
            msgObj = new MsgObj(storage);
            msgObj.setFileObjFiles(files);
            break;
        case 8:
            msgObj = AuCloudMsgObjHelper.createGetMutipleThumbnailMsgObj(storage, files,
                    "media item");
            Log.v(TAG, "createGetMutipleThumbnailMsgObj:" + cloudType);
            break;
        }
        return msgObj;
    }

    public static FileObj createFileObjForGetRawFile(int cloudType, FileModel file) {
        // The file's fields are read only inside a handled case, so an unhandled type returns null
        // without touching file.
        FileObj targetFile = null;
        // Non-DropBox types identify the file by id with the folder id as parent id. DropBox also
        // carries the file name and uses the folder id as the parent path instead.
        switch (cloudType) {
        case 4:
        case 5:
        case 6:
        case 2:
        case 8:
            targetFile = new FileObj("", "", false, 0, 0, "", true);
            targetFile.setFileId(file.cloud_id);
            targetFile.setParentId(file.folder_cloud_id);
            break;
        case 3:
            targetFile = new FileObj("", "", false, 0, 0, "", true);
            targetFile.setFileName(file.name);
            targetFile.setFileParentPath(file.folder_cloud_id);
            targetFile.setFileId(file.cloud_id);
            break;
        }
        Log.v(TAG, "createFileObjForGetRawFile:" + cloudType);
        return targetFile;
    }

    /**
     * All clouds pass the cloud id; DropBox also splits it into
     * file name and parent path.
     */
    public static FileObj createFileObjForGetThumbnailAndUri(int cloudType, FileModel file) {
        FileObj targetFile = null;
        String id = file.cloud_id;
        switch (cloudType) {
        case 4:
        case 5:
        case 6:
        case 2:
        case 8:
            targetFile = new FileObj("", "", false, 0, 0, "", true);
            targetFile.setFileId(id);
            break;
        case 3:
            // Example: the id "/photos/a.jpg" has its last slash at index 7, giving the parent
            // "/photos", while "/a.jpg" has it at index 0, giving "/". An id with no slash makes
            // lastIndexOf return -1, and substring(0, -1) then throws
            // StringIndexOutOfBoundsException.
            String parentPath = (id.lastIndexOf('/') == 0) ? "/" : id.substring(0,
                    id.lastIndexOf('/'));
            // The name comes from DataProviderUtils.getFileNameFromPath on the same id, and the
            // full id stays as the file id.
            targetFile = new FileObj(DataProviderUtils.getFileNameFromPath(id), parentPath, false, 0, 0, "", true);
            targetFile.setFileId(id);
            break;
        }
        Log.v(TAG, "createFileObjForGetThumbnailAndUri:" + cloudType);
        return targetFile;
    }

    public static MsgObj createCopyFromCloudMsgObj(int cloudType, StorageObj storage, FileObj[] files,
                                                   String targetFolderPath, String appId) {
        // The target folder is built before the switch, and every handled type gets the same
        // request: the files, this folder path as the path object, and appId as the app name.
        FileObj targetFolder = new FileObj("", targetFolderPath, false, 0, 0, "", true);
        MsgObj msgObj = null;
        switch (cloudType) {
        case 3:
        case 4:
        case 5:
        case 6:
        case 2:
        case 8:
            msgObj = new MsgObj(storage);
            msgObj.setFileObjFiles(files);
            msgObj.setFileObjPath(targetFolder);
            msgObj.setAppName(appId);
            break;
        }
        Log.v(TAG, "createCopyFromCloudMsgObj:" + cloudType);
        return msgObj;
    }

    public static int getMediaType(int cmdType) {
        // Example: 10001 gives 102, 10002 gives 103 and 10003 gives 101, the codes
        // AWSMsgObjHelper's search labels pictures, videos and audio; any other command gives -1.
        int mediaType = -1;
        switch(cmdType) {
        case 10001:
            mediaType = 102;
            break;
        case 10002:
            mediaType = 103;
            break;
        case 10003:
            mediaType = 101;
            break;
        }
        return mediaType;
    }

    public static int getMimeTypeFomeCmdType(int cmdType) {
        // Command codes form three groups of three that share a MIME type, and the first of each
        // group matches getMediaType's three inputs; anything else returns -1.
        int mimeType = -1;
        switch(cmdType) {
        case 10001:
        case 10008:
        case 10011:
            mimeType = DataBaseConstants.MIMETYPE_IMAGE;
            break;
        case 10002:
        case 10009:
        case 10012:
            mimeType = DataBaseConstants.MIMETYPE_VIDEO;
            break;
        case 10003:
        case 10010:
        case 10013:
            mimeType = DataBaseConstants.MIMETYPE_MUSIC;
            break;
        }
        return mimeType;
    }

    public static int getRespondCmdType(int cmdType) {
        int respondCmdType = -1;
        // Each mapped command maps to itself plus 10000, so 10007 becomes 20007. 10004 has no
        // case, so it and any code outside 10001 to 10018 return -1.
        switch (cmdType) {
        case 10001:
            respondCmdType = 20001;
            break;
        case 10002:
            respondCmdType = 20002;
            break;
        case 10003:
            respondCmdType = 20003;
            break;
        case 10005:
            respondCmdType = 20005;
            break;
        case 10006:
            respondCmdType = 20006;
            break;
        case 10007:
            respondCmdType = 20007;
            break;
        case 10008:
            respondCmdType = 20008;
            break;
        case 10009:
            respondCmdType = 20009;
            break;
        case 10010:
            respondCmdType = 20010;
            break;
        case 10011:
            respondCmdType = 20011;
            break;
        case 10012:
            respondCmdType = 20012;
            break;
        case 10013:
            respondCmdType = 20013;
            break;
        case 10014:
            respondCmdType = 20014;
            break;
        case 10015:
            respondCmdType = 20015;
            break;
        case 10016:
            respondCmdType = 20016;
            break;
        case 10017:
            respondCmdType = 20017;
            break;
        case 10018:
            respondCmdType = 20018;
            break;
        }
        return respondCmdType;
    }
}
