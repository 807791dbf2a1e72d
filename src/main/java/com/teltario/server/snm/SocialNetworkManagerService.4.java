package com.teltario.server.snm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import com.teltario.server.snm.assistants.AccountWrapper;
import com.teltario.server.snm.assistants.converter.ConvertDataException;
import com.teltario.server.snm.assistants.converter.Converter;
import com.teltario.server.snm.assistants.transitdata.TransitDataException;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.server.snm.download.HighPriorityDownloader;
import com.teltario.server.snm.download.ObjectDownloader;
import com.teltario.socialnetwork.MultiAccountManager;
import com.teltario.socialnetwork.SocialNetworkOperation;
import com.teltario.socialnetwork.callback.CurrentLoginResponse;
import com.teltario.socialnetwork.callback.ResponseBoolean;
import com.teltario.socialnetwork.callback.ResponseLoginState;
import com.teltario.socialnetwork.callback.UpdateResponse;
import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.constants.SocialNetworkSource;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.facebook.FacebookDispatcher;
import com.teltario.socialnetwork.flickr.FlickrDispatcher;
import com.teltario.socialnetwork.googleplus.GooglePlusApi;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.sylelin.SylelinDispatcher;
import com.teltario.socialnetwork.tracker.SNSTracker;
import com.teltario.socialnetwork.twitter.TwitterDispatcher;

import java.util.ArrayList;
import java.util.HashMap;

public class SocialNetworkManagerService extends Service {
    private FacebookDispatcher mFacebookDispatcher;
    private SylelinDispatcher mSylelinDispatcher;
    private FlickrDispatcher mFlickDispatcher;
    private TwitterDispatcher mTwitterDispatcher;
    private GooglePlusApi mGooglePlusDispatcher;

    /**
     * The service itself serves as the context for every engine and helper.
     */
    private Context mContext = SocialNetworkManagerService.this;

    private HashMap<String, SocialNetworkOperation > mSocialNetworkEngines;
    private HashMap<String, SocialNetworkUser> mSocialNetworkCurrentProfiles;
    private ObjectDownloader sObjectDownloader = null;
    private HighPriorityDownloader sHighPiorityDownloader = null;

    /**
     * The source and arguments are fixed at construction, so run() uses the values from the
     * original call whenever it executes.
     */
    public abstract class MyRunnable<K, Params> implements Runnable {
        protected Integer source;
        protected Params[] params;

        public MyRunnable(Integer source, Params... params) {
            this.source = source;
            this.params = params;
        }
    }

    

    private void cleanDownloadObjectBySource(int source, String accountName) {
        if(accountName == null){
            // The downloaders get a fixed placeholder instead of null, matching the name used in
            // offline logout broadcasts.
            accountName = new String("ACCOUNT_NULL");
        }

        checkObjectDownloader();
        sObjectDownloader.deleteAccount(source, accountName);
        sHighPiorityDownloader.deleteAccount(source, accountName);
    }

    private void initEngines() {
        mSocialNetworkEngines = new HashMap< String, SocialNetworkOperation> ();
        mFacebookDispatcher = FacebookDispatcher.getInstance(mContext);
        // Engines are keyed by the decimal string of their bit value. Every lookup uses
        // String.valueOf(source), so only a single-bit source finds an engine; a combined value
        // such as "3" finds nothing.
        mSocialNetworkEngines.put(String.valueOf(1), mFacebookDispatcher);
        mFlickDispatcher = FlickrDispatcher.getInstance(mContext);
        mSocialNetworkEngines.put(String.valueOf(2), mFlickDispatcher);
        mSylelinDispatcher = SylelinDispatcher.getInstance(mContext);
        mSocialNetworkEngines.put(String.valueOf(4), mSylelinDispatcher);
        mTwitterDispatcher = TwitterDispatcher.getInstance(mContext);
        mSocialNetworkEngines.put(String.valueOf(16), mTwitterDispatcher);
        mGooglePlusDispatcher = GooglePlusApi.getInstance(mContext);
        mSocialNetworkEngines.put(String.valueOf(128), mGooglePlusDispatcher);
    }

