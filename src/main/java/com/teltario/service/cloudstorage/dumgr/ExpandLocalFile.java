/*
 * Turns a list of selected files and folders into a flat list of File objects plus the total byte
 * length of the plain files among them. Each input and every item found by recursing into folders
 * is added, directories included, except hidden folders. With mSkipSubDir set, folders are listed
 * but never entered, so their contents are neither listed nor counted.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.File;
import java.util.ArrayList;

public class ExpandLocalFile {
   
    private static final boolean DBG = MgrLog.DBG;
    
    public static class ExpandLocalFilesInfo {
        public ArrayList<File> expandfiles = new ArrayList<File>();
        /**
         * Sum of File.length() over plain files only, in bytes; directories add nothing.
         */
        public double totalSize =0;
    }

    public static ExpandLocalFilesInfo expandLocalFiles(MsgObj.FileObj[] files,boolean mSkipSubDir) {
        
        // files must not be null; each entry becomes a File built from its full path.
        File [] inputFiles = new File[files.length];
        for (int i=0;i< files.length;i++) {
            inputFiles[i] = new File(files[i].getFullPath());
        }
       
        ExpandLocalFilesInfo mFilesInfo = new ExpandLocalFilesInfo();
        return expandLocalFiles(inputFiles, mFilesInfo,mSkipSubDir);
    }
    
    // hidden directories (names starting with ".") are skipped
    private static ExpandLocalFilesInfo expandLocalFiles(File [] files,ExpandLocalFilesInfo mFilesInfo ,boolean mSkipSubDir) { 
        
        if (files != null ) {
            for (File f : files) {
                boolean add = true;
                String name = f.getName();
                if (DBG) Log.d("ExpandLocalFile.java", "ExpandLocalFilesInfo name:" + name + " file.isDirectory():" + f.isDirectory());
                // Only directories are filtered by name; a hidden plain file such as .nomedia is
                // still added and counted.
                if (name != null && name.length() != 0 && f.isDirectory() ) {
                    if (DBG) Log.d("ExpandLocalFile.java", "ExpandLocalFilesInfo name.startsWith "  + name.startsWith("."));
                    if (name.startsWith(".")) {                    
                        add=false;
                    }
                }
                if (add) {
                    mFilesInfo.expandfiles.add(f);
                    if (!f.isDirectory()) {
                        mFilesInfo.totalSize +=((double)f.length());
                    } else { 
                        if(mSkipSubDir) {
                            continue;
                        } else {
                            // listFiles returns null for an unreadable folder, which the null
                            // check at the top turns into a no-op; results build up in the shared
                            // mFilesInfo.
                            expandLocalFiles(f.listFiles(),mFilesInfo, mSkipSubDir);
                        }
                    }
                }
            } 
        }
        
        return mFilesInfo;
        
    }
}
