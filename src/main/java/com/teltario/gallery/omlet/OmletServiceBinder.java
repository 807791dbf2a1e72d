/*
 * Binds to a remote IOsmService through one static, process-wide connection and runs a single
 * request handler on a shared background looper. getInstance(Context) starts a bind when none is
 * pending. It then blocks on LOCK until onServiceConnected notifies it or a delayed wake message
 * fires after 3000 ms. On connect, the connection records the installed package's version code and
 * asks the service to sync each feed id read from OmletAPI.FEED_URI. OmletRequestHandler, reached
 * directly or through a Messenger, saves downloads into the public Downloads directory and
 * coalesces delayed refreshes of album objects held by the DataManager.
 */
package com.teltario.gallery.omlet;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.teltario.gallery.R;
import com.teltario.gallery.common.AsyncTaskUtil;
import com.teltario.gallery.data.DataManager;
import com.teltario.gallery.data.MediaObject;
import com.teltario.gallery.data.Path;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import mobisocial.osm.IOsmService;

public class OmletServiceBinder {
    /**
     * Monitor shared by getInstance's waiters, onServiceConnected and the wake handler; waiters
     * call LOCK.wait() and the other two call notifyAll().
     */
    private static final Object LOCK = new Object();
    /**
     * Volatile so a thread woken from LOCK.wait() reads the binder stored by onServiceConnected on
     * another thread.
     */
    private static volatile IOsmService sIOsmService = null;
    /**
     * Created lazily on the first blocking wait and bound to sHandlerThread's looper, so wake
     * messages are delivered there.
     */
    private static volatile Handler sWakeHandler = null;
    
    /**
     * Assigned from PackageInfo.versionCode in onServiceConnected; it keeps its previous value
     * when no context is held or the package lookup fails.
     */
    public static int sOmletVersionCode=-1;//default to be -1
    
