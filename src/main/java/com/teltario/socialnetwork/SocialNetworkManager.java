/*
 * Keeps one shared manager that binds the service, checks its version and forwards request calls
 * to it, then matches the service's callbacks back to waiting listeners. Each request method first
 * records a Pending entry (kind, source mask, listener) in mPending and then makes the remote
 * call. A callback looks for the oldest entry of its kind whose mask shares a bit with its source,
 * and posts the listener call to the main thread. Request methods throw SocialNetworkException
 * until onServiceConnected has checked the version and handed mCallback to the service, because
 * mService stays null until then. release clears the entries, unbinds, and drops the shared
 * instance when it is this one, so the next getInstance builds a fresh manager.
 */
package com.teltario.socialnetwork;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback;
import com.teltario.socialnetwork.callback.PostResponse;
import com.teltario.socialnetwork.callback.UpdateResponse;
import com.teltario.socialnetwork.model.SocialNetworkException;
import com.teltario.socialnetwork.model.SocialNetworkListener.OnCommentAddListener;
import com.teltario.socialnetwork.model.SocialNetworkListener.OnLikeListener;
import com.teltario.socialnetwork.model.SocialNetworkListener.OnLoginListener;
import com.teltario.socialnetwork.model.SocialNetworkListener.OnServiceBoundListener;
import com.teltario.socialnetwork.model.SocialNetworkListener.OnUpdateListener;
import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.Version;
import com.teltario.socialnetwork.parameter.limitation.CommentTimeLimitation;
import com.teltario.socialnetwork.parameter.limitation.PhotoTimeLimitation;
import com.teltario.socialnetwork.util.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Client of the social network manager service: binds it (in the services program when it is
 * installed, else in its own package), makes the calls and hands the service's callbacks to the
 * listener of each request. Data lands in the service's provider; the listeners only tell when.
 */
public class SocialNetworkManager {

    private static final String TAG = "SocialNetworkManager";
    /**
     * The class name is the same in each package; only the package changes between bind attempts.
     */
    private static final String SERVICE_CLASS = "com.teltario.server.snm.SocialNetworkManagerService";
    /**
     * Tried in this order. The first package whose service resolves and binds is used, so the
     * first entry wins when both are installed.
     */
    private static final String[] SERVICE_PACKAGES = {"com.teltario.server.azs", "com.teltario.server.snm"};

    /** Actions of downloadSocialNetworkObject. */
    public static final int ADD_TO_STACK = 1;
    public static final int REMOVE_FROM_STACK = 2;

    /** The account name of single-account sources. */
    public static final String ACCOUNT_SINGLE = "ACCOUNT_SINGLE";

    /** Source of the summary callback that ends a request. */
    private static final int SOURCE_SUMMARY = 407;

    // Callback types of the update requests.
    private static final int UPDATE_MY_PROFILE = 257;
    /**
     * Each value is both the kind recorded for the request and the type the service sends back in
     * onSocialCB00000003, so it has to match what the service sends.
     */
    private static final int UPDATE_USER_ALBUMS = 264;
    private static final int UPDATE_PHOTOS = 266;
    /** updatePhotoComments answers once, per source, with no summary after it. */
    private static final int UPDATE_PHOTO_COMMENTS = 274;
    // Kinds of the comment and like callbacks.
    private static final int COMMENT_ADD_PHOTO = 1538;
    /**
     * Matched against the idType of a like callback, not against its flag.
     */
    private static final int LIKE_COMMENT = 2;
    /**
     * Matched against the flag of a like callback; a flag of 771 is mapped to this kind as well.
     */
    private static final int LIKE_MEDIA = 776;

    /**
     * Read and written only under the class lock, in getInstance and release.
     */
    private static SocialNetworkManager sInstance;

    /**
     * Holds the application context when there is one, so the shared instance doesn't keep the
     * caller's context alive.
     */
    private final Context mContext;
    /**
     * Binder callbacks run off the main thread, so each listener call is posted through this
     * handler and runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on every getInstance call, so only the latest caller's listener hears the bind
     * result.
     */
    private OnServiceBoundListener mBoundListener;
    /**
     * Set only after the version check and the callback hand-off succeed, and cleared on
     * disconnect and on release. Every request goes through service(), which throws while this is
     * null.
     */
    private ISocialNetworkManager mService;
    /**
     * True from an accepted bindService until release or a failed check; getInstance starts a new
     * bind only while it is false.
     */
    private boolean mBound;

