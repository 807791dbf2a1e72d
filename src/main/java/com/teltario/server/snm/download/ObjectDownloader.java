/*
 * Queues social network objects for download per account and hands them one at a time to a shared
 * DownloadExecutor. Callers register handlers and then call add or addAll. Each object must pass
 * the availability and duplicate checks in ObjectDownloaderTool before it is wrapped in a
 * DownloadObject and pushed onto a list used as a stack. Each onFinishExecute on the registered
 * listener pops the newest entry and submits a DownloadRunnable that carries the handler list, so
 * the most recently queued object goes first. stopAndKillDownloader and deleteAccount drop pending
 * entries, and mLock guards the stack on these paths.
 */
package com.teltario.server.snm.download;

import android.content.Context;

import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import java.util.ArrayList;
import java.util.List;

public class ObjectDownloader {

    private static String TAG = "ObjectDownloader";

    private Context mContext;
    /**
     * Single shared instance, created lazily by getInstance without synchronization;
     * stopAndKillDownloader clears it so the next getInstance builds a fresh one.
     */
    private static ObjectDownloader sObjectDownloader;
    private List<ObjectDownloadHandler> mObjectDownloadHandlerList;
    private DownloadExecutor mDownloadExecutor;
    /**
     * Pending entries; the end of the list is the top of the stack, so the listener always removes
     * the last element. Created lazily by getDownloadStack.
     */
    private List<DownloadObject> downloadStack;
    /**
     * Guards the duplicate checks, pushes, pops and removals on the download stack; the notify
     * blocks in add and addAll synchronize on the list itself instead.
     */
    private Object mLock = new Object();
    private boolean isThreadAlive = false;
    /**
     * Set after each add or addAll so the listener logs the empty-stack message once when the
     * stack next drains, then clears it.
     */
    private boolean sendEmpty = false;

    /**
     * Only the first call's context is kept; contexts passed later are ignored while this instance
     * lives.
     */
    public static ObjectDownloader getInstance(Context context) {
        if (sObjectDownloader == null) {
            sObjectDownloader = new ObjectDownloader(context);
        }
        return sObjectDownloader;
    }

    private ObjectDownloader(Context context) {
        mContext = context;
        if (mObjectDownloadHandlerList == null) {
            mObjectDownloadHandlerList = new ArrayList<>();
        }
        isThreadAlive = true;
    }

    private List<DownloadObject> getDownloadStack() {
        if (downloadStack == null)
            downloadStack = new ArrayList<>();
        return downloadStack;
    }

    /**
     * Registers the listener on first use and again whenever the executor reports none present, so
     * a rebuilt instance reattaches after stopAndKillDownloader unregistered the old one.
     */
    private DownloadExecutor getExecutor() {
        if (mDownloadExecutor == null) {
            mDownloadExecutor = DownloadExecutor.getInstance();
        }
        if (!mDownloadExecutor.isNormalPriorityExecutorListenerExist()) {
            mDownloadExecutor.registerExecutorListener(mNormalPriorityExecutorListener);
        }
        return mDownloadExecutor;
    }

    private DownloadExecutor.NormalPriorityExecutorListener mNormalPriorityExecutorListener = new DownloadExecutor.NormalPriorityExecutorListener() {
        @Override
        public void onFinishExecute() {
            synchronized (mLock) {
                // LIFO pop: with entries [A, B, C], C is submitted first. The handler list is
                // passed by reference, so later register and unregister calls affect what the
                // runnable holds.
                if (!getDownloadStack().isEmpty()) {
                    DownloadObject mDownloadObject = getDownloadStack().remove(getDownloadStack()
                            .size() - 1);
                    if (mDownloadObject != null) {
                        getExecutor().execute(new DownloadRunnable(mContext, mDownloadObject,
                                mObjectDownloadHandlerList, 1));
                    }
                } else {
                    if (sendEmpty) {
                        LogUtils.d(TAG, "Normal downloadStack is empty.");
                        sendEmpty = false;
                    }
                }
            }
        }
    };

    /**
     * A handler equal to one already present is ignored, so the list holds each handler once.
     */
    public void registerDownloadHandler(ObjectDownloadHandler mDownloadHandler) {
        if (mObjectDownloadHandlerList == null) {
            mObjectDownloadHandlerList = new ArrayList<>();
        }
        if (!mObjectDownloadHandlerList.contains(mDownloadHandler)) {
            mObjectDownloadHandlerList.add(mDownloadHandler);
        }
    }

    public void unregisterDownloadHandler(ObjectDownloadHandler mDownloadHandler) {
        if (mObjectDownloadHandlerList != null) {
            mObjectDownloadHandlerList.remove(mDownloadHandler);
        }
    }

