/*
 * Bridges gallery web-source ids to the social network service: it checks and starts logins, keeps
 * per-account syncable flags, reads user and media rows from the social network content provider,
 * and starts album, photo, comment, like and download requests. Every public entry point first
 * maps the gallery web source through convertSource, because the provider rows and the
 * SocialNetworkManager both use the service's source ids. Requests run asynchronously: each one
 * builds a one-shot listener that unregisters itself from the shared manager when it gets a
 * result, then forwards that result to a LoginListener, SyncServiceListener or CommentCallback.
 * State shared across calls is the syncable preferences file and the static list of queued login
 * listeners.
 */
package com.teltario.gallery.cloud.SNS;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.cloud.CloudUtils;
import com.teltario.gallery.cloud.LogFunction;
import com.teltario.gallery.cloud.LoginListener;
import com.teltario.gallery.cloud.LoginStatusManager;
import com.teltario.gallery.cloud.WebServiceStub.SyncServiceListener;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.util.DebugLog;
import com.teltario.provider.SocialNetworkContract.Media;
import com.teltario.provider.SocialNetworkContract.Users;
import com.teltario.socialnetwork.SocialNetworkManager;
import com.teltario.socialnetwork.callback.UpdateResponse;
import com.teltario.socialnetwork.model.SocialNetworkException;
import com.teltario.socialnetwork.model.SocialNetworkListener.OnCommentAddListener;
import com.teltario.socialnetwork.model.SocialNetworkListener.OnLikeListener;
import com.teltario.socialnetwork.model.SocialNetworkListener.OnLoginListener;
import com.teltario.socialnetwork.model.SocialNetworkListener.OnUpdateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds static helpers only. The SocialNetworkManager and LoginStatusManager are taken from the
 * application object, so each Context passed in must have an EPhotoAppImpl as its application
 * context, or the cast throws ClassCastException.
 */
public class SNSFunctionProxy {

    public static String ACTION_UPDATE_PHOTOS_FINISH = "com.teltario.AMAX.SNS.action.GET_ALBUM_PHOTOS_FINISHED";
    /**
     * Reassigned on each isSyncable and setSyncable call from the private "syncable.pref" file, so
     * it never needs setup before use.
     */
    private static SharedPreferences mSyncablePref;
    /**
     * Shared by all login calls. When a login or profile refresh succeeds, the first listener
     * whose getType() equals the web source is notified and then removed, so each queued listener
     * fires at most once.
     */
    private static List<LoginListener> mLoginListeners = new ArrayList<LoginListener>();

    /**
     * Accepts the same three web sources (1, 2 and 5) that convertSource maps. Any other value
     * returns false.
     */
    public static boolean isSNSSource(int webSrc) {
        boolean isSNSSrc = false;

        switch (webSrc) {
        case 1:
        case 2:
        case 5:
            isSNSSrc = true;
            break;
        }
        return isSNSSrc;
    }

    // Maps a gallery web source to the social network service's source id
    public static int convertSource(int webSrc) {
        // Unmapped web sources keep -1. Callers do not check for it, so for example webSrc 3 makes
        // the provider queries below search for source "-1" and match nothing.
        int src = -1;
        switch (webSrc) {
        case 1:
            src = 1;
            break;
        case 2:
            src = 128;
            break;
        case 5:
            src = 2;
            break;
        }

        return src;
    }

