/*
 * Turns a selection of Asus WebStorage entries into a flat, depth-first list of CopyFile records,
 * each with a slash-joined path, plus a running total of file bytes. The public expandFiles first
 * fetches each selected entry's name and size through getFileInfo, which sends an XML POST to the
 * info relay. The private overload then walks that list and adds every entry. For each folder it
 * recurses into the children that childList gets from a folder browse. childList also writes the
 * browsed folder's parent id and name into the shared ApiConfig, so after a walk those fields hold
 * whatever the last browse returned.
 */
package com.teltario.service.cloudstorage.asuswebstorage;

import android.util.Log;

import com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.obmevia.aws.api.ApiConfig;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;
import net.obmevia.aws.api.entity.BrowseFolderResponse;
import net.obmevia.aws.api.exception.APIException;
import net.obmevia.aws.api.helper.BrowseFolderHelper;
import net.obmevia.utility.Base64;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AsusWebStorageFileUtility
{

  /**
   * Returns null on any exception, on a non-200 reply, or when the status check fails; the finally
   * block shuts the HTTP client down on every path. The result keeps the caller's isFolder flag,
   * but the size is read only when the server's own isfolder text is "0".
   */
  public static CopyFile getFileInfo(ApiConfig apiConfig, String entryId, boolean isFolder)
  {
    String entryTypeStr = isFolder ? "1" : "0";
    StringBuilder requestUrl = new StringBuilder();
    requestUrl.append("<getentryinfo>");
    requestUrl.append("<token>" + apiConfig.token + "</token>");
    requestUrl.append("<isfolder>" + entryTypeStr + "</isfolder>");
    requestUrl.append("<entryid>" + entryId + "</entryid>");
    requestUrl.append("</getentryinfo>");

    HttpOperation httpOperation = new HttpOperation();
    try
    {
      HttpResponse response = httpOperation.doPost("https://" + apiConfig.infoRelay + "/fsentry/getentryinfo/", requestUrl.toString());
      if(response.getStatusLine().getStatusCode() == 200)
      {
        InputStream inputStream = response.getEntity().getContent();
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try
        {
          // Reject DOCTYPE declarations so the server response cannot pull in external entities
          documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        catch(ParserConfigurationException e)
        {
          // the platform parser does not support this feature
        }
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        Document document = documentBuilder.parse(inputStream);
        Element root = document.getDocumentElement();
        Log.d("AsusWebStorageFileUtility", "doc: " + root.getTextContent());
        NodeList nodeList = root.getElementsByTagName("status");
        // The reply must hold exactly one status element, and its text must be "0"; anything else
        // falls through to the null return.
        if(nodeList.getLength() == 1 && nodeList.item(0).getTextContent().equals("0"))
        {
          String isfolder = root.getElementsByTagName("isfolder").item(0).getTextContent();
          String display = root.getElementsByTagName("display").item(0).getTextContent();
          // The display name arrives Base64-encoded and is decoded as UTF-8 before it is stored as
          // the entry name.
          String displayRaw = new String(Base64.decodeFast(display), "UTF8");
          long size = 0;
          if(isfolder.equals("0"))
          {
            String sizeStr = root.getElementsByTagName("filesize").item(0).getTextContent();
            // A missing or non-numeric filesize throws here, and the outer catch swallows it, so
            // the whole lookup returns null.
            size = Long.valueOf(sizeStr);
          }
          CopyFile copyFile = new CopyFile(entryId, isFolder, displayRaw);
          copyFile.setFileSize(size);
          return copyFile;
        }
      }
    }
    catch(Exception e)
    {
    }
    finally
    {
      httpOperation.shutDown();
    }
    return null;
  }

  /**
   * Lookups run in input order and stop at the first null. In that case the result has no entries
   * and a total of 0, even if earlier entries resolved. Paths start from the empty string, so a
   * top-level entry named a gets the path "/a".
   */
  public static ExpandAsusWebStorageFilesInfo expandFiles(ApiConfig config, MsgObj.FileObj[] files) throws IOException
  {
    ExpandAsusWebStorageFilesInfo expandFileInfo = new ExpandAsusWebStorageFilesInfo();
    String path = "";
    ArrayList<CopyFile> expandFile = new ArrayList<CopyFile>();
    for(int i = 0 ; i <files.length; i ++){
      String id = files[i].getFileId();
      boolean isFolder = files[i].getIsDirectory();
      CopyFile copyFile  = AsusWebStorageFileUtility.getFileInfo(config, id, isFolder);
      if (copyFile == null)
        return expandFiles(config, null, expandFileInfo, path);
      expandFile.add(copyFile);
    }

    return expandFiles(config, expandFile, expandFileInfo, path);
  }

  /**
   * Each entry is added with its path before its children, so a folder d holding x and y yields
   * "/d", "/d/x", "/d/y". Only non-folder sizes are added to totalSize. Each folder costs one
   * browse request. A null or empty list leaves the accumulator unchanged.
   */
  private static ExpandAsusWebStorageFilesInfo expandFiles(ApiConfig config, ArrayList<CopyFile> expandFiles, ExpandAsusWebStorageFilesInfo expandFilesInfo, String prePath)
          throws IOException
  {
    if ((expandFiles != null) && (expandFiles.size() > 0))
    {
      Iterator<CopyFile> localIterator = expandFiles.iterator();
      while (localIterator.hasNext())
      {
        CopyFile copyFile = localIterator.next();
        String path = prePath + "/" + copyFile.mFileName;
        boolean isDirectory = copyFile.mIsDirectory;
        Log.v("Johnson" ,"expandFiles path: " + path);
        Log.v("Johnson" ,"expandFiles isDirectory: " + isDirectory);
        Log.v("Johnson" ,"file.entryId: " + copyFile.mFileId);
        Log.v("Johnson" ,"file.size: " + copyFile.mFileSize);
        copyFile.setFilePath(path);
        expandFilesInfo.files.add(copyFile);
        if (!isDirectory)
        {
          long size = copyFile.mFileSize;
          expandFilesInfo.totalSize = (size + expandFilesInfo.totalSize);
        }
        else
        {
          expandFiles(config, childList(config, copyFile.mFileId), expandFilesInfo, path);
        }
      }
    }
    return expandFilesInfo;
  }

  /**
   * Returns a folder's direct children, folders first and then files. A non-zero status, a zero
   * totalcount or an APIException each yield an empty list, so to the caller a failed browse looks
   * the same as an empty folder.
   */
  private static ArrayList<CopyFile> childList(ApiConfig config, String folderId) throws IOException
  {
    ArrayList<CopyFile> copyFile = new ArrayList<CopyFile>();
    BrowseFolderHelper browseFolderHelper = new BrowseFolderHelper(folderId, 1, 0, 0, 0);
    try
    {
      BrowseFolderResponse browseFolderResponse = (BrowseFolderResponse) browseFolderHelper.process(config);
      if (browseFolderResponse.getStatus() != 0) {
        Log.d("AsusWebStorageFileUtility", " call expandFiles function and the response error code: " + browseFolderResponse.getStatus());
      }
      else
      {
        // The browsed folder's parent id and raw name overwrite whatever an earlier call left in
        // the shared config.
        config.parentFolderId = String.valueOf(browseFolderResponse.getParent());
        int totalcount = browseFolderResponse.getTotalcount();
        config.parentName = browseFolderResponse.getRawfoldername();
        if (totalcount > 0)
        {
          for (B_FolderInfo folderInfo : browseFolderResponse.getFolderList())
          {
            FsInfo fsInfo = new FsInfo(folderInfo);
            // An FsInfo built from folder info ends with entryType 1, so these entries are marked
            // as folders; their size is fixed at 0.
            boolean isFolder = (fsInfo.entryType == 1) ? true : false;
            CopyFile copyFile1 = new CopyFile(fsInfo.entryId, isFolder, fsInfo.display);
            copyFile1.setFileSize(0L);
            copyFile.add(copyFile1);
          }
          for (B_FileInfo fileInfo : browseFolderResponse.getFileList())
          {
            FsInfo fsInfo = new FsInfo(fileInfo);
            // An FsInfo built from file info ends with entryType 0, so these entries are marked as
            // files and keep the size the server reported.
            boolean isFolder = fsInfo.entryType == 1;

            CopyFile copyFile1 = new CopyFile(fsInfo.entryId, isFolder, fsInfo.display);
            copyFile1.setFileSize(fsInfo.size);
            copyFile.add(copyFile1);
          }
          return copyFile;
        }
      }
    }
    catch (APIException ae) {
      Log.d("AsusWebStorageFileUtility", " call getFolderList function and the response error code: " + ae.status);
    }
    return copyFile;
  }

  /**
   * One accumulator serves the whole recursion: files grows in visit order and totalSize adds up
   * file sizes as a double.
   */
  public static class ExpandAsusWebStorageFilesInfo
  {
    ArrayList<CopyFile> files = new ArrayList<CopyFile>();
    public double totalSize = 0D;
  }


  /**
   * Mutable record for one entry. The constructor stores google as the id, file as the folder flag
   * and obj as the name; size and path are set later through the setters.
   */
  public static class CopyFile {
    public String mFileId;
    public boolean mIsDirectory;
    public long mFileSize;
    public String mFileName;
    public String mPath;

    public CopyFile(String google, boolean file, String obj)
    {
      mFileId = google;
      mIsDirectory = file;
      mFileName = obj;
    }

    public void setFileSize(long size)
    {
      mFileSize = size;
    }

    public void setFilePath(String path)
    {
      mPath = path;
    }
  }
}
