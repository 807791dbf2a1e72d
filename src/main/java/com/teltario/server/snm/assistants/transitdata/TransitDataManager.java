/*
 * Copies social-network model objects into the content provider named by
 * SocialNetworkContract.AUTHORITY and reads them back as per-source Detail models. Each write path
 * looks up the stored row's _id by the object's network id and source. It then asks a fresh
 * TransitDataOperations for that source to queue either an update of that _id or an insert into a
 * BatchOperation, and list callers flush that batch whenever it grows past a threshold and once at
 * the end. Syncing a full list of albums, album media or friends first deletes stored rows whose
 * ids the new list no longer holds. Read paths build a selection from their parameters, query the
 * provider, and turn each cursor row into a model class chosen by source.
 */
package com.teltario.server.snm.assistants.transitdata;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.server.snm.utils.LogUtils;
import com.teltario.server.snm.utils.StringUtils;
import com.teltario.socialnetwork.constants.SocialNetworkSource;
import com.teltario.socialnetwork.model.SocialNetworkCheckin;
import com.teltario.socialnetwork.model.SocialNetworkEvent;
import com.teltario.socialnetwork.model.SocialNetworkFriendGroup;
import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.SocialNetworkPage;
import com.teltario.socialnetwork.model.album.DetailFacebookAlbum;
import com.teltario.socialnetwork.model.album.DetailFlickrAlbum;
import com.teltario.socialnetwork.model.album.DetailPicasaAlbum;
import com.teltario.socialnetwork.model.album.DetailRenrenAlbum;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.comment.DetailFacebookComment;
import com.teltario.socialnetwork.model.comment.DetailLinkedinComment;
import com.teltario.socialnetwork.model.comment.DetailSylelinComment;
import com.teltario.socialnetwork.model.comment.DetailRenrenComment;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.DetailFacebookPhoto;
import com.teltario.socialnetwork.model.media.DetailFacebookVideo;
import com.teltario.socialnetwork.model.media.DetailFlickrPhoto;
import com.teltario.socialnetwork.model.media.DetailFlickrVideo;
import com.teltario.socialnetwork.model.media.DetailPicasaPhoto;
import com.teltario.socialnetwork.model.media.DetailPicasaVideo;
import com.teltario.socialnetwork.model.media.DetailRenrenPhoto;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.streamitem.DetailFacebookStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailLinkedinStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailSylelinStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailRenrenStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailTwitterStreamItem;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.DetailFacebookUser;
import com.teltario.socialnetwork.model.user.DetailFlickrUser;
import com.teltario.socialnetwork.model.user.DetailLinkedinUser;
import com.teltario.socialnetwork.model.user.DetailPicasaUser;
import com.teltario.socialnetwork.model.user.DetailSylelinUser;
import com.teltario.socialnetwork.model.user.DetailRenrenUser;
import com.teltario.socialnetwork.model.user.DetailTwitterUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.parameters.CheckinParameters;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.UserParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members and no fields besides TAG, so calls share nothing but the provider
 * itself; every method reaches the provider through the Context's ContentResolver.
 */
public class TransitDataManager {

    private static final String TAG = TransitDataManager.class.getSimpleName();

    /**
     * Dispatches an object that has no stored row to the operations class for its source; albumId
     * is the raw _id of a parent album row, and every caller except the media path passes -1, so
     * only media inserts can carry a parent.
     */
    private static TransitDataOperations createNewOperation(Context context, long albumId, SocialNetworkObject object,
            BatchOperation batchOperation) throws TransitDataException {
        TransitDataOperations transitData = getOperationInstance(object.getSource());
        return transitData.wrapNewOperations(context, albumId, object, batchOperation);
    }

    /**
     * Same dispatch as createNewOperation, but hands over the stored row's _id, so the operations
     * class works on that existing row rather than queueing a new one.
     */
    private static TransitDataOperations updateExistOperation(Context context, long rawId, SocialNetworkObject object,
            BatchOperation batchOperation) throws TransitDataException {
        TransitDataOperations transitData = getOperationInstance(object.getSource());
        return transitData.wrapExistOperations(context, rawId, object, batchOperation);
    }

    /**
     * Maps exactly one source code to a new operations instance; a combined bitmask such as 17, or
     * any other unlisted value, throws TransitDataException, so a transit call stops at the first
     * object with an unsupported source. A new instance is built on every call.
     */
    private static TransitDataOperations getOperationInstance(int source) throws TransitDataException {
        TransitDataOperations transitData = null;

        if (source == 1) {
            transitData = new TransitFacebookDataOperations();
        } else if (source == 4) {
            transitData = new TransitSylelinDataOperations();
        } else if (source == 16) {
            transitData = new TransitTwitterDataOperations();
        } else if (source == 8) {
            transitData = new TransitRenrenDataOperations();
        } else if (source == 2) {
            transitData = new TransitFlickrDataOperations();
        } else if (source == 128) {
            transitData = new TransitPicasaDataOperations();
        } else if (source == 256) {
            transitData = new TransitLinkedinDataOperations();
        } else {
            throw new TransitDataException("unknown data source");
        }

        return transitData;
    }

