/*
 * Local file helpers. One produces the next name for a path by raising or adding a "(n)" suffix
 * before the extension. Another expands a selection into a flat list of files with a running byte
 * total. The rest guess MIME types from extensions through the platform MimeTypeMap.
 */
package com.teltario.service.cloudstorage;

import android.webkit.MimeTypeMap;

import com.teltario.service.cloudstorage.common.MsgObj;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtility {

    public static String getNextAvailableFileName(String path) {

        int lastDotPos = path.lastIndexOf('.');
        int lastSepPos = path.lastIndexOf(File.separatorChar);
        // A dot before the last separator belongs to a folder name, so "/a.b/c" is treated as
        // having no extension.
        if (lastDotPos < lastSepPos)
            lastDotPos = -1;

        String namePart;
        String extPart;

        if (lastDotPos >= 0) {
            namePart = path.substring(0, lastDotPos);
            extPart  = path.substring(lastDotPos);
        } else {
            namePart = path;
            extPart  = "";
        }

        // Example: "/x/report(2).txt" splits into "/x/report(2)" and ".txt". The groups capture
        // "/x/report(", "2" and ")", giving "/x/report(3).txt". A name without a suffix, or with
        // "(0)", which the pattern rejects, gets "(1)" appended, as in "report(0)(1)".
        Pattern pattern = Pattern.compile("(.*\\()([1-9][0-9]*)(\\))$");
        Matcher matcher = pattern.matcher(namePart);

        if (matcher.find()) {
            int nextNumber = Integer.parseInt(matcher.group(2)) + 1;
            String nextName = matcher.replaceAll("$1" + Integer.toString(nextNumber) + "$3") + extPart;
            return nextName;
        } else {
            String nextName = namePart + "(1)" + extPart;
            return nextName;
        }
    }

    public static ExpandFilesInfo expandFiles(MsgObj.FileObj[] fileObjs, boolean isFolder) {
        File[] files = new File[fileObjs.length];
        for(int i=0;i<fileObjs.length;i++){
        	files[i] = new File(fileObjs[i].getFullPath());
        }
        return expandFiles(files, new ExpandFilesInfo(), isFolder);
    }

    private static ExpandFilesInfo expandFiles(File[] files, ExpandFilesInfo info , boolean isFolder) {
        if (files != null) {
            for (File file : files) {
                // Every entry, folders included, is listed before its children, and only regular
                // file lengths add to totalSize. With isFolder true, folders are listed but never
                // entered. A null array from listFiles is skipped by the check above.
                info.expandfiles.add(file);
                if (file.isDirectory()) {
                    if (!isFolder) {
                        File[] subfiles = file.listFiles();
                        expandFiles(subfiles, info, false);
                    }
                } else {
                    info.totalSize += file.length();
                }
            }
        }
        return info;
    }

    public static class ExpandFilesInfo {
        public ArrayList<File> expandfiles = new ArrayList<File>();
        public double totalSize = 0;
    }
    
    public static String getMimeType(String path) {
    	String mimeType = null;
    	
    	if (path == null) {
    		return "";
    	}
    	
    	// The last dot anywhere in the path counts, so "/a.b/c" gives the extension "b/c". A path
    	// with no dot returns "", while an unknown extension returns null from MimeTypeMap.
    	int index = path.lastIndexOf('.');
    	if (index < 0) {
    		return "";
    	}
    	
    	String mTemp = path.substring(index + 1);
    	mTemp = mTemp.toLowerCase();
    	mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mTemp);
		
    	return mimeType;
    }
    
    public static String getMimeType(File file) {
    	return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtensiontName(file));
    }
    
    public static String getExtensiontName(File file){
    	// For a directory, dotPos stays 0 and the whole name is returned as the extension.
    	int dotPos = 0;
    	if (!file.isDirectory()) {
    		dotPos = file.getName().lastIndexOf('.');
	    	if (dotPos<0){   	   		
	    		return "";
	    	}else{
	    		dotPos+=1;
	    	}
    	}
    	return file.getName().substring(dotPos);
    }
}
