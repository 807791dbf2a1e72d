/*
 * Copies folder and file browse results into one entry record holding entryId, display, entryType
 * (1 for folders, 0 for files) and, for files, size. Both converting constructors also build a
 * fresh Attribute whose creation time comes from the server's created-time text. That text is
 * parsed first as a yyyy-MM-dd HH:mm:ss date and, if that fails, as a raw number. The result is
 * then scaled by a magnitude check against the current time. The file constructor also copies the
 * creation time into the last access and last write times.
 */
package com.teltario.service.cloudstorage.asuswebstorage.net.obmevia.aws.entity;

import android.util.Log;

import com.teltario.service.cloudstorage.MyLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.obmevia.aws.api.entity.Attribute;
import net.obmevia.aws.api.entity.B_FileInfo;
import net.obmevia.aws.api.entity.B_FolderInfo;

public class FsInfo {
	public int entryType;
	public String entryId;
	public String display;
	public Attribute attribute;
	public String parent;
	public long size;

    private static String TAG = "FsInfo";
	
	public FsInfo() {
		this.entryType = 0;
		this.size = 0L;
	}
	
	public FsInfo(int entryType, String display) {
		this.entryType = 0;
		this.size = 0L;
		this.entryType = entryType;
		this.display = display;
	}
	
	/**
	 * entryType is forced to 1 at the end, after the timestamp work, and size stays 0.
	 */
	public FsInfo(B_FolderInfo folderInfo) {
		this.entryType = 0;
		this.size = 0L;
		this.entryId = folderInfo.getId();
		this.display = folderInfo.getDisplay();
		this.attribute = null;
        // attribute was set to null just above, so this condition holds and a new Attribute is
        // created every time.
        if(this.attribute == null || (this.attribute.getLastwritetime() == null
               || this.attribute.getLastwritetime().trim().length() <=0 )
                && (this.attribute.getCreationtime() == null
                || this.attribute.getCreationtime().trim().length() <=0)) {
			this.attribute = new Attribute();
            if(folderInfo.getCreatedtime() != null && folderInfo.getCreatedtime().trim().length() >0) {
                try {
                    MyLog.d(TAG, "getCreatedtime from server: " + folderInfo.getCreatedtime(), true);
                    Date d_create = this.createTimeFormat.parse(folderInfo.getCreatedtime().trim());
                    Date now = new Date();
                    long create_t = d_create.getTime();
                    // A value above ten times the current epoch milliseconds is divided by
                    // 1,000,000; any other value is divided by 1,000. Example: a parsed value of
                    // 1,500,000,000,000 is below the bound and is stored as "1500000000".
                    if(create_t > now.getTime() *10) {
                        this.attribute.setCreationtime(String.valueOf(create_t /1000000L));
                        MyLog.d(TAG, "create time set to attribute from server: " + String.valueOf(create_t /1000000L), true);
                    }
                    else {
                        this.attribute.setCreationtime(String.valueOf(create_t /1000L));
                        MyLog.d(TAG, "create time set to attribute from server: " + String.valueOf(create_t /1000L), true);
                    }
                }
                catch(ParseException pe) {
                    Log.e(TAG, pe.getMessage(), pe);
                    try {
                        long create_t = Long.parseLong(folderInfo.getCreatedtime().trim());
                        if(create_t > new Date().getTime() *10) {
                            this.attribute.setCreationtime(String.valueOf(create_t /1000000L));
                        }
                        else {
                            this.attribute.setCreationtime(String.valueOf(create_t /1000L));
                        }
                    }
                    catch (NumberFormatException ne) {
                        Log.e(TAG, ne.getMessage(), ne);
                    }
                }
            }
		}
		
		this.entryType = 1;
	}

    /**
     * Instance field initializers run before any constructor body, so these formats are ready when
     * the constructors parse. Each FsInfo has its own formatter instances.
     */
    private final DateFormat createTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final DateFormat attTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    public FsInfo(B_FileInfo fileInfo) {
		this.entryType = 0;
		this.size = 0L;
		this.entryId = fileInfo.getId();
		this.display = fileInfo.getDisplay();
		this.attribute = null;
        if(this.attribute == null || (this.attribute.getLastwritetime() == null
            || this.attribute.getLastwritetime().trim().length() <=0 )
                && (this.attribute.getCreationtime() == null
                || this.attribute.getCreationtime().trim().length() <=0)) {
			this.attribute = new Attribute();
            if(fileInfo.getCreatedtime() != null && fileInfo.getCreatedtime().trim().length() >0) {
				// If the text is neither a date nor a number, create_t stays 0 and the creation
				// time becomes "0" instead of staying unset as it does for folders.
				long create_t = 0l;
				try {
                    MyLog.d(TAG, "getCreatedtime from server: "+fileInfo.getCreatedtime(), true);
                    Date d_create = this.createTimeFormat.parse(fileInfo.getCreatedtime().trim());
					create_t = d_create.getTime();
				}
				catch (ParseException e) {
					Log.e(TAG, e.getMessage(),e);
					try {
						// This parses the untrimmed text, so leading or trailing whitespace makes
						// Long.parseLong throw and create_t falls back to 0.
						create_t = Long.parseLong(fileInfo.getCreatedtime());
					}
					catch (NumberFormatException ne) {
						Log.e(TAG, ne.getMessage(),ne);
						create_t = 0;
                    }
				}
                Date now = new Date();
                if(create_t > now.getTime() *10) {
                    this.attribute.setCreationtime(String.valueOf(create_t /1000000L));
                    MyLog.d(TAG, "create time set to attribute from server: "+String.valueOf(create_t /1000000L),true);
                }
                else {
                    this.attribute.setCreationtime(String.valueOf(create_t /1000L));
                    MyLog.d(TAG, "create time set to attribute from server: " + String.valueOf(create_t / 1000L), true);
                }
                // Copies the just-derived creation time into the last access and last write times.
                if(this.attribute.getCreationtime() != null) {
                     this.attribute.setLastaccesstime(this.attribute.getCreationtime());
                     this.attribute.setLastwritetime(this.attribute.getCreationtime());
                }
            }
		}
		// Files end with entryType 0 and the size the server reported.
		this.entryType = 0;
		this.size = fileInfo.getSize();
	}
	
	/**
	 * Covers id, display, parent and size; entryType and attribute are left out.
	 */
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("entryId: '");
		buf.append(entryId);
		buf.append("', ");
		buf.append("display: '");
		buf.append(display);
		buf.append("', ");
		buf.append("parent: '");
		buf.append(parent);
		buf.append("', ");
		buf.append("size: '");
		buf.append(size);
		return buf.toString();
		
	}

	private final long KB = 1024;
	private final long MB = 1024*KB;
	private final long GB = 1024*MB;
	private final long TB = 1024*GB;
}