    private void checkAllSourceProfile() {
        int updateSingleFlag = 0;
        for (int i = 0; i < SocialNetworkSource.SOURCE_ARRAY.length; i++) {
            int source = SocialNetworkSource.SOURCE_ARRAY[i];
            if(MultiAccountManager.isSourceSupportMultiAccount(source)){
                ArrayList<String> listAccountName = MultiAccountManager.getMultiAccountName(mContext, source);
                if(listAccountName != null && !listAccountName.isEmpty()){
                    for(String accountName : listAccountName){
                        updateMyProfile(source, accountName, 0);
                    }
                }
            }else{
                // Single-account sources are OR-ed into one mask so they can all be refreshed in
                // one pass under the shared "ACCOUNT_SINGLE" name.
                updateSingleFlag |= source;
            }
        }
        // This refresh runs only when no profile is cached under "ACCOUNT_SINGLE". Multi-account
        // sources are refreshed every time.
        checkCurrentProfilesIsExist(updateSingleFlag, "ACCOUNT_SINGLE", 0);

    }

    private HashMap<String, SocialNetworkUser> getSocialNetworkProfiles() {
        // Created on first use, so callers never get null.
        if (null == mSocialNetworkCurrentProfiles) {
            mSocialNetworkCurrentProfiles = new HashMap<String, SocialNetworkUser>();
        }
        return mSocialNetworkCurrentProfiles;
    }

    private void checkCurrentProfilesIsExist(int source, String accountName, int triggerFrom) {
        if (getSocialNetworkProfiles().get(accountName) == null) {
            updateMyProfile(source, accountName, triggerFrom);
        }
    }

    private String getAccountName(int source, String accountNameIn){
        String accountName = null;
        if(source != 128){
            accountName = TransitDataManager.wrapAccountName(mContext, source, accountNameIn);
        }else{
            accountName = null;
        }
        if(accountName.equals("ACCOUNT_SINGLE")){
            com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err", "accountName wrap fail");
        }
        return accountName;
    }
    private String getCurrentUserId(int source, String accountName, SocialNetworkOperation operation) {
        String userId = null;
        checkCurrentProfilesIsExist(source, accountName, 0);

        if (null != getSocialNetworkProfiles().get(accountName)) {
            userId = getSocialNetworkProfiles().get(accountName).getId();
        } else {
            SNSUser user = null;
            try {
                user = operation.getMyProfile("ACCOUNT_SINGLE");
            } catch (SNSException e) {
                logout(source, accountName);
            }

            if (user != null) {
                userId = user.getUserId();
            }
            // After the direct fetch, a shared-account refresh is requested so later calls can use
            // the cache.
            checkCurrentProfilesIsExist(source, "ACCOUNT_SINGLE", 0);
        }
        return userId;
    }


    @Deprecated
    private int getErrorStateCode(ERROR_CODE code) {
        int errorCode = 0;
        switch(code) {
            case UNAUTHORIZATION:
                errorCode = 57619;
                break;
            case PASSWORD_CHANGED:
                errorCode = 57618;
                break;
            case TOKEN_EXPIRED:
                errorCode = 57617;
                break;
            case UNKNOW_ERROR:
                errorCode = 57631;
                break;
        }
        return errorCode;
    }

    /**
     * For source 128 the id is mapped through the Google+ dispatcher. Other sources use it
     * unchanged, and a null id means the shared "ACCOUNT_SINGLE" account.
     */
    private String convertIdtoAccountNameIfNeeded(int source, String id){
        String accountName;

        if(id != null){
            switch(source){
                case 128:
                    accountName = mGooglePlusDispatcher.getAccountIDByUnknowID(id);
                    break;
                default:
                    accountName = id;
                    break;
            }
        }else{
            accountName = "ACCOUNT_SINGLE";
        }

        return accountName;
    }

    private int convertEngineErrorCodeAndProcess(int source, ERROR_CODE code, String accountName) {
        int errorCode = 0;
        switch(code) {
            case UNAUTHORIZATION:
                errorCode = 57619;
                break;
            case PASSWORD_CHANGED:
                errorCode = 57618;
                break;
            case TOKEN_EXPIRED:
                errorCode = 57617;
                break;
            case UNKNOW_ERROR:
                errorCode = 57631;
                break;
        }

        // Every error except UNKNOW_ERROR logs the account out. Codes not matched above return 0
        // and also log out.
        if(code != ERROR_CODE.UNKNOW_ERROR){
            logout(source, accountName);
        }

        return errorCode;
    }