    /**
     * Returns the binder, possibly still null after about three seconds. Must not be called on
     * sHandlerThread: that looper delivers the wake message, so the wait would never be released.
     */
    public static IOsmService getInstance(Context context){
        if (sIOsmService==null) {
            if (!sIsBinding) {
                bindOsmService(context);
            }
            
            // Block and wait if needed
            synchronized (LOCK) {
                // Re-checked under LOCK so a connection that arrived after the first check skips
                // the wait.
                if (sIOsmService==null) {
                    if (sWakeHandler == null) {
                        sWakeHandler = new Handler(sHandlerThread.getLooper()) {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                case 1: // wake and release
                                    synchronized (LOCK) {
                                        LOCK.notifyAll();
                                    }
                                    break;
                                }
                            }
                        };
                    }
                    // Each waiting call queues its own wake message; whichever fires first wakes
                    // every waiter through notifyAll.
                    sWakeHandler.sendEmptyMessageDelayed(1, 3000); // wake up and release.
                    try {
                        // The wait is not repeated, so the caller gets whatever sIOsmService holds
                        // when woken, possibly null.
                        LOCK.wait();
                    } catch (InterruptedException e) {
                        // noop; already null checks
                    }
                }
            }
        }
        
        return sIOsmService;
    }
    
    /**
     * Non-blocking: returns the current binder or null and never starts a bind.
     */
    public static IOsmService getInstance(){
        return sIOsmService;
    }
    
    /**
     * True from the bind request until connect, disconnect or unbind; keeps getInstance from
     * issuing a second bind while one is pending.
     */
    private static volatile boolean sIsBinding = false;
    /**
     * Returns true at once when already connected. Otherwise it binds by action with an explicit
     * package, reusing an existing connection object along with the context it was created with. A
     * false result from bindService resets the flag and connection, so the next call retries with
     * a fresh one.
     */
    public static boolean bindOsmService(Context context){
        if (sIOsmService==null) {
            sIsBinding = true;
            if (sOsmServiceConnection==null) {
                sOsmServiceConnection = new OsmServiceConnection(context);
            }
            Intent intent = new Intent("mobisocial.intent.action.BIND_SERVICE");
            intent.setPackage("mobisocial.omlet");
            boolean bound = context.bindService(intent, sOsmServiceConnection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                sIsBinding = false;
                sOsmServiceConnection = null;
            }
            return bound;
        } else return true;
    }
    
    public static void unbindOsmService(Context context){
        // Unbinds only if a connection exists and the context equals the one that created it.
        // Otherwise nothing changes.
        if (sOsmServiceConnection!=null && sOsmServiceConnection.context!=null && sOsmServiceConnection.context.equals(context)) {
            // The binder is cleared here as well, because Android calls onServiceDisconnected only
            // when the service dies, not on a client unbind.
            context.unbindService(sOsmServiceConnection);
            sIsBinding = false;
            sOsmServiceConnection.context = null;
            sOsmServiceConnection = null;
            sIOsmService = null;
        }
    }
    
    /**
     * Holds the Context that created it; unbindOsmService compares against and nulls it, and
     * onServiceConnected uses it for the package lookup and the feed query.
     */
    private static final class OsmServiceConnection implements ServiceConnection{
        private Context context;
        
        public OsmServiceConnection(Context context){
            this.context = context;
        }
        
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            // asInterface wraps the remote binder as an IOsmService proxy.
            sIOsmService = IOsmService.Stub.asInterface(boundService);
            
            // Notifying after the assignment lets woken waiters read the new binder.
            synchronized (LOCK) {
                LOCK.notifyAll();
            }
            sIsBinding = false;
            
            // remember the installed Omlet version
            PackageManager packageManager = null;
            try {
                if (context!=null) packageManager = context.getPackageManager();
                if (packageManager!=null) {
                    // Flags 0 suffice to read versionCode; NameNotFoundException leaves
                    // sOmletVersionCode unchanged.
                    PackageInfo packageInfo = packageManager.getPackageInfo("mobisocial.omlet", 0);
                    sOmletVersionCode = packageInfo.versionCode;
                }
            } catch (PackageManager.NameNotFoundException e1) {
            }
            
            if (context!=null) {
                // Feed sync runs off the calling thread via executeInParallel, with the
                // ContentResolver as its single parameter.
                AsyncTaskUtil.executeInParallel(new AsyncTask<ContentResolver, Void, Void>(){
                    @Override
                    protected Void doInBackground(ContentResolver... params) {
                        ContentResolver cr = params[0];
                        Cursor c = cr.query(OmletAPI.FEED_URI, new String[] {
                                "Id"
                        }, null, null, null);
                        
                        try {
                            if (c != null && c.moveToFirst()) {
                                // Read once into a local so every call in the loop uses the same
                                // proxy even if onServiceDisconnected clears the field; when null,
                                // no feed is requested.
                                IOsmService ios = sIOsmService;
                                if (ios != null) {
                                    do {
                                        long feedId = c.getLong(0);
                                        // Builds a per-feed URI from the row's Id column, e.g. Id
                                        // 42 gives .../feeds/42, and passes a limit of 0.
                                        ios.requestSyncLimit(Uri.parse("content://mobisocial.osm/feeds/"+feedId), 0);
                                        
                                    } while (c.moveToNext());
                                }
                            }
                        } catch (RemoteException e) {
                            // not connected anyway.
                            return null;
                        } finally {
                            // Closes the cursor on both the normal path and the RemoteException
                            // return.
                            if (c != null) {
                                c.close();
                            }
                        }
                        
                        return null;
                    }
                }, context.getContentResolver());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing sIsBinding lets the next getInstance call bind again.
            sIsBinding = false;
            sIOsmService = null;
        }
    }
    
    /**
     * Single shared connection; null when no bind is active or after bindService returned false.
     */
    private static OsmServiceConnection sOsmServiceConnection;

    /**
     * Processes requests one at a time on sHandlerThread. Codes 1 to 102 are fixed. A per-album
     * refresh code is a prefix plus the album's numeric suffix, so chat album 7 uses 100000007 and
     * contact album 7 uses 200000007. Once stopOsmHandler nulls context, every message is ignored.
     */
    public static final class OmletRequestHandler extends Handler {
        public static final int MSG_INIT_THUMBNAIL_HOLDER = 1;
        public static final int MSG_NEW_MSG = 2;
        public static final int MSG_NEW_CONTENT = 3;

        public static final int MSG_REFRESH_ALL_ALBUM = 100;
        public static final int MSG_REFRESH_ALL_CHAT = 101;
        public static final int MSG_REFRESH_ALL_CONTACT = 102;

        /**
         * Chat codes stay below the contact prefix only while the key is below 100000000.
         */
        public static final int MSG_REFRESH_CHAT_PREFIX = 100000000;
        public static final int MSG_REFRESH_CONTACT_PREFIX = 200000000;

        public Context context;
        public DataManager dataManager;

        public OmletRequestHandler(Looper looper, Context context, DataManager dataManager) {
            super(looper);

            this.context = context;
            this.dataManager = dataManager;
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            if (context==null) return;
            switch (msg.what) {
            case MSG_INIT_THUMBNAIL_HOLDER:
                // Skipped while another MSG_INIT_THUMBNAIL_HOLDER is queued, so only the last of a
                // burst calls init.
                if (!hasMessages(MSG_INIT_THUMBNAIL_HOLDER)) {
                    OmletIdentitiesThumbnailHolder holder = OmletIdentitiesThumbnailHolder.getInstance();
                    if (holder != null) {
                        holder.init(context);
                    }
                }
                break;
            case MSG_NEW_CONTENT:
                break;
            // The bundle either describes a download (KEY_DOWNLOAD_URI plus
            // KEY_DOWNLOAD_FILENAME), handled on its own, or an item update with an optional item
            // path, parent paths and flags choosing which collections refresh.
            case MSG_NEW_MSG: {
                Bundle bundle = msg.getData();
                Path itemPath = null;
                Path[] parentPaths = null;
                if (bundle!=null) {
                    //if has content(file) need to download
                    Uri downloadUri = (Uri) bundle.getParcelable(OmletServiceBinder.OmletRequestHandler.KEY_DOWNLOAD_URI);
                    if (downloadUri!=null) {
                        String fileName = bundle.getString(OmletServiceBinder.OmletRequestHandler.KEY_DOWNLOAD_FILENAME);
                        if (fileName!=null) {
                            InputStream in = null;
                            FileOutputStream out = null;
                            try {
                                ContentResolver resolver = context.getContentResolver();
                                in = resolver.openInputStream(downloadUri);
                                if (in==null) {
                                    // A null stream is reported as a failed download and no file
                                    // is created.
                                    Toast.makeText(context, context.getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                                } else {
                                    File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                    File downloadFile = new File(downloadDir, fileName);
                                    // Rejects names whose canonical path leaves the Downloads
                                    // directory, such as ones with .. segments; the IOException
                                    // reaches the catch and shows download_failed.
                                    checkInsideDirectory(downloadDir, downloadFile);
                                    // Numbering starts at 2: photo.jpg becomes photo(2).jpg, then
                                    // photo(3).jpg, until a free name is found. The number goes
                                    // before the last dot, or at the end when there is no dot.
                                    int exist_count = 1;
                                    if (downloadFile.exists()) {
                                        do {
                                            exist_count++;
                                            int extCount = fileName.lastIndexOf(".");
                                            String checkfileName;
                                            if (extCount>=0) {
                                                checkfileName = fileName.substring(0, extCount)+"("+exist_count+")"+fileName.substring(extCount);
                                            } else {
                                                checkfileName = fileName+"("+exist_count+")";
                                            }
                                    
                                            downloadFile = new File(downloadDir, checkfileName);
                                            checkInsideDirectory(downloadDir, downloadFile);
                                        } while (downloadFile.exists());
                                    } else {
                                        // Only the unsuffixed name is created ahead of time; a
                                        // numbered name is created by FileOutputStream.
                                        downloadFile.createNewFile();
                                    }
                                    
                                    out = new FileOutputStream(downloadFile);
                                    byte[] buffer = new byte[1024];
                                    int len;
                                    // Copies in 1024-byte chunks until read reports no more bytes.
                                    while ((len = in.read(buffer)) > 0) {
                                        out.write(buffer, 0, len);
                                    }
                                    
                                    // The scanner client is created on the first download and
                                    // reused; scanning registers the new file with the media
                                    // store.
                                    if (myMediaScannerConnectionClient==null) myMediaScannerConnectionClient = new MyMediaScannerConnectionClient();
                                    myMediaScannerConnectionClient.scanFile(downloadFile.getAbsolutePath());
                                    
                                    Toast.makeText(context, context.getResources().getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(context, context.getResources().getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                            } finally {
                                try {
                                    if (in!=null) in.close();
                                    if (out!=null) out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // a download request is handled completely here
                            break;
                        }
                    }
                    
                    // Reached when no download URI was given, or a URI arrived without a file
                    // name.
                    String strItemPath = bundle.getString(OmletServiceBinder.OmletRequestHandler.KEY_ITEM_PATH);
                    if (strItemPath!=null) {
                        itemPath = Path.fromString(strItemPath);
                    }
                    
                    String[] strPaths = bundle.getStringArray(OmletServiceBinder.OmletRequestHandler.KEY_PARENTS_PATH);
                    if (strPaths!=null) {
                        parentPaths = new Path[strPaths.length];
                        for (int i=0;i<strPaths.length;i++) {
                            parentPaths[i]=Path.fromString(strPaths[i]);
                        }
                    }

                    // update the item itself, then its parent albums
                    if (itemPath!=null) {
                        // peekMediaObject touches only objects already loaded; the cast requires
                        // the item path to name an OmletItem.
                        OmletItem item = (OmletItem)dataManager.peekMediaObject(itemPath);
                        if (item!=null) {
                            item.updateVersion();
                        }
                    }
                    
                    if (parentPaths!=null) {
                        for (Path parentPath : parentPaths) {
                            String path = parentPath.getPrefixPath().toString();
                            // Precondition: each parent path's suffix is a decimal int, or
                            // Integer.parseInt throws out of handleMessage.
                            int key = Integer.parseInt(parentPath.getSuffix());

                            int what = 0;
                            // The literal is tested for starting with the parent's prefix path,
                            // e.g. prefix /omlet/chat with suffix 5 gives 100000005; a prefix
                            // matching neither leaves what at 0, which the default case still
                            // handles through its Path.
                            if ("/omlet/chat".startsWith(path)) {
                                what = MSG_REFRESH_CHAT_PREFIX + key;
                            } else if ("/omlet/contact".startsWith(path)) {
                                what = MSG_REFRESH_CONTACT_PREFIX + key;
                            }
                            Message newMsg = Message.obtain(this, what);
                            newMsg.obj = parentPath;
                            // Delayed 800 ms so repeated notices for one album collapse: the
                            // default case skips a message while another with the same code is
                            // still queued.
                            sendMessageDelayed(newMsg, 800);
                        }
                    }
                    
                    // Flags are checked in order: KEY_IS_CONTENT suppresses collection refreshes,
                    // a cover refreshes only chats, a contact thumbnail only contacts, and no flag
                    // refreshes all three.
                    if (bundle.getBoolean(OmletServiceBinder.OmletRequestHandler.KEY_IS_CONTENT, false)) {
                        //if it is KEY_IS_CONTENT
                        //do nothing
                    } else
                    //if new msg need to update all_album/chat/contact related timestamp
                    if (bundle.getBoolean(OmletServiceBinder.OmletRequestHandler.KEY_IS_ITEM_COVER, false)){
                        sendEmptyMessageDelayed(MSG_REFRESH_ALL_CHAT, 800);
                    } else if (bundle.getBoolean(OmletServiceBinder.OmletRequestHandler.KEY_IS_CONTACT_THUMBNAIL, false)) {
                        sendEmptyMessageDelayed(MSG_REFRESH_ALL_CONTACT, 800);
                    } else {
                        // should refresh all because all, chat, or contact need to update
                        // timestamp and version.
                        sendEmptyMessageDelayed(MSG_REFRESH_ALL_ALBUM, 800);
                        sendEmptyMessageDelayed(MSG_REFRESH_ALL_CHAT, 800);
                        sendEmptyMessageDelayed(MSG_REFRESH_ALL_CONTACT, 800);
                    }
                }
            }
                break;
            case MSG_REFRESH_ALL_CHAT:
                // Runs only for the last queued MSG_REFRESH_ALL_CHAT, so a burst of new messages
                // within 800 ms produces one fakeChange.
                if (!hasMessages(MSG_REFRESH_ALL_CHAT)) {
                    OmletAlbumSet chatAlbumSet = (OmletAlbumSet) dataManager
                            .peekMediaObject(Path.fromString("/omlet/chat"));
                    if (chatAlbumSet != null) {
                        chatAlbumSet.fakeChange();
                    }
                }
                break;
            case MSG_REFRESH_ALL_CONTACT:
                // Same coalescing as the chat refresh, applied to /omlet/contact.
                if (!hasMessages(MSG_REFRESH_ALL_CONTACT)) {
                    OmletAlbumSet contactAlbumSet = (OmletAlbumSet) dataManager
                            .peekMediaObject(Path.fromString("/omlet/contact"));
                    if (contactAlbumSet != null) {
                        contactAlbumSet.fakeChange();
                    }
                }
                break;

            case MSG_REFRESH_ALL_ALBUM:
                // Same coalescing, applied to the /omlet/all album.
                if (!hasMessages(MSG_REFRESH_ALL_ALBUM)) {
                    OmletAllAlbum allAlbum = (OmletAllAlbum) dataManager
                            .peekMediaObject(Path.fromString("/omlet/all"));
                    if (allAlbum != null) {
                        allAlbum.fakeChange();
                    }
                }
                break;
            default: {
                // msg.what is a chat/contact prefix plus the album id
                if (hasMessages(msg.what)) {
                    return;
                }

                if (msg.obj != null && msg.obj instanceof Path) {
                    Path path = (Path) msg.obj;
                    MediaObject obj = dataManager.peekMediaObject(path);
                    if (obj != null && obj instanceof OmletAlbum) {
                        OmletAlbum album = (OmletAlbum) obj;
                        album.updateVersion();
                        album.fakeChange();
                    }
                }
            }
                break;
            }
        }
        
        public static final String KEY_IS_CONTENT = "KEY_IS_CONTENT";
        public static final String KEY_IS_ITEM_COVER = "KEY_IS_ITEM_COVER";
        public static final String KEY_IS_CONTACT_THUMBNAIL = "KEY_IS_CONTACT_THUMBNAIL";
        public static final String KEY_ITEM_PATH = "KEY_ITEM_PATH";
        public static final String KEY_PARENTS_PATH = "KEY_PARENTS_PATH";
        
        public static final String KEY_DOWNLOAD_URI = "KEY_DOWNLOAD_URI";
        public static final String KEY_DOWNLOAD_FILENAME = "KEY_DOWNLOAD_FILENAME";
        
        /**
         * Appending the separator keeps a sibling directory whose name merely begins with the same
         * text from passing; canonical paths resolve . and .. segments.
         */
        private static void checkInsideDirectory(File dir, File file) throws IOException {
            String base = dir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(base)) {
                throw new IOException("File name outside download directory");
            }
        }
        
        /**
         * Queues paths and connects lazily; paths added while disconnected are scanned once
         * onMediaScannerConnected drains the queue.
         */
        private final class MyMediaScannerConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
            private final MediaScannerConnection msc;
            /**
             * Guarded by this client's monitor, since scanFile is called on the handler thread
             * while scanner callbacks can arrive on another thread.
             */
            ArrayList<String> taskqueue = new ArrayList<String>();

            public MyMediaScannerConnectionClient() {
                msc = new MediaScannerConnection(context, this);
            }

            void scanFile(String path) {
                synchronized (this) {
                    taskqueue.add(path);
                    if (!msc.isConnected()) {
                        msc.connect();
                    }
                }
            }

            @Override
            public void onMediaScannerConnected() {
                synchronized (this) {
                    while (taskqueue.size() > 0) {
                        msc.scanFile(taskqueue.remove(0), null);
                    }
                }
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                synchronized (this) {
                    // Disconnects only when a completion finds the queue empty; paths queued
                    // meanwhile are submitted on the same connection.
                    if (taskqueue.size() == 0) {
                        msc.disconnect();
                    } else {
                        while (taskqueue.size() > 0) {
                            msc.scanFile(taskqueue.remove(0), null);
                        }
                    }
                }
            }
        }
        /**
         * Created on the first download and nulled by stopOsmHandler.
         */
        public MyMediaScannerConnectionClient myMediaScannerConnectionClient;
    }
    
    /**
     * Shared looper for both the wake handler and OmletRequestHandler; started in the static
     * initializer so getLooper returns a running looper.
     */
    private static HandlerThread sHandlerThread = new HandlerThread("OmletServiceBinder HandlerThread");
    static {
        sHandlerThread.start();
    }
    
    private static OmletRequestHandler sHandler;
    private static Messenger sMessenger;
    /**
     * Creates the handler on first call; later calls ignore their arguments and return the
     * existing one.
     */
    public static synchronized OmletRequestHandler getHandler(Context context, DataManager dataManager){
        if (sHandler==null) {
            startOsmHandler(context, dataManager);
        }
        return sHandler;
    }
    
    /**
     * Returns null before startOsmHandler or after stopOsmHandler.
     */
    public static synchronized OmletRequestHandler getHandler(){
        return sHandler;
    }
    
    /**
     * Wraps the handler in a Messenger so clients can post requests to it; created once and cached
     * until stopOsmHandler.
     */
    public static synchronized Messenger getMessenger(Context context, DataManager dataManager){
        if (sMessenger==null) {
            if (sHandler==null) {
                sHandler = getHandler(context, dataManager);
            }
            if (sHandler!=null) {
                sMessenger = new Messenger(sHandler);
            } 
        }
        return sMessenger;
    }
    
    /**
     * Never creates a handler; returns null when none exists yet.
     */
    public static synchronized Messenger getMessenger(Context context){
        if (sMessenger==null&&sHandler!=null) {
            sMessenger = new Messenger(sHandler);
        }
        return sMessenger;
    }
    
    /**
     * Keeps an existing handler even when a different context or manager is passed.
     */
    public static synchronized void startOsmHandler(Context context, DataManager dataManager) {
        if (sHandler==null) sHandler = new OmletRequestHandler(
                sHandlerThread.getLooper(), context, dataManager);
    }

    /**
     * getHandler creates a handler for this context when none exists, which the match below then
     * tears down. Queued per-album codes are a prefix plus a key, so the context check in
     * handleMessage, not these removals, stops them.
     */
    public static synchronized void stopOsmHandler(Context context, DataManager dataManager) {
        sHandler = getHandler(context, dataManager);
        if (sHandler!=null&&sHandler.context!=null&&sHandler.context.equals(context)) {
            // Locks the handler itself, matching the synchronized handleMessage, so no message is
            // being handled while fields are cleared.
            synchronized (sHandler) {
                sHandler.removeMessages(OmletRequestHandler.MSG_INIT_THUMBNAIL_HOLDER);
                sHandler.removeMessages(OmletRequestHandler.MSG_NEW_MSG);
                sHandler.removeMessages(OmletRequestHandler.MSG_NEW_CONTENT);
                sHandler.removeMessages(OmletRequestHandler.MSG_REFRESH_ALL_ALBUM);
                sHandler.removeMessages(OmletRequestHandler.MSG_REFRESH_ALL_CHAT);
                sHandler.removeMessages(OmletRequestHandler.MSG_REFRESH_ALL_CONTACT);
                sHandler.removeMessages(OmletRequestHandler.MSG_REFRESH_CHAT_PREFIX);
                sHandler.removeMessages(OmletRequestHandler.MSG_REFRESH_CONTACT_PREFIX);
                
                sHandler.dataManager = null;
                sHandler.context = null;
                sHandler.myMediaScannerConnectionClient = null;
                sHandler = null;
                sMessenger = null;
            }
        }
    }
}