    /** A request waiting for its callbacks: the kind of callback, the sources asked, the listener. */
    private static class Pending {
        final int kind;
        /**
         * Treated as a bit mask: a callback source matches when it shares any bit with it. For
         * example, mask 5 matches sources 1 and 4 but not 2.
         */
        final int sourceMask;
        /**
         * Cast to the listener type that the callback for this kind expects.
         */
        final Object listener;

        Pending(int kind, int sourceMask, Object listener) {
            this.kind = kind;
            this.sourceMask = sourceMask;
            this.listener = listener;
        }
    }

    /**
     * Kept oldest first. Guarded by its own lock, since requests add entries from the caller's
     * thread and callbacks search from binder threads.
     */
    private final List<Pending> mPending = new ArrayList<Pending>();

    private SocialNetworkManager(Context context, OnServiceBoundListener listener) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mBoundListener = listener;
    }

    /**
     * Returns the manager and binds the service if it isn't bound; the listener hears when the
     * binding is made or fails. With newInstance a fresh manager replaces the shared one.
     */
    public static synchronized SocialNetworkManager getInstance(Context context,
            OnServiceBoundListener listener, boolean newInstance) {
        if (sInstance == null || newInstance) {
            sInstance = new SocialNetworkManager(context, listener);
        } else {
            sInstance.mBoundListener = listener;
        }
        // If the manager is already bound, success is reported at once only when the connection
        // has completed. While a bind is still in flight, the listener set above hears the result
        // from onServiceConnected instead.
        if (!sInstance.mBound) {
            sInstance.bind();
        } else if (listener != null && sInstance.mService != null) {
            listener.onServiceBoundSuccess();
        }
        return sInstance;
    }

    public boolean isServiceBound() {
        // Both checks are needed: mBound turns true when binding starts, but mService is set only
        // once the connection has been checked.
        return mBound && mService != null;
    }

    /** Unregisters from the service and unbinds it; pending listeners hear nothing more. */
    public void release() {
        // Cleared first, so callbacks that arrive from now on find no entry. Listener calls
        // already posted to the handler still run.
        synchronized (mPending) {
            mPending.clear();
        }
        if (mService != null) {
            try {
                // Passes mCallback to social00000061. A RemoteException here is only logged, so
                // unbinding still happens.
                mService.social00000061(mCallback);
            } catch (RemoteException e) {
                LogUtils.e(TAG, "release: " + e);
            }
        }
        if (mBound) {
            mContext.unbindService(mConnection);
        }
        mBound = false;
        mService = null;
        // Clears the shared slot only if no newer manager has replaced this one, so releasing an
        // old instance leaves the current one in place.
        synchronized (SocialNetworkManager.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    public void unregisterListener(Object listener) {
        // Compares by identity and drops every entry of that listener, not just the newest. A
        // listener waiting on several requests loses all of them.
        synchronized (mPending) {
            Iterator<Pending> it = mPending.iterator();
            while (it.hasNext()) {
                if (it.next().listener == listener) {
                    it.remove();
                }
            }
        }
    }

    public boolean isLogin(int source) throws SocialNetworkException {
        return isLogin(source, ACCOUNT_SINGLE);
    }

    public boolean isLogin(int source, String accountName) throws SocialNetworkException {
        try {
            // Synchronous remote call. A RemoteException is rethrown as SocialNetworkException
            // carrying its text.
            return service().social00000003(source, accountName);
        } catch (RemoteException e) {
            throw new SocialNetworkException(e.toString());
        }
    }

    public void login(int source, OnLoginListener listener) throws SocialNetworkException {
        login(source, ACCOUNT_SINGLE, listener);
    }

    public void login(int source, String accountName, OnLoginListener listener) throws SocialNetworkException {
        // Kind 1 is the kind onSocialCB00000001 looks up. The entry is added before the call so
        // that a callback arriving before the call returns still finds it.
        add(1, source, listener);
        try {
            service().social00000001(source, accountName);
        } catch (RemoteException e) {
            // Removes the entry so a call that failed with RemoteException leaves no listener
            // waiting on an answer.
            unregisterListener(listener);
            throw new SocialNetworkException(e.toString());
        }
    }

    public void updateMyProfile(int source, OnUpdateListener listener) throws SocialNetworkException {
        updateMyProfile(source, ACCOUNT_SINGLE, listener);
    }

    public void updateMyProfile(int source, String accountName, OnUpdateListener listener)
            throws SocialNetworkException {
        add(UPDATE_MY_PROFILE, source, listener);
        try {
            service().social00000011(source, accountName);
        } catch (RemoteException e) {
            unregisterListener(listener);
            throw new SocialNetworkException(e.toString());
        }
    }

    public void updateUserAlbums(int source, String userId, OnUpdateListener listener)
            throws SocialNetworkException {
        updateUserAlbums(source, ACCOUNT_SINGLE, userId, listener);
    }

    public void updateUserAlbums(int source, String accountName, String userId, OnUpdateListener listener)
            throws SocialNetworkException {
        add(UPDATE_USER_ALBUMS, source, listener);
        try {
            service().social00000033(source, accountName, userId);
        } catch (RemoteException e) {
            unregisterListener(listener);
            throw new SocialNetworkException(e.toString());
        }
    }

    /** A null account (the gallery's for the single-account sources) is the single account. */
    public void updatePhotos(int source, String accountName, String albumId, OnUpdateListener listener)
            throws SocialNetworkException {
        add(UPDATE_PHOTOS, source, listener);
        try {
            service().social00000035(source, accountName == null ? ACCOUNT_SINGLE : accountName, albumId,
                    new PhotoTimeLimitation(-1, -1));
        } catch (RemoteException e) {
            unregisterListener(listener);
            throw new SocialNetworkException(e.toString());
        }
    }

    public void updatePhotoComments(int source, String mediaId, OnUpdateListener listener)
            throws SocialNetworkException {
        updatePhotoComments(source, ACCOUNT_SINGLE, mediaId, listener);
    }

    public void updatePhotoComments(int source, String accountName, String mediaId, OnUpdateListener listener)
            throws SocialNetworkException {
        // Registered like the other requests, but the first matching onSocialCB00000003 of this
        // type removes it.
        add(UPDATE_PHOTO_COMMENTS, source, listener);
        try {
            service().social00000031(source, accountName, mediaId, new CommentTimeLimitation(-1, -1));
        } catch (RemoteException e) {
            unregisterListener(listener);
            throw new SocialNetworkException(e.toString());
        }
    }

    public void addPhotoComment(int source, String mediaId, String message, OnCommentAddListener listener)
            throws SocialNetworkException {
        addPhotoComment(source, ACCOUNT_SINGLE, mediaId, message, listener);
    }

    public void addPhotoComment(int source, String accountName, String mediaId, String message,
            OnCommentAddListener listener) throws SocialNetworkException {
        // onSocialCB00000009 finds this entry through the kind the service passes as its second
        // argument, which must equal COMMENT_ADD_PHOTO.
        add(COMMENT_ADD_PHOTO, source, listener);
        try {
            service().social00000020(source, accountName, mediaId, message);
        } catch (RemoteException e) {
            unregisterListener(listener);
            throw new SocialNetworkException(e.toString());
        }
    }

    /** idType is 6 for a photo, 12 for a video. */
    public void likeMedia(int source, String id, int idType, boolean isLike, OnLikeListener listener)
            throws SocialNetworkException {
        // The callback maps flag LIKE_MEDIA or 771 to this kind, whatever its idType.
        add(LIKE_MEDIA, source, listener);
        try {
            service().social00000024(source, id, idType, isLike);
        } catch (RemoteException e) {
            unregisterListener(listener);
            throw new SocialNetworkException(e.toString());
        }
    }

    public void likeComment(int source, String commentId, boolean isLike, OnLikeListener listener)
            throws SocialNetworkException {
        // Found back only when the callback's flag is neither LIKE_MEDIA nor 771 and its idType
        // equals LIKE_COMMENT.
        add(LIKE_COMMENT, source, listener);
        try {
            service().social00000022(source, commentId, isLike);
        } catch (RemoteException e) {
            unregisterListener(listener);
            throw new SocialNetworkException(e.toString());
        }
    }

    /** Asks the service to fetch the photo's full image ahead of the others. */
    public void downloadPhotoObject(int source, String mediaId, String accountName, String albumId)
            throws SocialNetworkException {
        try {
            // No entry is recorded, so no listener hears when the download ends. The 6 is the
            // photo idType noted on likeMedia.
            service().social00000036(source, ADD_TO_STACK, mediaId, accountName, 6, albumId);
        } catch (RemoteException e) {
            throw new SocialNetworkException(e.toString());
        }
    }

    private ISocialNetworkManager service() throws SocialNetworkException {
        // Throwing here, instead of returning null, makes each request fail before it reaches a
        // service that hasn't been checked.
        if (mService == null) {
            throw new SocialNetworkException("Social network service is not bound");
        }
        return mService;
    }

    private void add(int kind, int source, Object listener) {
        synchronized (mPending) {
            // Appends to the end, so find returns the oldest of several matching requests.
            mPending.add(new Pending(kind, source, listener));
        }
    }

    /** The first waiting request of this kind that asked this source. */
    private Pending find(int kind, int source, boolean remove) {
        synchronized (mPending) {
            for (Iterator<Pending> it = mPending.iterator(); it.hasNext(); ) {
                Pending pending = it.next();
                // A summary source matches any entry of the kind whatever its mask; otherwise the
                // bitwise AND decides. For example, mask 6 matches source 2 (6 & 2 = 2) but not
                // source 1 (6 & 1 = 0).
                if (pending.kind == kind && (source == SOURCE_SUMMARY || (pending.sourceMask & source) != 0)) {
                    // Callers remove the entry when a callback ends the request, so later
                    // callbacks of the same kind reach the next waiting entry.
                    if (remove) {
                        it.remove();
                    }
                    return pending;
                }
            }
        }
        return null;
    }

    private void bind() {
        for (String pkg : SERVICE_PACKAGES) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(pkg, SERVICE_CLASS));
            // A package whose service doesn't resolve is skipped without a bind attempt.
            if (mContext.getPackageManager().resolveService(intent, PackageManager.MATCH_ALL) == null) {
                continue;
            }
            // A true result only means the bind was accepted. mService is set later, in
            // onServiceConnected.
            if (mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
                mBound = true;
                return;
            }
        }
        // Reached when no package resolves and binds. mBound stays false, so the next getInstance
        // tries again.
        LogUtils.e(TAG, "No social network service to bind");
        if (mBoundListener != null) {
            mBoundListener.onServiceBoundFailed();
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ISocialNetworkManager service = ISocialNetworkManager.Stub.asInterface(binder);
            try {
                // Sends this package's name and the client version. A null reply, or code 0 (the
                // "no compatible version" entry of VersionControlManager), ends the binding.
                Version version = service.social00000062(mContext.getPackageName(),
                        VersionControlManager.getCurrentVersion());
                if (version == null || version.getCode() == 0) {
                    LogUtils.e(TAG, "Social network service version doesn't match");
                    // Unbinds and clears mBound, so a later getInstance binds afresh instead of
                    // waiting on this connection.
                    mContext.unbindService(this);
                    mBound = false;
                    if (mBoundListener != null) {
                        mBoundListener.onServiceBoundFailed();
                    }
                    return;
                }
                // Hands mCallback to the service before mService is set, so no request can start
                // before the service has the callback to answer through.
                service.social00000060(mCallback);
            } catch (RemoteException e) {
                LogUtils.e(TAG, "onServiceConnected: " + e);
                mContext.unbindService(this);
                mBound = false;
                if (mBoundListener != null) {
                    mBoundListener.onServiceBoundFailed();
                }
                return;
            }
            mService = service;
            if (mBoundListener != null) {
                mBoundListener.onServiceBoundSuccess();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the service reference is dropped and mBound stays true. Requests throw until
            // onServiceConnected runs again.
            mService = null;
        }
    };

    /** The service's callbacks, handed on the main thread to the listener waiting for them. */
    private final ISocialNetworkManagerCallback.Stub mCallback = new ISocialNetworkManagerCallback.Stub() {

        @Override
        public void onSocialCB00000001(final int source, final String account, final int error) {
            // The entry is removed under the lock before posting, so a repeated callback can't
            // hand the same entry to the listener twice.
            final Pending pending = find(1, source, true);
            if (pending == null) {
                return;
            }
            mHandler.post(new Runnable() {
                public void run() {
                    OnLoginListener listener = (OnLoginListener) pending.listener;
                    // An error value of 1 means success, as in the other callbacks handled here.
                    if (error == 1) {
                        listener.onLoginSuccess(source, account);
                    } else {
                        listener.onLoginFailure(source, account, error);
                    }
                }
            });
        }

        @Override
        public void onSocialCB00000002(int source, String account, int error) {
        }

        @Override
        public void onSocialCB00000003(final int source, final int type, final int error,
                final UpdateResponse response) {
            // Per-source results leave the entry in place, so the same listener hears each source
            // and then the summary, which removes it. A photo-comments result removes it at once.
            // Example: updateUserAlbums with mask 3, answered for source 1, then source 2, then
            // SOURCE_SUMMARY, gives onUpdateSuccess or onUpdateFailure twice, then onFinishUpdate,
            // and the request ends.
            final Pending pending = find(type, source,
                    source == SOURCE_SUMMARY || type == UPDATE_PHOTO_COMMENTS);
            if (pending == null) {
                return;
            }
            mHandler.post(new Runnable() {
                public void run() {
                    OnUpdateListener listener = (OnUpdateListener) pending.listener;
                    // Only the summary passes the response on; the error value of a summary isn't
                    // read.
                    if (source == SOURCE_SUMMARY) {
                        listener.onFinishUpdate(type, response);
                    } else if (error == 1) {
                        listener.onUpdateSuccess(source, type);
                    } else {
                        listener.onUpdateFailure(error, type, source);
                    }
                }
            });
        }

        @Override
        public void onSocialCB00000004(int source, int flag, String id, int error, PostResponse response) {
        }

        @Override
        public void onSocialCB00000005(final int source, final int idType, final String id,
                final int flag, final int error, final boolean response) {
            // The flag is tested first and picks LIKE_MEDIA. Otherwise idType LIKE_COMMENT picks
            // LIKE_COMMENT, and any other pair looks up kind -1, which no request adds, so the
            // callback is dropped. Example: flag 776 with idType 6 finds a likeMedia entry, and
            // flag 0 with idType 2 finds a likeComment one.
            final Pending pending = find(flag == LIKE_MEDIA || flag == 771 ? LIKE_MEDIA
                    : idType == LIKE_COMMENT ? LIKE_COMMENT : -1, source, true);
            if (pending == null) {
                return;
            }
            mHandler.post(new Runnable() {
                public void run() {
                    OnLikeListener listener = (OnLikeListener) pending.listener;
                    if (error == 1) {
                        listener.onLikeSuccess(source, idType, id, -1, response);
                    } else {
                        listener.onLikeFailure(source, error, idType);
                    }
                }
            });
        }

        @Override
        public void onSocialCB00000006(int source, int error, double latitude, double longitude,
                List<SocialNetworkLocation> response) {
        }

        @Override
        public void onSocialCB00000008(int source, int error, String postId) {
        }

        @Override
        public void onSocialCB00000009(final int source, final int kind, final int result) {
            // The second argument serves as the request kind and the third as the result, with 1
            // meaning success.
            final Pending pending = find(kind, source, true);
            if (pending == null) {
                return;
            }
            mHandler.post(new Runnable() {
                public void run() {
                    OnCommentAddListener listener = (OnCommentAddListener) pending.listener;
                    if (result == 1) {
                        listener.onCommentAddSuccess(source, kind);
                    } else {
                        listener.onCommentAddFalure(source, kind, result);
                    }
                }
            });
        }

        @Override
        public void onSocialCB00000011(boolean status, int imageType, String path) {
        }
    };
}