    /**
     * A null object or account is ignored. Objects that fail either check are dropped without
     * notice, yet the executor is still started below.
     */
    public void add(SocialNetworkObject mSocialNetworkObject, String accountName) {
        if (mSocialNetworkObject == null || accountName == null)
            return;

        synchronized (mLock) {
            if (ObjectDownloaderTool.checkIsObjectUrlAvaliable(mSocialNetworkObject)
                    && ObjectDownloaderTool.checkIsObjectUrlNotRepeat(mSocialNetworkObject,
                    getDownloadStack())) {
                DownloadObject mDownloadObject = new DownloadObject(mSocialNetworkObject.getSource(), accountName,
                        mSocialNetworkObject, getDefaultDownloadMask(mSocialNetworkObject));
                getDownloadStack().add(mDownloadObject);
            }
        }

        // Wakes any thread waiting on the stack list and starts the executor; this runs even when
        // nothing new was queued.
        synchronized (getDownloadStack()) {
            getDownloadStack().notify();
            getExecutor().start();
        }
        sendEmpty = true;
    }

    public void addAll(List<? extends SocialNetworkObject> mAddObjectList, String accountName) {
        if (mAddObjectList == null || mAddObjectList.isEmpty()) {
            return;
        }
        // Walks the list from its end so the first element is pushed last and therefore popped
        // first: [A, B, C] becomes stack C, B, A, and A is taken first. Null elements are skipped,
        // and the lock is taken per element, so other threads may interleave between items.
        for (int i = mAddObjectList.size() - 1; i >= 0; i--) {
            if (mAddObjectList.get(i) == null)
                continue;
            synchronized (mLock) {
                if (ObjectDownloaderTool.checkIsObjectUrlAvaliable(mAddObjectList.get(i))
                        && ObjectDownloaderTool.checkIsObjectUrlNotRepeat(mAddObjectList.get(i),
                        getDownloadStack())) {
                    DownloadObject mDownloadObject = new DownloadObject(
                            mAddObjectList.get(i).getSource(), accountName, mAddObjectList.get(i),
                            getDefaultDownloadMask(mAddObjectList.get(i)));
                    getDownloadStack().add(mDownloadObject);
                }
            }
        }

        synchronized (getDownloadStack()) {
            getDownloadStack().notify();
            getExecutor().start();
        }
        sendEmpty = true;
    }

    /**
     * The first matching type wins, and the value becomes the DownloadObject's mask. Users and
     * albums get 1, media 4, stream items 3, and comments and any other type 0.
     */
    private int getDefaultDownloadMask(SocialNetworkObject mDownloadObject) {
        if (mDownloadObject instanceof SocialNetworkUser) {
            return 1;
        } else if (mDownloadObject instanceof SocialNetworkAlbum) {
            return 1;
        } else if (mDownloadObject instanceof SocialNetworkMedia) {
            return 4;
        } else if (mDownloadObject instanceof SocialNetworkStreamItem) {
            return 3;
        } else if (mDownloadObject instanceof SocialNetworkComment) {
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Clears pending entries under the lock, then detaches the listener and stops the executor if
     * one was ever obtained. Clearing the singleton means callers must call getInstance again to
     * get a working instance.
     */
    public void stopAndKillDownloader() {
        synchronized (mLock) {
            getDownloadStack().clear();
            isThreadAlive = false;
        }
        if (mDownloadExecutor != null) {
            mDownloadExecutor.unregisterExecutorListener(mNormalPriorityExecutorListener);
            mDownloadExecutor.stop();
        }
        sObjectDownloader = null;
    }

    /**
     * For source 128 a null accountName is only logged. The loop still runs, but no source-128
     * entry can match, so none is removed. Entries of other sources are removed regardless of
     * account. Iterating from the end keeps each removal from shifting entries not yet visited.
     */
    public void deleteAccount(int source, String accountName) {
        if (source == 128
                && accountName == null) {
            LogUtils.e(TAG, "Can not remove without accountName");
        }

        synchronized (mLock) {
            for (int index = getDownloadStack().size() - 1; index >= 0; index--) {
                DownloadObject mDownloadObject = getDownloadStack().get(index);
                if (mDownloadObject != null && mDownloadObject.getSource() == source) {
                    // Source 128 entries are removed only for the matching account.
                    if (source == 128) {
                        if (accountName != null && accountName.equals(mDownloadObject.getAccountName())) {
                            getDownloadStack().remove(index);
                        }
                    } else {
                        getDownloadStack().remove(index);
                    }
                }
            }
        }
    }
}
