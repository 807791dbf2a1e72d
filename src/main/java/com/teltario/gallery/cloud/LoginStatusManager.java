/*
 * Caches login and support status for the social-network sources behind one lock object.
 * parseSNSStatus walks CloudUtils.CloudWebName and keeps only SNS sources. It builds LoginStatus
 * entries, with login taken from a query on the cloud_state_table content provider and support
 * from SocialNetworkSource. isLogin and isSupport answer from that list, and return false for
 * sources it lacks. invalidData empties the list and clears both availability flags, which
 * otherwise record that a parse has run.
 */
package com.teltario.gallery.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.cloud.SNS.SNSFunctionProxy;
import com.teltario.socialnetwork.SocialNetworkManager;
import com.teltario.socialnetwork.constants.SocialNetworkSource;

import java.util.ArrayList;

public class LoginStatusManager{
    
    /**
     * Filled by parseSNSStatus, read by isLogin and isSupport, and cleared by invalidData, always
     * while holding mStatusLock.
     */
    private ArrayList<LoginStatus> mStatusList = null;   
    private boolean mIsSNSStatusAvailable;
    private boolean mIsCFSStatusAvailable;
    private Object mStatusLock = null;
    public static final Uri CONTENT_URI = Uri.parse("content://com.teltario.gallery.cloud.provider/cloud_state_table");
    private Context mContext;
    /**
     * queryLoginInfo uses only the row count of a query on these columns; no column value is read
     * here.
     */
    public static final String[] PROJECTION = {
        "_id",
        "cloud_type",
        "account_name",
        "device_name",
        "device_state"
    };

    public LoginStatusManager(Context context) {
        mContext = context;
        mStatusLock = new Object();
        mStatusList = new ArrayList<LoginStatus>();
        mIsSNSStatusAvailable = false;
        mIsCFSStatusAvailable = false;
    }
    
    /**
     * Only sets the flag and adds no entries, so isLogin and isSupport return false for sources
     * that parseSNSStatus skips.
     */
    public void parseCFSStatus(){
        mIsCFSStatusAvailable = true;
    }   
    
    public void parseSNSStatus(SocialNetworkManager sm, Context context){
        // Entries are appended without clearing, so a second call without invalidData leaves older
        // entries that the lookups find first.
        synchronized(mStatusLock){
            try{
                LoginStatus ls;
                for (String item : CloudUtils.CloudWebName){
                    int webSource = CloudUtils.getSourceByTitle(item); 
                    if(!SNSFunctionProxy.isSNSSource(webSource)){
                        continue;
                    }
                    // The same account-type string is used for the AccountManager lookup and as
                    // the cloud_type value in queryLoginInfo.
                    String cloudType = CloudUtils.getSrcAccTypeBySrcInt(context, webSource);
                    int snsSrc = convertSource(webSource);
                    // Picasa keeps one status per system account
                    if(webSource == 2){
                        Account[] accounts = AccountManager.get(context).getAccountsByType(cloudType);
                        for (Account acc : accounts) {
                            ls  = new LoginStatus(webSource);
                            ls.setAccountName(acc.name);
                            ls.setLogin(queryLoginInfo(cloudType, ls.getAccountName()));
                            ls.setIsSupport(parseSupportInfo(snsSrc, sm));
                            
                            mStatusList.add(ls);
                        }
                        
                        // With no system account, one entry with a null name and login false is
                        // still added, so isSupport finds the source while isLogin for it stays
                        // false.
                        if(accounts.length == 0) {
                            ls  = new LoginStatus(webSource);
                            ls.setLogin(false);
                            ls.setIsSupport(parseSupportInfo(snsSrc, sm));
                            mStatusList.add(ls);
                        }
                    }else{
                        // One entry with a null account name, so queryLoginInfo matches on
                        // cloud_type alone.
                        ls  = new LoginStatus(webSource);
                        ls.setLogin(queryLoginInfo(cloudType, ls.getAccountName()));
                        ls.setIsSupport(parseSupportInfo(snsSrc, sm));
                        
                        mStatusList.add(ls);
                    }
                }               
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                // Set even when an exception stops the loop partway, so a partial list still
                // counts as available.
                mIsSNSStatusAvailable = true;
            }
        }
    }
    
    public boolean isSNSStatusAvailable(){
        return mIsSNSStatusAvailable;
    }
    
    public boolean isCFSStatusAvailable(){
        return mIsCFSStatusAvailable;
    }
    
    public void invalidData(){
        synchronized(mStatusLock){
            mStatusList.clear();
            mIsSNSStatusAvailable = false;
            mIsCFSStatusAvailable = false;
        }
    }
    
    /**
     * For sources other than 2, the first entry decides whatever accName is. Source 2 needs a
     * non-null accName equal to an entry's name, and the scan keeps going until one matches.
     */
    public boolean isLogin(int webSrc, String accName){
        synchronized(mStatusLock){
            for (LoginStatus ls : mStatusList) {
                if (webSrc == ls.getWebType()){
                    if (webSrc != 2){
                        return ls.isLogin();
                    }else{
                        if(accName != null && accName.equals(ls.getAccountName())){
                            return ls.isLogin();
                        }
                    }
                }
            }
            return false;
        }
    }
    
    /**
     * Source 2 entries share one value, since parseSupportInfo depends only on the source, so the
     * first match suffices.
     */
    public boolean isSupport(int webSrc){
        synchronized(mStatusLock){
            for (LoginStatus ls : mStatusList) {
                if (webSrc == ls.getWebType()){
                    return ls.isSupport();
                }
            }
            return false;
        }
    }
    
    // Maps a cloud web source to the social network source id
    private static int convertSource(int source) {
        // E.g. 2 gives 128 and 5 gives 2; any other source gives -1, which is passed to
        // isSourceSupport unchanged.
        switch (source) {
            case 1:
                return 1;
            case 2:
                return 128;
            case 5:
                return 2;
        }
        return -1;
    }
    
    /**
     * Returns false whenever EPhotoAppImpl.isAZSAvailable() is false, without asking
     * SocialNetworkSource.
     */
    private boolean parseSupportInfo(int snsSrc, SocialNetworkManager sm){
        if(!EPhotoAppImpl.isAZSAvailable()){
            return false;
        }
        return  SocialNetworkSource.isSourceSupport(snsSrc);
    }
    
    /**
     * Logged in means at least one cloud_state_table row matches cloud_type, and account_name too
     * when one is given. A null cursor or an exception gives false.
     */
    private boolean queryLoginInfo(String src, String accName){
        String whereString = null;
        String[] selectionArgs = null;
        boolean isLogin = false;
        Cursor cursor = null;        
        
        if(accName != null){
            whereString = "((cloud_type = ?) AND (account_name = ?))"; 
            selectionArgs = new String[]{src, accName};
        }else{
            whereString = "(cloud_type = ?)"; 
            selectionArgs = new String[]{src};
        }
                
        try{
            cursor = mContext.getContentResolver().query(CONTENT_URI, PROJECTION,
                    whereString, selectionArgs, null);
            if(cursor == null){
                return false;
            }           
            if(cursor.getCount() != 0){
                isLogin = true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // Closes the cursor on every path, including after an exception or an empty result.
            if(cursor != null){
                cursor.close();
            }            
        }
        return isLogin;
    }
}
