/*
 * Static factories build request MsgObj instances for the AWS-backed clouds, each wrapping the
 * given StorageObj and filling only what its request needs: a path FileObj holding a folder id, a
 * files array, an argument string, or a mix of these. The response getters read the files array
 * back out of a MsgObj, so they return whatever was stored on that object. No state is kept
 * between calls, and each factory returns a new MsgObj.
 */
package com.teltario.service.cloudstorage.common;

import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;

import org.json.JSONException;
import org.json.JSONObject;

public class AWSMsgObjHelper {

    public static MsgObj createGetRootFolderMsgObj(StorageObj storage) {
        // The root request sets no folder id on its path FileObj; only the path "/" identifies it.
        MsgObj msgObj = new MsgObj(storage);
        FileObj path = new FileObj("", "/", true, 0, 0, "", true);
        msgObj.setFileObjPath(path);
        return msgObj;
    }

    public static MsgObj createGetChildFolderMsgObj(StorageObj storage, String folderId) {
        // Passes empty name and path, so only the folder id identifies the folder.
        return createGetChildFolderMsgObj(storage, folderId, "", "");
    }

    public static MsgObj createGetChildFolderMsgObj(StorageObj storage, String folderId, String folderName, String folderPath) {
        MsgObj msgObj = new MsgObj(storage);
        FileObj path = new FileObj(folderName, folderPath, true, 0, 0, "", true);
        path.setFileId(folderId);
        msgObj.setFileObjPath(path);
        return msgObj;
    }

    public static FileObj[] getGetFolderResponse(MsgObj msgObj) {
        return msgObj.getFileObjFiles();
    }

    public static MsgObj createGetMutipleThumbnailMsgObj(StorageObj storage, FileObj[] files, String size) {
        // The size string is stored unchanged as the argument; DataProviderCloudHelper passes a
        // different size for each AWS cloud type.
        MsgObj msgObj = new MsgObj(storage);
        msgObj.setArgument(size);
        msgObj.setFileObjFiles(files);
        return msgObj;
    }

    public static MsgObj createCreateFolderMsgObj(StorageObj storage, String toFolderId, String newFolderName) {
        MsgObj msgObj = new MsgObj(storage);
        // The destination folder travels as the path FileObj's id, and the new folder's name as
        // the single entry of the files array.
        FileObj path = new FileObj("", "", true, 0, 0, "", true);
        path.setFileId(toFolderId);
        msgObj.setFileObjPath(path);
        msgObj.setFileObjFiles(new FileObj[]{new FileObj(newFolderName, "", true, 0, 0, "", true)});
        return msgObj;
    }

    public static MsgObj createSearchAllMediaFileMsgObj(StorageObj storage, int type) {
        MsgObj msgObj = new MsgObj(storage);
        String ext = "";
        // Maps the 101, 102 and 103 codes to space-separated extension lists; any other code
        // leaves ext as the empty string.
        switch (type) {
            case 101: // audio
                ext = "mp3 m4a mid xmf ogg wav amr flac";
                break;
            case 102: // pictures
                ext = "jpg gif png jpeg bmp";
                break;
            case 103: // videos
                ext = "avi mp4 mpeg mpg m4v mov mkv vob vcd svcd rm rmvb divx wmv 3gp 3gpp flv";
                break;
            default:
                break;
        }
        JSONObject search = new JSONObject();
        // If a put throws, the stack trace is printed and any keys already set are still
        // serialised into the argument.
        try {
            search.put("keyword", "%");
            search.put("kind", 2);
            search.put("ext", ext);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        msgObj.setArgument(search.toString());
        return msgObj;
    }

    public static FileObj[] getSearchFileResponse(MsgObj msgObj) {
        return msgObj.getFileObjFiles();
    }

    public static MsgObj createCopyToCloudMsgObj(StorageObj storage, String toFolderId, FileObj[] files) {
        MsgObj msgObj = new MsgObj(storage);
        FileObj path = new FileObj("", "", true, 0, 0, "", true);
        path.setFileId(toFolderId);
        msgObj.setFileObjPath(path);
        msgObj.setFileObjFiles(files);
        return msgObj;
    }

    public static MsgObj createGetFileUriMsgObj(StorageObj storage, FileObj[] files) {
        MsgObj msgObj = new MsgObj(storage);
        msgObj.setFileObjFiles(files);
        return msgObj;
    }
}
