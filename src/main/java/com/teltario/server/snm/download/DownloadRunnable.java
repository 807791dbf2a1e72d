/*
 * Downloads the images attached to one social-network model object into the app's external cache,
 * records each local path on the model and, when allowed, persists it through TransitDataManager.
 * run() hands the wrapped object to checkModelToDownload, which picks one or more download
 * routines by runtime type (user, album, media, stream item, comment). Each routine downloads only
 * when TransitDataManager reports the item dirty or the cached file is missing, using
 * urlDownloaderAndSave for the HTTP fetch, retries and file locking. Outcomes are reported to the
 * registered ObjectDownloadHandler list as Messages carrying an ObjectDownloadRequest. Instances
 * sort by priority and compare equal by the id of the wrapped model, and each owns an HTTP client
 * whose connection manager is shut down when run ends.
 */
package com.teltario.server.snm.download;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;

import com.teltario.server.snm.assistants.transitdata.TransitDataException;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.streamitem.FacebookStreamItem;
import com.teltario.socialnetwork.model.streamitem.RenrenStreamItem;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.DetailFacebookUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.utils.security.ByteArrayEncryptor;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;

/**
 * Ordering is by mPriority with the larger value first, and equality is by the wrapped model's id,
 * not by priority, so two runnables can compare as 0 yet be unequal.
 */
public class DownloadRunnable implements Comparable<DownloadRunnable>, Runnable
{
    private static final String[] TIMES = { "1st", "2nd", "3rd" };
    private final String[] LEGAL_IMAGE_EXTENSION = {"png", "jpg"};

    private Context mContext;
    private DownloadObject mObject;
    /**
     * May be null when the three-argument constructor is used; both notifyListener overloads check
     * for null and empty before iterating.
     */
    private List<ObjectDownloadHandler> mDownloadHandler;
    /**
     * Created once per instance in the constructor and used for every GET in this runnable; run()
     * shuts its connection manager down after all downloads finish.
     */
    private DefaultHttpClient mHttpClient;
    private boolean isDownloadSuccess;
    private boolean goCheckDownloadingObject = false;
    private int removedSource = 0;
    private String removedAccount = "ACCOUNT_SINGLE";
    /**
     * Starts true. When false, a downloaded path is still set on the model but nothing is
     * persisted and no success or failure is reported for that download, because each
     * notifyListener call on the save branch sits inside this check.
     */
    private boolean canSaveToDatabase = true;

    /**
     * Read only through getPriority, which compareTo uses to order runnables.
     */
    private int mPriority = 0;
    private int mMarker = 0;

