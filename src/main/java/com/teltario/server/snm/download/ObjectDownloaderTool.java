/*
 * Decides whether a social network object should be queued for download, and finds matching
 * pending entries in a download stack. checkIsObjectUrlAvaliable rejects null objects and albums
 * without a cover. checkIsObjectUrlNotRepeat dispatches by runtime type to a per-type scan that
 * compares the candidate's URLs with those of pending DownloadObjects through the model's
 * hasSame...Url methods. getObjectIndex dispatches the same way but returns the highest matching
 * index or -1. Every method is static and reads the list without locking; ObjectDownloader calls
 * the checks while holding its lock.
 */
package com.teltario.server.snm.download;

import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.streamitem.FacebookStreamItem;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.DetailFacebookUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import java.util.List;

public class ObjectDownloaderTool {

    /**
     * Only albums are inspected; any other non-null object counts as available without looking at
     * its URLs.
     */
    public static boolean checkIsObjectUrlAvaliable(SocialNetworkObject mObject) {
        if (mObject != null) {
            if (mObject instanceof SocialNetworkAlbum) {
                SocialNetworkAlbum mAlbum = (SocialNetworkAlbum) mObject;
                if (mAlbum.getCover() == null) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True means the object should be queued. Null arguments and types outside the five handled
     * ones return false, so ObjectDownloader never queues them. When a class fits more than one
     * branch, the first instanceof match wins.
     */
    public static boolean checkIsObjectUrlNotRepeat(SocialNetworkObject mObject, List<DownloadObject> downloadStack) {
        if (mObject == null || downloadStack == null)
            return false;

        if (mObject instanceof SocialNetworkUser) {
            return checkIsUserUrlNotRepeat((SocialNetworkUser) mObject, downloadStack);
        } else if (mObject instanceof SocialNetworkAlbum) {
            return checkIsAlbumUrlNotRepeat((SocialNetworkAlbum) mObject, downloadStack);
        } else if (mObject instanceof SocialNetworkMedia) {
            return checkIsMediaUrlNotRepeat((SocialNetworkMedia) mObject, downloadStack);
        } else if (mObject instanceof SocialNetworkStreamItem) {
            return checkIsStreamItemUrlNotRepeat((SocialNetworkStreamItem) mObject, downloadStack);
        } else if (mObject instanceof SocialNetworkComment) {
            return checkIsCommentUrlNotRepeat((SocialNetworkComment) mObject, downloadStack);
        } else {
            return false;
        }
    }

    /**
     * The cover and recent-photo flags are set only when both the candidate and a pending user are
     * DetailFacebookUser, so any other user always returns true. Each flag may come from a
     * different pending entry, for example the avatar match from one entry and the cover match
     * from another.
     */
    private static boolean checkIsUserUrlNotRepeat(SocialNetworkUser mUser, List<DownloadObject> downloadStack) {
        if (mUser == null)
            return false;
        boolean isAvatarUrlReadt = false;   // Is Avatar Url Repeat
        boolean isRecentPhotoUrlRepeat = false;
        boolean isCoverUrlRepeat = false;
        // Scans from newest to oldest, skipping null entries and entries that hold no object; the
        // other scans in this class follow the same pattern.
        for (int index = downloadStack.size() - 1; index >= 0; index--) {
            DownloadObject pendingObject = downloadStack.get(index);
            if (pendingObject == null || pendingObject.getSocialNetworkObject() == null)
                continue;
            SocialNetworkObject mPendingSocialNetworkObject = pendingObject.getSocialNetworkObject();
            if (mPendingSocialNetworkObject != null && mPendingSocialNetworkObject instanceof SocialNetworkUser) {
                SocialNetworkUser pendingSocialNetworkUser = (SocialNetworkUser) mPendingSocialNetworkObject;
                if (pendingSocialNetworkUser.hasSameAvatorUrl(mUser)) {
                    isAvatarUrlReadt = true;
                }
                if (pendingSocialNetworkUser instanceof DetailFacebookUser) {
                    if (mUser instanceof DetailFacebookUser) {
                        DetailFacebookUser detailFacebookUser = (DetailFacebookUser) mUser;
                        DetailFacebookUser mPendingDetailFacebookUser = (DetailFacebookUser) pendingSocialNetworkUser;
                        if (mPendingDetailFacebookUser.hasSameCoverUrl(detailFacebookUser)) {
                            isCoverUrlRepeat = true;
                        }
                        if (mPendingDetailFacebookUser.hasSameRecentPhotoUrl(detailFacebookUser)) {
                            isRecentPhotoUrlRepeat = true;
                        }
                    }
                }
            }
        }
        // Repeated only when every url is already pending.
        if (isAvatarUrlReadt && isCoverUrlRepeat && isRecentPhotoUrlRepeat) {
            return false;
        }
        return true;
    }

    /**
     * The flag is set when a pending album's cover shares a thumbnail URL with this album's cover.
     * The result is false only when that flag is set and a pending media item also has the same
     * thumbnail, because the cover is checked separately against media entries. ObjectDownloader
     * calls this only after checkIsObjectUrlAvaliable has confirmed the cover is non-null.
     */
    private static boolean checkIsAlbumUrlNotRepeat(SocialNetworkAlbum mAlbum, List<DownloadObject> downloadStack) {
        if (mAlbum == null)
            return false;
        boolean isCoverUrlRepeat = false;   // Is Cover Url Repeat
        for (int index = downloadStack.size() - 1; index >= 0; index--) {
            DownloadObject pendingObject = downloadStack.get(index);
            if (pendingObject == null || pendingObject.getSocialNetworkObject() == null)
                continue;
            SocialNetworkObject mPendingSocialNetworkObject = pendingObject.getSocialNetworkObject();
            if (mPendingSocialNetworkObject != null
                    && mPendingSocialNetworkObject instanceof SocialNetworkAlbum) {
                SocialNetworkAlbum mPendingAlbum = ((SocialNetworkAlbum) mPendingSocialNetworkObject);
                if (mPendingAlbum.getCover() != null) {
                    if (mPendingAlbum.getCover().hasSameThumbnailUrl(mAlbum.getCover())) {
                        isCoverUrlRepeat = true;
                    }
                }
            }
        }
        // Example: a pending album with the same cover but no pending media with that thumbnail
        // makes the media check return true, so the album is queued.
        if (checkIsMediaUrlNotRepeat(mAlbum.getCover(), downloadStack) || !isCoverUrlRepeat) {
            return true;
        }
        return false;
    }

    /**
     * Returns false when any pending media entry, of any media subtype, has the same thumbnail
     * URL, and true otherwise. A null media returns false.
     */
    private static boolean checkIsMediaUrlNotRepeat(SocialNetworkMedia mMedia,
                                                    List<DownloadObject> downloadStack) {
        if (mMedia == null)
            return false;
        boolean isThumbnailUrlRepeat = false;   // Is Thumbnail Url Repeat
        for (int index = downloadStack.size() - 1; index >= 0; index--) {
            DownloadObject pendingObject = downloadStack.get(index);
            if (pendingObject == null || pendingObject.getSocialNetworkObject() == null)
                continue;
            SocialNetworkObject mPendingSocialNetworkObject = pendingObject.getSocialNetworkObject();
            if (mPendingSocialNetworkObject == null)
                continue;
            if (mPendingSocialNetworkObject instanceof SocialNetworkMedia) {
                SocialNetworkMedia mPendingMedia = ((SocialNetworkMedia) mPendingSocialNetworkObject);
                if (mPendingMedia.hasSameThumbnailUrl(mMedia)) {
                    isThumbnailUrlRepeat = true;
                }
            }
        }
        if (isThumbnailUrlRepeat) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The candidate counts as new unless a pending stream item shares its content image URL, and
     * even then it returns true if the photo or author flag is set. Those two flags are evaluated
     * only for a FacebookStreamItem candidate, and only while at least one pending stream item
     * exists.
     */
    private static boolean checkIsStreamItemUrlNotRepeat(SocialNetworkStreamItem mStreamItem,
                                                         List<DownloadObject> downloadStack) {
        if (mStreamItem == null)
            return false;
        boolean isContentImageUrl = false;  // Is Content Image Url Repeat
        boolean isPhotoUrlRepeat = false;
        boolean isUserUrlRepeat = false;
        for (int index = downloadStack.size() - 1; index >= 0; index--) {
            DownloadObject pendingObject = downloadStack.get(index);
            if (pendingObject == null || pendingObject.getSocialNetworkObject() == null)
                continue;
            SocialNetworkObject mPendingSocialNetworkObject = pendingObject.getSocialNetworkObject();
            if (mPendingSocialNetworkObject == null)
                continue;
            if (mPendingSocialNetworkObject instanceof SocialNetworkStreamItem) {
                SocialNetworkStreamItem mPendingStreamItem = ((SocialNetworkStreamItem) mPendingSocialNetworkObject);
                if (mPendingStreamItem.hasSameContentImageUrl(mStreamItem)) {
                    isContentImageUrl = true;
                }
                // The flags record the nested results directly. isPhotoUrlRepeat becomes true when
                // checkIsMediaUrlNotRepeat returns true for any content photo, that is, when that
                // photo's thumbnail is not yet among pending media. isUserUrlRepeat becomes true
                // when checkIsUserUrlNotRepeat returns true for the author. The nested calls
                // rescan the whole stack for every pending stream item.
                if (mStreamItem instanceof FacebookStreamItem) {
                    FacebookStreamItem mFacebookStreamItem = (FacebookStreamItem) mStreamItem;
                    // check Photo Url
                    if (mFacebookStreamItem.getContentPhotos() != null) {
                        for (SocialNetworkPhoto photo : mFacebookStreamItem.getContentPhotos()) {
                            if (checkIsMediaUrlNotRepeat(photo, downloadStack)) {
                                isPhotoUrlRepeat = true;
                            }
                        }
                    }
                    // check User Url
                    if (mFacebookStreamItem.getAuthor() != null) {
                        if (checkIsUserUrlNotRepeat(mFacebookStreamItem.getAuthor(), downloadStack)) {
                            isUserUrlRepeat = true;
                        }
                    }
                }
            }
        }
        // Example: the content image is already pending and one content photo's thumbnail is not,
        // so isPhotoUrlRepeat is true and the item is still queued.
        if (!isContentImageUrl) {
            return true;
        }
        if (isPhotoUrlRepeat) {
            return true;
        }
        if (isUserUrlRepeat) {
            return true;
        }
        return false;
    }

    /**
     * Compares comment authors only. A candidate without an author skips every entry and returns
     * true, and pending comments with null authors are skipped.
     */
    private static boolean checkIsCommentUrlNotRepeat(SocialNetworkComment mComment,
                                                      List<DownloadObject> downloadStack) {
        if (mComment == null)
            return false;
        boolean isAuthorImageUrlRepeat = false;
        boolean isAuthorUrlRepeat = false;
        for (int index = downloadStack.size() - 1; index >= 0; index--) {
            DownloadObject pendingObject = downloadStack.get(index);
            if (pendingObject == null || pendingObject.getSocialNetworkObject() == null)
                continue;
            SocialNetworkObject mPendingSocialNetworkObject = pendingObject.getSocialNetworkObject();
            if (mPendingSocialNetworkObject == null)
                continue;
            if (mPendingSocialNetworkObject instanceof SocialNetworkComment) {
                SocialNetworkComment mPendingComment = ((SocialNetworkComment) mPendingSocialNetworkObject);
                SocialNetworkUser mSocialNetworkUser = mComment.getAuthor();
                SocialNetworkUser mPendingSocialNetworkUser = mPendingComment.getAuthor();
                if (mSocialNetworkUser == null)
                    continue;
                // isAuthorImageUrlRepeat is set when a pending author shares the avatar URL.
                // isAuthorUrlRepeat is set when checkIsUserUrlNotRepeat reports the author as new,
                // checked against the full stack each time.
                if (mPendingSocialNetworkUser != null) {
                    if (mPendingSocialNetworkUser.hasSameAvatorUrl(mSocialNetworkUser)) {
                        isAuthorImageUrlRepeat = true;
                    }
                    if (checkIsUserUrlNotRepeat(mSocialNetworkUser, downloadStack)) {
                        isAuthorUrlRepeat = true;
                    }
                }
            }
        }
        // Because checkIsUserUrlNotRepeat always returns true for an author that is not a
        // DetailFacebookUser, such a comment is always queued. A DetailFacebookUser author is held
        // back only when its avatar matches and all three of its URLs are already pending.
        if (!isAuthorImageUrlRepeat) {
            return true;
        }
        if (isAuthorUrlRepeat) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 for a null object, a null or empty list, and any type not listed, comments
     * included. Each helper searches from the end, so among several matches the highest index, the
     * one nearest the top of the stack, is returned.
     */
    public static int getObjectIndex(SocialNetworkObject mObject, List<DownloadObject> downloadStack) {
        if (mObject == null)
            return -1;
        if (downloadStack == null || downloadStack.isEmpty()) {
            return -1;
        }
        if (mObject instanceof SocialNetworkUser) {
            return getUserObjectIndex((SocialNetworkUser) mObject, downloadStack);
        } else if (mObject instanceof SocialNetworkAlbum) {
            return getAlbumObjectIndex((SocialNetworkAlbum) mObject, downloadStack);
        } else if (mObject instanceof SocialNetworkMedia) {
            return getPhotoObjectIndex((SocialNetworkMedia) mObject, downloadStack);
        } else if (mObject instanceof SocialNetworkStreamItem) {
            return getStreamItemObjectIndex((SocialNetworkStreamItem) mObject, downloadStack);
        } else {
            return -1;
        }
    }

    /**
     * Matches on avatar URL only; cover and recent-photo URLs are not consulted here.
     */
    private static int getUserObjectIndex(SocialNetworkUser mUser, List<DownloadObject> downloadStack) {
        if (mUser == null)
            return -1;
        for (int index = downloadStack.size() - 1; index >= 0; index--) {
            if (downloadStack.get(index) == null
                    || downloadStack.get(index).getSocialNetworkObject() == null)
                continue;
            SocialNetworkObject mSocialNetworkObject = downloadStack.get(index).getSocialNetworkObject();
            if (mSocialNetworkObject instanceof SocialNetworkUser) {
                SocialNetworkUser pendingUser = (SocialNetworkUser) mSocialNetworkObject;
                if (pendingUser.hasSameAvatorUrl(mUser))
                    return index;
            }
        }
        return -1;
    }

    /**
     * Both covers must be non-null before they are compared, so a coverless album never matches.
     */
    private static int getAlbumObjectIndex(SocialNetworkAlbum mAlbum, List<DownloadObject> downloadStack) {
        if (mAlbum == null)
            return -1;
        for (int index = downloadStack.size() - 1; index >= 0; index--) {
            if (downloadStack.get(index) == null
                    || downloadStack.get(index).getSocialNetworkObject() == null)
                continue;
            SocialNetworkObject mSocialNetworkObject = downloadStack.get(index).getSocialNetworkObject();
            if (mSocialNetworkObject instanceof SocialNetworkAlbum) {
                SocialNetworkAlbum pendingAlbum = (SocialNetworkAlbum) mSocialNetworkObject;
                if (mAlbum.getCover() != null && pendingAlbum.getCover() != null) {
                    if (pendingAlbum.getCover().hasSameThumbnailUrl(mAlbum.getCover()))
                        return index;
                }
            }
        }
        return -1;
    }

    /**
     * Accepts any media but matches only pending entries that are SocialNetworkPhoto, comparing
     * thumbnail URLs; other pending media subtypes are passed over.
     */
    private static int getPhotoObjectIndex(SocialNetworkMedia mPhoto,
                                           List<DownloadObject> downloadStack) {
        if (mPhoto == null)
            return -1;
        for (int index = downloadStack.size() - 1; index >= 0; index--) {
            if (downloadStack.get(index) == null
                    || downloadStack.get(index).getSocialNetworkObject() == null)
                continue;
            SocialNetworkObject mSocialNetworkObject = downloadStack.get(index).getSocialNetworkObject();
            if (mSocialNetworkObject instanceof SocialNetworkPhoto) {
                SocialNetworkMedia pendingPhoto = (SocialNetworkMedia) mSocialNetworkObject;
                if (pendingPhoto.hasSameThumbnailUrl(mPhoto))
                    return index;
            }
        }
        return -1;
    }

    /**
     * Matches on content image URL alone; the item's photos and author are not consulted.
     */
    private static int getStreamItemObjectIndex(SocialNetworkStreamItem mStreamItem,
                                                List<DownloadObject> downloadStack) {
        if (mStreamItem == null) {
            return -1;
        }
        for (int index = downloadStack.size() - 1; index >= 0; index--) {
            if (downloadStack.get(index) == null
                    || downloadStack.get(index).getSocialNetworkObject() == null)
                continue;
            SocialNetworkObject mSocialNetworkObject = downloadStack.get(index).getSocialNetworkObject();
            if (mSocialNetworkObject instanceof SocialNetworkStreamItem) {
                SocialNetworkStreamItem pendingStreamItem = (SocialNetworkStreamItem) mSocialNetworkObject;
                if (pendingStreamItem.hasSameContentImageUrl(mStreamItem))
                    return index;
            }
        }
        return -1;
    }

}