    /**
     * Removes every row of one account from the tables its source uses, each table in its own
     * immediate resolver delete rather than through a batch. Rows are matched on both source and
     * the wrapped account name, so rows of other accounts of the same source stay.
     */
    public static void deleteAccount(Context context, int source, String accountName)
            throws TransitDataException {
        ContentResolver resolver = context.getContentResolver();

        // Must run before the selection is built: for source 128 the name stays as given,
        // otherwise, when a stored user row exists with id "42", the name becomes "42#" followed
        // by SocialNetworkSource.getSourceString(source).
        accountName = wrapAccountName(context, source, accountName);
        String selection = "source = ? AND account = ?";
        String[] selectionArgs = new String[] {String.valueOf(source), accountName};

        // Each branch lists only the tables that source writes; the source 1 branch alone also
        // clears events, friend groups, checkins and pages.
        if (source == 1) {
            // Facebook
            resolver.delete(SocialNetworkContract.Events.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Locations.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Comments.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.StreamItems.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.FriendGroups.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Checkins.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Pages.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
        } else if (source == 4) {
            // Sylelin
            resolver.delete(SocialNetworkContract.Locations.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Comments.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.StreamItems.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
        } else if (source == 16) {
            // Twitter
            resolver.delete(SocialNetworkContract.Locations.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.StreamItems.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
        } else if (source == 8) {
            // Renren
            resolver.delete(SocialNetworkContract.Locations.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Comments.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.StreamItems.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
        } else if (source == 2) {
            // Flickr
            resolver.delete(SocialNetworkContract.Locations.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Comments.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
        } else if (source == 128) {
            // Picasa
            resolver.delete(SocialNetworkContract.Comments.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
        } else if (source == 256) {
            // LinkedIn
            resolver.delete(SocialNetworkContract.Locations.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Comments.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.StreamItems.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
            resolver.delete(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY, selection, selectionArgs);
        } else {
            // Reached for any value outside the seven listed, including combined masks, after
            // wrapAccountName has already queried the users table but before any row is deleted.
            throw new TransitDataException("unknown data source");
        }

    }

    /**
     * Reports whether the stored album row has dirty equal to 1; an album with no stored row, a
     * null cursor or an empty result all give false.
     */
    public static boolean checkDirtyAlbum(Context context, SocialNetworkAlbum album) {
        ContentResolver resolver = context.getContentResolver();

        long rawId = lookupAlbum(context, album);

        if (rawId > 0) {
            // rawId is a long read back from the provider, so it is written straight into the
            // selection and no selection arguments are passed.
            String selection = "_id = " + rawId;
            String[] projection = new String[] {"dirty"};
            Cursor cursor = resolver.query(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, projection,
                    selection, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Any dirty value other than 1 counts as not dirty.
                    return cursor.getInt(cursor.getColumnIndex("dirty")) == 1;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Returns the first album from the same query getAlbums runs, or null when it finds none; no
     * sort order is passed, so which row is first is up to the provider.
     */
    public static SocialNetworkAlbum getAlbum(Context context, int source, PhotoParameters parameters) {
        List<SocialNetworkAlbum> albums = getAlbums(context, source, parameters);
        return !albums.isEmpty() ? albums.get(0) : null;
    }

    /**
     * Builds one Detail album per row, chosen by source; values other than 1, 2, 128 and 8 add
     * nothing, so the list stays empty for them even when rows exist. A null cursor also yields an
     * empty list, never null.
     */
    public static List<SocialNetworkAlbum> getAlbums(Context context, int source, PhotoParameters parameters) {
        List<SocialNetworkAlbum> albums = new ArrayList<>();
        Cursor cursor = getAlbumsCursor(context, source, parameters);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (source == 1) {
                        albums.add(new DetailFacebookAlbum(cursor));
                    } else if (source == 2) {
                        albums.add(new DetailFlickrAlbum(cursor));
                    } else if (source == 128) {
                        albums.add(new DetailPicasaAlbum(cursor));
                    } else if (source == 8) {
                        albums.add(new DetailRenrenAlbum(cursor));
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return albums;
    }

    /**
     * Returns null rather than an empty cursor when the id is empty or the id type is neither 1
     * nor 8, and callers must close any non-null result. Id type 1 filters on album_id and id type
     * 8 on author_id, so the latter can return many rows.
     */
    public static Cursor getAlbumsCursor(Context context, int source, PhotoParameters parameters) {
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;

        if (!TextUtils.isEmpty(parameters.getId())) {
            // Both branches bind source first and the id second, matching the placeholder order in
            // the selection.
            if (parameters.getIdType() == 1) {
                String selection = "source = ? AND album_id = ?";
                String[] selectionArgs = new String[] {String.valueOf(source), parameters.getId()};
                cursor = resolver.query(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, null, selection,
                        selectionArgs, null);
            } else if (parameters.getIdType() == 8) {
                String selection = "source = ? AND author_id = ?";
                String[] selectionArgs = new String[] {String.valueOf(source), parameters.getId()};
                cursor = resolver.query(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, null, selection,
                        selectionArgs, null);
            }
        }

        return cursor;
    }

    /**
     * Passes a null batch and calls no execute itself, so how the album is written is left to the
     * operations class's wrap methods.
     */
    public static void transitAlbum(Context context, SocialNetworkAlbum album) throws TransitDataException {
        transitAlbum(context, album, null);
    }

    /**
     * Syncs a whole album list: stale stored albums are removed first, then each album is queued.
     * A null entry is logged and skipped, but a null list throws when the loop starts, since
     * beforeTransitAlbum returns quietly on null.
     */
    public static void transitAlbums(Context context, List<? extends SocialNetworkAlbum> albums)
            throws TransitDataException {

        BatchOperation batchOperation = new BatchOperation(context, SocialNetworkContract.AUTHORITY);

        // Delete stored albums that are missing from the new list
        beforeTransitAlbum(context, albums);

        for (SocialNetworkAlbum album : albums) {
            if (album != null) {
                transitAlbum(context, album, batchOperation);
            } else {
                LogUtils.e(TAG, "album catch null");
            }
            // Flushes once the batch holds more than 100 operations, that is at 101 or more, so
            // one provider batch stays bounded; the check runs only between albums.
            if (batchOperation.size() > 100) {
                batchOperation.execute();
            }
        }

        // Sends whatever the loop left queued, which may be nothing when the last flush emptied
        // the batch.
        batchOperation.execute();
    }

    /**
     * Works out stored album ids minus the new list's ids and deletes the remainder. Source,
     * account and author are read from the first album only, so the code treats the list as one
     * author's albums from one account. Every exception, including one from the delete, is printed
     * and swallowed, so a failure here never stops the transit that follows.
     */
    private static void beforeTransitAlbum(Context context, List<? extends SocialNetworkAlbum> albums) throws TransitDataException {
        try {
            if (albums == null || albums.size() <= 0 || albums.get(0) == null)
                return;
            // An album without an author passes a null author id, and lookupUserAlbum then returns
            // an empty list, so nothing is deleted.
            List<String> userAlbumIdList = lookupUserAlbum(context, albums.get(0).getSource(), albums.get(0).getAccountName(),
                    (albums.get(0).getAuthor() == null) ? null : albums.get(0).getAuthor().getId());
            List<String> newAlbumIdList = getObjectIdList(albums);

            // Each new id removes at most one matching stored id, and breaking right after the
            // remove keeps the for-each from moving on over a list it just changed. Example:
            // stored [a, b, c] and new [b, d] leave [a, c] to delete.
            if (userAlbumIdList != null && newAlbumIdList != null) {
                for (String id : newAlbumIdList) {
                    if (id != null) {
                        for (String userId : userAlbumIdList) {
                            if (userId != null) {
                                if (userId.equals(id)) {
                                    userAlbumIdList.remove(userId);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // userAlbumIdList comes from lookupUserAlbum, which always returns a list, so size()
            // is reached even when the null check above skipped the matching.
            if (userAlbumIdList.size() > 0) {
                deleteAlbumWithDeletedAlbum(context, userAlbumIdList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes album rows by album_id in groups of at most 100 placeholders per delete call, each
     * group's selection being "album_id = ? OR album_id = ? ..." with one argument per term. The
     * selection has no source, account or author term, so any album row carrying a listed id is
     * removed. Errors are printed and swallowed.
     */
    private static void deleteAlbumWithDeletedAlbum(Context context, List<String> deletedAlbumIds) {
        try {
            if (deletedAlbumIds != null && deletedAlbumIds.size() > 0) {
                ContentResolver resolver = context.getContentResolver();
                if (resolver != null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    String[] selectionArgs = null;
                    // The first array is sized to the whole list when it fits one group, so no
                    // slot is left null when the single delete runs.
                    if (deletedAlbumIds.size() <= 100) {
                        selectionArgs = new String[deletedAlbumIds.size()];
                    } else {
                        selectionArgs = new String[100];
                    }
                    // startSize is the list index of the current group's first id, so i -
                    // startSize is the slot within the current array.
                    int startSize = 0;
                    // Delete in chunks of at most 100 selection arguments
                    for (int i = 0; i < deletedAlbumIds.size(); i++) {
                        // No OR goes before the first term of a group, so each group's selection
                        // starts with a plain term.
                        if (i != startSize)
                            stringBuilder.append("OR ");
                        stringBuilder.append("album_id = ? ");
                        // Arguments for selection
                        selectionArgs[i - startSize] = deletedAlbumIds.get(i);
                        // The last id always ends the loop with a delete of the partial group.
                        // Example with 250 ids: deletes at i = 99 and i = 199 send 100 arguments
                        // each, the third array is sized 250 - 200 = 50, and the delete at i = 249
                        // sends those 50.
                        if (i + 1 == deletedAlbumIds.size()) {
                            resolver.delete(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, stringBuilder.toString(),
                                    selectionArgs);
                            break;
                        } else if ((i + 1) % 100 == 0) {
                            // A full group of 100 is sent, then the builder is emptied and the
                            // next array is sized to the ids still left, capped at 100, so its
                            // length always equals the placeholders the next group will write.
                            resolver.delete(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY, stringBuilder.toString(),
                                    selectionArgs);
                            stringBuilder.delete(0, stringBuilder.length());
                            startSize = startSize + 100;
                            if (deletedAlbumIds.size() - (i + 1) >= 100) {
                                selectionArgs = new String[100];
                            } else {
                                selectionArgs = new String[deletedAlbumIds.size() - (i + 1)];
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Update-or-insert for one album: a positive stored _id means update, and anything else,
     * including the -1 that lookupAlbum returns when no row matches, means insert with no parent
     * album.
     */
    private static TransitDataOperations transitAlbum(Context context, SocialNetworkAlbum album,
            BatchOperation batchOperation) throws TransitDataException {
        long rawId = lookupAlbum(context, album);
        TransitDataOperations data = null;
        if (rawId > 0) {
            data = updateExistOperation(context, rawId, album, batchOperation);
        } else {
            data = createNewOperation(context, -1, album, batchOperation);
        }
        return data;
    }

    /**
     * Handles the album carried by the two Detail stream item types that have one; any other type
     * returns null and queues nothing. The album row is queued first so the returned operations
     * object can then take each attached photo through transitAlbumMedia.
     */
    private static TransitDataOperations transitStreamItemAlbum(Context context, SocialNetworkStreamItem streamItem,
            BatchOperation batchOperation) throws TransitDataException {
        TransitDataOperations data = null;

        if (streamItem instanceof DetailFacebookStreamItem) {
            DetailFacebookStreamItem detailStreamItem = (DetailFacebookStreamItem) streamItem;

            SocialNetworkAlbum album = detailStreamItem.getContentAlbum();
            long rawId = lookupAlbum(context, album);
            if (rawId > 0) {
                data = updateExistOperation(context, rawId, album, batchOperation);
            } else {
                data = createNewOperation(context, -1, album, batchOperation);
            }

            // Photos are handed to the album's own operations object instead of being queued
            // through transitMedia, and transitAlbumMedia only acts when that object implements
            // AlbumOperations.
            if (detailStreamItem.getContentPhotos() != null) {
                transitAlbumMedia(context, detailStreamItem.getContentPhotos(), data, batchOperation);
            }
        } else if (streamItem instanceof DetailRenrenStreamItem) {
            DetailRenrenStreamItem detailStreamItem = (DetailRenrenStreamItem) streamItem;

            SocialNetworkAlbum album = detailStreamItem.getContentAlbum();
            long rawId = lookupAlbum(context, album);
            if (rawId > 0) {
                data = updateExistOperation(context, rawId, album, batchOperation);
            } else {
                data = createNewOperation(context, -1, album, batchOperation);
            }

            if (detailStreamItem.getContentPhotos() != null) {
                transitAlbumMedia(context, detailStreamItem.getContentPhotos(), data, batchOperation);
            }
        }


        return data;
    }

    /**
     * Reads only the dirty column; the three-argument overload also reads tiny_dirty, chosen by
     * keyType.
     */
    @Deprecated
    public static boolean checkDirtyMedia(Context context, SocialNetworkMedia media) {
        ContentResolver resolver = context.getContentResolver();

        // The media row is searched only under its album's raw _id, and that _id is -1 when the
        // album is not stored, so both lookups feed the selection below.
        long rawAlbumId = lookupMediaAlbum(context, media);
        long rawId = lookupMedia(context, media, rawAlbumId);

        if (rawId > 0) {
            String[] projection = new String[] {"dirty"};
            String selection = "_id = ? AND raw_album_id = ? ";
            String[] selectionArgs = new String[] {String.valueOf(rawId), String.valueOf(rawAlbumId)};
            Cursor cursor = resolver.query(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, projection, selection,
                    selectionArgs, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndex("dirty")) == 1;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return false;
    }

    /**
     * Same lookup as the deprecated overload, then keyType chooses the column: 4 reads dirty, 2
     * reads tiny_dirty, and any other keyType returns false even when the row exists.
     */
    public static boolean checkDirtyMedia(Context context, SocialNetworkMedia media, int keyType) {
        ContentResolver resolver = context.getContentResolver();

        long rawAlbumId = lookupMediaAlbum(context, media);
        long rawId = lookupMedia(context, media, rawAlbumId);

        if (rawId > 0) {
            String[] projection = new String[] {"dirty", "tiny_dirty"};
            String selection = "_id = ? AND raw_album_id = ? ";
            String[] selectionArgs = new String[] {String.valueOf(rawId), String.valueOf(rawAlbumId)};
            Cursor cursor = resolver.query(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, projection, selection,
                    selectionArgs, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Both flags are projected together, so one query serves either keyType.
                    if (keyType == 4) {
                        return cursor.getInt(cursor.getColumnIndex("dirty")) == 1;
                    } else if (keyType == 2) {
                        return cursor.getInt(cursor.getColumnIndex("tiny_dirty")) == 1;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return false;
    }

    /**
     * Returns the first media of getMediaList's result or null when the list is empty; unknown
     * sources and id types also end in null because the list is empty.
     */
    public static SocialNetworkMedia getMedia(Context context, int source, PhotoParameters parameters) {
        List<SocialNetworkMedia> medias = getMediaList(context, source, parameters);
        return !medias.isEmpty() ? medias.get(0) : null;
    }

    /**
     * Maps each row to a photo or video Detail class by media_type and source; sources other than
     * 1, 2 and 128 and types other than PHOTO and VIDEO are skipped, and a null cursor gives an
     * empty list.
     */
    public static List<SocialNetworkMedia> getMediaList(Context context, int source, PhotoParameters parameters) {
        List<SocialNetworkMedia> medias = new ArrayList<>();
        Cursor cursor = getMediaCursor(context, source, parameters);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // media_type must hold the exact name of a MediaType constant, because
                    // Enum.valueOf throws IllegalArgumentException for any other text and the
                    // exception leaves this method after the finally block closes the cursor.
                    SocialNetworkMedia.MediaType type = SocialNetworkMedia.MediaType.valueOf(cursor
                            .getString(cursor.getColumnIndex("media_type")));
                    if (type == SocialNetworkMedia.MediaType.PHOTO) {
                        if (source == 1) {
                            medias.add(new DetailFacebookPhoto(cursor));
                        } else if (source == 2) {
                            medias.add(new DetailFlickrPhoto(cursor));
                        } else if (source == 128) {
                            medias.add(new DetailPicasaPhoto(cursor));
                        }
                    } else if (type == SocialNetworkMedia.MediaType.VIDEO) {
                        if (source == 1) {
                            medias.add(new DetailFacebookVideo(cursor));
                        } else if (source == 2) {
                            medias.add(new DetailFlickrVideo(cursor));
                        } else if (source == 128) {
                            medias.add(new DetailPicasaVideo(cursor));
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return medias;
    }

    /**
     * Id type 6 filters on media_id and id type 11 on the ph_data7 column, both through the detail
     * URI; an empty id or any other id type returns null, which every caller here handles.
     */
    public static Cursor getMediaCursor(Context context, int source, PhotoParameters parameters) {
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;

        if (!TextUtils.isEmpty(parameters.getId())) {
            if (parameters.getIdType() == 6) {
                String selection = "source = ? AND media_id = ?";
                String[] selectionArgs = new String[] {String.valueOf(source), parameters.getId()};
                // Only source 2 gets the extra album filter, and only when getId2 is non-null; for
                // example id "p1" with id2 "a9" gives selection arguments ["2", "p1", "a9"] for
                // the three placeholders.
                if (source == 2 && parameters.getId2() != null) {
                    selection += " AND album_id = ? ";
                    selectionArgs = StringUtils.append(selectionArgs, parameters.getId2());
                }
                cursor = resolver.query(SocialNetworkContract.Media.DETAIL_CONTENT_URI_FOR_GALLERY, null, selection,
                        selectionArgs, null);
            } else if (parameters.getIdType() == 11) {
                String selection = "source = ? AND ph_data7 = ?";
                String[] selectionArgs = new String[] {String.valueOf(source), parameters.getId()};
                if (source == 2 && parameters.getId2() != null) {
                    selection += " AND album_id = ? ";
                    selectionArgs = StringUtils.append(selectionArgs, parameters.getId2());
                }
                cursor = resolver.query(SocialNetworkContract.Media.DETAIL_CONTENT_URI_FOR_GALLERY, null, selection,
                        selectionArgs, null);
            }
        }

        return cursor;
    }

    /**
     * Unlike transitAlbum's single form, this one creates its own batch and executes it before
     * returning.
     */
    public static void transitMedia(Context context, SocialNetworkMedia media) throws TransitDataException {
        BatchOperation batchOperation = new BatchOperation(context, SocialNetworkContract.AUTHORITY);
        transitMedia(context, media, batchOperation);
        batchOperation.execute();
    }

    /**
     * Queues each media without any stale-row cleanup, flushing past 100 operations and once more
     * at the end; a null entry reaches lookupMediaAlbum and its getters.
     */
    public static void transitMedia(Context context, List<? extends SocialNetworkMedia> medias)
            throws TransitDataException {
        BatchOperation batchOperation = new BatchOperation(context, SocialNetworkContract.AUTHORITY);

        for (SocialNetworkMedia media : medias) {
            transitMedia(context, media, batchOperation);
            if (batchOperation.size() > 100) {
                batchOperation.execute();
            }
        }

        batchOperation.execute();
    }

    /**
     * Same loop as the plain list form, but first deletes stored media of the album named by
     * albumId that the list no longer holds; albumId is the network album id, turned into a raw
     * _id inside beforeTransitMedia.
     */
    public static void transitMedia(Context context, List<? extends SocialNetworkMedia> medias, String albumId)
            throws TransitDataException {
        BatchOperation batchOperation = new BatchOperation(context, SocialNetworkContract.AUTHORITY);

        // Delete stored medias of this album that are missing from the new list
        beforeTransitMedia(context, albumId, medias);

        for (SocialNetworkMedia media : medias) {
            transitMedia(context, media, batchOperation);
            if (batchOperation.size() > 100) {
                batchOperation.execute();
            }
        }

        batchOperation.execute();
    }

    /**
     * Reads source and account from the first media only, resolves the album's raw _id, lists the
     * stored media_id values under that _id, strikes out those present in the new list and deletes
     * the rest. An unresolved album gives -1, lookupUserMedia then returns an empty list, and
     * nothing is deleted.
     */
    private static void beforeTransitMedia(Context context, String albumId, List<? extends SocialNetworkMedia> medias) throws TransitDataException {
        try {
            if (medias == null || medias.size() <= 0 || medias.get(0) == null)
                return;

            int source = medias.get(0).getSource();
            String accountName = medias.get(0).getAccountName();
            // The album is matched on source, account and album id together, so an album of the
            // same id under another account is not touched.
            long rawAlbumId = lookupMediaAlbumRawId(context, source, accountName, albumId);
            List<String> userMediaIdList = lookupUserMedia(context, source, accountName, rawAlbumId);
            List<String> newMediaIdList = getObjectIdList(medias);

            // Same one-for-one striking as in beforeTransitAlbum: stored [m1, m2] and new [m2]
            // leave [m1] for deletion.
            if (userMediaIdList != null && newMediaIdList != null) {
                for (String id : newMediaIdList) {
                    if (id != null) {
                        for (String userId : userMediaIdList) {
                            if (userId != null) {
                                if (userId.equals(id)) {
                                    userMediaIdList.remove(userId);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (userMediaIdList.size() > 0) {
                deleteMediaWithDeletedMedia(context, userMediaIdList, rawAlbumId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like the album delete, but each group is wrapped as "(media_id = ? OR ...) AND
     * raw_album_id = ?", so only rows inside that album are removed, and every array has one extra
     * last slot for the album _id.
     */
    private static void deleteMediaWithDeletedMedia(Context context, List<String> deletedMediaIds, long rawAlbumId) {
        try {
            if (deletedMediaIds != null && deletedMediaIds.size() > 0) {
                ContentResolver resolver = context.getContentResolver();
                if (resolver != null) {
                    StringBuilder stringBuilder = new StringBuilder("(");
                    String[] selectionArgs = null;
                    if (deletedMediaIds.size() <= 100) {
                        // Array length is the group's id count plus one for the trailing
                        // raw_album_id argument.
                        selectionArgs = new String[deletedMediaIds.size() + 1];
                    } else {
                        selectionArgs = new String[100 + 1];
                    }
                    int startSize = 0;
                    // Delete in chunks of at most 100 media ids plus the album id
                    for (int i = 0; i < deletedMediaIds.size(); i++) {
                        if (i != startSize)
                            stringBuilder.append("OR ");
                        stringBuilder.append("media_id = ? ");
                        // Arguments for selection
                        selectionArgs[i - startSize] = deletedMediaIds.get(i);
                        // For the last group the album id goes right after the last media id.
                        // Example with 3 ids: arguments [m0, m1, m2, rawAlbumId], the album id
                        // landing at i - startSize + 1 = 3.
                        if (i + 1 == deletedMediaIds.size()) {
                            stringBuilder.append(") AND raw_album_id = ? ");
                            selectionArgs[i - startSize + 1] = String.valueOf(rawAlbumId);
                            resolver.delete(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, stringBuilder.toString(),
                                    selectionArgs);
                            break;
                        } else if ((i + 1) % 100 == 0) {
                            // A full group of 100 places the album id at index 100, the array's
                            // last slot, before deleting; the builder is then reset to "(" so the
                            // next group opens its own parenthesis.
                            stringBuilder.append(") AND raw_album_id = ? ");
                            selectionArgs[i - startSize + 1] = String.valueOf(rawAlbumId);
                            resolver.delete(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY, stringBuilder.toString(),
                                    selectionArgs);
                            stringBuilder.delete(0, stringBuilder.length());
                            stringBuilder.append("(");
                            startSize = startSize + 100;
                            if (deletedMediaIds.size() - (i + 1) >= 100) {
                                selectionArgs = new String[100 + 1];
                            } else {
                                selectionArgs = new String[deletedMediaIds.size() - (i + 1) + 1];
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scopes the stored-row lookup to the parent album when that album is stored, otherwise
     * searches every media row by id, source and type. The parent's raw _id, possibly -1, goes to
     * createNewOperation when no stored media row matches.
     */
    private static TransitDataOperations transitMedia(Context context, SocialNetworkMedia media,
            BatchOperation batchOperation) throws TransitDataException {
        long rawAlbumId = lookupMediaAlbum(context, media);
        long rawId = -1;
        // With a stored album, a media id that exists only under a different album is not found,
        // so it is queued as a new row in this album.
        if (rawAlbumId > 0) {
            rawId = lookupMedia(context, media, rawAlbumId);
        } else {
            rawId = lookupMedia(context, media);
        }

        TransitDataOperations data = null;
        if (rawId > 0) {
            data = updateExistOperation(context, rawId, media, batchOperation);
        } else {
            data = createNewOperation(context, rawAlbumId, media, batchOperation);
        }

        return data;
    }

    /**
     * Feeds each photo of a stream item's album to the album's operations object; a null list
     * throws, so its one caller checks for null first.
     */
    private static void transitAlbumMedia(Context context, List<? extends SocialNetworkMedia> medias,
            TransitDataOperations data, BatchOperation batchOperation) throws TransitDataException {
        for (SocialNetworkMedia media : medias) {
            transitAlbumMedia(context, media, data, batchOperation);
        }
    }

    /**
     * The lookup ignores the album and matches on media id, source and type only. When data is not
     * an AlbumOperations, including null, nothing is queued and data is returned as given.
     */
    private static TransitDataOperations transitAlbumMedia(Context context, SocialNetworkMedia media,
            TransitDataOperations data, BatchOperation batchOperation) {
        long rawId = lookupMedia(context, media);
        if (rawId > 0) {
            if (data instanceof AlbumOperations) {
                // Writes the stored _id into the caller's media object as its unique id before
                // updateAlbumMedia, so the object is changed for the caller too.
                media.setUniqueId(String.valueOf(rawId));
                ((AlbumOperations) data).updateAlbumMedia(media);
            }
        } else {
            if (data instanceof AlbumOperations) {
                ((AlbumOperations) data).addAlbumMedia(media);
            }
        }
        return data;
    }

    /**
     * Turns an account name into the form stored in the account column. A null, empty or "NONE"
     * name is logged and returned as given, source 128 keeps the name, and other sources return
     * the stored user's id, a '#', and getSourceString(source), falling back to the given name
     * when no user or id is found.
     */
    public static String wrapAccountName(Context context, int source, String accountName) {
        if (TextUtils.isEmpty(accountName) || accountName.equals("NONE")) {
            LogUtils.e(TAG, "account name is invalid.");
        } else if (source != 128) {

            SocialNetworkUser user = getUser(context, source, new UserParameters(55, null, -1, -1, -1));
            if (user == null || TextUtils.isEmpty(user.getId())) {
                LogUtils.e(TAG, "no such account.");
            } else {
                // The lookup reads getUser with list source 55, so the result rests on that user
                // row being stored already; before it is, the unwrapped name is returned.
                accountName = user.getId() + "#" + SocialNetworkSource.getSourceString(source);
            }
        }
        return accountName;
    }

    /**
     * Returns the first user of getUsers or null; with several matching rows, which is first is up
     * to the provider since no order is passed.
     */
    public static SocialNetworkUser getUser(Context context, int source, UserParameters parameters) {
        List<SocialNetworkUser> users = getUsers(context, source, parameters);
        return !users.isEmpty() ? users.get(0) : null;
    }

    /**
     * Dispatches each row on a single source value; a combined mask, which getUsersCursor accepts,
     * matches no branch here and yields an empty list even when rows come back.
     */
    public static List<SocialNetworkUser> getUsers(Context context, int source, UserParameters parameters) {
        List<SocialNetworkUser> users = new ArrayList<>();
        Cursor cursor = getUsersCursor(context, source, parameters);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (source == 1) {
                        users.add(new DetailFacebookUser(cursor));
                    } else if (source == 4) {
                        users.add(new DetailSylelinUser(cursor));
                    } else if (source == 16) {
                        users.add(new DetailTwitterUser(cursor));
                    } else if (source == 256) {
                        users.add(new DetailLinkedinUser(cursor));
                    } else if (source == 8) {
                        users.add(new DetailRenrenUser(cursor));
                    } else if (source == 2) {
                        users.add(new DetailFlickrUser(cursor));
                    } else if (source == 128) {
                        users.add(new DetailPicasaUser(cursor));
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return users;
    }

    /**
     * The selection always starts with buildSourceSelection's source filter, so source may be a
     * bitmask, with one argument per matched source in the same order. The list source then adds a
     * filter: 52 asks for relation GROUP or PAGE, 55 for ME, 54 for FRIEND, and any other value
     * filters on user_id when the id type is 8 or returns every user row of those sources.
     */
    public static Cursor getUsersCursor(Context context, int source, UserParameters parameters) {
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;

        String selection = buildSourceSelection("source", source);
        String[] selectionArgs = buildSourceSelectionArgs(source);
        switch (parameters.getUserListSource()) {
            case 52: {
                // Two relation names are appended one after the other to keep placeholder order;
                // when source matches a single array entry, the arguments are [that source,
                // "GROUP", "PAGE"].
                selection += " AND (relation = ? OR relation = ?)";
                selectionArgs = StringUtils.append(StringUtils.append(selectionArgs, SocialNetworkUser.Relation.GROUP.name()),
                        SocialNetworkUser.Relation.PAGE.name());
                cursor = resolver.query(SocialNetworkContract.Users.DETAIL_CONTENT_URI_FOR_GALLERY, null, selection,
                        selectionArgs, null);
                break;
            }
            case 55: {
                selection += " AND relation = ?";
                selectionArgs = StringUtils.append(selectionArgs, SocialNetworkUser.Relation.ME.name());
                cursor = resolver.query(SocialNetworkContract.Users.DETAIL_CONTENT_URI_FOR_GALLERY, null, selection,
                        selectionArgs, null);
                break;
            }
            // default sits before case 54, but a switch still sends 54 to its own case, so
            // position changes nothing here.
            default: {
                if (!TextUtils.isEmpty(parameters.getId()) && parameters.getIdType() == 8) {
                    selection += " AND user_id = ?";
                    selectionArgs = StringUtils.append(selectionArgs, parameters.getId());
                    cursor = resolver.query(SocialNetworkContract.Users.DETAIL_CONTENT_URI_FOR_GALLERY, null, selection,
                            selectionArgs, null);
                } else {
                    // Without a usable id, the plain Users URI is queried, while every other
                    // branch uses the detail URI.
                    cursor = resolver.query(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY, null, selection,
                            selectionArgs, null);
                }
                break;
            }
            case 54: {
                selection += " AND relation = ?";
                selectionArgs = StringUtils.append(selectionArgs, SocialNetworkUser.Relation.FRIEND.name());
                cursor = resolver.query(SocialNetworkContract.Users.DETAIL_CONTENT_URI_FOR_GALLERY, null, selection,
                        selectionArgs, null);
                break;
            }
        }

        return cursor;
    }

    /**
     * The avator, cover and recent photo getters differ only in data_type; each reads usd_data2
     * from the user's matching UserData row.
     */
    public static String getUserAvatorUrl(Context context, SocialNetworkUser user) {
        return getUserData(context, user, "avator", "usd_data2");
    }

    public static String getUserCoverUrl(Context context, SocialNetworkUser user) {
        return getUserData(context, user, "cover", "usd_data2");
    }

    public static String getUserRecentPhotoUrl(Context context, SocialNetworkUser user) {
        return getUserData(context, user, "recent_photo", "usd_data2");
    }

    /**
     * Finds the user's raw _id, then returns column from the first UserData row with that data
     * type; a missing user, a missing row or a null cursor gives null.
     */
    public static String getUserData(Context context, SocialNetworkUser user, String dataType, String column) {
        ContentResolver resolver = context.getContentResolver();
        long rawId = lookupUser(context, user);
        if (rawId > 0) {

            // dirty is projected along with column but not read here.
            String[] projection = new String[] {"dirty", column};
            String selection = "raw_user_id = ? AND data_type = ?";
            String[] selectionArgs = new String[] {String.valueOf(rawId), dataType};
            Cursor cursor = resolver.query(SocialNetworkContract.UserData.CONTENT_URI_FOR_GALLERY, projection,
                    selection, selectionArgs, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex(column));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return null;
    }

    /**
     * Builds its own batch, queues the user and its extras, and executes before returning.
     */
    public static void transitUser(Context context, SocialNetworkUser user) throws TransitDataException {
        BatchOperation batchOperation = new BatchOperation(context, SocialNetworkContract.AUTHORITY);
        transitUser(context, user, batchOperation);
        batchOperation.execute();
    }

    /**
     * Deletes stored friends missing from the list, then queues each user with its extras,
     * flushing past 100 and at the end. The size check runs only between users, so a user with
     * many extras can carry the batch well past 100 before a flush.
     */
    public static void transitUsers(Context context, List<? extends SocialNetworkUser> users) throws TransitDataException {

        BatchOperation batchOperation = new BatchOperation(context, SocialNetworkContract.AUTHORITY);

        // Delete stored friends that are missing from the new list
        beforeTransitUser(context, users);

        for (SocialNetworkUser user : users) {
            transitUser(context, user, batchOperation);
            // batchOperation.size() counts the user's own operations plus those of its cover,
            // recent photo, locations and partner queued by transitUser.
            if (batchOperation.size() > 100) {
                batchOperation.execute();
            }
        }

        batchOperation.execute();
    }

    /**
     * Only rows with relation FRIEND for the first user's source and account are candidates, so
     * ME, GROUP and PAGE rows stay even when absent from the list. Errors are printed and
     * swallowed like in the album and media variants.
     */
    private static void beforeTransitUser(Context context, List<? extends SocialNetworkUser> users) throws TransitDataException {
        try {
            if (users == null || users.size() <= 0 || users.get(0) == null)
                return;

            int source = users.get(0).getSource();
            String accountName = users.get(0).getAccountName();
            List<String> userFriendIdList = lookupUserFriends(context, source, accountName);
            List<String> newUserIdList = getObjectIdList(users);

            if (userFriendIdList != null && newUserIdList != null) {
                for (String id : newUserIdList) {
                    if (id != null) {
                        for (String userId : userFriendIdList) {
                            if (userId != null) {
                                if (userId.equals(id)) {
                                    userFriendIdList.remove(userId);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            if (userFriendIdList.size() > 0) {
                deleteUserWithDeletedUser(context, userFriendIdList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same groups of 100 as the album delete, on user_id; the selection has no source, account or
     * relation term, so any user row with a listed id is removed.
     */
    private static void deleteUserWithDeletedUser(Context context, List<String> deletedUserIds) {
        try {
            if (deletedUserIds != null && deletedUserIds.size() > 0) {
                ContentResolver resolver = context.getContentResolver();
                if (resolver != null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    String[] selectionArgs = null;
                    if (deletedUserIds.size() <= 100) {
                        selectionArgs = new String[deletedUserIds.size()];
                    } else {
                        selectionArgs = new String[100];
                    }
                    int startSize = 0;
                    // Delete in chunks of at most 100 selection arguments
                    for (int i = 0; i < deletedUserIds.size(); i++) {
                        if (i != startSize)
                            stringBuilder.append("OR ");
                        stringBuilder.append("user_id = ? ");
                        // Arguments for selection
                        selectionArgs[i - startSize] = deletedUserIds.get(i);
                        if (i + 1 == deletedUserIds.size()) {
                            resolver.delete(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY, stringBuilder.toString(),
                                    selectionArgs);
                            break;
                        } else if ((i + 1) % 100 == 0) {
                            resolver.delete(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY, stringBuilder.toString(),
                                    selectionArgs);
                            stringBuilder.delete(0, stringBuilder.length());
                            startSize = startSize + 100;
                            if (deletedUserIds.size() - (i + 1) >= 100) {
                                selectionArgs = new String[100];
                            } else {
                                selectionArgs = new String[deletedUserIds.size() - (i + 1)];
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one UserData row by its own _id at once through the resolver, outside any batch, so
     * it runs before work still queued in the current batch. Errors are printed and swallowed.
     */
    private static void deleteUserDataByRaw(Context context, long id) {
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                String[] selectionArgs = new String[] {String.valueOf(id)};
                resolver.delete(SocialNetworkContract.UserData.CONTENT_URI_FOR_GALLERY,
                        "_id = ? ",
                        selectionArgs);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every source's operations class reached here must implement UserOperations, because the
     * result is cast without a check, and the avatar is queued right after the user row. Extras
     * follow by Detail type, and the current location is queued for any user that has one.
     */
    private static TransitDataOperations transitUser(Context context, SocialNetworkUser user,
            BatchOperation batchOperation) throws TransitDataException {
        long rawId = lookupUser(context, user);
        TransitDataOperations data = null;
        if (rawId > 0) {
            data = updateExistOperation(context, rawId, user, batchOperation);
            ((UserOperations) data).updateUserAvator(user);
        } else {
            data = createNewOperation(context, -1, user, batchOperation);
            ((UserOperations) data).addUserAvator(user);
        }

        // DetailFacebookUser gets the cover, the recent photo when its URL is non-empty, the
        // hometown and the partner, all in this batch.
        if (user instanceof DetailFacebookUser) {
            transitUserCover(context, user, data, batchOperation);

            DetailFacebookUser fbUser = (DetailFacebookUser) user;

            if (!TextUtils.isEmpty(fbUser.getRecentPhotoUrl())) {
                transitUserRecentPhoto(context, user, batchOperation);
            }

            if (fbUser.getHometown() != null) {
                transitLocation(context, fbUser.getHometown(), batchOperation);
            }

            if (fbUser.getPartner() != null) {
                // The partner goes through this same method, so it is queued with its own avatar,
                // cover, locations and partner.
                transitUser(context, fbUser.getPartner(), batchOperation);
            }

        } else if (user instanceof DetailRenrenUser) {
            DetailRenrenUser renrenUser = (DetailRenrenUser) user;

            if (renrenUser.getHometown() != null) {
                transitLocation(context, renrenUser.getHometown(), batchOperation);
            }
        }

        // Runs for every user type after the type-specific extras.
        if (user.getCurrentLocation() != null) {
            transitLocation(context, user.getCurrentLocation(), batchOperation);
        }

        return data;
    }

    /**
     * Reports the avator row's dirty flag; false when the user or that row is not stored.
     */
    public static boolean checkDirtyUserAvator(Context context, SocialNetworkUser user) {
        return checkDirtyUserData(context, user, "avator");
    }

    /**
     * Queues the user row and its avatar only, without the cover, recent photo or locations that
     * transitUser adds, then executes its own batch.
     */
    public static void transitUserAvator(Context context, SocialNetworkUser user)
            throws TransitDataException {
        BatchOperation batchOperation = new BatchOperation(context, SocialNetworkContract.AUTHORITY);

        long rawId = lookupUser(context, user);
        TransitDataOperations data = null;
        if (rawId > 0) {
            data = updateExistOperation(context, rawId, user, batchOperation);
            ((UserOperations) data).updateUserAvator(user);
        } else {
            data = createNewOperation(context, -1, user, batchOperation);
            ((UserOperations) data).addUserAvator(user);
        }

        batchOperation.execute();
    }

    /**
     * Queues the user row, then the cover through the private overload, in one batch executed
     * before returning.
     */
    public static void transitUserCover(Context context, SocialNetworkUser user)
            throws TransitDataException {
        BatchOperation batchOperation = new BatchOperation(context, SocialNetworkContract.AUTHORITY);

        long rawId = lookupUser(context, user);
        TransitDataOperations data = null;
        if (rawId > 0) {
            data = updateExistOperation(context, rawId, user, batchOperation);
        } else {
            data = createNewOperation(context, -1, user, batchOperation);
        }

        transitUserCover(context, user, data, batchOperation);

        batchOperation.execute();
    }

    public static boolean checkDirtyUserCover(Context context, SocialNetworkUser user) {
        return checkDirtyUserData(context, user, "cover");
    }

    /**
     * Acts only when data is a TransitFacebookDataOperations, and then casts user to
     * DetailFacebookUser. An existing cover row is updated when a cover URL is present, else
     * deleted at once; with no cover row, one is added only for a non-empty URL.
     */
    private static TransitDataOperations transitUserCover(Context context, SocialNetworkUser user,
            TransitDataOperations data, BatchOperation batchOperation) {
        long rawId = lookupUser(context, user);
        // lookupUserData takes the user's raw _id as text, so -1 becomes "-1" when the user has no
        // stored row.
        long cover = lookupUserData(context, String.valueOf(rawId), "cover", user);
        if (cover > 0) {
            if (data instanceof TransitFacebookDataOperations) {
                if (!TextUtils.isEmpty(((DetailFacebookUser) user).getCoverUrl())) {
                    ((TransitFacebookDataOperations) data).updateUserCover(user);
                } else {
                    // This delete bypasses the batch, so the cover row is gone before any queued
                    // user update runs.
                    deleteUserDataByRaw(context, cover);
                }
            }
        } else {
            if (data instanceof TransitFacebookDataOperations) {
                if (!TextUtils.isEmpty(((DetailFacebookUser) user).getCoverUrl())) {
                    ((TransitFacebookDataOperations) data).addUserCover(user);
                }
            }
        }

        return data;
    }

    public static boolean checkDirtyUserRecentPhoto(Context context, SocialNetworkUser user) {
        return checkDirtyUserData(context, user, "recent_photo");
    }

    public static void transitUserRecentPhoto(Context context, SocialNetworkUser user)
            throws TransitDataException {
        BatchOperation batchOperation = new BatchOperation(context, SocialNetworkContract.AUTHORITY);
        transitUserRecentPhoto(context, user, batchOperation);
        batchOperation.execute();
    }

    /**
     * Unlike the other write paths it does not call the wrap methods: it sets up the operations
     * object with initOperations around the user's raw _id, -1 when no user row is stored, and
     * queues an update or an add of the recent photo. Only TransitFacebookDataOperations queues
     * anything; other supported sources return an object with nothing added.
     */
    private static TransitDataOperations transitUserRecentPhoto(Context context, SocialNetworkUser user,
            BatchOperation batchOperation) throws TransitDataException {
        long rawId = lookupUser(context, user);
        long recentPhotoId = lookupUserData(context, String.valueOf(rawId), "recent_photo", user);
        // An unsupported source throws TransitDataException here, before initOperations.
        TransitDataOperations data = getOperationInstance(user.getSource());
        data.initOperations(context, rawId, batchOperation);
        if (recentPhotoId > 0) {
            if (data instanceof TransitFacebookDataOperations) {
                ((TransitFacebookDataOperations) data).updateUserRecentPhoto(user);
            }
        } else {
            if (data instanceof TransitFacebookDataOperations) {
                ((TransitFacebookDataOperations) data).addUserRecentPhoto(user);
            }
        }

        return data;
    }

    /**
     * Shared by the three dirty checks on user data: reads dirty from the first UserData row for
     * the user's raw _id and data type, false when either is missing.
     */
    private static boolean checkDirtyUserData(Context context, SocialNetworkUser user, String dataType) {
        ContentResolver resolver = context.getContentResolver();

        long userRawId = lookupUser(context, user);

        if (userRawId > 0) {
            String[] selectionArgs = new String[] {String.valueOf(userRawId), dataType};
            String[] projection = new String[] {"dirty"};
            String selection = "raw_user_id = ?  AND data_type = ?";
            Cursor cursor = resolver.query(SocialNetworkContract.UserData.CONTENT_URI_FOR_GALLERY, projection,
                    selection, selectionArgs, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndex("dirty")) == 1;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return false;
    }

    /**
     * Reads only the first row; sources 1, 4, 16, 256 and 8 map to Detail stream items, any other
     * source is logged and gives null, as do an empty id or an empty result.
     */
    public static SocialNetworkStreamItem getStreamItem(Context context, int source, String streamItemId) {
        SocialNetworkStreamItem post = null;
        Cursor cursor = getStreamItemCursor(context, source, streamItemId);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                if (source == 1) {
                    post = new DetailFacebookStreamItem(cursor);
                } else if (source == 4) {
                    post = new DetailSylelinStreamItem(cursor);
                } else if (source == 16) {
                    post = new DetailTwitterStreamItem(cursor);
                } else if (source == 256) {
                    post = new DetailLinkedinStreamItem(cursor);
                } else if (source == 8) {
                    post = new DetailRenrenStreamItem(cursor);
                } else {
                    LogUtils.w(TAG, "getStreamItem: unexpected source:" + source);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return post;
    }

    /**
     * Returns null for an empty id; otherwise queries the detail URI on source and streamitem_id,
     * and the caller closes the cursor.
     */
    public static Cursor getStreamItemCursor(Context context, int source, String streamItemId) {
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;

        if (!TextUtils.isEmpty(streamItemId)) {
            String selection = "source = ? AND streamitem_id = ?";
            String[] selectionArgs = new String[] {String.valueOf(source), streamItemId};
            cursor = resolver.query(SocialNetworkContract.StreamItems.DETAIL_CONTENT_URI_FOR_GALLERY, null,
                    selection, selectionArgs, null);
        }

        return cursor;
    }

    /**
     * Reads dirty from the first StreamItemData row of the stored stream item; with several data
     * rows, which is first is up to the provider.
     */
    public static boolean checkDirtyStreamItemContentPhoto(Context context, SocialNetworkStreamItem streamItem) {
        ContentResolver resolver = context.getContentResolver();

        long rawId = lookupStreamItem(context, streamItem);

        if (rawId > 0) {
            String selection = "raw_streamitem_id = " + rawId;
            String[] projection = new String[] {"dirty"};
            Cursor cursor = resolver.query(SocialNetworkContract.StreamItemData.CONTENT_URI_FOR_GALLERY,
                    projection, selection, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndex("dirty")) == 1;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return false;
    }

    /**
     * Null batch and no references: only the item and its data are handed to the operations class.
     */
    public static void transitStreamItem(Context context, SocialNetworkStreamItem streamItem)
            throws TransitDataException {
        transitStreamItem(context, streamItem, null, false);
    }

    /**
     * The public list path, which always queues references too.
     */
    public static void transitStreamItemsWithReferences(Context context, List<? extends SocialNetworkStreamItem> streamItems)
            throws TransitDataException {
        transitStreamItems(context, streamItems, true);
    }

    /**
     * Flushes past 100 operations between items and once at the end; an item's references count
     * toward the same batch.
     */
    private static void transitStreamItems(Context context, List<? extends SocialNetworkStreamItem> streamItems,
            boolean transitReferences) throws TransitDataException {
        BatchOperation batchOperation = new BatchOperation(context, SocialNetworkContract.AUTHORITY);

        for (SocialNetworkStreamItem streamItem : streamItems) {
            transitStreamItem(context, streamItem, batchOperation, transitReferences);
            if (batchOperation.size() > 100) {
                batchOperation.execute();
            }
        }

        batchOperation.execute();
    }

    /**
     * Every operations class reached here must implement StreamItemOperations, because the result
     * is cast without a check. References are queued after the item, so the batch holds the item,
     * its data, then the author and the rest.
     */
    private static TransitDataOperations transitStreamItem(Context context, SocialNetworkStreamItem streamItem,
            BatchOperation batchOperation, boolean transitReferences) throws TransitDataException {
        long rawId = lookupStreamItem(context, streamItem);
        TransitDataOperations data = null;
        if (rawId > 0) {
            data = updateExistOperation(context, rawId, streamItem, batchOperation);
            ((StreamItemOperations) data).updateStreamItemData(streamItem);
        } else {
            data = createNewOperation(context, -1, streamItem, batchOperation);
            ((StreamItemOperations) data).addStreamItemData(streamItem);
        }

        // Only the list path sets transitReferences; the public single-item form passes false.
        if (transitReferences) {
            transitStreamItemReferences(context, streamItem, batchOperation);
        }

        return data;
    }

    /**
     * For each of the five Detail types the author is passed straight to transitUser, so each
     * needs a non-null author. Only DetailFacebookStreamItem and DetailRenrenStreamItem also carry
     * a location and an album.
     */
    private static void transitStreamItemReferences(Context context, SocialNetworkStreamItem streamItem,
            BatchOperation batchOperation) throws TransitDataException {

        if (streamItem instanceof DetailFacebookStreamItem) {
            DetailFacebookStreamItem fbStreamItem = (DetailFacebookStreamItem) streamItem;

            // The author lands in the same batch, so a list of items by one author queues that
            // author once per item.
            transitUser(context, fbStreamItem.getAuthor(), batchOperation);

            if (fbStreamItem.getContentLocation() != null) {
                transitLocation(context, fbStreamItem.getContentLocation(), batchOperation);
            }

            // transitStreamItemAlbum reads the album from streamItem again and passes it to
            // lookupAlbum, so this null check is what keeps a null album away from album.getId().
            if (fbStreamItem.getContentAlbum() != null) {
                transitStreamItemAlbum(context, streamItem, batchOperation);
            }

        } else if (streamItem instanceof DetailSylelinStreamItem) {
            DetailSylelinStreamItem ppStreamItem = (DetailSylelinStreamItem) streamItem;
            transitUser(context, ppStreamItem.getAuthor(), batchOperation);
        } else if (streamItem instanceof DetailTwitterStreamItem) {
            DetailTwitterStreamItem tStreamItem = (DetailTwitterStreamItem) streamItem;
            transitUser(context, tStreamItem.getAuthor(), batchOperation);
        } else if (streamItem instanceof DetailLinkedinStreamItem) {
            DetailLinkedinStreamItem lkStreamItem = (DetailLinkedinStreamItem) streamItem;
            transitUser(context, lkStreamItem.getAuthor(), batchOperation);
        } else if (streamItem instanceof DetailRenrenStreamItem) {
            DetailRenrenStreamItem rrStreamItem = (DetailRenrenStreamItem) streamItem;

            transitUser(context, rrStreamItem.getAuthor(), batchOperation);

            if (rrStreamItem.getContentLocation() != null) {
                transitLocation(context, rrStreamItem.getContentLocation(), batchOperation);
            }

            if (rrStreamItem.getContentAlbum() != null) {
                transitStreamItemAlbum(context, streamItem, batchOperation);
            }
        }
    }

    /**
     * Sources 1, 4, 256 and 8 map to Detail comments and others give null; source only chooses the
     * class, since the query ignores it.
     */
    public static SocialNetworkComment getComment(Context context, int source, String commentId) {
        SocialNetworkComment details = null;
        Cursor cursor = getCommentCursor(context, source, commentId);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                if (source == 1) {
                    details = new DetailFacebookComment(cursor);
                } else if (source == 4) {
                    details = new DetailSylelinComment(cursor);
                } else if (source == 256) {
                    details = new DetailLinkedinComment(cursor);
                } else if (source == 8) {
                    details = new DetailRenrenComment(cursor);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return details;
    }

    /**
     * Unlike the other cursor helpers, the selection holds comment_id only, so a comment id shared
     * by two sources returns both rows and getComment reads the first.
     */
    public static Cursor getCommentCursor(Context context, int source, String commentId) {
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;

        if (!TextUtils.isEmpty(commentId)) {
            String selection = "comment_id = ?";
            String[] selectionArgs = new String[] {commentId};
            cursor = resolver.query(SocialNetworkContract.Comments.DETAIL_CONTENT_URI_FOR_GALLERY, null,
                    selection, selectionArgs, null);
        }

        return cursor;
    }

    /**
     * Queues each comment and its author, flushing past 100 operations and at the end.
     */
    public static void transitComments(Context context, List<? extends SocialNetworkComment> comments)
            throws TransitDataException {
        BatchOperation batchOperation = new BatchOperation(context, SocialNetworkContract.AUTHORITY);

        for (SocialNetworkComment comment : comments) {
            transitComment(context, comment, batchOperation);
            if (batchOperation.size() > 100) {
                batchOperation.execute();
            }
        }

        batchOperation.execute();
    }

    /**
     * A present author is queued after the comment through transitUser, with all of that user's
     * extras.
     */
    private static TransitDataOperations transitComment(Context context, SocialNetworkComment comment,
            BatchOperation batchOperation) throws TransitDataException {
        long rawId = lookupComment(context, comment);
        TransitDataOperations data = null;
        if (rawId > 0) {
            data = updateExistOperation(context, rawId, comment, batchOperation);
        } else {
            data = createNewOperation(context, -1, comment, batchOperation);
        }
        // A comment without an author queues only its own row.
        if (comment.getAuthor() != null) {
            transitUser(context, comment.getAuthor(), batchOperation);
        }
        return data;
    }

    /**
     * Default form: look the location up first, then update or insert.
     */
    private static TransitDataOperations transitLocation(Context context, SocialNetworkLocation location,
            BatchOperation batchOperation) throws TransitDataException {
        return transitLocation(context, location, batchOperation, true);
    }

    /**
     * needLookup false skips the provider query and always queues an insert; transitPage alone
     * uses that form.
     */
    private static TransitDataOperations transitLocation(Context context, SocialNetworkLocation location,
            BatchOperation batchOperation, boolean needLookup) throws TransitDataException {
        TransitDataOperations data = null;

        if (needLookup) {
            long rawId = lookupLocation(context, location);
            if (rawId > 0) {
                data = updateExistOperation(context, rawId, location, batchOperation);
            } else {
                data = createNewOperation(context, -1, location, batchOperation);
            }
        } else {
            data = createNewOperation(context, -1, location, batchOperation);
        }
        return data;
    }

    /**
     * Queues each event and its creator, flushing past 100 operations and at the end.
     */
    public static void transitEvents(Context context, List<? extends SocialNetworkEvent> events)
            throws TransitDataException {
        BatchOperation batchOperation = new BatchOperation(context, SocialNetworkContract.AUTHORITY);

        for (SocialNetworkEvent event : events) {
            transitEvent(context, event, batchOperation);
            if (batchOperation.size() > 100) {
                batchOperation.execute();
            }
        }

        batchOperation.execute();
    }

    /**
     * Update-or-insert by event id and source, then the creator through transitUser when present.
     */
    private static TransitDataOperations transitEvent(Context context, SocialNetworkEvent event,
            BatchOperation batchOperation) throws TransitDataException {
        long rawId = lookupEvent(context, event);
        TransitDataOperations data = null;
        if (rawId > 0) {
            data = updateExistOperation(context, rawId, event, batchOperation);
        } else {
            data = createNewOperation(context, -1, event, batchOperation);
        }
        if (event.getCreator() != null) {
            transitUser(context, event.getCreator(), batchOperation);
        }
        return data;
    }

    /**
     * Queues each friend group, flushing past 100 operations and at the end.
     */
    public static void transitFriendGroups(Context context, List<? extends SocialNetworkFriendGroup> groups)
            throws TransitDataException {
        BatchOperation batchOperation = new BatchOperation(context, SocialNetworkContract.AUTHORITY);

        for (SocialNetworkFriendGroup group : groups) {
            transitFriendGroup(context, group, batchOperation);
            if (batchOperation.size() > 100) {
                batchOperation.execute();
            }
        }

        batchOperation.execute();
    }

    /**
     * Update-or-insert; lookupFriendGroup matches every group under source 1 whatever the group's
     * own source.
     */
    private static TransitDataOperations transitFriendGroup(Context context, SocialNetworkFriendGroup group,
            BatchOperation batchOperation) throws TransitDataException {
        long rawId = lookupFriendGroup(context, group);
        TransitDataOperations data = null;
        if (rawId > 0) {
            data = updateExistOperation(context, rawId, group, batchOperation);
        } else {
            data = createNewOperation(context, -1, group, batchOperation);
        }
        return data;
    }

    /**
     * Returns the first checkin of getCheckins or null.
     */
    public static SocialNetworkCheckin getCheckin(Context context, int source, CheckinParameters parameters) {
        List<SocialNetworkCheckin> checkins = getCheckins(context, source, parameters);
        return !checkins.isEmpty() ? checkins.get(0) : null;
    }

    /**
     * Every row becomes a plain SocialNetworkCheckin whatever its source; a null cursor gives an
     * empty list.
     */
    public static List<SocialNetworkCheckin> getCheckins(Context context, int source, CheckinParameters parameters) {
        List<SocialNetworkCheckin> checkins = new ArrayList<>();
        Cursor cursor = getCheckinsCursor(context, source, parameters);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    checkins.add(new SocialNetworkCheckin(cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return checkins;
    }

    /**
     * parameters is not read; the query returns every checkin row whose source is in the mask,
     * from the plain Checkins URI.
     */
    public static Cursor getCheckinsCursor(Context context, int source, CheckinParameters parameters) {
        ContentResolver resolver = context.getContentResolver();

        Cursor cursor = null;

        String selection = buildSourceSelection("source", source);
        String[] selectionArgs = buildSourceSelectionArgs(source);
        cursor = resolver.query(SocialNetworkContract.Checkins.CONTENT_URI_FOR_GALLERY, null, selection,
                selectionArgs, null);

        return cursor;
    }

    /**
     * Flushes past 500 operations rather than the 100 used elsewhere, and once at the end.
     */
    public static void transitCheckins(Context context, List<? extends SocialNetworkCheckin> checkins)
            throws TransitDataException {
        BatchOperation batchOperation = new BatchOperation(context, SocialNetworkContract.AUTHORITY);

        for (SocialNetworkCheckin checkin : checkins) {
            transitCheckin(context, checkin, batchOperation);
            // Each checkin may add a page and a location on top of its own row, so a flush can
            // hold a few more than 500.
            if (batchOperation.size() > 500) {
                batchOperation.execute();
            }
        }

        batchOperation.execute();
    }

    /**
     * Always queues an insert with no lookup, so sending the same checkin twice queues two
     * inserts.
     */
    private static TransitDataOperations transitCheckin(Context context, SocialNetworkCheckin checkin,
            BatchOperation batchOperation) throws TransitDataException {
        TransitDataOperations data = null;

        data = createNewOperation(context, -1, checkin, batchOperation);

        if (checkin.getPage() != null) {
            transitPage(context, checkin.getPage(), batchOperation);
        }

        return data;
    }

    /**
     * Always queues an insert for the page, with no lookup.
     */
    private static TransitDataOperations transitPage(Context context, SocialNetworkPage page,
            BatchOperation batchOperation) throws TransitDataException {
        TransitDataOperations data = null;

        data = createNewOperation(context, -1, page, batchOperation);

        // The page's location is inserted without lookup, and only when it exists and has a
        // non-empty id.
        if (page.getLocation() != null && !TextUtils.isEmpty(page.getLocation().getId())) {
            transitLocation(context, page.getLocation(), batchOperation, false);
        }

        return data;
    }

    /**
     * Returns the _id of the first album row with this album id and source, or -1; account is not
     * in the selection, so the same album id under two accounts of one source resolves to
     * whichever row comes first.
     */
    private static long lookupAlbum(Context context, SocialNetworkAlbum album) {
        long rawId = -1;

        String[] projection = {"_id"};
        String selection = "album_id = ? AND source = ?";
        String[] selectionArgs = {album.getId(), String.valueOf(album.getSource())};

        Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY,
                projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    rawId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return rawId;
    }

    /**
     * Returns album_id values, not _id values, for one source, account and author. An exception
     * while reading rows is swallowed and keeps the ids read so far.
     */
    private static List<String> lookupUserAlbum(Context context, int source, String accountName, String authorId) {
        List<String> rawIdList = new ArrayList<String>();

        String[] projection = {"album_id"};
        String selection = "source = ? AND account = ? AND author_id = ? ";
        String[] selectionArgs = {String.valueOf(source), accountName, authorId};

        // The null check comes after the arguments are built but before the query, so a null
        // account or author id returns an empty list.
        if (accountName == null || authorId == null)
            return rawIdList;
        Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY,
                projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        rawIdList.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
            } finally {
                cursor.close();
            }
        }

        return rawIdList;
    }

    /**
     * Reads the parent album id from whichever of the seven Detail media types media is; any other
     * type, or a null album id, logs and returns -1.
     */
    private static long lookupMediaAlbum(Context context, SocialNetworkMedia media) {
        long rawId = -1;

        String albumId = null;

        if (media instanceof DetailFacebookPhoto) {
            DetailFacebookPhoto photo = (DetailFacebookPhoto) media;
            albumId = photo.getAlbumId();
        } else if (media instanceof DetailFlickrPhoto) {
            DetailFlickrPhoto photo = (DetailFlickrPhoto) media;
            albumId = photo.getAlbumId();
        } else if (media instanceof DetailPicasaPhoto) {
            DetailPicasaPhoto photo = (DetailPicasaPhoto) media;
            albumId = photo.getAlbumId();
        } else if (media instanceof DetailRenrenPhoto) {
            DetailRenrenPhoto photo = (DetailRenrenPhoto) media;
            albumId = photo.getAlbumId();
        } else if (media instanceof DetailFacebookVideo) {
            DetailFacebookVideo video = (DetailFacebookVideo) media;
            albumId = video.getAlbumId();
        } else if (media instanceof DetailFlickrVideo) {
            DetailFlickrVideo video = (DetailFlickrVideo) media;
            albumId = video.getAlbumId();
        } else if (media instanceof DetailPicasaVideo) {
            DetailPicasaVideo video = (DetailPicasaVideo) media;
            albumId = video.getAlbumId();
        }

        // The album is matched on album_id and source only, like lookupAlbum.
        if (albumId != null) {
            String[] projection = {"_id"};
            String selection = "album_id = ? AND source = ?";
            String[] selectionArgs = {albumId, String.valueOf(media.getSource())};

            Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY,
                    projection, selection, selectionArgs, null);

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        rawId = cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } else {
            LogUtils.e(TAG, "lookupMediaAlbum catch NPE with albumId");
        }
        return rawId;
    }

    /**
     * Matches on media id, source and type name with no album term, so among same-id rows under
     * different albums the first one wins.
     */
    private static long lookupMedia(Context context, SocialNetworkMedia media) {
        long rawId = -1;

        String[] projection = {"_id"};
        String selection = "media_id = ? AND source = ? AND media_type = ?";
        String[] selectionArgs = {media.getId(), String.valueOf(media.getSource()),
                String.valueOf(media.getType().name())};

        Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY,
                projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    rawId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return rawId;
    }

    /**
     * Adds raw_album_id to the match, so a media id stored only under another album returns -1.
     */
    private static long lookupMedia(Context context, SocialNetworkMedia media, long rawAlbumId) {
        long rawId = -1;

        String[] projection = {"_id"};
        String selection = "media_id = ? AND source = ? AND media_type = ? AND raw_album_id = ? ";
        String[] selectionArgs = {media.getId(), String.valueOf(media.getSource()),
                String.valueOf(media.getType().name()), String.valueOf(rawAlbumId)};

        Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY,
                projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    rawId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return rawId;
    }

    /**
     * Unlike lookupAlbum, this lookup also matches account, so an album stored under another
     * account of the same source is not found.
     */
    private static long lookupMediaAlbumRawId(Context context, int source, String accountName, String albumId) {
        long rawId = -1;

        String[] projection = {"_id"};
        String selection = "source = ? AND account = ? AND album_id = ? ";
        String[] selectionArgs = {String.valueOf(source), accountName, albumId};

        Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Albums.CONTENT_URI_FOR_GALLERY,
                projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    rawId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return rawId;
    }

    /**
     * Returns media_id values of every media row under one album row for a source and account.
     */
    private static List<String> lookupUserMedia(Context context, int source, String accountName, long rawAlbumId) {
        List<String> rawMediaIdList = new ArrayList<String>();

        // A raw album id of 0 or less returns an empty list with no query, which leaves
        // beforeTransitMedia nothing to delete.
        if (rawAlbumId <= 0)
            return rawMediaIdList;

        String[] projection = {"media_id"};
        String selection = "source = ? AND account = ? AND raw_album_id = ? ";
        String[] selectionArgs = {String.valueOf(source), accountName,
                String.valueOf(rawAlbumId)};

        Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Media.CONTENT_URI_FOR_GALLERY,
                projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        rawMediaIdList.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
            } finally {
                cursor.close();
            }
        }

        return rawMediaIdList;
    }

    /**
     * Returns user_id values of rows with relation FRIEND for one source and account; a read error
     * is swallowed and keeps the ids read so far.
     */
    private static List<String> lookupUserFriends(Context context, int source, String accountName) {
        List<String> userIdList = new ArrayList<String>();

        String[] projection = {"user_id"};
        String selection = "source = ? AND account = ? AND relation = ? ";
        // Relation.toString() is used here while getUsersCursor uses name(); both give the
        // constant's name unless Relation overrides toString.
        String[] selectionArgs = {String.valueOf(source), accountName,
                SocialNetworkUser.Relation.FRIEND.toString()};

        Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY,
                projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        userIdList.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
            } finally {
                cursor.close();
            }
        }

        return userIdList;
    }

    /**
     * Returns the _id of the first user row with this user id and source, or -1; account is not
     * matched.
     */
    private static long lookupUser(Context context, SocialNetworkUser user) {
        long rawId = -1;

        String[] projection = {"_id"};
        String selection = "user_id = ? AND source = ?";
        String[] selectionArgs = {user.getId(), String.valueOf(user.getSource())};

        Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Users.CONTENT_URI_FOR_GALLERY,
                projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    rawId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return rawId;
    }

    /**
     * The user argument is not read; the match is on the user's raw _id as text and the data type.
     */
    private static long lookupUserData(Context context, String userRawId, String dataType, SocialNetworkUser user) {
        long rawId = -1;

        String[] projection = {"_id"};
        String selection = "raw_user_id = ? AND data_type = ?";
        String[] selectionArgs = {userRawId, dataType};

        Cursor cursor = context.getContentResolver().query(SocialNetworkContract.UserData.CONTENT_URI_FOR_GALLERY,
                projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    rawId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return rawId;
    }

    /**
     * Returns the _id of the first stream item row with this id and source, or -1.
     */
    private static long lookupStreamItem(Context context, SocialNetworkStreamItem streamItem) {
        long rawId = -1;

        String[] projection = {"_id"};
        String selection = "streamitem_id = ? AND source = ?";
        String[] selectionArgs = {streamItem.getId(), String.valueOf(streamItem.getSource())};

        Cursor cursor = context.getContentResolver().query(SocialNetworkContract.StreamItems.CONTENT_URI_FOR_GALLERY,
                projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    rawId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return rawId;
    }

    /**
     * Returns the _id of the first comment row with this id and source, or -1.
     */
    private static long lookupComment(Context context, SocialNetworkComment comment) {
        long rawId = -1;

        String[] projection = {"_id"};
        String selection = "comment_id = ? AND source = ?";
        String[] selectionArgs = {comment.getId(), String.valueOf(comment.getSource())};

        Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Comments.CONTENT_URI_FOR_GALLERY,
                projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    rawId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return rawId;
    }

    /**
     * Returns the _id of the first location row with this id and source, or -1.
     */
    private static long lookupLocation(Context context, SocialNetworkLocation location) {
        long rawId = -1;

        String[] projection = {"_id"};
        String selection = "location_id = ? AND source = ?";
        String[] selectionArgs = {location.getId(), String.valueOf(location.getSource())};

        Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Locations.CONTENT_URI_FOR_GALLERY,
                projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    rawId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return rawId;
    }

    /**
     * Returns the _id of the first event row with this id and source, or -1.
     */
    private static long lookupEvent(Context context, SocialNetworkEvent event) {
        long rawId = -1;

        String[] projection = {"_id"};
        String selection = "event_id = ? AND source = ?";
        String[] selectionArgs = {event.getId(), String.valueOf(event.getSource())};

        Cursor cursor = context.getContentResolver().query(SocialNetworkContract.Events.CONTENT_URI_FOR_GALLERY,
                projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    rawId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return rawId;
    }

    /**
     * Returns the _id of the first friend group row with this group id, or -1.
     */
    private static long lookupFriendGroup(Context context, SocialNetworkFriendGroup group) {
        long rawId = -1;

        String[] projection = {"_id"};
        String selection = "group_id = ? AND source = ?";
        // Friend groups are only stored for Facebook
        String[] selectionArgs = {group.getId(), String.valueOf(1)};

        Cursor cursor = context.getContentResolver().query(SocialNetworkContract.FriendGroups.CONTENT_URI_FOR_GALLERY,
                projection, selection, selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    rawId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }

        return rawId;
    }

    /**
     * Chooses the id getter from the type of the first element and applies it to every non-null
     * element; a list whose first element is another type gives an empty list.
     */
    private static List<String> getObjectIdList(List<? extends SocialNetworkObject> newListObject) {
        List<String> ids = new ArrayList<String>();
        // get(0) on an empty list throws IndexOutOfBoundsException, so callers check for an empty
        // list before calling; a null first element returns an empty list.
        if (newListObject == null || newListObject.get(0) == null)
            return ids;
        if (newListObject.get(0) instanceof SocialNetworkAlbum) {
            for (SocialNetworkObject object : newListObject) {
                if (object != null) {
                    ids.add(((SocialNetworkAlbum) object).getId());
                }
            }
        } else if (newListObject.get(0) instanceof SocialNetworkMedia) {
            for (SocialNetworkObject object : newListObject) {
                if (object != null) {
                    ids.add(((SocialNetworkMedia) object).getId());
                }
            }
        } else if (newListObject.get(0) instanceof SocialNetworkUser) {
            for (SocialNetworkObject object : newListObject) {
                if (object != null) {
                    ids.add(((SocialNetworkUser) object).getId());
                }
            }
        }
        return ids;
    }

    /**
     * Loads the users for list sources 55 and 54, those of 55 first, and passes them all to
     * updateUsersRecentPhotos2; returns the users whose recent photo URL was set.
     */
    public static List<SocialNetworkUser> updateFriendRecentPhotos2(Context context, List<SocialNetworkPhoto> photos, int source)
            throws TransitDataException {
        List<SocialNetworkUser> users = getUsers(context, source, new UserParameters(55, null, -1, -1, -1));
        List<SocialNetworkUser> friends = getUsers(context, source, new UserParameters(54, null, -1, -1, -1));
        List<SocialNetworkUser> newUsers = new ArrayList<SocialNetworkUser>();
        newUsers.addAll(users);
        newUsers.addAll(friends);

        List<SocialNetworkUser> updatedUsers = updateUsersRecentPhotos2(context, photos,
                newUsers.toArray(new SocialNetworkUser[newUsers.size()]));
        return updatedUsers;
    }

    /**
     * For each DetailFacebookUser, every photo whose author id equals the user's id and whose
     * thumbnail URL is non-empty sets the user's recent photo URL and queues it; other user types
     * are skipped. A user matched by several photos is added to the result once per photo, with
     * the URL of the last match, and a recent-photo operation is queued each time.
     */
    public static List<SocialNetworkUser> updateUsersRecentPhotos2(Context context, List<SocialNetworkPhoto> photos,
            SocialNetworkUser... users) throws TransitDataException {
        BatchOperation batchOperation = new BatchOperation(context, SocialNetworkContract.AUTHORITY);

        List<SocialNetworkUser> updatedUsers = new ArrayList<SocialNetworkUser>();

        for (SocialNetworkUser user : users) {
            if (user instanceof DetailFacebookUser) {
                for (SocialNetworkPhoto photo : photos) {

                    if (photo == null)
                        continue;
                    SocialNetworkUser photoUser = photo.getAuthor();
                    if (photoUser == null)
                        continue;
                    String photoAuthorId = photoUser.getId();
                    // equals is called on the photo author's id, so a photo author with a null id
                    // throws NullPointerException out of the loop.
                    if (!photoAuthorId.equals(user.getId()))
                        continue;

                    String photoUrl = photo.getThumbnailUrl();
                    if (TextUtils.isEmpty(photoUrl))
                        continue;

                    ((DetailFacebookUser) user).setRecentPhotoUrl(photoUrl);

                    updatedUsers.add(user);
                    // Each match queues through the private transitUserRecentPhoto, which throws
                    // for an unsupported source.
                    transitUserRecentPhoto(context, user, batchOperation);
                    if (batchOperation.size() > 100) {
                        batchOperation.execute();
                    }
                }
            }
        }

        batchOperation.execute();

        return updatedUsers;
    }

    /**
     * Treats source as a bitmask: each SOURCE_ARRAY entry whose bits are all set in source adds
     * "key = ? OR ", the trailing " OR " of 4 characters is cut, and the rest is wrapped in
     * parentheses. Example: for source 1 | 16 = 17, with 1 and 16 in the array, the result is
     * "(source = ? OR source = ?)".
     */
    private static String buildSourceSelection(String key, int source) {
        String selection = "";
        for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
            if ((SocialNetworkSource.SOURCE_ARRAY[i] & source) == SocialNetworkSource.SOURCE_ARRAY[i]) {
                selection += key + " = ? OR ";
            }
        }
        if (!TextUtils.isEmpty(selection)) {
            // When no entry matches, the selection stays empty and is returned as is.
            selection = "(" + selection.substring(0, selection.length() - 4) + ")";
        }
        return selection;
    }

    /**
     * Walks the array in the same order with the same test, so argument i always fills placeholder
     * i of buildSourceSelection; for the source 17 example the arguments are "1" and "16" in array
     * order.
     */
    private static String[] buildSourceSelectionArgs(int source) {
        List<String> sourceArgsList = new ArrayList<String>();
        for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
            if ((SocialNetworkSource.SOURCE_ARRAY[i] & source) == SocialNetworkSource.SOURCE_ARRAY[i]) {
                sourceArgsList.add(String.valueOf(SocialNetworkSource.SOURCE_ARRAY[i]));
            }
        }
        return sourceArgsList.toArray(new String[sourceArgsList.size()]);
    }

}