    /**
     * Builds a fresh HTTP client for this runnable; the null check always passes here because the
     * field has just been default-initialised.
     */
    public DownloadRunnable(Context context, DownloadObject object, List<ObjectDownloadHandler> downloadHandler, int priority)
    {
        isDownloadSuccess = false;
        mContext = context;
        mObject = object;
        mDownloadHandler = downloadHandler;
        mPriority = priority;
        if (mHttpClient == null)
        {
            mHttpClient = new DefaultHttpClient();
            // Adds Accept-Encoding: gzip to every outgoing request unless the request already
            // carries an Accept-Encoding header, so a caller-set value is kept.
            mHttpClient.addRequestInterceptor(new HttpRequestInterceptor() {
                public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
                    if (!request.containsHeader("Accept-Encoding"))
                        request.addHeader("Accept-Encoding", "gzip");
                }
            });
            // Both the connect timeout and the socket read timeout are 3000 ms; a
            // SocketTimeoutException raised by either is caught in urlDownloaderAndSave and leads
            // to another attempt.
            HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(), 3000);
            HttpConnectionParams.setSoTimeout(mHttpClient.getParams(), 3000);
        }
    }

    /**
     * Variant with no handler list, so downloads still happen and are persisted but no listener is
     * ever notified.
     */
    public DownloadRunnable(Context context, DownloadObject object, int priority)
    {
        this(context, object, null, priority);
    }

    /**
     * Accepts any non-empty URL; the file extension is not inspected, and callers perform their
     * own null check first.
     */
    private boolean checkImageUrlExtension(String url)
    {
        return !TextUtils.isEmpty(url);
    }

    /**
     * Uses independent if statements rather than else-if, so an object that is an instance of
     * several model types runs every matching routine in this order. The result is false on every
     * path, and run() ignores it.
     */
    private boolean checkModelToDownload()
    {
        if (mObject == null || mObject.getSocialNetworkObject() == null)
        {
            return false;
        }

        if (mObject.getSocialNetworkObject() instanceof SocialNetworkUser)
        {
            downloadSocialNetworkUser();
        }

        if (mObject.getSocialNetworkObject() instanceof SocialNetworkAlbum)
        {
            downloadSocialNetworkAlbum();
        }

        if (mObject.getSocialNetworkObject() instanceof SocialNetworkMedia)
        {
            downloadSocialNetworkMedia();
        }

        if (mObject.getSocialNetworkObject() instanceof SocialNetworkStreamItem)
        {
            downloadSocialNetworkStreamItem();
        }

        if (mObject.getSocialNetworkObject() instanceof SocialNetworkComment)
        {
            downloadSocialNetworkComment();
        }

        return false;

    }

    /**
     * Handles the avatar for any user, then the cover and recent photo only for
     * DetailFacebookUser. Each image follows the same pattern: resolve the URL through
     * TransitDataManager, name the file by the SHA-1 of the URL, download when dirty or missing,
     * set the path, persist it, then notify with codes 17, 18 and 19 respectively. Each image is
     * independent, so a failed avatar does not stop the cover or recent photo.
     */
    private void downloadSocialNetworkUser()
    {
        final SocialNetworkUser user = (SocialNetworkUser) mObject.getSocialNetworkObject();
        String avatorUrl;
        String coverUrl;
        String recentPhotoUrl;
        // Without a context the avatar URL stays null and the whole avatar step is skipped.
        if (mContext != null)
        {
            avatorUrl = TransitDataManager.getUserAvatorUrl(this.mContext, user);
        }
        else
        {
            avatorUrl = null;
        }

        if (avatorUrl != null && checkImageUrlExtension(avatorUrl))
        {
            String fileName = getFileNameAsSHA1(avatorUrl);
            // The dirty check comes first, so a dirty avatar is downloaded again even when the
            // file already exists, overwriting it under the same name. A clean avatar is fetched
            // only if its cached file is absent.
            if (TransitDataManager.checkDirtyUserAvator(this.mContext, user) || checkIsFileNotExist(fileName, "/.thumbnails/user/avator"))
            {
                String savePath = urlDownloaderAndSave(avatorUrl, fileName, "/.thumbnails/user/avator");
                // A null path means every attempt in urlDownloaderAndSave failed or it aborted, so
                // only the failure overload is called and the model keeps its previous path.
                if (savePath != null)
                {
                    user.setAvatorPath(savePath);
                    if (this.canSaveToDatabase)
                    {
                        try
                        {
                            // Persistence happens before the success notification, so listeners
                            // only hear of a success once the path has been stored; a
                            // TransitDataException turns the same download into a failure report.
                            TransitDataManager.transitUserAvator(mContext, user);
                            notifyListener(true, 17, avatorUrl, savePath);
                        }
                        catch (TransitDataException e)
                        {
                            e.printStackTrace();
                            notifyListener(false, 17, avatorUrl);
                        }
                    }
                }
                else
                {
                    notifyListener(false, 17, avatorUrl);
                }
            }
        }

        // The inner context checks below repeat this outer condition, so both blocks always run
        // once this one is entered.
        if (user instanceof DetailFacebookUser && this.mContext != null)
        {
            DetailFacebookUser facebookUser = (DetailFacebookUser) user;
            if (this.mContext != null)
            {
                coverUrl = TransitDataManager.getUserCoverUrl(this.mContext, user);
                if (coverUrl != null && checkImageUrlExtension(coverUrl))
                {
                    String fileName = getFileNameAsSHA1(coverUrl);
                    if (TransitDataManager.checkDirtyUserCover(this.mContext, user) || checkIsFileNotExist(fileName, "/.thumbnails/user/cover"))
                    {
                        String savePath = urlDownloaderAndSave(coverUrl, fileName, "/.thumbnails/user/cover");
                        if (savePath != null)
                        {
                            // Unlike the avatar step, the cover step writes the URL as well as the
                            // path back onto the model before persisting.
                            facebookUser.setCoverUrl(coverUrl);
                            facebookUser.setCoverPath(savePath);
                            if (this.canSaveToDatabase)
                            {
                                try
                                {
                                    TransitDataManager.transitUserCover(this.mContext, user);
                                    notifyListener(true, 18, coverUrl, savePath);
                                }
                                catch (TransitDataException e)
                                {
                                    e.printStackTrace();
                                    notifyListener(false, 18, coverUrl);
                                }
                            }
                        }
                        else
                        {
                            notifyListener(false, 18, coverUrl);
                        }
                    }
                }
            }

            if (this.mContext != null)
            {
                // Same sequence as the cover, reported with code 19 and stored under the
                // recentphoto subdirectory.
                recentPhotoUrl = TransitDataManager.getUserRecentPhotoUrl(this.mContext, user);
                if (recentPhotoUrl != null && checkImageUrlExtension(recentPhotoUrl))
                {
                    String fileName = getFileNameAsSHA1(recentPhotoUrl);
                    if (TransitDataManager.checkDirtyUserRecentPhoto(mContext, user) || checkIsFileNotExist(fileName, "/.thumbnails/user/recentphoto"))
                    {
                        String savePath = urlDownloaderAndSave(recentPhotoUrl, fileName, "/.thumbnails/user/recentphoto");
                        if (savePath != null)
                        {
                            facebookUser.setRecentPhotoUrl(recentPhotoUrl);
                            facebookUser.setRecentPhotoPath(savePath);
                            if (this.canSaveToDatabase)
                            {
                                try
                                {
                                    TransitDataManager.transitUserRecentPhoto(mContext, user);
                                    notifyListener(true, 19, recentPhotoUrl, savePath);
                                }
                                catch (TransitDataException e)
                                {
                                    e.printStackTrace();
                                    notifyListener(false, 19, recentPhotoUrl);
                                }
                            }
                        }
                        else
                        {
                            notifyListener(false, 19, recentPhotoUrl);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches only the album cover's thumbnail into /.thumbnails/album and reports it with code
     * 33; an album with no cover is skipped entirely.
     */
    private void downloadSocialNetworkAlbum()
    {
        SocialNetworkAlbum album = (SocialNetworkAlbum) mObject.getSocialNetworkObject();
        String thumbnailUrl;
        if (album != null && album.getCover() != null)
        {
            thumbnailUrl = album.getCover().getThumbnailUrl();
            if (thumbnailUrl != null && checkImageUrlExtension(thumbnailUrl) && this.mContext != null)
            {
                String fileName = getFileNameAsSHA1(thumbnailUrl);
                if (TransitDataManager.checkDirtyAlbum(this.mContext, album) || checkIsFileNotExist(fileName, "/.thumbnails/album"))
                {
                    String savePath = urlDownloaderAndSave(thumbnailUrl, fileName, "/.thumbnails/album");
                    if (savePath != null)
                    {
                        album.getCover().setThumbnailPath(savePath);
                        if (this.canSaveToDatabase)
                        {
                            try
                            {
                                TransitDataManager.transitAlbum(this.mContext, album);
                                notifyListener(true, 33, thumbnailUrl, savePath);
                            }
                            catch (TransitDataException e)
                            {
                                e.printStackTrace();
                                notifyListener(false, 33, thumbnailUrl);
                            }
                        }
                    }
                    else
                    {
                        notifyListener(false, 33, thumbnailUrl);
                    }
                }
            }
        }
    }

    /**
     * The subdirectory depends on the media type: video and photo each get their own folder. The
     * download mask from the DownloadObject selects which thumbnails are fetched.
     */
    private void downloadSocialNetworkMedia()
    {
        SocialNetworkMedia media = (SocialNetworkMedia) mObject.getSocialNetworkObject();
        int downloadMask = mObject.getDownloadMask();
        String subDir = null;

        if (media.getType() == SocialNetworkMedia.MediaType.VIDEO)
        {
            subDir = "/.thumbnails/media/video";
        }
        else if (media.getType() == SocialNetworkMedia.MediaType.PHOTO)
        {
            subDir = "/.thumbnails/media/photo";
        }

        // Bit 4 requests the normal thumbnail (code 33) and bit 2 the tiny one (code 34). For
        // example, a mask of 6 fetches both, the normal thumbnail first; a mask of 1 fetches
        // neither.
        if ((downloadMask & 4) == 4)
        {
            downloadMediaData(media, 4, media.getThumbnailUrl(), subDir, 33);
        }

        if ((downloadMask & 2) == 2)
        {
            downloadMediaData(media, 2, media.getTinyThumbnailUrl(), subDir, 34);
        }

    }

    /**
     * target says which path setter receives the result: 2 sets the tiny thumbnail path and 4 the
     * normal one. It is also passed to checkDirtyMedia, so each size is judged dirty separately.
     * Only 2 and 4 are passed from downloadSocialNetworkMedia.
     */
    private void downloadMediaData(SocialNetworkMedia media, int target, String url, String subDir, int callbackCode)
    {
        if (url != null && checkImageUrlExtension(url))
        {
            if (this.mContext != null)
            {
                String fileName = getFileNameAsSHA1(url);
                if (TransitDataManager.checkDirtyMedia(this.mContext, media, target) || checkIsFileNotExist(fileName, subDir))
                {
                    String savePath = urlDownloaderAndSave(url, fileName, subDir);
                    if (savePath != null)
                    {
                        if (target == 2)
                        {
                            media.setTinyThumbnailPath(savePath);
                        }
                        else if (target == 4)
                        {
                            media.setThumbnailPath(savePath);
                        }
                        // The whole media object is persisted after either path changes, and
                        // listeners get the callbackCode chosen by the caller.
                        if (this.canSaveToDatabase)
                        {
                            try
                            {
                                TransitDataManager.transitMedia(this.mContext, media);
                                notifyListener(true, callbackCode, url, savePath);
                            }
                            catch (TransitDataException e)
                            {
                                e.printStackTrace();
                                notifyListener(false, callbackCode, url);
                            }
                        }
                    }
                    else
                    {
                        notifyListener(false, callbackCode, url);
                    }
                }
            }
        }
    }

    /**
     * Works through up to four images in a fixed order: the content image (code 49), the author's
     * avatar (code 50), then for FacebookStreamItem or RenrenStreamItem the content album cover
     * and each content photo (both code 52), and finally the author's recent photo when the item
     * is a FacebookStreamItem whose author is a DetailFacebookUser (code 19).
     */
    private void downloadSocialNetworkStreamItem()
    {
        SocialNetworkStreamItem streamItem = (SocialNetworkStreamItem)mObject.getSocialNetworkObject();
        SocialNetworkUser author = streamItem.getAuthor();

        String contentImageUrl;
        String avatorUrl;
        String recentPhotoUrl;
        String thumbnailUrl;
        String fileName;

        SocialNetworkAlbum contentAlbum;
        List<SocialNetworkPhoto> contentPhotos;

        contentImageUrl = streamItem.getContentImageUrl();
        // The content image is cached under /.thumbnails/streamitem and the entire stream item is
        // persisted once its path is set.
        if (contentImageUrl != null && checkImageUrlExtension(contentImageUrl))
        {
            if (this.mContext != null)
            {
                fileName = getFileNameAsSHA1(contentImageUrl);
                if (TransitDataManager.checkDirtyStreamItemContentPhoto(this.mContext, streamItem) || this.checkIsFileNotExist(fileName, "/.thumbnails/streamitem"))
                {
                    String savePath = urlDownloaderAndSave(contentImageUrl, fileName, "/.thumbnails/streamitem");
                    if (savePath != null)
                    {
                        streamItem.setContentImagePath(savePath);
                        if (this.canSaveToDatabase)
                        {
                            try
                            {
                                TransitDataManager.transitStreamItem(this.mContext, streamItem);
                                notifyListener(true, 49, contentImageUrl, savePath);
                            }
                            catch (TransitDataException e)
                            {
                                e.printStackTrace();
                                notifyListener(false, 49, contentImageUrl);
                            }
                        }
                    }
                    else
                    {
                        notifyListener(false, 49, contentImageUrl);
                    }
                }
            }
        }

        if (author != null && this.mContext != null)
        {
            // Uses the same avatar folder and SHA-1 naming as downloadSocialNetworkUser, so an
            // avatar already cached for the same URL by a user download counts as present here.
            avatorUrl = TransitDataManager.getUserAvatorUrl(this.mContext, author);
            if (avatorUrl != null && checkImageUrlExtension(avatorUrl))
            {
                fileName = getFileNameAsSHA1(avatorUrl);
                if (TransitDataManager.checkDirtyUserAvator(this.mContext, author) || checkIsFileNotExist(fileName, "/.thumbnails/user/avator"))
                {
                    String savePath = this.urlDownloaderAndSave(avatorUrl, fileName, "/.thumbnails/user/avator");
                    if (savePath != null)
                    {
                        author.setAvatorPath(savePath);
                        if (this.canSaveToDatabase)
                        {
                            try
                            {
                                TransitDataManager.transitUserAvator(this.mContext, author);
                                notifyListener(true, 50, avatorUrl, savePath);
                            }
                            catch (TransitDataException e)
                            {
                                e.printStackTrace();
                                notifyListener(false, 50, avatorUrl);
                            }
                        }
                    }
                    else
                    {
                        notifyListener(false, 50, avatorUrl);
                    }
                }
            }
        }

        if ((streamItem instanceof FacebookStreamItem || streamItem instanceof RenrenStreamItem) && this.mContext != null)
        {
            // Both stream item subtypes expose a content album and a list of content photos
            // through their own getters, so they are collected into common locals and the
            // remaining code is shared.
            contentAlbum = null;
            contentPhotos = null;
            if (streamItem instanceof FacebookStreamItem)
            {
                FacebookStreamItem facebookStreamItem = (FacebookStreamItem)streamItem;
                contentAlbum = facebookStreamItem.getContentAlbum();
                contentPhotos = facebookStreamItem.getContentPhotos();
            }
            else if (streamItem instanceof RenrenStreamItem)
            {
                RenrenStreamItem renrenStreamItem = (RenrenStreamItem)streamItem;
                contentAlbum = renrenStreamItem.getContentAlbum();
                contentPhotos = renrenStreamItem.getContentPhotos();
            }

            if (contentAlbum != null && contentAlbum.getCover() != null)
            {
                thumbnailUrl = contentAlbum.getCover().getThumbnailUrl();
                if (thumbnailUrl != null && checkImageUrlExtension(thumbnailUrl))
                {
                    fileName = getFileNameAsSHA1(thumbnailUrl);
                    if (TransitDataManager.checkDirtyAlbum(this.mContext, contentAlbum) || this.checkIsFileNotExist(fileName, "/.thumbnails/album"))
                    {
                        String savePath = this.urlDownloaderAndSave(thumbnailUrl, fileName, "/.thumbnails/album");
                        if (savePath != null)
                        {
                            contentAlbum.getCover().setThumbnailPath(savePath);
                            if (this.canSaveToDatabase)
                            {
                                try
                                {
                                    TransitDataManager.transitAlbum(this.mContext, contentAlbum);
                                    notifyListener(true, 52, thumbnailUrl, savePath);
                                }
                                catch (TransitDataException e)
                                {
                                    e.printStackTrace();
                                    notifyListener(false, 52, thumbnailUrl);
                                }
                            }
                        }
                        else
                        {
                            notifyListener(false, 52, thumbnailUrl);
                        }
                    }
                }
            }

            if (contentPhotos != null && !contentPhotos.isEmpty())
            {
                // Holds the list's monitor for the whole loop, including every network download
                // inside it, so any other code that synchronises on the same list waits until all
                // photos are processed.
                synchronized (contentPhotos)
                {
                    Iterator iterator = contentPhotos.iterator();
                    while (iterator.hasNext())
                    {
                        SocialNetworkPhoto photo = (SocialNetworkPhoto)iterator.next();
                        // Null entries are skipped, and a failure on one photo does not stop the
                        // loop, because each photo ends in its own notification.
                        if (photo != null)
                        {
                            thumbnailUrl = photo.getThumbnailUrl();
                            if (thumbnailUrl != null && checkImageUrlExtension(thumbnailUrl))
                            {
                                fileName = getFileNameAsSHA1(thumbnailUrl);
                                // Uses the two-argument checkDirtyMedia, unlike downloadMediaData
                                // which passes a target size, and stores results in the shared
                                // media photo folder.
                                if (TransitDataManager.checkDirtyMedia(this.mContext, photo) || this.checkIsFileNotExist(fileName, "/.thumbnails/media/photo"))
                                {
                                    String savePath = this.urlDownloaderAndSave(thumbnailUrl, fileName, "/.thumbnails/media/photo");
                                    if (savePath != null)
                                    {
                                        photo.setThumbnailPath(savePath);
                                        if (this.canSaveToDatabase)
                                        {
                                            try
                                            {
                                                TransitDataManager.transitMedia(this.mContext, photo);
                                                notifyListener(true, 52, thumbnailUrl, savePath);
                                            }
                                            catch (TransitDataException e)
                                            {
                                                e.printStackTrace();
                                                notifyListener(false, 52, thumbnailUrl);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        notifyListener(false, 52, thumbnailUrl);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The inner context check repeats a condition already required here, so the block always
        // runs once this one is entered.
        if (streamItem instanceof FacebookStreamItem && this.mContext != null && author != null && author instanceof DetailFacebookUser)
        {
            if (this.mContext != null)
            {
                DetailFacebookUser facebookUser = (DetailFacebookUser)author;
                recentPhotoUrl = TransitDataManager.getUserRecentPhotoUrl(this.mContext, author);
                if (recentPhotoUrl != null && checkImageUrlExtension(recentPhotoUrl))
                {
                    fileName = this.getFileNameAsSHA1(recentPhotoUrl);
                    if (TransitDataManager.checkDirtyUserRecentPhoto(this.mContext, author) || this.checkIsFileNotExist(fileName, "/.thumbnails/user/recentphoto"))
                    {
                        String savePath = this.urlDownloaderAndSave(recentPhotoUrl, fileName, "/.thumbnails/user/recentphoto");
                        if (savePath != null)
                        {
                            facebookUser.setRecentPhotoUrl(recentPhotoUrl);
                            facebookUser.setRecentPhotoPath(savePath);
                            if (this.canSaveToDatabase)
                            {
                                try
                                {
                                    TransitDataManager.transitUserRecentPhoto(this.mContext, author);
                                    notifyListener(true, 19, recentPhotoUrl, savePath);
                                }
                                catch (TransitDataException e)
                                {
                                    e.printStackTrace();
                                    notifyListener(false, 19, recentPhotoUrl);
                                }
                            }
                        }
                        else
                        {
                            notifyListener(false, 19, recentPhotoUrl);
                        }
                    }
                }
            }
        }


    }

    /**
     * Only the comment author's avatar is downloaded. It is reported with code 17, the same code
     * the user routine uses for avatars, so listeners cannot tell the two sources apart by code.
     */
    private void downloadSocialNetworkComment()
    {
        SocialNetworkUser author = ((SocialNetworkComment) mObject.getSocialNetworkObject()).getAuthor();
        String avatorUrl;

        if (author != null && this.mContext != null)
        {
            avatorUrl = TransitDataManager.getUserAvatorUrl(this.mContext, author);
            if (avatorUrl != null && checkImageUrlExtension(avatorUrl))
            {
                String fileName = getFileNameAsSHA1(avatorUrl);
                if (TransitDataManager.checkDirtyUserAvator(this.mContext, author) || checkIsFileNotExist(fileName, "/.thumbnails/user/avator"))
                {
                    String savePath = urlDownloaderAndSave(avatorUrl, fileName, "/.thumbnails/user/avator");
                    if (savePath != null)
                    {
                        author.setAvatorPath(savePath);
                        if (this.canSaveToDatabase)
                        {
                            try
                            {
                                TransitDataManager.transitUserAvator(this.mContext, author);
                                notifyListener(true, 17, avatorUrl, savePath);
                            }
                            catch (TransitDataException e)
                            {
                                e.printStackTrace();
                                notifyListener(false, 17, avatorUrl);
                            }
                        }
                    }
                    else
                    {
                        notifyListener(false, 17, avatorUrl);
                    }
                }
            }
        }

    }

    /**
     * Deterministic naming: the same URL always yields the same file name, which lets
     * checkIsFileNotExist detect an earlier download without any index. The bytes come from
     * getBytes, so the platform default charset applies.
     */
    private String getFileNameAsSHA1(String url)
    {
        return ByteArrayEncryptor.encryptToSHA1(url.getBytes());
    }

    /**
     * Returns true when the file is absent. It also returns true when the cache directory cannot
     * be resolved, which sends the caller into urlDownloaderAndSave; that hits the same
     * NullPointerException, returns null, and the caller reports a failure.
     */
    private boolean checkIsFileNotExist(String fileName, String subDir)
    {

        boolean exist = false;
        try
        {
            String strCacheFile = getCacheFile().getPath() + subDir + "/" + fileName;
            exist = new File(strCacheFile).exists();
        }
        catch (NullPointerException e)
        {
            LogUtils.e("DownloadRunnable", "Can not get cache dir");
            return true;
        }

        // Inverts exist: an existing file gives false, meaning nothing needs downloading.
        return exist ? false : true;
    }

    /**
     * savePath is the file name (the SHA-1 of the URL) and parentDir the subdirectory under the
     * cache. Returns the absolute path of the written file or null. It makes up to three attempts.
     * An empty result leads to another attempt, and timeouts or unexpected exceptions do too. A
     * size mismatch, an unverified SSL peer or a lock already held in this process ends the
     * download at once with null.
     */
    private String urlDownloaderAndSave(String url, String savePath, String parentDir)
    {
        try
        {
            String cacheDir = getCacheFile().getPath() + parentDir;
            // Creates the whole subdirectory chain on first use; mkdirs' result is not checked, so
            // a failure shows up later when the file is opened.
            if (!new File(cacheDir).exists())
            {
                new File(cacheDir).mkdirs();
            }

            File saveResultFile = new File(cacheDir + "/" + savePath);
            RandomAccessFile fileSource = null;
            FileLock lock = null;

            // Three attempts at most; i is also used to choose between the retry and abort log
            // messages.
            for (int i = 0; i < 3; i++)
            {
                InputStream imageContent = null;
                FileOutputStream fileOuputStream = null;
                try
                {
                    HttpGet httpRequest;
                    httpRequest = new HttpGet(url);
                    HttpResponse response = mHttpClient.execute(httpRequest);

                    HttpEntity httpEntity = response.getEntity();
                    // getContentLength returns -1 when the server sends no length, and the cast to
                    // int means bodies above Integer.MAX_VALUE bytes give a wrapped value. Both
                    // cases are screened by the fileLength > 0 check below only for non-positive
                    // values.
                    int fileLength = (int) httpEntity.getContentLength();

                    if (fileSource == null)
                    {
                        // The file is opened, and created if needed, only after the HTTP response
                        // arrives, so a connection failure leaves no new file behind.
                        fileSource = new RandomAccessFile(saveResultFile, "rw");
                    }

                    if (lock == null)
                    {
                        // FileChannel.lock blocks until an exclusive lock on the whole file is
                        // free when another process holds it. Within this JVM an overlapping lock
                        // throws OverlappingFileLockException instead, which is caught below and
                        // treated as another thread already downloading the file.
                        lock = fileSource.getChannel().lock();
                    }

                    imageContent = httpEntity.getContent();
                    long fileLengthRead = 0;
                    // The body is written through a separate FileOutputStream, which truncates the
                    // file, while the RandomAccessFile channel only holds the lock.
                    fileOuputStream = new FileOutputStream(saveResultFile);
                    BufferedOutputStream outputStream = new BufferedOutputStream(fileOuputStream);
                    byte[] bbuffer = new byte[8192];
                    int bbufferBytesRead = -1;
                    // fileLengthRead starts at 0 and only grows, so the loop ends solely through
                    // the break when read returns a negative count at end of stream.
                    while (fileLengthRead > -1)
                    {
                        if ((bbufferBytesRead = imageContent.read(bbuffer, 0, 8192)) < 0)
                        {
                            break;
                        }
                        outputStream.write(bbuffer, 0, bbufferBytesRead);
                        fileLengthRead += bbufferBytesRead;
                    }
                    // The streams are closed here before the size checks so the file length on
                    // disk reflects everything written; the finally block closes them again
                    // harmlessly.
                    imageContent.close();
                    outputStream.close();
                    fileOuputStream.close();

                    if (httpEntity != null)
                    {
                        httpEntity.consumeContent();
                    }

                    // An empty or missing file triggers the next attempt; the finally block still
                    // releases the lock first. If all three attempts end here, the method falls
                    // through to return null.
                    if (!saveResultFile.exists() || saveResultFile.length() <= 0)
                    {
                        continue;
                    }

                    // Applies only when the server sent a positive length. For example,
                    // Content-Length 5000 with 4096 bytes written returns null immediately on any
                    // attempt, and the partial file stays on disk.
                    if (fileLength > 0 && saveResultFile.length() != fileLength)
                    {
                        if (i < 2)
                        {
                            LogUtils.e("DownloadRunnable", "Download size is not match, retry");
                        }
                        else
                        {
                            LogUtils.e("DownloadRunnable", "Download size is not match, abort");
                        }
                        return null;
                    }

                    return saveResultFile.getPath();
                }
                catch (Exception e)
                {
                    // Exception types are tested in order: an unverified SSL peer aborts, a socket
                    // timeout moves to the next attempt, an overlapping lock aborts, and anything
                    // else is printed before the next attempt.
                    if (e instanceof SSLPeerUnverifiedException)
                    {
                        LogUtils.e("DownloadRunnable", "SSL peer not verified, abort");
                        return null;
                    }
                    else if (e instanceof SocketTimeoutException)
                    {
                        if (i < 2)
                        {
                            LogUtils.e("DownloadRunnable", "Socket timeout, retry");
                        }
                        else
                        {
                            LogUtils.e("DownloadRunnable", "Socket timeout, abort");
                        }
                    }
                    else if (e instanceof OverlappingFileLockException)
                    {
                        LogUtils.e("DownloadRunnable", "The file is downloading!");
                        return null;
                    }
                    else
                    {
                        e.printStackTrace();
                    }
                }
                finally
                {
                    // Runs after every attempt, including the return paths, so the lock and
                    // channel never outlive an attempt; resetting both to null makes the next
                    // attempt open and lock the file afresh.
                    closeQuietly(fileOuputStream);
                    closeQuietly(imageContent);
                    releaseLock(lock, fileSource);
                    lock = null;
                    fileSource = null;
                }
            }
        }
        catch (NullPointerException e)
        {
            LogUtils.e("DownloadRunnable", "Can not get cache dir");
            return null;
        }

        return null;
    }

    /**
     * Releases the lock before closing the channel; closing a FileChannel would also release its
     * locks, and the isValid and isOpen checks keep a second call harmless. IOExceptions are
     * printed and otherwise ignored.
     */
    private void releaseLock(FileLock lock, RandomAccessFile fileSource)
    {
        try
        {
            if (lock != null && lock.isValid())
            {
                lock.release();
            }

            if (fileSource != null && fileSource.getChannel().isOpen())
            {
                fileSource.getChannel().close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Accepts null, and swallows an IOException on close after printing it, so cleanup in the
     * finally block cannot replace an earlier return value.
     */
    private void closeQuietly(Closeable closeable)
    {
        try
        {
            if (closeable != null)
            {
                closeable.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Success overload: does nothing when isSuccess is false. For each non-null handler it builds
     * a new Message whose obj is an ObjectDownloadRequest holding the code, the source URL and the
     * saved path, then calls handleMessage directly, on the thread running this runnable.
     */
    private void notifyListener(boolean isSuccess, int requestCode, String orgPath, String savePath)
    {
        if (isSuccess && mDownloadHandler != null && !mDownloadHandler.isEmpty())
        {
            int i;
            for (i = 0; i < mDownloadHandler.size(); i++)
            {
                if (mDownloadHandler.get(i) != null)
                {
                    Message message = new Message();
                    message.obj = new ObjectDownloadRequest(requestCode, orgPath, savePath);
                    mDownloadHandler.get(i).handleMessage(message);
                }
            }
        }
    }

    /**
     * Failure overload: acts only when isSuccess is false, and the request carries no save path.
     * Every caller passes false, so the flag check is what routes failures here.
     */
    private void notifyListener(boolean isSuccess, int requestCode, String orgPath)
    {
        if (!isSuccess && mDownloadHandler != null && !mDownloadHandler.isEmpty())
        {
            int i;
            for (i = 0; i < mDownloadHandler.size(); i++)
            {
                if (mDownloadHandler.get(i) != null)
                {
                    Message message = new Message();
                    message.obj = new ObjectDownloadRequest(requestCode, orgPath);
                    mDownloadHandler.get(i).handleMessage(message);
                }
            }
        }
    }

    /**
     * Runs the type dispatch only when a download object is present, then always shuts down the
     * client's connection manager; the client is not recreated, so later downloads on this
     * instance would reuse the shut-down client.
     */
    @Override
    public void run()
    {
        if (mObject != null)
        {
            checkModelToDownload();
        }

        mHttpClient.getConnectionManager().shutdown();
    }

    public DownloadObject getDownloadObject()
    {
        return mObject;
    }

    public int getPriority()
    {
        return mPriority;
    }

    /**
     * Stores a marker value; nothing else in this class reads mMarker.
     */
    public void setMarker(int mMarker)
    {
        this.mMarker = mMarker;
    }


    /**
     * Returns the other runnable's priority minus this one's. For example, with this at 5 and the
     * other at 2 the result is -3, so this sorts first: larger priorities come first in ascending
     * sorts and priority queues. A null argument compares as equal.
     */
    @Override
    public int compareTo(DownloadRunnable runnnable)
    {
        if (runnnable != null)
        {
            return runnnable.getPriority() - mPriority;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Equality is identity or a matching model id. A runnable whose object yields no id is unequal
     * to everything but itself. Because ids from different model types are compared as plain
     * strings, a user and an album that both have id 42 count as equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof DownloadRunnable))
        {
            return false;
        }
        if (getIdFromObject(getDownloadObject()) == null)
        {
            return false;
        }

        // getIdFromObject(this) was checked for null just above, so calling equals on it is safe
        // even when the other side's id is null, which simply yields false.
        if (getIdFromObject(getDownloadObject()).equals(getIdFromObject(((DownloadRunnable)obj).getDownloadObject())))
        {
            return true;
        }
        else
        {
            return false;
        }

    }

    /**
     * The first matching instanceof wins, in the order user, album, media, stream item, comment. A
     * null object, a null model or any other model type gives null.
     */
    private String getIdFromObject(DownloadObject object)
    {
        if (object != null && object.getSocialNetworkObject() != null)
        {
            SocialNetworkObject socialNetworkObject = object.getSocialNetworkObject();
            if (socialNetworkObject instanceof SocialNetworkUser)
            {
                return ((SocialNetworkUser)socialNetworkObject).getId();
            }
            else if (socialNetworkObject instanceof SocialNetworkAlbum)
            {
                return ((SocialNetworkAlbum)socialNetworkObject).getId();
            }
            else if (socialNetworkObject instanceof SocialNetworkMedia)
            {
                return ((SocialNetworkMedia)socialNetworkObject).getId();
            }
            else if (socialNetworkObject instanceof SocialNetworkStreamItem)
            {
                return ((SocialNetworkStreamItem)socialNetworkObject).getId();
            }
            else if (socialNetworkObject instanceof SocialNetworkComment)
            {
                return ((SocialNetworkComment)socialNetworkObject).getId();
            }
        }

        return null;
    }

    /**
     * Prefers the context's external cache directory. When that is null, it tries hidden
     * Environment methods by reflection depending on the SDK level. When those also fail or are
     * not tried, it builds the path by hand under external storage. A null context throws
     * NullPointerException, which the callers catch.
     */
    private File getCacheFile()
    {
        File cacheFile = mContext.getExternalCacheDir();
        String filePath = null;
        if (cacheFile == null)
        {
            LogUtils.e("DownloadRunnable", "Fail to get cache dir");
            try
            {
                // Hidden Environment methods, looked up by reflection
                Class envClass = Class.forName("android.os.Environment");
                if (envClass != null)
                {
                    // Exactly KITKAT uses the variant returning an array and takes its first
                    // element; below KITKAT a single File is returned; above KITKAT no reflective
                    // lookup is made and the hand-built path is used.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
                    {
                        Method method = envClass.getDeclaredMethod("buildExternalStorageAppCacheDirs", new Class[]{String.class});
                        if (method != null)
                        {
                            cacheFile = ((File[])method.invoke(envClass.newInstance(), new Object[]{new String("com.teltario.server.snm")}))[0];
                        }
                    }
                    else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    {
                        Method method = envClass.getDeclaredMethod("getExternalStorageAppCacheDirectory", new Class[]{String.class});
                        if (method != null)
                        {
                            cacheFile = (File)method.invoke(envClass.newInstance(), new Object[]{new String("com.teltario.server.snm")});
                        }
                    }
                }
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
            catch (InstantiationException e)
            {
                e.printStackTrace();
            }

            // Example: with external storage at /storage/emulated/0, the fallback is
            // /storage/emulated/0/Android/data/<package name>/cache, using the context's package
            // name.
            if (cacheFile == null)
            {
                filePath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + mContext.getPackageName() + "/cache";
            }
            else
            {
                filePath = cacheFile.getPath();
            }

            // Whichever path was chosen is wrapped in a new File and its directories are created;
            // mkdirs' result is ignored, so the returned directory may still not exist.
            if (!TextUtils.isEmpty(filePath))
            {
                cacheFile = new File(filePath);
                cacheFile.mkdirs();
            }
        }
        return cacheFile;
    }

}
