/*
 * Gathers what a contact dialog shows for one identity from content providers reached through
 * OmletAPI and fixed content URIs. The constructor counts the media objects shared by that
 * identity and its linked identities, and reads the identity's name and thumbnail hash. Static
 * helpers check ownership, open a chat or jump to the contact's album. chatNow relies on
 * checkChatRecord, which stores the identity's LinkingTokenId in the static userLinkingTokenId,
 * reads it back through listMembers, and leaves the matched feed in existChatroomId. Because that
 * state is static, a constructor call between lookups changes what later calls see.
 */
package com.teltario.gallery.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.teltario.gallery.R;
import com.teltario.gallery.GoogleAnalytics.AsusTracker;
import com.teltario.gallery.app.AbstractEPhotoActivity;
import com.teltario.gallery.app.AlbumPage;
import com.teltario.gallery.app.EPhotoAppImpl;
import com.teltario.gallery.app.StateManager;
import com.teltario.gallery.omlet.OmletAPI;
import com.teltario.gallery.omlet.OmletAlbum;
import com.teltario.gallery.omlet.OmletIdentitiesThumbnailHolder;
import com.teltario.gallery.omlet.OmletItem;
import com.teltario.gallery.omlet.OmletServiceBinder;
import com.coremedia.iso.Hex;

import java.util.ArrayList;

import mobisocial.osm.IOsmService;

public class OmletDialogData {
        //data
        Context mContext = null;
        OmletItem mOmletItem = null;
        OmletAlbum mOmletAlbum = null;

        int userId;
        /**
         * userShareCount stays 0 and userName stays null when their queries fail.
         */
        int userShareCount;
        String userName;
        String userPic;
        /**
         * Static state shared across calls. checkChatRecord fills existChatroomId and UserIds, and
         * userLinkingTokenId is written by the constructor and by checkChatRecord for the user
         * being looked up.
         */
        static long existChatroomId = -1;
        static long[] UserIds = null;
        static int userLinkingTokenId;

        /**
         * The application context is stored rather than the activity. Both queries run
         * synchronously here, and getShareUserInfo also overwrites the static userLinkingTokenId.
         */
        public OmletDialogData(Activity aAct, int aUserId){
            mContext = aAct.getApplicationContext();
            userId = aUserId;
            getShareCount();
            getShareUserInfo();
        }

        /**
         * Returns true when at least one identity row has Id aId and Owned = 1; a null cursor or
         * any query exception returns false.
         */
        public static boolean isOwned (int aId, Context context){
           Cursor cs = null;
           boolean result = false;

           try{
               cs = context.getContentResolver().query(OmletAPI.IDENTITY_URI,
                       new String[] { "Owned", "Id" },
                       "Owned = 1 AND Id = " + aId,
                       null, null);
                if(cs != null)
                    result = (cs.getCount() == 0 ? false : true);
           }catch (Exception e){

           } finally{
                if (cs != null) {
                    cs.close();
                }
           }
           return result;
        }

        private void getShareCount(){
            Cursor cs = null;
            try{
                OmletIdentitiesThumbnailHolder mOmletIdentitiesThumbnailHolder =
                    OmletIdentitiesThumbnailHolder.getInstance();
                // Example: userId 5 whose token groups ids 5 and 9 gives "( senderId = 5 OR
                // senderId = 9 ) AND ( type ... ) AND ( hash ... )". That counts pictures,
                // animated GIFs and videos from either identity that have at least one hash.
                String select = "( senderId = " + userId;

                if (mOmletIdentitiesThumbnailHolder != null) {
                    int userlinkingTokenId = mOmletIdentitiesThumbnailHolder.getLinkingTokenId(userId);
                    // A negative token means there are no linked identities, so only the user's
                    // own senderId is matched.
                    if(userlinkingTokenId >= 0){
                    ArrayList<Integer> userlist = mOmletIdentitiesThumbnailHolder
                            .getIdsWithSameLinkingTokenId(userlinkingTokenId);
                        if (userlist != null) {
                            for (int i = 0; i < userlist.size(); i++) {
                                Integer userId2 = userlist.get(i);
                                // Skips the user's own id, which the selection already holds, so
                                // it is not added twice.
                                if (userId2 != null && userId2 != userId)
                                    select = select + " OR senderId = " + userId2;
                            }
                        }
                    }
                }

                cs = mContext.getContentResolver().query(OmletAPI.OBJECT_URI,
                    new String[] { "thumbnailHash", "GifHash", "FileHash", "serverTimestamp" },
                    select + " ) AND ( type = 'picture'" +
                    " OR type = 'animated_gif'" +
                    " OR type = 'video' ) AND ( " +
                    "thumbnailHash IS NOT NULL" +
                    " OR GifHash IS NOT NULL" +
                    " OR FileHash IS NOT NULL )",
                    null, "serverTimestamp DESC");

                // If the query throws or returns no cursor, the exception is swallowed and
                // userShareCount stays 0.
                userShareCount = cs.getCount();
            }catch (Exception e){

            } finally{
                if (cs != null) {
                    cs.close();
                }
           }
        }