    /**
     * Checks two levels in turn. First the service-level login, then whether the provider holds a
     * matching Users row. With an account name the row must have that account; without one it must
     * be the row whose relation is "ME". The method returns false when the service check fails,
     * the query throws SQLiteException, or the cursor is null or empty.
     */
    public static boolean isLogin(int webSrc, String accountName, Context context) {
        boolean isLoggedIn = false;
        int src = convertSource(webSrc);

        if (isServiceLogin(webSrc, accountName, context)) {
            Cursor cursor = null;
            try {
                if (accountName != null) {
                    String selection ="account = ? AND source = ?";
                    String[] selectionArgs = {accountName, Integer.toString(src)};
                    cursor = context.getContentResolver().query(Users.CONTENT_URI,
                                      new String[]{"account"}, selection, selectionArgs, null);
                    // The return inside try still runs the finally block, so the cursor is closed
                    // on both branches.
                    return (cursor != null) && (cursor.getCount() > 0);
                } else {
                    String selection ="relation = ? AND source = ?";
                    String[] selectionArgs = {"ME", Integer.toString(src)};
                    cursor = context.getContentResolver().query(Users.CONTENT_URI,
                            new String[]{"account"}, selection, selectionArgs, null);
                    return (cursor != null) && (cursor.getCount() > 0);
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                Utils.closeSilently(cursor);
            }
        }

        return isLoggedIn;
    }

    /**
     * Asks the app's LoginStatusManager unless no account is given for web source 2. In that case
     * it uses LogFunction.isSystemLogined with CloudUtils.STR_PICASA. Any other source with a null
     * account goes to loginManager.isLogin(webSrc, null).
     */
    public static boolean isServiceLogin(int webSrc, String accountName, Context context) {
        boolean result = false;
        LoginStatusManager loginManager = ((EPhotoAppImpl)context.getApplicationContext()).getLoginStatusManager();
        if (accountName != null) {
            result = loginManager.isLogin(webSrc, accountName);
        } else {
            if (2 == webSrc) {
                result = LogFunction.isSystemLogined(CloudUtils.STR_PICASA, context);
            } else {
                result = loginManager.isLogin(webSrc, null);
            }
        }
        return result;
    }

    /**
     * Reads the stored flag keyed by CloudUtils.createSyncableKey(webSrc, accountName), which
     * defaults to false. A stored true only counts while isLogin also holds. For example, stored
     * true with isLogin false causes LogFunction.setSyncable(..., false) and a false return, so a
     * stale flag is cleared as a side effect of reading it.
     */
    public static boolean isSyncable(int webSrc, String accountName, Context context) {
        mSyncablePref = context.getSharedPreferences("syncable.pref",
                Context.MODE_PRIVATE);

        boolean isSyncable = mSyncablePref.getBoolean(
                CloudUtils.createSyncableKey(webSrc, accountName), false);

        boolean isLoggedIn = isLogin(webSrc, accountName, context);
        DebugLog.d("SNSFunctionProxy", "isSyncable: isLogin = " + isLoggedIn
                + ", syncable = " + isSyncable + ", webSrc = " + webSrc + ", accountName = "
                + accountName);
        // No write happens when the flag is already false or the user is still logged in, so a
        // plain read normally does not touch storage.
        if (!isLoggedIn && isSyncable) {
            LogFunction.setSyncable(CloudUtils.getSrcStringBySrcInt(webSrc), context,
                    accountName, false);
            isSyncable = false;
        }
        return isSyncable;
    }
    /**
     * Writes the flag under the same key isSyncable reads. Passing the same webSrc and
     * accountName, including a null account, is what makes the two methods agree.
     */
    public static void setSyncable(int webSrc, String accountName, boolean syncable, Context context) {
        DebugLog.d("SNSFunctionProxy", "setSyncable: - webSrc = " + webSrc
                + ", accountName = " + accountName + ", syncable = " + syncable);
        mSyncablePref = context.getSharedPreferences("syncable.pref",
                Context.MODE_PRIVATE);
        Editor editor = mSyncablePref.edit();
        editor.putBoolean(CloudUtils.createSyncableKey(webSrc, accountName), syncable);
        // commit() writes synchronously and returns only after the value is stored, so the next
        // isSyncable call for this key sees it.
        editor.commit();
    }

    /**
     * Returns the user_name of every "ME" row for the mapped source, in cursor order. If there are
     * no rows or the query throws SQLiteException it returns null, never an empty array, so
     * callers must check for null.
     */
    public static String[] getUserName(int webSrc, Context context) {
        String[] result = null;
        int src = convertSource(webSrc);

        Cursor cursor = null;
        try {
            String selection ="relation = ? AND source = ?";
            String[] selectionArgs = {"ME", Integer.toString(src)};
            cursor = context.getContentResolver().query(Users.CONTENT_URI,
                    new String[]{"user_name"}, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The array is sized from getCount() and filled with a do-while, because
                // moveToFirst has already placed the cursor on the first row. Two rows, for
                // example, give indexes 0 and 1 before moveToNext returns false.
                result = new String[cursor.getCount()];
                int index = 0;
                int nameIndex = cursor.getColumnIndex("user_name");
                do {
                    result[index] = cursor.getString(nameIndex);
                    index++;
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(cursor);
        }
        return result;
    }

    /**
     * Uses the same "ME" selection as getUserName but returns each row's local _id read as a
     * string. It returns null when nothing matches.
     */
    public static String[] getAccountId(int webSrc, Context context) {
        int src = convertSource(webSrc);
        String[] result = null;

        Cursor cursor = null;
        try {
            String selection ="relation = ? AND source = ?";
            String[] selectionArgs = {"ME", Integer.toString(src)};
            cursor = context.getContentResolver().query(Users.CONTENT_URI,
                    new String[]{"_id"}, selection, selectionArgs, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = new String[cursor.getCount()];
                int index = 0;
                int accountIndex = cursor.getColumnIndex("_id");
                do {
                    result[index] = cursor.getString(accountIndex);
                    index++;
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(cursor);
        }

        return result;
    }

    /**
     * Uses the same "ME" selection again but returns the service-side user_id values. startSyncAll
     * without an account uses only the first of these.
     */
    public static String[] getAccountUserId(int webSrc, Context context) {
        int src = convertSource(webSrc);
        String[] result = null;

        Cursor cursor = null;
        try {
            String selection ="relation = ? AND source = ?";
            String[] selectionArgs = {"ME", Integer.toString(src)};
            cursor = context.getContentResolver().query(Users.CONTENT_URI,
                    new String[]{"user_id"}, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = new String[cursor.getCount()];
                int index = 0;
                int accountIndex = cursor.getColumnIndex("user_id");
                do {
                    result[index] = cursor.getString(accountIndex);
                    index++;
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(cursor);
        }
        return result;
    }

    /**
     * Maps a service user_id to the local _id of its Users row for this source. When several rows
     * match only the first is read, and null is returned when none match or the query fails.
     */
    public static String convertUserId(int webSrc, String userId, Context context) {
        String result = null;
        int src = convertSource(webSrc);

        Cursor cursor = null;
        try {
            String selection ="user_id = ? AND source = ?";
            String[] selectionArgs = {userId, Integer.toString(src)};
            cursor = context.getContentResolver().query(Users.CONTENT_URI,
                    new String[]{"_id"}, selection, selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int accountIndex = cursor.getColumnIndex("_id");
                result = cursor.getString(accountIndex);
                cursor.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(cursor);
        }
        return result;
    }

    /**
     * Uses one of two paths. If the manager already reports a login, it refreshes the user's
     * profile; otherwise it starts a new login. On success both paths mark the account syncable,
     * call the given listener and release one queued listener of this type. On failure they only
     * unregister, so no listener hears about it.
     */
    public static void login(int webSrc, final String accountName, final Context context,
            final LoginListener loginListener) {
        Log.d("SNSFunctionProxy", "login - webSrc = " + webSrc);
        DebugLog.d("SNSFunctionProxy", "accouneName=" + accountName);

        int src = convertSource(webSrc);
        SocialNetworkManager manager;
        manager = ((EPhotoAppImpl) (context.getApplicationContext()))
                .getSocialNetworkManager();

        try {
            boolean isLogin = false;
            // For web source 2 with a null account, isLogin stays false, so the code always takes
            // the login branch and asks for a new account below.
            if (webSrc == 2) {
                // This source may hold several accounts, so only the given one is checked
                if (accountName != null) {
                    isLogin = manager.isLogin(src, accountName);
                }
            } else {
                isLogin = manager.isLogin(src);
            }

            if (isLogin) {
                OnUpdateListener listener = new OnUpdateListener() {
                    @Override
                    public void onUpdateSuccess(int arg0, int arg1) {
                        Log.d("SNSFunctionProxy", "Update user profile success");
                        DebugLog.d("SNSFunctionProxy", "arg0: " + arg0 + ", arg1: " + arg1);

                        // Unregisters before doing anything else so this listener gets no further
                        // callbacks from the shared manager.
                        manager.unregisterListener(this);
                        // Uses the caller's accountName, which may be null for sources other than
                        // 2, because profile refresh does not report an account.
                        LogFunction.setSyncable(
                                CloudUtils.getSrcStringBySrcInt(webSrc), context, accountName,
                                true);

                        if (loginListener != null) {
                            loginListener.onLogin();
                        }

                        if (mLoginListeners != null) {
                            // The break right after remove stops the for-each before its iterator
                            // advances again. Continuing after changing the list would throw
                            // ConcurrentModificationException.
                            for (LoginListener listener : mLoginListeners) {
                                if (listener.getType() == webSrc) {
                                    listener.onLogin();
                                    mLoginListeners.remove(listener);
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onUpdateFailure(int arg0, int arg1, int arg2) {
                        Log.e("SNSFunctionProxy", "Update user profile failed!!");
                        manager.unregisterListener(this);
                    }

                    @Override
                    public void onFinishUpdate(int arg0, UpdateResponse arg1) {
                    }
                };
                // A known account uses the account-specific refresh; otherwise the manager
                // refreshes the source's single profile.
                if(accountName != null) {
                    manager.updateMyProfile(src, accountName, listener);
                } else {
                    manager.updateMyProfile(src, listener);
                }

            } else {
                OnLoginListener listener = new OnLoginListener() {
                    @Override
                    public void onLoginSuccess(int arg0, String arg1) {
                        Log.d("SNSFunctionProxy", "login success source: " + arg0);
                        DebugLog.d("SNSFunctionProxy", "account: " + arg1);

                        manager.unregisterListener(this);
                        LogFunction.setSyncable(
                                CloudUtils.getSrcStringBySrcInt(webSrc), context, arg1, true);
                        if (loginListener != null) {
                            loginListener.onLogin();
                        }

                        if (mLoginListeners != null) {
                            for (LoginListener listener : mLoginListeners) {
                                if (listener.getType() == webSrc) {
                                    listener.onLogin();
                                    mLoginListeners.remove(listener);
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onLoginFailure(int arg0, String arg1, int arg2) {
                        Log.d("SNSFunctionProxy", "login failure source: " + arg0);
                        DebugLog.d("SNSFunctionProxy", "account: " + arg1 + ", state: " + arg2);

                        manager.unregisterListener(this);
                    }
                };

                if (webSrc == 2) {
                    if(accountName == null) {
                        // When no account is named for web source 2, the literal
                        // "ACCOUNT_LOGIN_NEW_ONE" is passed where an account name would go.
                        manager.login(src, "ACCOUNT_LOGIN_NEW_ONE", listener);
                    } else {
                        manager.login(src, accountName, listener);
                    }
                } else {
                    manager.login(src, listener);
                }
            }
        } catch (SocialNetworkException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the first "ME" user_id for the source and asks the manager to refresh that user's
     * albums. listener.onSyncDone gets 0 on success, and 2 on update failure, on a
     * SocialNetworkException from the call, or when no "ME" row exists.
     */
    public static void startSyncAll(final int webSrc, final Context context,
            final SyncServiceListener listener) {
        Log.d("SNSFunctionProxy", "Source " + webSrc + " startSyncAll");
        int src = convertSource(webSrc);
        Cursor cursor = null;
        try {
            String selection ="relation = ? AND source = ?";
            String[] selectionArgs = {"ME", String.valueOf(src)};
            cursor = context.getContentResolver().query(Users.CONTENT_URI,
                    new String[]{"user_id"}, selection, selectionArgs, null);
            // Only the first "ME" row is used even if the source has several accounts.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int userIdIndex = cursor.getColumnIndex("user_id");
                String userId = cursor.getString(userIdIndex);

                final SocialNetworkManager manager = ((EPhotoAppImpl) (context
                        .getApplicationContext())).getSocialNetworkManager();
                try {
                    OnUpdateListener updateListener = new OnUpdateListener() {
                        @Override
                        public void onUpdateSuccess(int arg0, int arg1) {
                            // The listener unregisters itself before onSyncDone, so a listener
                            // that starts another sync from onSyncDone does not receive this
                            // update's callbacks.
                            Log.v("SNSFunctionProxy", "[MORGAN] Source " + webSrc + " SyncAll success");
                            manager.unregisterListener(this);
                            listener.onSyncDone(0);
                        }

                        @Override
                        public void onUpdateFailure(int arg0, int arg1, int arg2) {
                            Log.v("SNSFunctionProxy", "[MORGAN] Source " + webSrc + " SyncAll failed");
                            manager.unregisterListener(this);
                            listener.onSyncDone(2);
                        }

                        @Override
                        public void onFinishUpdate(int arg0, UpdateResponse arg1) {
                        }
                    };
                    manager.updateUserAlbums(src, userId, updateListener);

                } catch (SocialNetworkException e) {
                    e.printStackTrace();
                    listener.onSyncDone(2);
                }
            } else {
                // With no "ME" row, failure is reported synchronously on the caller's thread
                // before this method returns. An SQLiteException from the query, by contrast, is
                // only printed and onSyncDone is not called.
                listener.onSyncDone(2);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * The caller supplies the account and user id, so no provider lookup happens. Unlike the
     * overload above, a SocialNetworkException here is only printed and onSyncDone is not called.
     */
    public static void startSyncAll(final int webSrc, String accountName, String userId,
            final Context context, final SyncServiceListener listener) {
        Log.d("SNSFunctionProxy", "Source " + webSrc + " startSyncAll");
        int src = convertSource(webSrc);
        final SocialNetworkManager manager = ((EPhotoAppImpl) (context
                .getApplicationContext())).getSocialNetworkManager();
        try {
            OnUpdateListener updateListener = new OnUpdateListener() {
                @Override
                public void onUpdateSuccess(int arg0, int arg1) {
                    Log.v("SNSFunctionProxy", "[MORGAN] Source " + webSrc + " SyncAll success");
                    manager.unregisterListener(this);
                    listener.onSyncDone(0);
                }

                @Override
                public void onUpdateFailure(int arg0, int arg1, int arg2) {
                    Log.v("SNSFunctionProxy", "[MORGAN] Source " + webSrc + " SyncAll failed");
                    manager.unregisterListener(this);
                    listener.onSyncDone(2);
                }

                @Override
                public void onFinishUpdate(int arg0, UpdateResponse arg1) {
                }
            };
            manager.updateUserAlbums(src, accountName, userId, updateListener);

        } catch (SocialNetworkException e) {
            e.printStackTrace();
        }
    }

    public static void startSyncAlbum(int webSrc, Context context, String aid,
            SyncServiceListener listener) {
        // Passes a null account so the manager resolves the source's default account for album
        // aid.
        doSyncAlbum(webSrc, null, context, aid, listener);
    }

    public static void startSyncAlbum(int webSrc, String accountName, Context context, String aid,
            SyncServiceListener listener) {
        doSyncAlbum(webSrc, accountName, context, aid, listener);
    }

    /**
     * Refreshes the photos of album aid through updatePhotos. Here onSyncDone (0 on success, 2 on
     * failure) runs before the listener unregisters, the reverse of startSyncAll, and
     * onFinishUpdate only logs. A SocialNetworkException from the call is printed, and the
     * listener is never invoked.
     */
    private static void doSyncAlbum(final int webSrc, String accountName, Context context, String aid,
            final SyncServiceListener listener) {
        int src = convertSource(webSrc);
        final SocialNetworkManager manager = ((EPhotoAppImpl) (context
                .getApplicationContext())).getSocialNetworkManager();
        try {
            OnUpdateListener updateListener = new OnUpdateListener() {
                @Override
                public void onUpdateSuccess(int arg0, int arg1) {
                    Log.w("SNSFunctionProxy", "[MORGAN] doSyncAlbum ------ Success");
                    listener.onSyncDone(0);
                    manager.unregisterListener(this);
                }

                @Override
                public void onUpdateFailure(int arg0, int arg1, int arg2) {
                    Log.w("SNSFunctionProxy", "[MORGAN] doSyncAlbum ------ Failure");
                    listener.onSyncDone(2);
                    manager.unregisterListener(this);
                }

                @Override
                public void onFinishUpdate(int arg0, UpdateResponse arg1) {
                    Log.w("SNSFunctionProxy", "[MORGAN] doSyncAlbum ------ Finish");
                }
            };

            manager.updatePhotos(src, accountName, aid, updateListener);
        } catch (SocialNetworkException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the local media _id to the service media_id and sends a like or unlike request,
     * depending on doLike. cb.onPostComplete or cb.onError is called only once the request was
     * sent; a missing row or either caught exception ends without any callback.
     */
    public static void likeMedia(int webSrc, boolean doLike, int itemType, long id,
            Context context, final CommentCallback cb) {
        int src = convertSource(webSrc);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Media.CONTENT_URI,
                    new String[]{"media_id"}, "_id = ?",
                    new String[]{String.valueOf(id)}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int mediaIdIndex = cursor.getColumnIndex("media_id");
                String mediaId = cursor.getString(mediaIdIndex);
                final SocialNetworkManager manager = ((EPhotoAppImpl) (context.getApplicationContext()))
                        .getSocialNetworkManager();

                // An itemType of 2 sends data type 6, and any other itemType sends 12. For
                // example, itemType 1 goes out as 12.
                int mediaDataType = itemType == 2 ? 6 : 12;
                try {
                    OnLikeListener listener = new OnLikeListener() {
                        @Override
                        public void onLikeSuccess(int arg0, int arg1, String arg2, int arg3,
                                boolean arg4) {
                            manager.unregisterListener(this);
                            cb.onPostComplete();
                        }

                        @Override
                        public void onLikeFailure(int arg0, int arg1, int arg2) {
                            manager.unregisterListener(this);
                            cb.onError();
                        }
                    };
                    manager.likeMedia(src, mediaId, mediaDataType, doLike, listener);
                } catch (SocialNetworkException e) {
                    e.printStackTrace();
                }
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * Reports the liked state cached in the media row's ph_data1 column, with no network call.
     * Only the exact string "1" gives true; null, any other value, a missing row or an
     * SQLiteException give false.
     */
    public static boolean isUserLikeMedia(int webSrc, long id, Context context) {
        boolean isLikeMedia = false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Media.CONTENT_URI,
                    new String[]{"ph_data1"}, "_id = ?",
                    new String[]{String.valueOf(id)}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int phData1Index = cursor.getColumnIndex("ph_data1");
                String phData1 = cursor.getString(phData1Index);
                isLikeMedia = "1".equals(phData1);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(cursor);
        }
        return isLikeMedia;
    }

    /**
     * Reads media_id and author_id for the local photo id, then asks the manager to refresh that
     * photo's comments. cb.onGetComplete or cb.onError follows the result, while a missing row or
     * a caught exception produces no callback.
     */
    public static void requestCommentData(int webSrc, long photoId, Context context,
            final CommentCallback cb) {

        int src = convertSource(webSrc);
        final SocialNetworkManager manager = ((EPhotoAppImpl) (context.getApplicationContext()))
                .getSocialNetworkManager();

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Media.CONTENT_URI,
                    new String[]{"media_id", "author_id"}, "_id = ?",
                    new String[]{String.valueOf(photoId)}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int mediaIdIndex = cursor.getColumnIndex("media_id");
                String mediaId = cursor.getString(mediaIdIndex);

                int authorIdIndex = cursor.getColumnIndex("author_id");
                String authorId = cursor.getString(authorIdIndex);

                OnUpdateListener listener = new OnUpdateListener() {
                    @Override
                    public void onUpdateSuccess(int arg0, int arg1) {
                        manager.unregisterListener(this);
                        Log.d("SNSFunctionProxy", "update comment success");
                        cb.onGetComplete();
                    }

                    @Override
                    public void onUpdateFailure(int arg0, int arg1, int arg2) {
                        manager.unregisterListener(this);
                        Log.e("SNSFunctionProxy", "update comment failure");
                        cb.onError();
                    }

                    @Override
                    public void onFinishUpdate(int arg0, UpdateResponse arg1) {
                    }
                };

                try {
                    // Web source 2 needs the account that owns the photo, found through the
                    // author's user_id. If the author has no Users row, getAccountNameByUserId
                    // returns null and that null is passed on as the account.
                    if (webSrc == 2) {
                        String accountName = SNSFunctionProxy.getAccountNameByUserId(webSrc,
                                authorId, context);
                        manager.updatePhotoComments(src, accountName, mediaId, listener);
                    } else {
                        manager.updatePhotoComments(src, mediaId, listener);
                    }
                } catch (SocialNetworkException e) {
                    e.printStackTrace();
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * Needs no provider lookup because the caller already holds the service comment id. Success
     * and failure go to onPostComplete and onError, the same as likeMedia.
     */
    public static void likeComment(int webSrc, boolean doLike, String commentId, Context context,
            final CommentCallback cb) {
        int src = convertSource(webSrc);
        final SocialNetworkManager manager = ((EPhotoAppImpl) (context.getApplicationContext()))
                .getSocialNetworkManager();

        OnLikeListener listener = new OnLikeListener() {
            @Override
            public void onLikeSuccess(int arg0, int arg1, String arg2, int arg3, boolean arg4) {
                manager.unregisterListener(this);
                cb.onPostComplete();
            }

            @Override
            public void onLikeFailure(int arg0, int arg1, int arg2) {
                manager.unregisterListener(this);
                cb.onError();
            }
        };

        try {
            manager.likeComment(src, commentId, doLike, listener);

        } catch (SocialNetworkException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads media_id and author_id, then posts commentStr to that photo. For web source 2 the
     * account is resolved from the author, the same as in requestCommentData. cb.onPostComplete or
     * cb.onError reports the result, and there is no callback when the row is missing or an
     * exception is caught.
     */
    public static void addPhotoComment(int webSrc, long id, String commentStr, Context context,
            final CommentCallback cb) {
        int src = convertSource(webSrc);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Media.CONTENT_URI,
                    new String[]{"media_id", "author_id"}, "_id = ?",
                    new String[]{String.valueOf(id)}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                final SocialNetworkManager manager = ((EPhotoAppImpl) (context
                        .getApplicationContext())).getSocialNetworkManager();

                int mediaIdIndex = cursor.getColumnIndex("media_id");
                String mediaId = cursor.getString(mediaIdIndex);
                int authorIdIndex = cursor.getColumnIndex("author_id");
                String authorId = cursor.getString(authorIdIndex);
                // The needed values are already in local strings, so the cursor is closed before
                // the asynchronous request starts.
                cursor.close();
                OnCommentAddListener listener = new OnCommentAddListener() {
                    @Override
                    public void onCommentAddSuccess(int arg0, int arg1) {
                        manager.unregisterListener(this);
                        cb.onPostComplete();
                    }

                    @Override
                    public void onCommentAddFalure(int arg0, int arg1, int arg2) {
                        manager.unregisterListener(this);
                        cb.onError();
                    }
                };

                try {
                    if (webSrc == 2) {
                        String accountName = SNSFunctionProxy.getAccountNameByUserId(webSrc,
                                authorId, context);
                        manager.addPhotoComment(src, accountName, mediaId, commentStr, listener);
                    } else {
                        manager.addPhotoComment(src, mediaId, commentStr, listener);
                    }
                } catch (SocialNetworkException e) {
                    e.printStackTrace();
                }
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * Starts a download of the photo into albumId and reports nothing back, since no callback is
     * passed to downloadPhotoObject. Unlike the comment methods, it resolves the author's account
     * for every source, not just source 2.
     */
    public static void requestDownloadImage(int webSrc, long id, String albumId, Context context) {
        int src = convertSource(webSrc);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Media.CONTENT_URI,
                    new String[]{"media_id", "author_id"}, "_id = ?",
                    new String[]{String.valueOf(id)}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int mediaIdIndex = cursor.getColumnIndex("media_id");
                String mediaId = cursor.getString(mediaIdIndex);
                int authorIdIndex = cursor.getColumnIndex("author_id");
                String authorId = cursor.getString(authorIdIndex);
                cursor.close();

                final SocialNetworkManager manager = ((EPhotoAppImpl) (context
                        .getApplicationContext())).getSocialNetworkManager();
                try {
                    String accountName = SNSFunctionProxy.getAccountNameByUserId(webSrc, authorId,
                            context);
                    manager.downloadPhotoObject(src, mediaId, accountName, albumId);
                } catch (SocialNetworkException e) {
                    e.printStackTrace();
                }
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(cursor);
        }
    }

    /**
     * Finds the account of the Users row with this source and service user_id. Only the first
     * match is used, and null is returned when nothing matches or the query fails.
     */
    public static String getAccountNameByUserId(int webSrc, String userId, Context context) {
        String result = null;
        int src = convertSource(webSrc);

        Cursor cursor = null;
        try {
            String selection ="source = ? AND user_id = ?";
            String[] selectionArgs = {String.valueOf(src), userId};
            cursor = context.getContentResolver().query(Users.CONTENT_URI,
                    new String[]{"account"}, selection, selectionArgs, null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int accountIndex = cursor.getColumnIndex("account");
                result = cursor.getString(accountIndex);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(cursor);
        }

        return result;
    }

    /**
     * Delegates entirely to the app's LoginStatusManager and uses the gallery web source as is,
     * without convertSource.
     */
    public static boolean isSourceSupport(int webSrc, Context context) {
        LoginStatusManager loginManager = ((EPhotoAppImpl)context.getApplicationContext()).getLoginStatusManager();
        return loginManager.isSupport(webSrc);
    }

    /**
     * Receives results from the comment and like helpers above. onGetComplete follows a comment
     * refresh, onPostComplete follows a like, unlike or added comment, and onError follows any
     * reported failure from either kind of request.
     */
    public interface CommentCallback {
        public void onGetComplete();

        public void onPostComplete();

        public void onError();
    }
}
