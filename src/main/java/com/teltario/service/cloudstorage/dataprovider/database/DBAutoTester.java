/*
 * Runs a self-test of DataProviderHelper against the live content provider. It writes random
 * folder, file and account rows through the ContentResolver and reads them back through the
 * FOLDER_LIST and FILE_LIST URIs. test() calls each private test_ method in a fixed order, and
 * each one appends one status line such as "Failed: updateFiles" to a shared StringBuilder. Most
 * tests wipe all provider data with clearAllData before building their own rows, and test() wipes
 * it again at the end. Progress appears as toasts posted from background threads, and the
 * collected report appears in one alert dialog.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants;
import com.teltario.service.cloudstorage.dataprovider.model.AccountModel;
import com.teltario.service.cloudstorage.dataprovider.model.FileModel;
import com.teltario.service.cloudstorage.dataprovider.model.FolderModel;
import com.teltario.service.cloudstorage.dataprovider.utils.DataProviderUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the context and resolver for every test. After construction, callers only need test(),
 * which builds its own data, reports and cleans up; the other members are helpers it uses.
 */
public class DBAutoTester {

    /**
     * Used for the content resolver, the cache directory in test_folderHasImg, the toasts, the
     * result dialog and the permission check in showDialog.
     */
    private Context mContext;
    /**
     * Taken once in the constructor and shared by every provider query, insert and batch in the
     * tests.
     */
    private ContentResolver mContentResolver;
    
    /**
     * Rejects a null context with a checked Exception before any field is set, so later methods
     * dereference mContext without checking it.
     */
    public DBAutoTester(Context context) throws Exception {
        if(context == null) {
            throw new Exception("Context cannot be null.");
        }
        
        mContext = context;
        mContentResolver = mContext.getContentResolver();
    }
    
    /**
     * Runs all sixteen tests one after another on the calling thread, each appending exactly one
     * result line to sb. The toasts only announce progress and are not awaited, so a toast may
     * still be visible while the next test runs. Tests that use the provider set up their own rows
     * rather than relying on what an earlier test left behind.
     */
    public void test() {
        
        // Wall-clock start in milliseconds; only the difference to the end time is used.
        long startTime = Calendar.getInstance().getTimeInMillis();
        
        showToast("DBAutoTester begins to work....");
        
        //Run test cases
        StringBuilder sb = new StringBuilder();
        
        showToast("test clearAllData");
        test_clearAllData(sb);
        showToast("test getMimeType");
        test_getMimeType(sb);
        showToast("test folderHasImg");
        test_folderHasImg(sb);
        showToast("test updateOnePageFolders");
        test_updateOnePageFolders(sb);
        showToast("test updateOnePageFiles");
        test_updateOnePageFiles(sb);
        showToast("test updateFolders");
        test_updateFolders(sb);
        showToast("test updateFiles");
        test_updateFiles(sb);
        showToast("test updateAccounts");
        test_updateAccounts(sb);
        showToast("test filterDownloadThumbnails");
        test_filterDownloadThumbnails(sb);
        showToast("test getFilesToDownloadSourceUri");
        test_getFilesToDownloadSourceUri(sb);
        showToast("test updateThumbnails");
        test_updateThumbnails(sb);
        showToast("test updateSourceUris");
        test_updateSourceUris(sb);
        showToast("test getFileCloudInfoList");
        test_getFileCloudInfoList(sb);
        showToast("test isFirstTimeFetch");
        test_isFirstTimeFetch(sb);
        showToast("test insertFoldersFromFirstFetch");
        test_insertFoldersFromFirstFetch(sb);
        showToast("test insertFilesFromFirstFetch");
        test_insertFilesFromFirstFetch(sb);

        final long endTime = Calendar.getInstance().getTimeInMillis();
        // Integer division truncates to whole seconds, so a run of 2,999 ms reports 2s and any run
        // under one second reports 0s.
        final long elapsedTime = (endTime - startTime) / 1000;
        
        sb.append("\n Elapsed-Time: " + elapsedTime + "s");
        // dialog.show() does not block, so the final clearAllData below runs while the report is
        // still on screen.
        showDialog(sb.toString());
        
        //Test Finished, clear all data.
        DataProviderHelper.clearAllData(mContentResolver);
    }
    
    /**
     * Passes when the FILE_LIST view returns no rows right after clearAllData. A null cursor also
     * counts as a pass, because only a non-null cursor with rows marks failure.
     */
    private void test_clearAllData(StringBuilder res) {
        //clearAllData
        DataProviderHelper.clearAllData(mContentResolver);
        Cursor cursor = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
        if(cursor != null && cursor.getCount() > 0) {
            //failed
            res.append("Failed");
        }
        else {
            //passed
            res.append("Successed");
        }
        
        if(cursor != null) {
            cursor.close();
        }
        
        // The status word and the test name are appended separately, giving lines like "Failed:
        // clearAllData"; every test below ends the same way.
        res.append(": clearAllData\n");
    }
    
    /**
     * Checks that getMimeType classifies a dummy name by its suffix. Every entry of imgSuffixn
     * must give 1, videoSuffixn 2, musicSuffixn 4, and the unknown ".abc" must give 0. No provider
     * data is touched.
     */
    private void test_getMimeType(StringBuilder res) {
        
        //getMimeType
        Boolean getMimeTypeTestOK;
        // These three start true and drop to false on the first mismatch in their list.
        boolean imgTestOK = true;
        boolean videoTestOK = true;
        boolean musicTestOK = true;
        // Starts false, unlike the three flags above, because it becomes true only when ".abc"
        // yields 0.
        boolean others = false;
        
        //img type test
        for (String imgSubfix : DataProviderConstants.CommonConstants.imgSuffixn) {
            // The constant entry is appended directly to "xxxx", so any separator the helper needs
            // must already be part of each suffix entry, as the dot is in ".abc" below.
            String file = "xxxx" + imgSubfix;
            if (1 != DataProviderHelper.getMimeType(file)) {
                imgTestOK = false;
                // Stops at the first suffix that fails; later suffixes of the same list are not
                // tried.
                break;
            }
        }
        
        //video type test
        for (String videoSubfix : DataProviderConstants.CommonConstants.videoSuffixn) {
            String file = "xxxx" + videoSubfix;
            if (2 != DataProviderHelper.getMimeType(file)) {
                videoTestOK = false;
                break;
            }
        }
        
        //music type test
        for (String musicSubfix : DataProviderConstants.CommonConstants.musicSuffixn) {
            String file = "xxxx" + musicSubfix;
            if (4 != DataProviderHelper.getMimeType(file)) {
                musicTestOK = false;
                break;
            }
        }
        
        //others
        String file = "xxxx" + ".abc";
        if (0 == DataProviderHelper.getMimeType(file)) {
            others = true;
        }

        // One failing category, for example a music suffix returning 1, fails the whole test.
        getMimeTypeTestOK = imgTestOK && videoTestOK && musicTestOK && others;
        
        if(getMimeTypeTestOK) {
            res.append("Successed");
        }
        else {
            res.append("Failed");
        }
        
        res.append(": getMimeType\n");
    }
    
    /**
     * Grows a scratch directory under the app cache one empty file at a time and checks the value
     * folderHasImg reports for its path. The expected values are 1 with a .png, 3 after adding an
     * .avi, 7 after adding an .mp3, and 0 once all three are deleted. They add 1, 2 and 4 per
     * media kind, the same codes getMimeType is tested for.
     */
    private void test_folderHasImg(StringBuilder res) {
        String cacheDirPath = mContext.getCacheDir().getPath();
        // Random name from 0 to 99999 under getCacheDir(), for example <cache>/48213; the mkdir
        // result is not checked.
        String folderPath = cacheDirPath + "/" + (int)(Math.random() * 100000);
        File folder = new File(folderPath);
        folder.mkdir();
        boolean folderHasImgTestOK;
        
        try {
            File imgFile = new File(folder.getPath() + "/" + "xxxx.png");
            imgFile.createNewFile();
            boolean img = false;
            if(1 == DataProviderHelper.folderHasImg(folder.getPath())) {
                img = true;
            }
            
            File videoFile = new File(folder.getPath() + "/" + "xxxx.avi");
            videoFile.createNewFile();
            boolean video = false;
            //image and video
            if(3 == DataProviderHelper.folderHasImg(folder.getPath())) {
                video = true;
            }
            
            File musicFile = new File(folder.getPath() + "/" + "xxxx.mp3");
            musicFile.createNewFile();
            boolean music = false;
            //image, video and music
            int mediaType = 7;
            if(mediaType == DataProviderHelper.folderHasImg(folder.getPath())) {
                music = true;
            }
            
            // Deleting the three files first leaves the directory empty. This gives the expected 0
            // below and lets folder.delete() succeed, since File.delete removes only empty
            // directories.
            imgFile.delete();
            videoFile.delete();
            musicFile.delete();
            
            boolean others = false;
            if(0 == DataProviderHelper.folderHasImg(folder.getPath())) {
                others = true;
            }
            
            folderHasImgTestOK = img && video && music && others;
            if(folderHasImgTestOK) {
                res.append("Successed");
            }
            else {
                res.append("Failed");
            }
            
            folder.delete();
        } catch (IOException e) {
            // An IOException from createNewFile lands here; the line still ends with ":
            // folderHasImg" because the name is appended after the try.
            Log.e("DBAutoTester", String.valueOf(e));
            res.append("Failed");
        }
        
        res.append(": folderHasImg\n");
    }
    