    private boolean isObjectNotNull(int source, Object object, String funcName, String objectName){
        if(object == null){
            printNullPointerMsg(source, funcName, objectName);
            return false;
        }
        return true;
    }

    private boolean isEngineLogin(int source, String account, String funcName){
        if(!isLogin(source, account)){
            printSourceNotLoginMsg(source, account, funcName);
            return false;
        }
        return true;
    }

    private void printNullPointerMsg(int source, String functionName, String objectName){
        String sourceName = SocialNetworkSource.getSourceString(source);
        if(sourceName == null){
            sourceName = String.valueOf(source);
        }else{
            // A value with more than one bit set is logged as "SourceMask" instead of one source
            // name.
            if(SocialNetworkSource.checkInputMaskIsSingle(source) != true){
                sourceName = "SourceMask";
            }
        }
        com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err", functionName + " catch NullPointException in " + objectName + "(" + sourceName + ")" );
    }

    private void printSourceNotLoginMsg(int source, String accountName, String functionName){
        String sourceName = SocialNetworkSource.getSourceString(source);
        // Only source 128 includes the account name in the message.
        if(source != 128){
            com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err", functionName + " catch Error: " + sourceName + " is not login.");
        }else{
            com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err", functionName + " catch Error: " + sourceName + "account " + accountName + " is not login.");
        }

    }

    private void printNullPointerMsg(String functionName, String objectName){
        com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err", functionName + " catch NullPointException in " + objectName);
    }