        private void getShareUserInfo(){
            Cursor cs = null;
            try {
                cs = mContext.getContentResolver().query(OmletAPI.IDENTITY_URI,
                        new String[] { "Id", "ThumbnailHash", "Name", "LinkingTokenId" },
                        "Id = " + userId, null, null);

                if (cs != null) {
                    // Only the first row for this Id is read. If there is none, the column reads
                    // throw and are swallowed, leaving userName and userPic null and
                    // userLinkingTokenId unchanged.
                    cs.moveToFirst();
                    int colTnIndex = cs.getColumnIndex("ThumbnailHash");
                    int col1 = cs.getColumnIndex("Name");
                    int col2 = cs.getColumnIndex("LinkingTokenId");

                    byte[] mthumbnailhash = cs.getBlob(colTnIndex);
                    if (null != mthumbnailhash) {
                        // The thumbnail hash bytes become a hex string appended to the blob URI,
                        // giving a content URI for the picture.
                        String t = Hex.encodeHex(mthumbnailhash);
                        userPic = "content://mobisocial.osm/blobs/" + t;
                    }
                    userName = cs.getString(col1);
                    // Writes the shared static field, which later static lookups also read.
                    userLinkingTokenId = cs.getInt(col2);
                }
            }
            catch (Exception e) {

            } finally {
                if (cs != null) {
                    cs.close();
                }
            }
        }

    /**
     * Returns the Ids of all identities sharing the linking token, in cursor order. A query that
     * fails before the array is made returns null. A failure inside the loop returns the array
     * with its unfilled entries left at 0.
     */
    private static long[] linkingTokenIdToUserId(int linkingtokenid, Context context){
        Cursor cs = null;
        long[] result = null;

        try{
            cs = context.getContentResolver().query(OmletAPI.IDENTITY_URI,
                    new String[] { "LinkingTokenId", "Id" },
                    "LinkingTokenId = " + linkingtokenid,
                    null, null);
            int col = cs.getColumnIndex("Id");
            result = new long[cs.getCount()];
            for(int i = 0 ; i < cs.getCount() ; i++){
                cs.moveToPosition(i);
                result[i] = cs.getLong(col);
            }
        }catch (Exception e){
            return result;
        } finally{
            if (cs != null) {
                cs.close();
            }
        }

        return result;
    }

    /**
     * Returns a copy of the cached thumbnail, so the caller gets its own Bitmap separate from the
     * holder's. Falls back to the default contact picture when there is no holder or no cached
     * thumbnail. The userId parameter shadows the field.
     */
    public Bitmap getIcon(int userId, Context context) {
        Bitmap bitmap = null;

        OmletIdentitiesThumbnailHolder mOmletIdentitiesThumbnailHolder =
                OmletIdentitiesThumbnailHolder.getInstance();
        if (mOmletIdentitiesThumbnailHolder == null) {
                mOmletIdentitiesThumbnailHolder =
                        OmletIdentitiesThumbnailHolder.getInstance();
            }

        if (mOmletIdentitiesThumbnailHolder != null) {
                    bitmap = mOmletIdentitiesThumbnailHolder.getThumbnail(userId);
                    if (bitmap != null) {
                        bitmap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
                    }
        }
        if (bitmap == null)
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_contact_picture);