    /**
     * Seeds eight folder rows for two random accounts, then calls updateFolders with PageFlag.End
     * three times, once per media code, and checks by cloud id which rows remain. For each account
     * and code, the passed list is expected to become the stored set: renamed rows take the new
     * name, unlisted rows go and new rows appear. folder7 and folder8, whose value 5 spans two
     * codes, are expected to remain although neither update lists them.
     */
    private void test_updateOnePageFolders(StringBuilder res) {
        boolean updateFoldersTestOK = true;
        
        try {
            DataProviderHelper.clearAllData(mContentResolver);
            
            AccountModel account1 = getRandomAccountModel();
            AccountModel account2 = getRandomAccountModel();
            
            // Folders are made in pairs sharing one hasFile value: 1, 2 and 4 are single codes,
            // and 5 is image plus music (1 + 4).
            FolderModel folder1 = getRandomFolderModel();
            folder1.hasFile = 1;
            FolderModel folder2 = getRandomFolderModel();
            folder2.hasFile = 1;
            
            FolderModel folder3 = getRandomFolderModel();
            folder3.hasFile = 2;
            FolderModel folder4 = getRandomFolderModel();
            folder4.hasFile = 2;
            
            FolderModel folder5 = getRandomFolderModel();
            folder5.hasFile = 4;
            FolderModel folder6 = getRandomFolderModel();
            folder6.hasFile = 4;
            
            FolderModel folder7 = getRandomFolderModel();
            folder7.hasFile = 5;
            FolderModel folder8 = getRandomFolderModel();
            folder8.hasFile = 5;
            
            //prepare test data
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            // folder3 and folder4 belong to account2 and all others to account1; the row's
            // cloud_type and user_id come from the account passed here, not from the FolderModel.
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folder1, account1)).build());
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folder2, account1)).build());
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folder3, account2)).build());
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folder4, account2)).build());
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folder5, account1)).build());
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folder6, account1)).build());
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folder7, account1)).build());
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folder8, account1)).build());
            // One batch inserts all eight rows through the provider registered under this
            // authority; the returned row ids are not needed because the checks key on cloud_id.
            mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", operations);
            
            List<FolderModel> folders = new ArrayList<FolderModel>();
            
            //update folders logic test
            final String updatedName = String.valueOf(Math.random());
            folder1.name = updatedName;
            folders.add(folder1);
            folders.add(folder2);
            // The media code for this update travels on the account object; the same account1 is
            // reused later with MimeType 4.
            account1.MimeType = 1;
            
            //update folder for image
            DataProviderHelper.updateFolders(mContentResolver, folders, account1, DataProviderHelper.PageFlag.End);
            
            //keep folder4 and add a new folder for video
            folders.clear();
            // folderX is not inserted beforehand, so finding it afterwards can only come from the
            // updateFolders call for account2.
            FolderModel folderX = getRandomFolderModel();
            folderX.hasFile = 2;
            folders.add(folder4);
            folders.add(folderX);
            account2.MimeType = 2;

            //update folder for video
            DataProviderHelper.updateFolders(mContentResolver, folders, account2, DataProviderHelper.PageFlag.End);
            
            //update folder for music with no folders
            folders.clear();
            account1.MimeType = 4;
            // Empty list for account1 under code 4: the checks expect folder5 and folder6 (value
            // 4) removed while folder7 and folder8 (value 5) stay.
            DataProviderHelper.updateFolders(mContentResolver, folders, account1, DataProviderHelper.PageFlag.End);

            //check
            HashMap<String, FolderModel> respFolders = new HashMap<String, FolderModel>();
            
            //read database and save data into map
            Cursor cursor = mContentResolver.query(DataProviderConstants.ContentUri.FOLDER_LIST, DataBaseConstants.FolderColumns.ALL_COLUMNS, null, null, null);
            // Rows are keyed by cloud_id, the random id each model was given, so the checks below
            // test membership by that key; id and the other columns are not read.
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    FolderModel folder = new FolderModel();
                    folder.cloud_id = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    folder.name = cursor.getString(cursor.getColumnIndex("name"));
                    folder.hasFile = cursor.getInt(cursor.getColumnIndex("hasfile"));

                    respFolders.put(folder.cloud_id, folder);
                } 
            }
            
            if(cursor != null) {
                cursor.close();
            }
            
            // Each line ANDs onto the previous result, so one missing or unexpected row fails the
            // test. The get() on folder1 runs only after containsKey succeeds, because &&
            // short-circuits.
            updateFoldersTestOK = respFolders.containsKey(folder1.cloud_id) && respFolders.get(folder1.cloud_id).name.equals(updatedName);//name updated
            updateFoldersTestOK = updateFoldersTestOK && respFolders.containsKey(folder2.cloud_id);
            updateFoldersTestOK = updateFoldersTestOK && !respFolders.containsKey(folder3.cloud_id);//folder not in folders -> should be delete
            updateFoldersTestOK = updateFoldersTestOK && respFolders.containsKey(folder4.cloud_id);
            updateFoldersTestOK = updateFoldersTestOK && respFolders.containsKey(folderX.cloud_id);//new folder
            updateFoldersTestOK = updateFoldersTestOK && !respFolders.containsKey(folder5.cloud_id);//folder not in folders -> should be delete
            updateFoldersTestOK = updateFoldersTestOK && !respFolders.containsKey(folder6.cloud_id);//folder not in folders -> should be delete
            updateFoldersTestOK = updateFoldersTestOK && respFolders.containsKey(folder7.cloud_id);
            updateFoldersTestOK = updateFoldersTestOK && respFolders.containsKey(folder8.cloud_id);
            
        }
        catch(Exception e) {
            // Any exception, such as a failed batch, counts as failure; its text goes to the log
            // under the DBAutoTester tag.
            updateFoldersTestOK = false;
            Log.e("DBAutoTester", String.valueOf(e));
        }
        
        if(updateFoldersTestOK) {
            res.append("Successed");
        }
        else {
            res.append("Failed");
        }
        
        res.append(": updateOnePageFolders\n");
    }

    /**
     * Drives updateFiles with PageFlag.End through three rounds on one image folder holding 1000
     * files. The rounds are: insert all, rename half, then replace half with new files. After each
     * round the FILE_LIST view is read back, and every expected file must be present by cloud_id
     * with the folder's row id and the expected name.
     */
    private void test_updateOnePageFiles(StringBuilder res) {
        
        // This wipe sits outside the try, so an exception from it would leave this method instead
        // of being recorded as a failure line.
        DataProviderHelper.clearAllData(mContentResolver);

        //prepare test data
        AccountModel accountModel = getRandomAccountModel();
        accountModel.MimeType = 1;
        boolean updateFileTestOK = false;
        
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            FolderModel folderModel = getRandomFolderModel();
            folderModel.hasFile = 1;
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folderModel, accountModel)).build());
            //result uri
            ContentProviderResult[] results = mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", operations);
            // The last path segment of the returned URI is parsed as the new folder row id; files
            // must carry it as folderId to match folder_id later. With this folder row (hasFile 1)
            // and account code 1 present, isFirstTimeFetch is expected to be false, so the flag
            // starts true.
            String folderId = results[0].uri.getLastPathSegment();
            folderModel.id = Integer.parseInt(folderId);
            //the result carries over through all checks below
            boolean allElementsInMap = !DataProviderHelper.isFirstTimeFetch(mContentResolver, accountModel);
            
            //file models for update
            List<FileModel> fileModels = new ArrayList<FileModel>();
            // fileModels2 holds the same FileModel objects as fileModels and serves as the
            // expected set; fileModels is the list handed to updateFiles and is refilled from
            // fileModels2 before each later call.
            List<FileModel> fileModels2 = new ArrayList<FileModel>();
            
            // 1000 files, all with mimetype 1 to match the account's code, tied to the inserted
            // folder by both row id and cloud id.
            for(int i = 0; i < 1000; i++) {
                FileModel fileModel = getRandomFileModel();
                fileModel.mimetype = 1;
                fileModel.folderId = folderModel.id;
                fileModel.folder_cloud_id = folderModel.cloud_id;
                
                fileModels.add(fileModel);
                fileModels2.add(fileModel);
            }
            
            // First round: the table holds no files yet, so all 1000 are expected to be inserted.
            DataProviderHelper.updateFiles(mContentResolver, fileModels, accountModel, DataProviderHelper.PageFlag.End);
            
            //check
            HashMap<String, FileModel> respFiles = new HashMap<String, FileModel>();
            
            //read database and save data into map
            Cursor cursor = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
            // folder_id is read from the view, while the insert helpers in this class write the
            // column as folderid; the comparison uses the view's column.
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    FileModel file = new FileModel();
                    file.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    file.cloud_id = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    file.name = cursor.getString(cursor.getColumnIndex("name"));
                    file.folderId = cursor.getInt(cursor.getColumnIndex("folder_id"));

                    respFiles.put(file.cloud_id, file);
                } 
                cursor.close();
            }
            
            //all items must be in map
            for(FileModel file : fileModels2) {
                // Once the flag is false it stays false, because it is part of the condition. The
                // final value is therefore true only if every file passed every round.
                if(allElementsInMap && respFiles.containsKey(file.cloud_id)
                        && respFiles.get(file.cloud_id).folderId == folderModel.id
                        && file.name.equals(respFiles.get(file.cloud_id).name)) {
                    allElementsInMap = true;
                }
                else {
                    allElementsInMap = false;
                }
            }
            
            //update name, lastmodifytime of file
            for(int i = 0; i < 500; i++) {
                // Changes name and lastmodifytime on the first 500 entries; because the objects
                // are shared, fileModels sees the same changes.
                FileModel file = fileModels2.get(i);
                file.name = String.valueOf(Math.random());
                file.lastmodifytime = (int) (Math.random() * 1000000000);
            }
            
            //update all files
            fileModels.clear();
            // Rebuilt from fileModels2 so the second call again receives all 1000 files, 500 of
            // them renamed.
            for(FileModel file : fileModels2) {
                fileModels.add(file);
            }

            // Second round: the stored names of the first 500 files are expected to follow the new
            // values.
            DataProviderHelper.updateFiles(mContentResolver, fileModels, accountModel, DataProviderHelper.PageFlag.End);
            
            //check
            respFiles.clear();
            
            //read database and save data into map
            cursor = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST,
                    DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FileModel file = new FileModel();
                    file.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    file.cloud_id = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    file.name = cursor.getString(cursor.getColumnIndex("name"));
                    file.folderId = cursor.getInt(cursor.getColumnIndex("folder_id"));

                    respFiles.put(file.cloud_id, file);
                }
                cursor.close();
            }
            
            //all items must be in map
            for(FileModel file : fileModels2) {
                // Same per-file check as after the first round, now against the renamed models.
                if(allElementsInMap && respFiles.containsKey(file.cloud_id)
                        && respFiles.get(file.cloud_id).folderId == folderModel.id
                        && file.name.equals(respFiles.get(file.cloud_id).name)) {
                    allElementsInMap = true;
                }
                else {
                    allElementsInMap = false;
                }
            }
            
            //remove old data
            for(int i = 0; i < 500; i++) {
                // remove(0) run 500 times drops the first 500 entries, which are exactly the
                // renamed ones; the remaining files shift to indices 0 to 499.
                fileModels2.remove(0);
            }
            
            //add new data
            for(int i = 0; i < 500; i++) {
                // 500 fresh random files bring the expected list back to 1000 entries.
                FileModel fileModel = getRandomFileModel();
                fileModel.mimetype = 1;
                fileModel.folderId = folderModel.id;
                fileModel.folder_cloud_id = folderModel.cloud_id;
                
                fileModels2.add(fileModel);
            }
            
            //update all files
            fileModels.clear();
            for(FileModel file : fileModels2) {
                fileModels.add(file);
            }

            // Third round: the passed list mixes 500 files already stored with 500 new ones.
            DataProviderHelper.updateFiles(mContentResolver, fileModels, accountModel, DataProviderHelper.PageFlag.End);
            
            //check
            respFiles.clear();
            
            //read database and save data into map
            cursor = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    FileModel file = new FileModel();
                    file.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    file.cloud_id = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    file.name = cursor.getString(cursor.getColumnIndex("name"));
                    file.folderId = cursor.getInt(cursor.getColumnIndex("folder_id"));

                    respFiles.put(file.cloud_id, file);
                } 
                cursor.close();
            }
            
            //all items must be in map
            for(FileModel file : fileModels2) {
                if(allElementsInMap && respFiles.containsKey(file.cloud_id)
                        && respFiles.get(file.cloud_id).folderId == folderModel.id
                        && file.name.equals(respFiles.get(file.cloud_id).name)) {
                    allElementsInMap = true;
                }
                else {
                    allElementsInMap = false;
                }
            }
            
            // True only if the flag survived the initial isFirstTimeFetch check and all three
            // rounds.
            updateFileTestOK = allElementsInMap;
        }
        catch(Exception e) {
            // parseInt on a non-numeric path segment or a failed batch also ends here as a
            // failure.
            updateFileTestOK = false;
            Log.e("DBAutoTester", String.valueOf(e));
        }
        
        if(updateFileTestOK) {
            res.append("Successed");
        }
        else {
            res.append("Failed");
        }
        
        res.append(": updateOnePageFiles\n");
    }
    
    /**
     * Same seeded rows and expectations as test_updateOnePageFolders, but calls the updateFolders
     * overload that takes no PageFlag, so both overloads are held to identical results.
     */
    private void test_updateFolders(StringBuilder res) {
        boolean updateFoldersTestOK = true;
        
        try {
            DataProviderHelper.clearAllData(mContentResolver);
            
            AccountModel account1 = getRandomAccountModel();
            AccountModel account2 = getRandomAccountModel();
            
            FolderModel folder1 = getRandomFolderModel();
            folder1.hasFile = 1;
            FolderModel folder2 = getRandomFolderModel();
            folder2.hasFile = 1;
            
            FolderModel folder3 = getRandomFolderModel();
            folder3.hasFile = 2;
            FolderModel folder4 = getRandomFolderModel();
            folder4.hasFile = 2;
            
            FolderModel folder5 = getRandomFolderModel();
            folder5.hasFile = 4;
            FolderModel folder6 = getRandomFolderModel();
            folder6.hasFile = 4;
            
            FolderModel folder7 = getRandomFolderModel();
            folder7.hasFile = 5;
            FolderModel folder8 = getRandomFolderModel();
            folder8.hasFile = 5;
            
            //prepare test data
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folder1, account1)).build());
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folder2, account1)).build());
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folder3, account2)).build());
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folder4, account2)).build());
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folder5, account1)).build());
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folder6, account1)).build());
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folder7, account1)).build());
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folder8, account1)).build());
            // The batch is the only setup write; as in the paged variant the inserted ids are not
            // read back.
            mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", operations);
            
            List<FolderModel> folders = new ArrayList<FolderModel>();
            
            //update folders logic test
            final String updatedName = String.valueOf(Math.random());
            folder1.name = updatedName;
            folders.add(folder1);
            folders.add(folder2);
            account1.MimeType = 1;
            
            //update folder for image
            DataProviderHelper.updateFolders(mContentResolver, folders, account1);
            
            //keep folder4 and add a new folder for video
            folders.clear();
            FolderModel folderX = getRandomFolderModel();
            folderX.hasFile = 2;
            folders.add(folder4);
            folders.add(folderX);
            account2.MimeType = 2;

            //update folder for video
            DataProviderHelper.updateFolders(mContentResolver, folders, account2);
            
            //update folder for music with no folders
            folders.clear();
            account1.MimeType = 4;
            DataProviderHelper.updateFolders(mContentResolver, folders, account1);

            //check
            HashMap<String, FolderModel> respFolders = new HashMap<String, FolderModel>();
            
            //read database and save data into map
            Cursor cursor = mContentResolver.query(DataProviderConstants.ContentUri.FOLDER_LIST, DataBaseConstants.FolderColumns.ALL_COLUMNS, null, null, null);
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    FolderModel folder = new FolderModel();
                    folder.cloud_id = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    folder.name = cursor.getString(cursor.getColumnIndex("name"));
                    folder.hasFile = cursor.getInt(cursor.getColumnIndex("hasfile"));

                    respFolders.put(folder.cloud_id, folder);
                } 
            }
            
            if(cursor != null) {
                cursor.close();
            }
            
            // Identical checks to the paged variant, so a different outcome between the two tests
            // points at the overload rather than the data.
            updateFoldersTestOK = respFolders.containsKey(folder1.cloud_id) && respFolders.get(folder1.cloud_id).name.equals(updatedName);//name updated
            updateFoldersTestOK = updateFoldersTestOK && respFolders.containsKey(folder2.cloud_id);
            updateFoldersTestOK = updateFoldersTestOK && !respFolders.containsKey(folder3.cloud_id);//folder not in folders -> should be delete
            updateFoldersTestOK = updateFoldersTestOK && respFolders.containsKey(folder4.cloud_id);
            updateFoldersTestOK = updateFoldersTestOK && respFolders.containsKey(folderX.cloud_id);//new folder
            updateFoldersTestOK = updateFoldersTestOK && !respFolders.containsKey(folder5.cloud_id);//folder not in folders -> should be delete
            updateFoldersTestOK = updateFoldersTestOK && !respFolders.containsKey(folder6.cloud_id);//folder not in folders -> should be delete
            updateFoldersTestOK = updateFoldersTestOK && respFolders.containsKey(folder7.cloud_id) ;
            updateFoldersTestOK = updateFoldersTestOK && respFolders.containsKey(folder8.cloud_id);
            
        }
        catch(Exception e) {
            updateFoldersTestOK = false;
            Log.e("DBAutoTester", String.valueOf(e));
        }
        
        if(updateFoldersTestOK) {
            res.append("Successed");
        }
        else {
            res.append("Failed");
        }
        
        res.append(": updateFolders\n");
    }
    
    /**
     * Repeats the three rounds of test_updateOnePageFiles (insert 1000, rename 500, swap 500) with
     * the updateFiles overload that takes no PageFlag.
     */
    private void test_updateFiles(StringBuilder res) {
        
        // Outside the try as in the paged variant, so a failure here is not turned into a result
        // line.
        DataProviderHelper.clearAllData(mContentResolver);

        //prepare test data
        AccountModel accountModel = getRandomAccountModel();
        accountModel.MimeType = 1;
        boolean updateFileTestOK = false;
        
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            FolderModel folderModel = getRandomFolderModel();
            folderModel.hasFile = 1;
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folderModel, accountModel)).build());
            //result uri
            ContentProviderResult[] results = mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", operations);
            // Row id of the folder from the insert URI; parseInt throws if the segment is not
            // numeric, which the catch records as a failure.
            String folderId = results[0].uri.getLastPathSegment();
            folderModel.id = Integer.parseInt(folderId);
            //the result carries over through all checks below
            boolean allElementsInMap = !DataProviderHelper.isFirstTimeFetch(mContentResolver, accountModel);
            
            //file models for update
            List<FileModel> fileModels = new ArrayList<FileModel>();
            List<FileModel> fileModels2 = new ArrayList<FileModel>();
            
            // Every file has mimetype 1 to match accountModel.MimeType, keeping all 1000 in the
            // media category being refreshed.
            for(int i = 0; i < 1000; i++) {
                FileModel fileModel = getRandomFileModel();
                fileModel.mimetype = 1;
                fileModel.folderId = folderModel.id;
                fileModel.folder_cloud_id = folderModel.cloud_id;
                
                fileModels.add(fileModel);
                fileModels2.add(fileModel);
            }
            
            DataProviderHelper.updateFiles(mContentResolver, fileModels, accountModel);
            
            //check
            HashMap<String, FileModel> respFiles = new HashMap<String, FileModel>();
            
            //read database and save data into map
            Cursor cursor = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    FileModel file = new FileModel();
                    file.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    file.cloud_id = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    file.name = cursor.getString(cursor.getColumnIndex("name"));
                    file.folderId = cursor.getInt(cursor.getColumnIndex("folder_id"));

                    respFiles.put(file.cloud_id, file);
                } 
                cursor.close();
            }
            
            //all items must be in map
            for(FileModel file : fileModels2) {
                if(allElementsInMap && respFiles.containsKey(file.cloud_id)
                        && respFiles.get(file.cloud_id).folderId == folderModel.id
                        && file.name.equals(respFiles.get(file.cloud_id).name)) {
                    allElementsInMap = true;
                }
                else {
                    allElementsInMap = false;
                }
            }
            
            //update name, lastmodifytime of file
            for(int i = 0; i < 500; i++) {
                FileModel file = fileModels2.get(i);
                file.name = String.valueOf(Math.random());
                file.lastmodifytime = (int) (Math.random() * 1000000000);
            }
            
            //update all files
            fileModels.clear();
            for(FileModel file : fileModels2) {
                fileModels.add(file);
            }

            // Second call with the same 1000 files, half renamed; the check after it compares
            // names with the changed values.
            DataProviderHelper.updateFiles(mContentResolver, fileModels, accountModel);
            
            //check
            respFiles.clear();
            
            //read database and save data into map
            cursor = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST,
                    DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FileModel file = new FileModel();
                    file.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    file.cloud_id = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    file.name = cursor.getString(cursor.getColumnIndex("name"));
                    file.folderId = cursor.getInt(cursor.getColumnIndex("folder_id"));

                    respFiles.put(file.cloud_id, file);
                }
                cursor.close();
            }
            
            //all items must be in map
            for(FileModel file : fileModels2) {
                if(allElementsInMap && respFiles.containsKey(file.cloud_id)
                        && respFiles.get(file.cloud_id).folderId == folderModel.id
                        && file.name.equals(respFiles.get(file.cloud_id).name)) {
                    allElementsInMap = true;
                }
                else {
                    allElementsInMap = false;
                }
            }
            
            //remove old data
            for(int i = 0; i < 500; i++) {
                fileModels2.remove(0);
            }
            
            //add new data
            for(int i = 0; i < 500; i++) {
                FileModel fileModel = getRandomFileModel();
                fileModel.mimetype = 1;
                fileModel.folderId = folderModel.id;
                fileModel.folder_cloud_id = folderModel.cloud_id;
                
                fileModels2.add(fileModel);
            }
            
            //update all files
            fileModels.clear();
            for(FileModel file : fileModels2) {
                fileModels.add(file);
            }

            // Third call: files 500 to 999 from the first round plus 500 new ones.
            DataProviderHelper.updateFiles(mContentResolver, fileModels, accountModel);
            
            //check
            respFiles.clear();
            
            //read database and save data into map
            cursor = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    FileModel file = new FileModel();
                    file.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    file.cloud_id = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    file.name = cursor.getString(cursor.getColumnIndex("name"));
                    file.folderId = cursor.getInt(cursor.getColumnIndex("folder_id"));

                    respFiles.put(file.cloud_id, file);
                } 
                cursor.close();
            }
            
            //all items must be in map
            for(FileModel file : fileModels2) {
                if(allElementsInMap && respFiles.containsKey(file.cloud_id)
                        && respFiles.get(file.cloud_id).folderId == folderModel.id
                        && file.name.equals(respFiles.get(file.cloud_id).name)) {
                    allElementsInMap = true;
                }
                else {
                    allElementsInMap = false;
                }
            }
            
            // The flag reflects the first isFirstTimeFetch check and all three per-file passes.
            updateFileTestOK = allElementsInMap;
        }
        catch(Exception e) {
            updateFileTestOK = false;
            Log.e("DBAutoTester", String.valueOf(e));
        }
        
        if(updateFileTestOK) {
            res.append("Successed");
        }
        else {
            res.append("Failed");
        }
        
        res.append(": updateFiles\n");
    }
    
    /**
     * Seeds two accounts with two folders each, giving folderModel2 two files and each other
     * folder one. It then calls updateAccounts with only account2. Exactly two file rows are
     * expected to remain, the ones under account2's folders, with names unchanged; the three files
     * of account1, absent from the list, are expected gone.
     */
    private void test_updateAccounts(StringBuilder res) {
        
        boolean updateTest = true;
        
        try {
            DataProviderHelper.clearAllData(mContentResolver);
            
            AccountModel accountModel1 = getRandomAccountModel();
            AccountModel accountModel2 = getRandomAccountModel();
            
            FolderModel folderModel1 = getRandomFolderModel();
            FolderModel folderModel2 = getRandomFolderModel();
            FolderModel folderModel3 = getRandomFolderModel();
            FolderModel folderModel4 = getRandomFolderModel();
            
            FileModel fileModel1ForFolder1 = getRandomFileModel();//will be deleted
            FileModel fileModel2ForFolder1 = getRandomFileModel();//will be deleted
            FileModel fileModel1ForFolder2 = getRandomFileModel();//will be deleted
            FileModel fileModel1ForFolder3 = getRandomFileModel();//keep
            FileModel fileModel1ForFolder4 = getRandomFileModel();//keep
            
            //prepare test data
            folderModel1.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(folderModel1, accountModel1)).getLastPathSegment());
            folderModel2.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(folderModel2, accountModel1)).getLastPathSegment());
            folderModel3.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(folderModel3, accountModel2)).getLastPathSegment());
            folderModel4.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(folderModel4, accountModel2)).getLastPathSegment());
            
            // Files point at folder row ids taken from the insert URIs above; folders 1 and 2
            // carry account1's user and cloud type, folders 3 and 4 account2's.
            fileModel1ForFolder1.folderId = folderModel1.id;
            // Each file is inserted with folderid set to a real folder row id; folder_cloud_id is
            // not written at all.
            mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(fileModel1ForFolder1));
            // fileModel2ForFolder1 is attached to folderModel2, so folderModel2 ends up with two
            // files; both still belong to account1.
            fileModel2ForFolder1.folderId = folderModel2.id;
            mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(fileModel2ForFolder1));
            
            fileModel1ForFolder2.folderId = folderModel2.id;
            mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(fileModel1ForFolder2));
            
            fileModel1ForFolder3.folderId = folderModel3.id;
            mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(fileModel1ForFolder3));
            
            fileModel1ForFolder4.folderId = folderModel4.id;
            mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(fileModel1ForFolder4));
            
            List<AccountModel> accounts = new ArrayList<AccountModel>();
            accounts.add(accountModel2);
            // Only account2 is passed, so account1 is the one whose data is expected to disappear.
            DataProviderHelper.updateAccounts(mContentResolver, accounts);
            
            HashMap<String, FileModel> files = new HashMap<String, FileModel>();
            Cursor cursor = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    FileModel file = new FileModel();
                    file.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    file.cloud_id = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    file.name = cursor.getString(cursor.getColumnIndex("name"));

                    // Keyed by cloud_id, so the size check below also relies on the five random
                    // cloud ids being distinct.
                    files.put(file.cloud_id, file);
                } 
                cursor.close();
            }
            
            // Two rows are expected: five inserted minus the three under account1's folders.
            updateTest = files.size() == 2;
            updateTest = updateTest && !files.containsKey(fileModel1ForFolder1.cloud_id);
            updateTest = updateTest && !files.containsKey(fileModel2ForFolder1.cloud_id);
            updateTest = updateTest && !files.containsKey(fileModel1ForFolder2.cloud_id);
            updateTest = updateTest && files.containsKey(fileModel1ForFolder3.cloud_id)
                    && fileModel1ForFolder3.name.equals(files.get(fileModel1ForFolder3.cloud_id).name);
            updateTest = updateTest && files.containsKey(fileModel1ForFolder4.cloud_id)
                    && fileModel1ForFolder4.name.equals(files.get(fileModel1ForFolder4.cloud_id).name);
        }
        catch(Exception e) {
            updateTest = false;
            Log.e("DBAutoTester", String.valueOf(e));
        }
        
        if(updateTest) {
            res.append("Successed");
        }
        else {
            res.append("Failed");
        }
        
        res.append(": updateAccounts\n");
    }
    
    /**
     * Checks which files filterDownloadThumbnails returns for a folder and media code. It first
     * expects an empty list for a null or empty file list. It then seeds four folders across two
     * accounts, creates marker files for two files in the clouds cache directory, and queries
     * folder by folder. The expected results leave out files of other codes, files whose marker
     * exists, and a row sharing its cloud id with a marked file.
     */
    private void test_filterDownloadThumbnails(StringBuilder res) {

        boolean filterDownloadThumbnailsTestOK = true;
        
        try {
            //Clear all data
            DataProviderHelper.clearAllData(mContentResolver);
            
            //Test for null files parameter
            filterDownloadThumbnailsTestOK = DataProviderHelper.filterDownloadThumbnails(mContentResolver, null).size() == 0;
            
            //Test for empty files parameter
            List<FileModel> filterResult = DataProviderHelper.filterDownloadThumbnails(mContentResolver, new ArrayList());
            // Both the null call above and this empty-list call use the list overload and must
            // give size 0; a null return would throw and be caught as failure.
            filterDownloadThumbnailsTestOK = filterDownloadThumbnailsTestOK && filterResult.size() == 0;
            
            //Test for normal parameters
            //Create cloud info
            AccountModel account1 = getRandomAccountModel();
            AccountModel account2 = getRandomAccountModel();
            
            //Create cache dir for downloaded thumbnails
            File cacheDir = new File(DataProviderConstants.CommonConstants.DOWNLOAD_FILE_DIR + "/clouds");
            if(!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            
            //Create folder info           
            FolderModel folder1 = getRandomFolderModel();
            // hasFile values 7, 3, 4 and 0 match the codes of the files each folder receives
            // below, for example 3 for folder2's one image and two videos.
            folder1.hasFile = 7;
            folder1.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(folder1, account1)).getLastPathSegment());
            FolderModel folder2 = getRandomFolderModel();
            folder2.hasFile = 3;
            folder2.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(folder2, account1)).getLastPathSegment());
            FolderModel folder3 = getRandomFolderModel();
            folder3.hasFile = 4;
            folder3.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(folder3, account2)).getLastPathSegment());
            FolderModel folder4 = getRandomFolderModel();
            folder4.hasFile = 0;
            folder4.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(folder4, account2)).getLastPathSegment());
            
            //Create file dataset
            ArrayList<ContentProviderOperation> allFiles = new ArrayList<ContentProviderOperation>();
            FileModel fileModel1ForFolder1 = getRandomFileModel();
            fileModel1ForFolder1.folderId = folder1.id;
            fileModel1ForFolder1.mimetype = 1;
            allFiles.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(fileModel1ForFolder1)).build());
            FileModel fileModel2ForFolder1 = getRandomFileModel();//has thumbnail
            // The marker name comes from getMD5ThumbnailFullName over the file's cloud id and
            // account1's user id and cloud type. A leading slash lets it be appended to cacheDir,
            // and the same string is stored as the row's thumbnail.
            final String thumbnailName = "/" + DataProviderUtils.getMD5ThumbnailFullName(fileModel2ForFolder1.cloud_id, account1.UserId, account1.CloudType);
            File thumbnailFile = new File(cacheDir + thumbnailName);
            thumbnailFile.createNewFile();
            fileModel2ForFolder1.folderId = folder1.id;
            fileModel2ForFolder1.mimetype = 1;
            fileModel2ForFolder1.thumbnail = thumbnailName;
            allFiles.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(fileModel2ForFolder1)).build());
            FileModel fileModel3ForFolder1 = getRandomFileModel();//same cloud id as the file which has thumbnail
            fileModel3ForFolder1.folderId = folder1.id;
            // Copies the cloud id of the marked file, creating a second row in the same folder
            // with that cloud id but a different random thumbnail string.
            fileModel3ForFolder1.cloud_id = fileModel2ForFolder1.cloud_id;
            fileModel3ForFolder1.mimetype = 1;
            allFiles.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(fileModel3ForFolder1)).build());
            FileModel fileModel4ForFolder1 = getRandomFileModel();
            fileModel4ForFolder1.folderId = folder1.id;
            fileModel4ForFolder1.mimetype = 2;
            allFiles.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(fileModel4ForFolder1)).build());
            FileModel fileModel5ForFolder1 = getRandomFileModel();
            fileModel5ForFolder1.folderId = folder1.id;
            fileModel5ForFolder1.mimetype = 4;
            allFiles.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(fileModel5ForFolder1)).build());
            
            FileModel fileModel1ForFolder2 = getRandomFileModel();
            fileModel1ForFolder2.folderId = folder2.id;
            fileModel1ForFolder2.mimetype = 1;
            allFiles.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(fileModel1ForFolder2)).build());
            FileModel fileModel2ForFolder2 = getRandomFileModel();
            fileModel2ForFolder2.folderId = folder2.id;
            fileModel2ForFolder2.mimetype = 2;
            allFiles.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(fileModel2ForFolder2)).build());
            FileModel fileModel3ForFolder2 = getRandomFileModel();
            fileModel3ForFolder2.folderId = folder2.id;
            fileModel3ForFolder2.mimetype = 2;
            allFiles.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(fileModel3ForFolder2)).build());
            
            FileModel fileModel1ForFolder3 = getRandomFileModel();
            fileModel1ForFolder3.folderId = folder3.id;
            fileModel1ForFolder3.mimetype = 4;
            allFiles.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(fileModel1ForFolder3)).build());
            FileModel fileModel2ForFolder3 = getRandomFileModel();//has thumbnail
            final String thumbnailName2 = "/" + DataProviderUtils.getMD5ThumbnailFullName(fileModel2ForFolder3.cloud_id, account2.UserId, account2.CloudType);
            File thumbnailFile2 = new File(cacheDir + thumbnailName2);
            thumbnailFile2.createNewFile();
            fileModel2ForFolder3.folderId = folder3.id;
            fileModel2ForFolder3.mimetype = 4;
            fileModel2ForFolder3.thumbnail = thumbnailName2;
            allFiles.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(fileModel2ForFolder3)).build());
            FileModel fileModel3ForFolder3 = getRandomFileModel();
            fileModel3ForFolder3.folderId = folder3.id;
            fileModel3ForFolder3.mimetype = 4;
            allFiles.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(fileModel3ForFolder3)).build());
            FileModel fileModel4ForFolder3 = getRandomFileModel();
            fileModel4ForFolder3.folderId = folder3.id;
            fileModel4ForFolder3.mimetype = 4;
            allFiles.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(fileModel4ForFolder3)).build());
            
            FileModel fileModel1ForFolder4 = getRandomFileModel();
            fileModel1ForFolder4.folderId = folder4.id;
            fileModel1ForFolder4.mimetype = 0;
            allFiles.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(fileModel1ForFolder4)).build());
            FileModel fileModel2ForFolder4 = getRandomFileModel();
            fileModel2ForFolder4.folderId = folder4.id;
            fileModel2ForFolder4.mimetype = 0;
            allFiles.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(fileModel2ForFolder4)).build());
            
            //Insert all file
            mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", allFiles);
            
            // Collects cloud ids of multi-file results so the contains checks do not depend on row
            // order.
            List<String> cloudids = new ArrayList<String>();
            //Filter test ---> img, folder1
            List<FileModel> filterFiles = null;
            account1.MimeType = 1;
            // Image code in folder1: of its three images, the marked one and its duplicate are
            // expected to be skipped, leaving only fileModel1ForFolder1.
            filterFiles = DataProviderHelper.filterDownloadThumbnails(mContentResolver, folder1.id, account1);
            filterDownloadThumbnailsTestOK = filterDownloadThumbnailsTestOK && filterFiles.size() == 1 && fileModel1ForFolder1.cloud_id.equals(filterFiles.get(0).cloud_id);           
            //Filter test ---> img, folder2
            filterFiles = DataProviderHelper.filterDownloadThumbnails(mContentResolver, folder2.id, account1);
            filterDownloadThumbnailsTestOK = filterDownloadThumbnailsTestOK && filterFiles.size() == 1 && fileModel1ForFolder2.cloud_id.equals(filterFiles.get(0).cloud_id);
            //Filter test ---> duplicated cloudid, with thumbnail
            List<String> thumbnailPaths = new ArrayList<String>();
            // Reads the thumbnail column of both rows with the duplicated cloud id. After the
            // filter call, both are expected to hold the same path even though they were inserted
            // with different values.
            Cursor thumbnailCursor = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, new String[]{"thumbnail"}, "cloud_id = '" + fileModel2ForFolder1.cloud_id + "'", null, null);
            while(thumbnailCursor.moveToNext()) {
                String thumbnailPath = thumbnailCursor.getString(0);
                thumbnailPaths.add(thumbnailPath);
            }
            thumbnailCursor.close();
            filterDownloadThumbnailsTestOK = filterDownloadThumbnailsTestOK && thumbnailPaths.size() == 2 && DataProviderUtils.isStringEqual(thumbnailPaths.get(0), thumbnailPaths.get(1));
            //Filter test ---> video, folder1
            account1.MimeType = 2;
            filterFiles = DataProviderHelper.filterDownloadThumbnails(mContentResolver, folder1.id, account1);
            // Video code in folder1 returns only fileModel4ForFolder1; the images and the music
            // file are left out.
            filterDownloadThumbnailsTestOK = filterDownloadThumbnailsTestOK && filterFiles.size() == 1 && fileModel4ForFolder1.cloud_id.equals(filterFiles.get(0).cloud_id);
            //Filter test ---> video, folder2
            filterFiles = DataProviderHelper.filterDownloadThumbnails(mContentResolver, folder2.id, account1);
            // Both videos of folder2 are expected, in any order.
            filterDownloadThumbnailsTestOK = filterDownloadThumbnailsTestOK && filterFiles.size() == 2;
            for(FileModel file : filterFiles) {
                cloudids.add(file.cloud_id);
            }
            filterDownloadThumbnailsTestOK = filterDownloadThumbnailsTestOK && cloudids.contains(fileModel2ForFolder2.cloud_id);
            filterDownloadThumbnailsTestOK = filterDownloadThumbnailsTestOK && cloudids.contains(fileModel3ForFolder2.cloud_id);
            // Cleared so the next contains checks see only the next call's results.
            cloudids.clear();
            //Filter test ---> music, folder1
            account1.MimeType = 4;
            filterFiles = DataProviderHelper.filterDownloadThumbnails(mContentResolver, folder1.id, account1);
            filterDownloadThumbnailsTestOK = filterDownloadThumbnailsTestOK && filterFiles.size() == 1 && fileModel5ForFolder1.cloud_id.equals(filterFiles.get(0).cloud_id);
            //Filter test ---> music, folder3, one file has thumbnail
            account2.MimeType = 4;
            filterFiles = DataProviderHelper.filterDownloadThumbnails(mContentResolver, folder3.id, account2);
            // Four music files in folder3, one with a marker built from account2's identity, so
            // three are expected.
            filterDownloadThumbnailsTestOK = filterDownloadThumbnailsTestOK && filterFiles.size() == 3;
            for(FileModel file : filterFiles) {
                cloudids.add(file.cloud_id);
            }
            filterDownloadThumbnailsTestOK = filterDownloadThumbnailsTestOK && cloudids.contains(fileModel1ForFolder3.cloud_id);
            filterDownloadThumbnailsTestOK = filterDownloadThumbnailsTestOK && cloudids.contains(fileModel3ForFolder3.cloud_id);
            filterDownloadThumbnailsTestOK = filterDownloadThumbnailsTestOK && cloudids.contains(fileModel4ForFolder3.cloud_id);
            cloudids.clear();
            //Filter test ---> folder not contains img files
            account2.MimeType = 1;
            // folder4 holds only mimetype 0 files, so an image query is expected to return
            // nothing.
            filterFiles = DataProviderHelper.filterDownloadThumbnails(mContentResolver, folder4.id, account2);
            filterDownloadThumbnailsTestOK = filterDownloadThumbnailsTestOK && filterFiles.size() == 0;
            
            //delete fake thumbnail files
            thumbnailFile.delete();
            // The two markers are deleted at the end of the try; the clouds directory itself is
            // left in place.
            thumbnailFile2.delete();
        }
        catch(Exception e) {
            filterDownloadThumbnailsTestOK = false;
            Log.e("DBAutoTester", String.valueOf(e));
        }
        
        if(filterDownloadThumbnailsTestOK) {
            res.append("Successed");
        }
        else {
            res.append("Failed");
        }
        
        res.append(": filterDownloadThumbnails\n");
    }

    /**
     * Checks which files getFilesToDownloadSourceUri selects for a folder and media code. It
     * expects an empty result for a null or empty list. For folder1, holding two images, one
     * video, one music file and one code-0 file, the image, video and music queries expect 2, 1
     * and 1 files by cloud id. Code 0 on folder2, whose single file is music, is expected to
     * return nothing.
     */
    private void test_getFilesToDownloadSourceUri(StringBuilder res) {

        boolean getFilesToDownloadSourceUriTestOK = true;
        
        try {
            //Clear all data
            DataProviderHelper.clearAllData(mContentResolver);
            
            //Test for null files parameter
            getFilesToDownloadSourceUriTestOK = DataProviderHelper
                    .getFilesToDownloadSourceUri(mContentResolver, null).size() == 0;

            // Test for empty files parameter
            List<FileModel> getUriResult = DataProviderHelper.getFilesToDownloadSourceUri(mContentResolver, new ArrayList());
            // The null call and the empty-list call must both return a list of size 0.
            getFilesToDownloadSourceUriTestOK = getFilesToDownloadSourceUriTestOK
                    && getUriResult.size() == 0;
            
            //Test for normal parameters
            //Create cloud info
            AccountModel account = getRandomAccountModel();
            
            //Create folder info           
            FolderModel folder1 = getRandomFolderModel();
            // Both folders belong to the same account; only the MimeType set before each query
            // changes.
            folder1.hasFile = 7;
            folder1.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(folder1, account)).getLastPathSegment());
            FolderModel folder2 = getRandomFolderModel();
            folder2.hasFile = 1;
            folder2.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(folder2, account)).getLastPathSegment());

            //Create file dataset
            ArrayList<ContentProviderOperation> allFiles = new ArrayList<ContentProviderOperation>();
            FileModel fileModel1ForFolder1 = getRandomFileModel();
            fileModel1ForFolder1.folderId = folder1.id;
            fileModel1ForFolder1.mimetype = 1;
            allFiles.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(fileModel1ForFolder1)).build());
            FileModel fileModel2ForFolder1 = getRandomFileModel();
            fileModel2ForFolder1.folderId = folder1.id;
            fileModel2ForFolder1.mimetype = 1;
            allFiles.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(fileModel2ForFolder1)).build());
            FileModel fileModel3ForFolder1 = getRandomFileModel();
            fileModel3ForFolder1.folderId = folder1.id;
            fileModel3ForFolder1.mimetype = 2;
            allFiles.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(fileModel3ForFolder1)).build());
            FileModel fileModel4ForFolder1 = getRandomFileModel();
            fileModel4ForFolder1.folderId = folder1.id;
            fileModel4ForFolder1.mimetype = 4;
            allFiles.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(fileModel4ForFolder1)).build());
            FileModel fileModel5ForFolder1 = getRandomFileModel();
            fileModel5ForFolder1.folderId = folder1.id;
            fileModel5ForFolder1.mimetype = 0;
            allFiles.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(fileModel5ForFolder1)).build());
            
            FileModel fileModel1ForFolder2 = getRandomFileModel();
            fileModel1ForFolder2.folderId = folder2.id;
            fileModel1ForFolder2.mimetype = 4;
            allFiles.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FILE_LIST).withValues(buildContentValuesFromFileModel(fileModel1ForFolder2)).build());
            
            //Insert all file
            mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", allFiles);
            
            List<FileModel> filterFiles = null;
            List<String> cloudids = new ArrayList<String>();
            //all imgs, folder1
            account.MimeType = 1;
            filterFiles = DataProviderHelper.getFilesToDownloadSourceUri(mContentResolver, folder1.id, account);
            // Two images expected; their ids are then checked with contains, so row order does not
            // matter.
            getFilesToDownloadSourceUriTestOK = getFilesToDownloadSourceUriTestOK && filterFiles.size() == 2;
            for(FileModel file : filterFiles) {
                cloudids.add(file.cloud_id);
            }
            getFilesToDownloadSourceUriTestOK = getFilesToDownloadSourceUriTestOK && cloudids.contains(fileModel1ForFolder1.cloud_id);
            getFilesToDownloadSourceUriTestOK = getFilesToDownloadSourceUriTestOK && cloudids.contains(fileModel2ForFolder1.cloud_id);
            //all videos, folder1
            account.MimeType = 2;
            filterFiles = DataProviderHelper.getFilesToDownloadSourceUri(mContentResolver, folder1.id, account);
            getFilesToDownloadSourceUriTestOK = getFilesToDownloadSourceUriTestOK && filterFiles.size() == 1 && fileModel3ForFolder1.cloud_id.equals(filterFiles.get(0).cloud_id);
            //all music, folder1
            account.MimeType = 4;
            filterFiles = DataProviderHelper.getFilesToDownloadSourceUri(mContentResolver, folder1.id, account);
            getFilesToDownloadSourceUriTestOK = getFilesToDownloadSourceUriTestOK && filterFiles.size() == 1 && fileModel4ForFolder1.cloud_id.equals(filterFiles.get(0).cloud_id);
            //all others, folder2
            account.MimeType = 0;
            filterFiles = DataProviderHelper.getFilesToDownloadSourceUri(mContentResolver, folder2.id, account);
            // folder2 has a music file, but code 0 matches none of its files, so size 0 is
            // expected.
            getFilesToDownloadSourceUriTestOK = getFilesToDownloadSourceUriTestOK && filterFiles.size() == 0;
        }
        catch(Exception e) {
            getFilesToDownloadSourceUriTestOK = false;
            Log.e("DBAutoTester", String.valueOf(e));
        }
        
        if(getFilesToDownloadSourceUriTestOK) {
            res.append("Successed");
        }
        else {
            res.append("Failed");
        }
        
        res.append(": getFilesToDownloadSourceUri\n");
    }
    
    /**
     * Inserts six files for one account, gives new thumbnail strings to two of them and passes
     * only those two to updateThumbnails. All six rows must then be present in FILE_LIST. The two
     * updated rows must carry the new strings, and fileModel1ForFolder1 and fileModel3ForFolder1
     * must keep their inserted thumbnails.
     */
    private void test_updateThumbnails(StringBuilder res) {

        boolean updateThumbnailsTestOK = true;
        
        try {
            //Clear all data
            DataProviderHelper.clearAllData(mContentResolver);

            //Test for normal parameters
            //Create cloud info
            AccountModel account = getRandomAccountModel();
            
            //Create folder info           
            FolderModel folder1 = getRandomFolderModel();
            folder1.hasFile = 7;
            folder1.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(folder1, account)).getLastPathSegment());
            FolderModel folder2 = getRandomFolderModel();
            folder2.hasFile = 1;
            folder2.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(folder2, account)).getLastPathSegment());

            //Create file dataset
            FileModel fileModel1ForFolder1 = getRandomFileModel();
            fileModel1ForFolder1.folderId = folder1.id;
            fileModel1ForFolder1.mimetype = 1;
            // The last segment of the insert URI replaces the random id, so the models later
            // handed to updateThumbnails carry real row ids.
            fileModel1ForFolder1.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(fileModel1ForFolder1)).getLastPathSegment());
            FileModel fileModel2ForFolder1 = getRandomFileModel();
            fileModel2ForFolder1.folderId = folder1.id;
            fileModel2ForFolder1.mimetype = 1;
            fileModel2ForFolder1.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(fileModel2ForFolder1)).getLastPathSegment());
            FileModel fileModel3ForFolder1 = getRandomFileModel();
            fileModel3ForFolder1.folderId = folder1.id;
            fileModel3ForFolder1.mimetype = 2;
            fileModel3ForFolder1.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(fileModel3ForFolder1)).getLastPathSegment());
            FileModel fileModel4ForFolder1 = getRandomFileModel();
            fileModel4ForFolder1.folderId = folder1.id;
            fileModel4ForFolder1.mimetype = 4;
            fileModel4ForFolder1.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(fileModel4ForFolder1)).getLastPathSegment());
            FileModel fileModel5ForFolder1 = getRandomFileModel();
            fileModel5ForFolder1.folderId = folder1.id;
            fileModel5ForFolder1.mimetype = 0;
            fileModel5ForFolder1.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(fileModel5ForFolder1)).getLastPathSegment());
            
            FileModel fileModel1ForFolder2 = getRandomFileModel();
            fileModel1ForFolder2.folderId = folder2.id;
            fileModel1ForFolder2.mimetype = 4;
            fileModel1ForFolder2.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(fileModel1ForFolder2)).getLastPathSegment());

            //update thumnails of fileModel2ForFolder1 and fileModel4ForFolder1
            final String thumbnail1 = "/" + String.valueOf(Math.random());
            final String thumbnail2 = "/" + String.valueOf(Math.random());
            // Only the models' fields change here; the provider still holds the old thumbnails
            // until the update call.
            fileModel2ForFolder1.thumbnail = thumbnail1;
            fileModel4ForFolder1.thumbnail = thumbnail2;
            // Only the two changed models are passed; the other four must come through untouched.
            List<FileModel> thumbnails = new ArrayList<FileModel>();
            thumbnails.add(fileModel2ForFolder1);
            thumbnails.add(fileModel4ForFolder1);
            //update test
            DataProviderHelper.updateThumbnails(mContentResolver, thumbnails);
            
            //check thumbnails
            HashMap<String, FileModel> hashMap = new HashMap<String, FileModel>();
            Cursor cursor = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    FileModel fileModel = new FileModel();
                    fileModel.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    fileModel.cloud_id = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    fileModel.rawfile_uri = cursor.getString(cursor.getColumnIndex("rawfile_uri"));
                    fileModel.thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));

                    hashMap.put(fileModel.cloud_id, fileModel);
                } 
                cursor.close();
            }
            // Size 6 requires all six rows under distinct random cloud ids; the unchanged rows are
            // compared with the values their models had at insert time.
            updateThumbnailsTestOK = hashMap.size() == 6 
                    && hashMap.containsKey(fileModel1ForFolder1.cloud_id) && fileModel1ForFolder1.thumbnail.equals(hashMap.get(fileModel1ForFolder1.cloud_id).thumbnail)
                    && hashMap.containsKey(fileModel2ForFolder1.cloud_id) && thumbnail1.equals(hashMap.get(fileModel2ForFolder1.cloud_id).thumbnail)
                    && hashMap.containsKey(fileModel3ForFolder1.cloud_id) && fileModel3ForFolder1.thumbnail.equals(hashMap.get(fileModel3ForFolder1.cloud_id).thumbnail)
                    && hashMap.containsKey(fileModel4ForFolder1.cloud_id) && thumbnail2.equals(hashMap.get(fileModel4ForFolder1.cloud_id).thumbnail);
        }
        catch(Exception e) {
            updateThumbnailsTestOK = false;
            Log.e("DBAutoTester", String.valueOf(e));
        }
        
        if(updateThumbnailsTestOK) {
            res.append("Successed");
        }
        else {
            res.append("Failed");
        }
        
        res.append(": updateThumbnails\n");
    }
    
    /**
     * Mirror of test_updateThumbnails for the rawfile_uri column. Two of six files get new random
     * strings through updateSourceUris, and the checks expect those two changed and
     * fileModel1ForFolder1 and fileModel3ForFolder1 unchanged.
     */
    private void test_updateSourceUris(StringBuilder res) {

        boolean updateSourceUrisTestOK = true;
        
        try {
            //Clear all data
            DataProviderHelper.clearAllData(mContentResolver);

            //Test for normal parameters
            //Create cloud info
            AccountModel account = getRandomAccountModel();
            
            //Create folder info           
            FolderModel folder1 = getRandomFolderModel();
            folder1.hasFile = 7;
            folder1.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(folder1, account)).getLastPathSegment());
            FolderModel folder2 = getRandomFolderModel();
            folder2.hasFile = 1;
            folder2.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(folder2, account)).getLastPathSegment());

            //Create file dataset
            FileModel fileModel1ForFolder1 = getRandomFileModel();
            fileModel1ForFolder1.folderId = folder1.id;
            fileModel1ForFolder1.mimetype = 1;
            fileModel1ForFolder1.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(fileModel1ForFolder1)).getLastPathSegment());
            FileModel fileModel2ForFolder1 = getRandomFileModel();
            fileModel2ForFolder1.folderId = folder1.id;
            fileModel2ForFolder1.mimetype = 1;
            fileModel2ForFolder1.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(fileModel2ForFolder1)).getLastPathSegment());
            FileModel fileModel3ForFolder1 = getRandomFileModel();
            fileModel3ForFolder1.folderId = folder1.id;
            fileModel3ForFolder1.mimetype = 2;
            fileModel3ForFolder1.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(fileModel3ForFolder1)).getLastPathSegment());
            FileModel fileModel4ForFolder1 = getRandomFileModel();
            fileModel4ForFolder1.folderId = folder1.id;
            fileModel4ForFolder1.mimetype = 4;
            fileModel4ForFolder1.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(fileModel4ForFolder1)).getLastPathSegment());
            FileModel fileModel5ForFolder1 = getRandomFileModel();
            fileModel5ForFolder1.folderId = folder1.id;
            fileModel5ForFolder1.mimetype = 0;
            fileModel5ForFolder1.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(fileModel5ForFolder1)).getLastPathSegment());
            
            FileModel fileModel1ForFolder2 = getRandomFileModel();
            fileModel1ForFolder2.folderId = folder2.id;
            fileModel1ForFolder2.mimetype = 4;
            fileModel1ForFolder2.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(fileModel1ForFolder2)).getLastPathSegment());

            //update sourceuri of fileModel2ForFolder1 and fileModel4ForFolder1
            final String rawfile_uri1 = String.valueOf(Math.random());
            final String rawfile_uri2 = String.valueOf(Math.random());
            // Random decimal strings are enough, because the check compares with equals and needs
            // no URI format.
            fileModel2ForFolder1.rawfile_uri = rawfile_uri1;
            fileModel4ForFolder1.rawfile_uri = rawfile_uri2;
            List<FileModel> sources = new ArrayList<FileModel>();
            sources.add(fileModel2ForFolder1);
            sources.add(fileModel4ForFolder1);
            //update test
            DataProviderHelper.updateSourceUris(mContentResolver, sources);
            
            //check
            HashMap<String, FileModel> hashMap = new HashMap<String, FileModel>();
            Cursor cursor = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    FileModel fileModel = new FileModel();
                    fileModel.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    fileModel.cloud_id = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    fileModel.rawfile_uri = cursor.getString(cursor.getColumnIndex("rawfile_uri"));
                    fileModel.thumbnail = cursor.getString(cursor.getColumnIndex("thumbnail"));

                    hashMap.put(fileModel.cloud_id, fileModel);
                } 
                cursor.close();
            }
            // Compares rawfile_uri read from the view with the strings set on the models before
            // the update call.
            updateSourceUrisTestOK = hashMap.size() == 6 
                    && hashMap.containsKey(fileModel1ForFolder1.cloud_id) && fileModel1ForFolder1.rawfile_uri.equals(hashMap.get(fileModel1ForFolder1.cloud_id).rawfile_uri)
                    && hashMap.containsKey(fileModel2ForFolder1.cloud_id) && rawfile_uri1.equals(hashMap.get(fileModel2ForFolder1.cloud_id).rawfile_uri)
                    && hashMap.containsKey(fileModel3ForFolder1.cloud_id) && fileModel3ForFolder1.rawfile_uri.equals(hashMap.get(fileModel3ForFolder1.cloud_id).rawfile_uri)
                    && hashMap.containsKey(fileModel4ForFolder1.cloud_id) && rawfile_uri2.equals(hashMap.get(fileModel4ForFolder1.cloud_id).rawfile_uri);
        }
        catch(Exception e) {
            updateSourceUrisTestOK = false;
            Log.e("DBAutoTester", String.valueOf(e));
        }
        
        if(updateSourceUrisTestOK) {
            res.append("Successed");
        }
        else {
            res.append("Failed");
        }
        
        res.append(": updateSourceUris\n");
    }
    
    /**
     * Inserts one folder and two files, then asks getFileCloudInfoList for both file row ids.
     * Exactly two models must come back, each matched by id and carrying the file's cloud id and
     * the folder's cloud id. Any id not asked for fails the test.
     */
    private void test_getFileCloudInfoList(StringBuilder res) {
        //prepare test cases
        boolean getFileCloudInfoListTestOK = true;
        
        try {
            DataProviderHelper.clearAllData(mContentResolver);
            
            //parepare test data
            AccountModel accountModel = getRandomAccountModel();
            FolderModel folderModel = getRandomFolderModel();
            folderModel.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(folderModel, accountModel)).getLastPathSegment());
            FileModel fileModel1 = getRandomFileModel();
            fileModel1.folderId = folderModel.id;
            // buildContentValuesFromFileModel does not write folder_cloud_id, so a result whose
            // folder_cloud_id equals folderModel.cloud_id must have taken it from the folder row
            // referenced by folderid.
            fileModel1.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(fileModel1)).getLastPathSegment());
            FileModel fileModel2 = getRandomFileModel();
            fileModel2.folderId = folderModel.id;
            fileModel2.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FILE_LIST, buildContentValuesFromFileModel(fileModel2)).getLastPathSegment());
            
            //getFileCloudInfoList
            List<Integer> fileIDs = new ArrayList<Integer>();
            fileIDs.add(fileModel1.id);
            fileIDs.add(fileModel2.id);
            List<FileModel> resFileModels = DataProviderHelper.getFileCloudInfoList(mContentResolver, fileIDs);
            
            //check result
            getFileCloudInfoListTestOK = resFileModels.size() == 2;
            // Results are matched by id rather than position, so any return order passes.
            for(FileModel model : resFileModels) {
                if(model.id == fileModel1.id) {
                    getFileCloudInfoListTestOK = getFileCloudInfoListTestOK 
                            && DataProviderUtils.isStringEqual(model.cloud_id, fileModel1.cloud_id)
                            && DataProviderUtils.isStringEqual(model.folder_cloud_id, folderModel.cloud_id);
                }
                else if(model.id == fileModel2.id) {
                    getFileCloudInfoListTestOK = getFileCloudInfoListTestOK 
                            && DataProviderUtils.isStringEqual(model.cloud_id, fileModel2.cloud_id)
                            && DataProviderUtils.isStringEqual(model.folder_cloud_id, folderModel.cloud_id);
                }
                else {
                    getFileCloudInfoListTestOK = false;
                }
            }
        }
        catch(Exception e) {
            getFileCloudInfoListTestOK = false;
            Log.e("DBAutoTester", String.valueOf(e));
        }
        
        if(getFileCloudInfoListTestOK) {
            res.append("Successed");
        }
        else {
            res.append("Failed");
        }
        
        res.append(": getFileCloudInfoList\n");
    }
    
    /**
     * Walks isFirstTimeFetch through a series of provider states for one account whose MimeType
     * changes between steps. With a folder for the current code present (hasFile 1, 2 or 4), the
     * answer must be false. After a wipe, a folder with hasFile 0 must give true for code 4. A
     * folder with hasFile 6 must give false for code 2, and an empty table must give true.
     */
    private void test_isFirstTimeFetch(StringBuilder res) {
        //clear all data
        DataProviderHelper.clearAllData(mContentResolver);
        
        boolean isFirstTimeFetchTestOK = false;
        // The same user id and cloud type are reused for every step; only MimeType is changed.
        AccountModel accountModel = getRandomAccountModel();
        
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            
            //test image, not first fetch
            accountModel.MimeType = 1;
            FolderModel folderModel = getRandomFolderModel();
            folderModel.hasFile = 1;
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folderModel, accountModel)).build());
            mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", operations);
            // An image folder for this account was just inserted, so this is not a first fetch.
            isFirstTimeFetchTestOK = !DataProviderHelper.isFirstTimeFetch(mContentResolver, accountModel);
            
            //test video, not first fetch
            operations.clear();
            accountModel.MimeType = 2;
            FolderModel folderModel2 = getRandomFolderModel();
            folderModel2.hasFile = 2;
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folderModel2, accountModel)).build());
            mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", operations);
            isFirstTimeFetchTestOK = isFirstTimeFetchTestOK && !DataProviderHelper.isFirstTimeFetch(mContentResolver, accountModel);
            
            //test music, not first fetch
            operations.clear();
            accountModel.MimeType = 4;
            FolderModel folderModel3 = getRandomFolderModel();
            folderModel3.hasFile = 4;
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folderModel3, accountModel)).build());
            mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", operations);
            isFirstTimeFetchTestOK = isFirstTimeFetchTestOK && !DataProviderHelper.isFirstTimeFetch(mContentResolver, accountModel);
            
            //clear all data
            DataProviderHelper.clearAllData(mContentResolver);
            
            //test folder without media, first fetch
            operations.clear();
            accountModel.MimeType = 4;
            FolderModel folderModel4 = getRandomFolderModel();
            folderModel4.hasFile = 0;
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folderModel4, accountModel)).build());
            mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", operations);
            // After the wipe only a folder with hasFile 0 exists, so code 4 counts as a first
            // fetch.
            isFirstTimeFetchTestOK = isFirstTimeFetchTestOK && DataProviderHelper.isFirstTimeFetch(mContentResolver, accountModel);
            
            //test two or more, not first fetch
            operations.clear();
            accountModel.MimeType = 2;
            FolderModel folderModel5 = getRandomFolderModel();
            // 6 is 2 + 4, so this folder covers the video code set on the account just above.
            folderModel5.hasFile = 6;
            operations.add(ContentProviderOperation.newInsert(DataProviderConstants.ContentUri.FOLDER_LIST).withValues(buildContentValuesFromFolderModel(folderModel5, accountModel)).build());
            mContentResolver.applyBatch("com.teltario.service.cloudstorage.dataprovider", operations);
            isFirstTimeFetchTestOK = isFirstTimeFetchTestOK && !DataProviderHelper.isFirstTimeFetch(mContentResolver, accountModel);
            
            //clear all data
            DataProviderHelper.clearAllData(mContentResolver);
            
            //test empty database, first fetch
            accountModel.MimeType = 1;
            // After the final wipe no rows remain, which must read as a first fetch.
            isFirstTimeFetchTestOK = isFirstTimeFetchTestOK && DataProviderHelper.isFirstTimeFetch(mContentResolver, accountModel);
        }
        catch(Exception e) {
            isFirstTimeFetchTestOK = false;
            Log.e("DBAutoTester", String.valueOf(e));
        }
        
        if(isFirstTimeFetchTestOK) {
            res.append("Successed");
        }
        else {
            res.append("Failed");
        }
        
        res.append(": isFirstTimeFetch\n");
    }
    
    /**
     * Calls insertFoldersFromFirstFetch twice for one account. The first call passes two image
     * folders. The second uses code 2 with a new video folder plus folderModel2 again, whose model
     * still has hasFile 1. Three distinct cloud ids are expected, with folderModel2 read back as
     * hasFile 3.
     */
    private void test_insertFoldersFromFirstFetch(StringBuilder res) {
        boolean insertFoldersFromFirstFetchTest = true;
        
        try {
            DataProviderHelper.clearAllData(mContentResolver);
            
            AccountModel account1 = getRandomAccountModel();
            
            List<FolderModel> folderModels = new ArrayList<FolderModel>();
            
            //prepare test data
            FolderModel folderModel1 = getRandomFolderModel();
            folderModel1.hasFile = 1;
            FolderModel folderModel2 = getRandomFolderModel();
            folderModel2.hasFile = 1;
            
            folderModels.add(folderModel1);
            folderModels.add(folderModel2);
            account1.MimeType = 1;
            
            // First call under code 1 stores folderModel1 and folderModel2.
            DataProviderHelper.insertFoldersFromFirstFetch(mContentResolver, folderModels, account1);
            
            folderModels.clear();
            FolderModel folderModel3 = getRandomFolderModel();
            folderModel3.hasFile = 2;
            //copy the identity of folderModel2
            folderModel3.cloud_id = folderModel2.cloud_id;
            folderModel3.id = folderModel2.id;
            folderModel3.name = folderModel2.name;
            FolderModel folderModel4 = getRandomFolderModel();
            folderModel4.hasFile = 2;
            
            // folderModel2 is passed a second time while the account carries code 2.
            folderModels.add(folderModel4);
            folderModels.add(folderModel2);
            account1.MimeType = 2;
            
            DataProviderHelper.insertFoldersFromFirstFetch(mContentResolver, folderModels, account1);
            
            //check
            HashMap<String, FolderModel> respFolders = new HashMap<String, FolderModel>();
            
            //read database and save data into map
            Cursor cursor = mContentResolver.query(DataProviderConstants.ContentUri.FOLDER_LIST, DataBaseConstants.FolderColumns.ALL_COLUMNS, null, null, null);
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    FolderModel folder = new FolderModel();
                    folder.cloud_id = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    folder.name = cursor.getString(cursor.getColumnIndex("name"));
                    folder.hasFile = cursor.getInt(cursor.getColumnIndex("hasfile"));

                    respFolders.put(folder.cloud_id, folder);
                } 
                cursor.close();
            }
            
            // Three distinct cloud ids are expected: folderModel1, folderModel2 and folderModel4.
            insertFoldersFromFirstFetchTest = respFolders.size() == 3;
            insertFoldersFromFirstFetchTest = insertFoldersFromFirstFetchTest && respFolders.containsKey(folderModel1.cloud_id)
                    && respFolders.get(folderModel1.cloud_id).hasFile == 1;
            // 3 is 1 + 2: folderModel2 was stored for images, then passed again with the video
            // code.
            insertFoldersFromFirstFetchTest = insertFoldersFromFirstFetchTest && respFolders.containsKey(folderModel2.cloud_id)
                    && respFolders.get(folderModel2.cloud_id).hasFile == 3;
            insertFoldersFromFirstFetchTest = insertFoldersFromFirstFetchTest && respFolders.containsKey(folderModel4.cloud_id)
                    && respFolders.get(folderModel4.cloud_id).hasFile == 2;
        }
        catch (Exception e) {
            insertFoldersFromFirstFetchTest = false;
            Log.e("DBAutoTester", String.valueOf(e));
        }
        
        if(insertFoldersFromFirstFetchTest) {
            res.append("Successed");
        }
        else {
            res.append("Failed");
        }
        
        res.append(": insertFoldersFromFirstFetch\n");
    }
    
    /**
     * Inserts one image folder, passes 2000 random files for it to insertFilesFromFirstFetch and
     * reads FILE_LIST back. Every file must be found by cloud id with the folder's row id and its
     * original name. isFirstTimeFetch must already be false because the folder row exists.
     */
    private void test_insertFilesFromFirstFetch(StringBuilder res) {
        
        DataProviderHelper.clearAllData(mContentResolver);

        //prepare test data
        AccountModel accountModel = getRandomAccountModel();
        accountModel.MimeType = 1;
        boolean updateFileTestOK = false;
        
        try {
            FolderModel folderModel = getRandomFolderModel();
            folderModel.hasFile = 1;
            //update folder, get folder id
            folderModel.id = Integer.parseInt(mContentResolver.insert(DataProviderConstants.ContentUri.FOLDER_LIST, buildContentValuesFromFolderModel(folderModel, accountModel)).getLastPathSegment());
            
            // A folder with hasFile 1 exists for this account's code 1, so false is expected and
            // the flag starts true.
            boolean allElementsInMap = !DataProviderHelper.isFirstTimeFetch(mContentResolver, accountModel);
            
            //file models for update
            List<FileModel> fileModels2 = new ArrayList<FileModel>();
            List<FileModel> fileModels = new ArrayList<FileModel>();
            
            //update files test
            for(int i = 0; i < 2000; i++) {
                FileModel fileModel = getRandomFileModel();
                // mimetype stays random from 0 to 9 here, unlike the updateFiles tests, which fix
                // it at 1.
                fileModel.folderId = folderModel.id;
                fileModel.folder_cloud_id = folderModel.cloud_id;
                
                fileModels.add(fileModel);
                
                // The expected list holds separate copies of id, cloud id and name, so nothing
                // insertFilesFromFirstFetch does to the passed models can change what is compared.
                FileModel cloudInfoModel = new FileModel();
                cloudInfoModel.id = fileModel.id;
                cloudInfoModel.cloud_id = fileModel.cloud_id;
                cloudInfoModel.name = fileModel.name;
                
                fileModels2.add(cloudInfoModel);
            }
            
            DataProviderHelper.insertFilesFromFirstFetch(mContentResolver, fileModels, accountModel);
            
            //check
            HashMap<String, FileModel> respFiles = new HashMap<String, FileModel>();
            
            //read database and save data into map
            Cursor cursor = mContentResolver.query(DataProviderConstants.ContentUri.FILE_LIST, DataBaseConstants.ViewColumns.ALL_COLUMNS, null, null, null);
            if(cursor != null) {
                while (cursor.moveToNext()) {
                    FileModel file = new FileModel();
                    file.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    file.cloud_id = cursor.getString(cursor.getColumnIndex("cloud_id"));
                    file.name = cursor.getString(cursor.getColumnIndex("name"));
                    file.folderId = cursor.getInt(cursor.getColumnIndex("folder_id"));

                    respFiles.put(file.cloud_id, file);
                } 
                cursor.close();
            }
            
            // A single missing file, wrong folder or changed name leaves the flag false for the
            // rest of the loop.
            for(FileModel file : fileModels2) {
                if(allElementsInMap && respFiles.containsKey(file.cloud_id)
                        && respFiles.get(file.cloud_id).folderId == folderModel.id
                        && file.name.equals(respFiles.get(file.cloud_id).name)) {
                    allElementsInMap = true;
                }
                else {
                    allElementsInMap = false;
                }
            }
            
            updateFileTestOK = allElementsInMap;
        }
        catch(Exception e) {
            updateFileTestOK = false;
            Log.e("DBAutoTester", String.valueOf(e));
        }
        
        if(updateFileTestOK) {
            res.append("Successed");
        }
        else {
            res.append("Failed");
        }
        
        res.append(": insertFilesFromFirstFetch\n");
    }
    
    /**
     * Toast needs a thread with a Looper, so each call starts a new thread, prepares one and runs
     * Looper.loop() to process the toast. The caller continues at once.
     */
    private void showToast(final String msg) {
        
        new Thread(new Runnable() {

            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                Looper.loop();
            }
            
        }).start();
    }
    
    /**
     * Shows the report in an alert dialog whose only button dismisses it.
     */
    private void showDialog(String msg) {
        
        final AlertDialog dialog = new AlertDialog.Builder(mContext)
        .setTitle("Auto-Test Results")
        .setMessage(msg)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
             }
        }).create();
        
        // With SYSTEM_ALERT_WINDOW granted, the window is typed as a system alert so it can appear
        // when mContext is not an activity; otherwise the default window type is kept.
        if(mContext.checkCallingOrSelfPermission(android.Manifest.permission.SYSTEM_ALERT_WINDOW) == PackageManager.PERMISSION_GRANTED) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        
        dialog.show();
    }

    /**
     * Fills the model with random values; tests overwrite hasFile, id and sometimes cloud_id where
     * the outcome depends on them. Integer fields use (int)(Math.random() * n), giving 0 to n - 1,
     * for example hasFile 0 to 9. String fields are decimal renderings of Math.random().
     * cover_cloud_id is not set here.
     */
    private FolderModel getRandomFolderModel() {
        FolderModel folderModel = new FolderModel();
        // Placeholder id; tests that need the real row id replace it with the one from the insert
        // URI.
        folderModel.id = (int)(Math.random() * 10000);
        folderModel.name = String.valueOf(Math.random());
        folderModel.hasFile = (int)(Math.random() * 10);
        folderModel.cloud_id = String.valueOf(Math.random());
        folderModel.cloud_type = (int)(Math.random() * 10);
        folderModel.createtime = (long)(Math.random() * 100000);
        folderModel.lastmodifytime = (long)(Math.random() * 100000);
        folderModel.path = String.valueOf(Math.random());
        folderModel.upperId = (int)(Math.random() * 10000);
        
        return folderModel;
    }
    
    /**
     * Random file model with most fields set, including the thumbnail and rawfile_uri strings that
     * later checks compare against. fileExt is not set, so the ext column gets whatever the model
     * holds by default.
     */
    private FileModel getRandomFileModel() {
        FileModel fileModel = new FileModel();
        fileModel.id = (int)(Math.random() * 10000);
        fileModel.cloud_id = String.valueOf(Math.random());
        fileModel.name = String.valueOf(Math.random());
        fileModel.folderId = (int)(Math.random() * 10000);
        fileModel.folder_cloud_id = String.valueOf(Math.random());
        fileModel.mimetype = (int)(Math.random() * 10);
        fileModel.thumbnail = String.valueOf(Math.random());
        fileModel.thumbnail_uri = String.valueOf(Math.random());
        fileModel.rawFile = String.valueOf(Math.random());
        fileModel.rawFile_Width = (int)(Math.random() * 1000);
        fileModel.rawFile_Height = (int)(Math.random() * 1000);
        fileModel.rawfile_uri = String.valueOf(Math.random());
        fileModel.linkuri = String.valueOf(Math.random());
        fileModel.duration = (int)(Math.random() * 10000);
        fileModel.artist = String.valueOf(Math.random());
        fileModel.track_name = String.valueOf(Math.random());
        fileModel.album = String.valueOf(Math.random());
        // size and the location values are doubles; the two time fields below are longs under
        // 1,000,000,000.
        fileModel.size = Math.random() * 1000000;
        fileModel.camera_make = String.valueOf(Math.random());
        fileModel.camera_model = String.valueOf(Math.random());
        fileModel.location_altitude = Math.random() * 100000000;
        fileModel.location_latitude = Math.random() * 100000000;
        fileModel.location_longitude = Math.random() * 100000000;
        fileModel.lastmodifytime = (long)(Math.random() * 1000000000);
        fileModel.createtime = (long)(Math.random() * 1000000000);
        fileModel.verify = String.valueOf(Math.random());
        
        return fileModel;
    }
    
    /**
     * Random account; UserId and CloudType are written into folder rows, and each test overwrites
     * MimeType (0 to 9 here) with the code being exercised.
     */
    private AccountModel getRandomAccountModel() {
        AccountModel accountModel = new AccountModel();
        accountModel.MimeType = (int)(Math.random() * 10);
        accountModel.AccountName = String.valueOf(Math.random());
        accountModel.CloudType = (int)(Math.random() * 10);
        accountModel.UserId = String.valueOf(Math.random());
        
        return accountModel;
    }
    
    /**
     * Maps a folder and its account to FOLDER_LIST columns: cloud_type and user_id come from the
     * account, the rest from the folder. id, path and upperId are not written, so the provider
     * assigns the row id. A null folder or account yields empty ContentValues instead of throwing.
     */
    private static ContentValues buildContentValuesFromFolderModel(FolderModel folder, AccountModel account) {
        ContentValues values = new ContentValues();
        if (folder != null && account != null) {
            values.put("cloud_id", folder.cloud_id);
            values.put("cloud_type", account.CloudType);
            values.put("name", folder.name);
            values.put("user_id", account.UserId);
            values.put("lastmodifytime", folder.lastmodifytime);
            values.put("createtime", folder.createtime);
            values.put("cover_cloud_id", folder.cover_cloud_id);
            values.put("hasfile", folder.hasFile);
        }
        return values;
    }
    
    /**
     * Maps a file model to FILE_LIST column names, writing the folder link as folderid from
     * folderId; folder_cloud_id and id are not written. A null file yields empty ContentValues.
     */
    private static ContentValues buildContentValuesFromFileModel(FileModel file) {
        ContentValues values = new ContentValues();
        if (file != null) {
            values.put("cloud_id", file.cloud_id);
            values.put("name", file.name);
            values.put("folderid", file.folderId);
            values.put("mimetype", file.mimetype);
            values.put("thumbnail", file.thumbnail);
            values.put("thumbnail_uri", file.thumbnail_uri);
            values.put("rawfile", file.rawFile);
            values.put("rawfile_width", file.rawFile_Width);
            values.put("rawfile_height", file.rawFile_Height);
            values.put("rawfile_uri", file.rawfile_uri);
            values.put("linkuri", file.linkuri);
            values.put("duration", file.duration);
            values.put("artist", file.artist);
            values.put("track_name", file.track_name);
            values.put("album", file.album);
            values.put("size", file.size);
            values.put("camera_make", file.camera_make);
            values.put("camera_model", file.camera_model);
            values.put("location_altitude", file.location_altitude);
            values.put("location_latitude", file.location_latitude);
            values.put("location_longitude", file.location_longitude);
            values.put("lastmodifytime", file.lastmodifytime);
            values.put("createtime", file.createtime);
            values.put("verify", file.verify);
            values.put("ext", file.fileExt);
        }
        return values;
    }
}