    private void printSourceNotLoginMsg(String functionName, int source){
        String sourceName = SocialNetworkSource.getSourceString(source);
        com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err", functionName + " catch Error: " + sourceName + " is not login.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onBind");
        return iBinder;

    }
    private void login(int source, String accountName) {
        MyRunnable<Integer, String> runable = new MyRunnable<Integer, String>(source, new String[]{accountName}) {
            @Override
            public void run() {
                SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(), "login(int source, String accountName)");
                String accountName = params[0];
                if (checkNetworkState()) {
                    SocialNetworkOperation operation = null;
                    operation = mSocialNetworkEngines.get(String.valueOf(source));
                    // A missing engine or a null account name ends the login with no callback at
                    // all.
                    if (!isObjectNotNull(source, operation, "login", "operation") || !isObjectNotNull(source, accountName, "login", "accountName")) {
                        return;
                    }
                    operation.login(accountName, mLoginListener);
                } else {
                    // 57346 is the network-unavailable code, used the same way in logout and
                    // update.
                    broadcastLoginCallback(source, accountName, 57346);
                }
            }
        };
        executeRunnable(runable);
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "login");
    }

    private void logout(int source, String accountName) {
        MyRunnable<Integer, String> runable = new MyRunnable<Integer, String>(source, new String[]{accountName}) {
            @Override
            public void run() {
                String accountName = (String) params[0];
                if (checkNetworkState()) {
                    SocialNetworkOperation operation = null;
                    operation = mSocialNetworkEngines.get(String.valueOf(source));
                    if (!isObjectNotNull(source, operation, "logout", "operation")) {
                        return;
                    }

                    if(!isObjectNotNull(source, accountName, "logout", "accountName")){
                        // A null account name skips the engine logout and cleanup but still
                        // reports result 1.
                        int errorCode = 1;
                        broadcastLogoutCallback(source, accountName, errorCode);
                    }else{
                        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "Logout : " + accountName);
                        // Sources other than 128 are wrapped first, so the database delete, the
                        // profile map, the downloaders and the callback all use the wrapped name.
                        if(source != 128){
                            accountName = TransitDataManager.wrapAccountName(mContext, source, accountName);
                        }

                        int errorCode = 1;
                        operation.logout(accountName);
                        try{
                            com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "Delete DB account="+ accountName + " | source="+source);
                            TransitDataManager.deleteAccount(mContext, source, accountName);
                        } catch (TransitDataException e) {
                            e.printStackTrace();
                        }
                        // Dropping the cached profile makes the next checkCurrentProfilesIsExist
                        // for this name fetch it again.
                        getSocialNetworkProfiles().remove(accountName);

                        cleanDownloadObjectBySource(source, accountName);

                        syncGalleryDB(source, accountName, "ipc logout");

                        broadcastLogoutCallback(source, accountName, errorCode);

                    }
                }else{
                    // When offline, a null name is replaced so the broadcast always carries a
                    // non-null account name.
                    if(accountName == null){
                        accountName = "ACCOUNT_NULL";
                    }
                    broadcastLogoutCallback(source, accountName, 57346);
                }
            }
        };

        executeRunnable(runable);
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "logout");
    }

    private boolean isLogin(int source, String accountName) {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "isLogin");
        boolean result = false;
        SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
        if (!isObjectNotNull(source, operation, "isLogin", "operation")) {
            return result;
        }
        // A null account name is treated as not logged in.
        if(!isObjectNotNull(source, accountName, "isLogin", "accountName")){
            return result;
        }
        return operation.isLogin(accountName);
    }

    private CurrentLoginResponse currentLogin() {
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "currentLogin");
        boolean isEngineNull = true;
        CurrentLoginResponse response = null;
        if (checkNetworkState()) {
            SocialNetworkOperation operation = null;

            // 407 is passed as the source for checks that cover all engines rather than one.
            isEngineNull = !isObjectNotNull(407, mSocialNetworkEngines, "currentLogin", "mSocialNetworkEngines" );
            if(isEngineNull){
                return null;
            }

            if (mSocialNetworkEngines.isEmpty()) {
                return null;
            }
            ArrayList<ResponseLoginState> list = new ArrayList<ResponseLoginState>();
            for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                int source = SocialNetworkSource.SOURCE_ARRAY[i];
                final String sSource = String.valueOf(source);
                operation = mSocialNetworkEngines.get(sSource);
                if (isObjectNotNull(source, operation, "currentLogin", "operation")) {
                    ResponseLoginState state = null;
                    if(MultiAccountManager.isSourceSupportMultiAccount(source)){
                        ArrayList<String> listAccountName = MultiAccountManager.getMultiAccountName(mContext, source);
                        if(listAccountName != null && !listAccountName.isEmpty()){
                            for(String accountName : listAccountName) {
                                // A null name in the account list still produces an entry, with
                                // state 255, so callers see every listed account.
                                if(accountName == null){
                                    state = new ResponseLoginState(source, 255, accountName);
                                }else{
                                    state = getLoginState(source, operation, accountName);
                                }


                                if (state != null) {
                                    list.add(state);
                                }
                            }
                        }
                    }else{
                        // Single-account sources are queried with a null account name.
                        state = getLoginState(source, operation, null);
                        if (state != null) {
                            list.add(state);
                        }
                    }

                } else {
                    // A source without an engine is reported with state 255 rather than left out.
                    list.add(new ResponseLoginState(source, 255));
                }
            }
            response = new CurrentLoginResponse(list);
        }
        return response;
    }

    private ResponseLoginState getLoginState(int source, SocialNetworkOperation operation, String accountName) {
        ResponseLoginState state;
        // State 1 means logged in and 2 means not logged in.
        if (operation.isLogin(accountName)) {
            state = new ResponseLoginState(source, 1, accountName);
        } else {
            state = new ResponseLoginState(source, 2, accountName);
        }
        return state;
    }

    private void updateMyProfile(int source, String accountName, int triggerFrom) {
        MyRunnable<Integer, Object> runable = getUpdateMyProfileRunnable(source, accountName, triggerFrom, "updateMyProfile");
        executeRunnable(runable);
        com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateMyProfile, triggerFrom = " + triggerFrom );
    }

    private MyRunnable<Integer, Object> getUpdateMyProfileRunnable(int source,
                                                                   String accountName, int triggerFrom, String functionName) {
        return new MyRunnable<Integer, Object>(source, accountName, triggerFrom, functionName) {
            @Override
            public void run() {
                SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), source, SNSTracker.TRACKER.SERVICE_API.name(), "updateMyProfile(int source, String accountName, int triggerFrom)");
                // params holds accountName, triggerFrom and functionName, in that order, from the
                // constructor call below. triggerFrom was boxed by the varargs call and is unboxed
                // here.
                int triggerFrom = (int) params[1];
                String functionName = (String)params[2];
                if ( checkNetworkState() ){
                    if(!isObjectNotNull(407, mSocialNetworkEngines, functionName, "mSocialNetworkEngines")){
                        return;
                    }

                    if (mSocialNetworkEngines.isEmpty()) {
                        return;
                    }
                    SocialNetworkOperation operation = null;
                    ArrayList<ResponseBoolean> list = new ArrayList<ResponseBoolean>();
                    UpdateResponse response = new UpdateResponse();
                    for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
                        int tempSource = SocialNetworkSource.SOURCE_ARRAY[i];
                        // The source is a bit mask; each entry of SOURCE_ARRAY is handled only
                        // when all its bits are set. For example, source 17 (1 | 16) refreshes the
                        // engines under keys "1" and "16" and skips the rest.
                        if ((source & tempSource) == tempSource) {
                            final String sSource = String.valueOf(tempSource);
                            operation = mSocialNetworkEngines.get(sSource);
                            if( !isObjectNotNull(tempSource, operation, functionName, "operation") ){
                                continue;
                            }
                            int errorCode;
                            String accountName = (String)params[0];
                            if(!isEngineLogin(tempSource, accountName, functionName)){
                                // Per-source result codes: 57347 not logged in, 60931 no profile,
                                // 60929 conversion failed, 60930 transit failed, 1 success.
                                errorCode = 57347;
                            }else{
                                SNSUser user = null;
                                try {
                                    user = operation.getMyProfile(accountName);
                                } catch (SNSException e) {
                                    convertEngineErrorCodeAndProcess(tempSource, e.getCode(), accountName);
                                    e.printStackTrace();
                                }
                                if( !isObjectNotNull(tempSource, user, functionName, "user") ){
                                    errorCode = 60931;
                                }else{
                                    try{
                                        SocialNetworkUser newUser = null;
                                        newUser = Converter.convertUser(user);
                                        AccountWrapper.wrapMyProfile(tempSource, newUser, accountName);
                                        TransitDataManager.transitUser(mContext, newUser);
                                        // The profile is cached under the account name the
                                        // converted user carries. A later
                                        // checkCurrentProfilesIsExist with that name finds it and
                                        // skips another fetch.
                                        getSocialNetworkProfiles().put(newUser.getAccountName(), newUser);

                                        checkObjectDownloader();
                                        if(newUser != null && sObjectDownloader != null){
                                            sObjectDownloader.add( newUser, convertIdtoAccountNameIfNeeded(tempSource, accountName) );
                                        }
                                        errorCode = 1;
                                    }catch(ConvertDataException e){
                                        errorCode = 60929;
                                        e.printStackTrace();
                                    }catch(TransitDataException e){
                                        errorCode = 60930;
                                        e.printStackTrace();
                                    }
                                }
                            }
                            list.add(new ResponseBoolean(tempSource, errorCode));

                            // triggerFrom 1 sends an update callback per source plus a summary
                            // after the loop, 2 sends a login callback per source, and any other
                            // value sends none.
                            if ( triggerFrom == 1 ){
                                broadcastUpdateCallback(tempSource, 257, errorCode, response);
                            }else if( triggerFrom == 2 ){
                                broadcastLoginCallback(tempSource, accountName, errorCode);
                            }
                        }
                    }
                    response.setAllToList(list);
                    if ( triggerFrom == 1 ){
                        // The summary is sent once with source 407 and carries every per-source
                        // result collected in list.
                        broadcastUpdateCallback(407, 257, 2, response);
                    }
                } else {
                    // When offline, only triggerFrom 1 gets a callback. Login-triggered refreshes
                    // report nothing here.
                    if ( triggerFrom == 1 ){
                        broadcastUpdateCallbackWithError(source, 257, 57346);
                    }
                }
            }
        };
    }


}