        return bitmap;
    }

    public String getUserName() {
        return userName;
    }

    public int getUserShareCount() {
        return userShareCount;
    }

    /**
     * Looks up chat state with checkChatRecord and opens the matching screen. If the binder yields
     * no service, nothing happens.
     */
    public static void chatNow(long userId, String userName, Activity activity) {

        IOsmService mOmletService = null;
        mOmletService = OmletServiceBinder.getInstance(activity);
        if (mOmletService == null) {
            mOmletService = OmletServiceBinder.getInstance(activity);
        }
        int option = 1;
        if (mOmletService != null) {
            option = checkChatRecord(userId,activity);
            switch(option){
                // Case 0 means there is no existing two-member chat, so a feed is created with
                // this one identity, named after userName, and opened. If createFeed throws or
                // returns null, no activity starts.
                case 0:{
                    long identities[] = {userId};
                    Uri feed = null;
                    try {
                        feed = mOmletService.createFeed(userName, null,
                                identities);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    if (feed != null) {
                        Intent feedIntent = new Intent();
                        feedIntent.setAction(Intent.ACTION_VIEW);
                        feedIntent.setDataAndType(feed,
                                "vnd.mobisocial/group");
                        activity.startActivity(feedIntent);
                    }
                    break;
                }
                // Case 1 means exactly one match, whose feed id checkChatRecord left in
                // existChatroomId.
                case 1:{
                    if(existChatroomId != -1){
                        Uri feed = Uri.parse("content://mobisocial.osm/feeds/" + existChatroomId);
                        if (feed != null) {
                            Intent feedIntent = new Intent();
                            feedIntent.setAction(Intent.ACTION_VIEW);
                            feedIntent.setDataAndType(feed,
                                    "vnd.mobisocial/group");
                            activity.startActivity(feedIntent);
                        }
                    }
                    break;
                }
                // Case 2 means several matches, so the identity's own page opens instead of any
                // one chat.
                case 2:{
                    Intent id = new Intent(Intent.ACTION_VIEW);
                    id.setDataAndType(Uri.parse("content://mobisocial.osm/identities/"
                            + userId), "vnd.mobisocial/identity");
                    activity.startActivity(id);
                    break;
                }
                // -1 (userId 1, or the identity row is not found) does nothing.
                default:{break;}
            }

        }
    }

    /**
     * Sets userLinkingTokenId from this user's identity row. Returns false if no row is found.
     */
    private static boolean loadLinkingTokenId(long userId, Context context){
        Cursor cs = null;
        try{
            cs = context.getContentResolver().query(OmletAPI.IDENTITY_URI,
                    new String[] { "Id", "LinkingTokenId" },
                    "Id = " + userId, null, null);
            if(cs != null && cs.moveToFirst()){
                userLinkingTokenId = cs.getInt(cs.getColumnIndex("LinkingTokenId"));
                return true;
            }
        }catch (Exception e){
        } finally{
            if (cs != null) {
                cs.close();
            }
        }
        return false;
    }

    /**
     * Returns -1 for userId 1 or when the user's identity row is not found. Otherwise it returns
     * 0, 1 or 2 when zero, one, or two or more member matches are found in two-member feeds.
     */
    private static int checkChatRecord(long userId, Context context){
        // count is the number of member rows matching any linked Id, not the number of feeds, so
        // one feed can add more than one.
        int count = 0;
        Cursor cs1 = null;
        Cursor cs2 = null;
        int result = -1;

        if(userId == 1){
            result = -1;  //userId 1 is not looked up
        }
        else if(!loadLinkingTokenId(userId, context)){
            result = -1;
        }
        else{
            try{
                // UserIds gets every identity Id sharing the token, so a chat with any linked
                // account counts as a chat with this user.
                UserIds = linkingTokenIdToUserId(userLinkingTokenId,context);
                cs1 = listChatrooms(context);

                if(cs1 != null){
                    int col1 = cs1.getColumnIndex("Id");
                    // Stops before the next feed once count reaches 2, since the result is then 2
                    // regardless. Example: feeds 7 and 12 each hold one member in UserIds. After
                    // feed 7, count is 1 and existChatroomId is 7; after feed 12, count is 2 and
                    // the loop ends.
                    for(int i = 0;i < cs1.getCount() && (count <= 1) ; i++){
                        cs1.moveToPosition(i);
                        // The previous feed's member cursor is closed before cs2 is reused; the
                        // last one is closed in finally.
                        if (cs2 != null) {
                            cs2.close();
                        }
                        cs2 = listMembers(cs1.getLong(col1),context);

                        if(cs2 != null){
                        int col2 = cs2.getColumnIndex("Id");
                            for(int j = 0;j < cs2.getCount() ; j++){
                                cs2.moveToPosition(j);
                                for(int z = 0;z < UserIds.length;z++){
                                    // Ids are compared as strings, so the member Id column is read
                                    // with getString and each UserIds value is converted.
                                    if(cs2.getString(col2).equals(String.valueOf(UserIds[z]))){
                                        count++;
                                        existChatroomId = cs1.getLong(col1);
                                    }
                                }
                            }
                        }
                    }
                }
            }catch(Exception e){
            }finally{
                if (cs1 != null) {
                    cs1.close();
                }
                if (cs2 != null) {
                    cs2.close();
                }

                // Cleared so the static array holds nothing once this lookup ends.
                UserIds = null;
            }

            // An exception above is swallowed and the result still follows the count reached, so a
            // failure before any match returns 0.
            if (count == 0) result = 0;         //no chatroom -> create new chatroom
            else if (count == 1) result = 1;    //only one chatroom -> jump to that chatroom
            else if (count >= 2) result = 2;    //multiple chatrooms -> open the identity page
        }

        return result;
    }

    /**
     * Returns the feeds with exactly two members, or whatever null the provider gives.
     */
    private static Cursor listChatrooms(final Context context) {
        Uri feeds = Uri.parse("content://mobisocial.osm/feeds/");
        final String[] PROJECTION = new String[] { "Id", // 0
                "Identifier", // 1
                "MemberCount",
        };
        final String selection = "MemberCount=2";
        final String order = null;
        Cursor feedsCursor = context.getContentResolver().query(feeds, PROJECTION,
                selection, null, order);

        Cursor current = feedsCursor;
        if (current == null) {
               current = null;
        }

        return current;
    }

    private static Cursor listMembers(long feedId, final Context context) {
        Uri members = Uri.parse("content://mobisocial.osm/members/" + feedId);
        final String[] PROJECTION = new String[] { "Id", "LinkingTokenId" };
        // Filters members by the static userLinkingTokenId, so it depends on checkChatRecord
        // having loaded the token first.
        final String selection = "LinkingTokenId=" + userLinkingTokenId;
        final String order = null;
        Cursor membersCursor = context.getContentResolver().query(members, PROJECTION,
                selection, null, order);
        Cursor current = membersCursor;

        if (current == null) {
           current = null;
        }

        return current;
    }

    /**
     * Sends an analytics event, then after 150 ms switches the top state to AlbumPage for this
     * contact's media path. new Handler() binds to the calling thread's Looper, so the caller's
     * thread must have one.
     */
    public static void goUserAlbum(final long userid,
            final Activity activity, final StateManager statemanager) {
        final Handler mHandler = new Handler();
        final GLRootView mGLRootView = (GLRootView) activity
                .findViewById(R.id.gl_root_view);

        AsusTracker.sendEvents(EPhotoAppImpl.getAppContext(), "Button Press",
                "Shared photos", "Shared Contacts", null);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Locks the GL render thread around the state switch so drawing does not run while
                // the page changes.
                mGLRootView.lockRenderThread();
                Bundle data = new Bundle();
                data.putString("media-path",
                        "/omlet/contact/" + userid);
                data.putInt("selected-cluster", 1);
                data.putBoolean("cluster-menu", true);
                data.putBoolean("multi-select-picker", false);
                data.putBoolean("byOmletDialog", true);
                statemanager.switchState(statemanager.getTopState(),
                        AlbumPage.class, data);
                mGLRootView.unlockRenderThread();
                ((AbstractEPhotoActivity) activity).setUpDrawerHighlight(3, 2);

            }
        }, 150);

    }
}
