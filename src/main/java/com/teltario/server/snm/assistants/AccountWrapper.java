/*
 * Stamps one account name onto a social network object and onto the nested objects that the
 * helpers here know how to reach, such as authors, locations, comments and photos. The public wrap
 * and wrapAll methods first convert the raw account name through TransitDataManager. Source 128
 * skips that conversion and keeps the name as given. A result equal to ACCOUNT_SINGLE is rejected
 * with an AccountWrapException. The methods then pick a type-specific helper by instanceof, and
 * the helpers call one another to walk the object graph, setting the same name on every node they
 * visit. wrapMyProfile builds its own name from the user id and the source string instead.
 */
package com.teltario.server.snm.assistants;

import android.content.Context;

import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.socialnetwork.constants.SocialNetworkSource;
import com.teltario.socialnetwork.model.SocialNetworkCheckin;
import com.teltario.socialnetwork.model.SocialNetworkEvent;
import com.teltario.socialnetwork.model.SocialNetworkFriendGroup;
import com.teltario.socialnetwork.model.SocialNetworkJob;
import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkMessage;
import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.SocialNetworkPage;
import com.teltario.socialnetwork.model.SocialNetworkPhotoTag;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.streamitem.DetailFacebookStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailLinkedinStreamItem;
import com.teltario.socialnetwork.model.streamitem.DetailSylelinStreamItem;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.DetailFacebookUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import java.util.List;

/**
 * This class is helper class to wrap social network object and account name. The account name will be wrapped in values of each
 * social network object.
 */
public class AccountWrapper {

    /**
     * Wrap source and account name to social network object.
     * 
     * @param context
     *            The context which can be application context.
     * @param source
     *            The social network source to distinguish which social network.
     * @param object
     *            The social network object which will be wrapped with source and account name.
     * @param accountName
     *            The account name which will be wrapped with SN object.
     */
    public static void wrap(Context context, int source, SocialNetworkObject object, String accountName)
            throws AccountWrapException {
        // Passes false so that the private overload converts accountName itself; use wrapAll for a
        // list so that the conversion runs only once.
        wrap(context, source, object, accountName, false);
    }

    /**
     * This method wraps all the social network objects in a list to account name.
     * 
     * @param source
     *            The social network source to distinguish which social network.
     * @param objects
     *            The list of social network objects .
     * @param accountName
     *            The account name which will be wrapped in SN object.
     */
    public static void wrapAll(Context context, int source, List<? extends SocialNetworkObject> objects, String accountName)
            throws AccountWrapException {
        // A null or empty list returns here, before TransitDataManager is called or the
        // ACCOUNT_SINGLE check runs, so it never throws.
        if (objects == null || objects.isEmpty()) {
            return;
        }
        // The name is converted once for the whole list; source 128 skips the conversion and uses
        // accountName unchanged.
        String wrappedAccountName = accountName;
        if (source != 128) {
            wrappedAccountName = new String(TransitDataManager.wrapAccountName(context, source, accountName));
        }
        for (int index = 0; index < objects.size(); index++) {
            // Passing true makes the private overload reuse wrappedAccountName instead of
            // converting it again for each element. A null element is skipped. If the name equals
            // ACCOUNT_SINGLE, the first non-null element throws before any element has been
            // changed.
            wrap(context, source, objects.get(index), wrappedAccountName, true);
        }
    }

    /**
     * Shared worker: it resolves the final account name unless the caller has already done so
     * (isAccountWrapped), validates it, and then dispatches to the helper for the object's type.
     */
    private static void wrap(Context context, int source, SocialNetworkObject object, String accountName, boolean isAccountWrapped)
            throws AccountWrapException {
        // A null object is ignored without error and without validating the name.
        if (object == null) {
            return;
        }

        String wrappedAccountName = accountName;
        if (!isAccountWrapped) {
            if (source != 128) {
                wrappedAccountName = new String(TransitDataManager.wrapAccountName(context, source, accountName));
            }
        }
        // The check applies to the final name, so it rejects a conversion result of ACCOUNT_SINGLE
        // as well as a source 128 name passed in with that value; the exception is thrown before
        // any object is changed.
        if (wrappedAccountName.equals("ACCOUNT_SINGLE")) {
            throw new AccountWrapException("unaviable account name " + wrappedAccountName);
        }

        // Only the first matching instanceof branch runs, so if one class in this chain extends
        // another, the earlier test wins. An object of none of these types is left unchanged and
        // no exception is raised.
        if (object instanceof SocialNetworkCheckin) {
            wrapSocialNetworkCheckin(source, (SocialNetworkCheckin) object, wrappedAccountName);
        } else if (object instanceof SocialNetworkEvent) {
            wrapSocialNetworkEvent(source, (SocialNetworkEvent) object, wrappedAccountName);
        } else if (object instanceof SocialNetworkFriendGroup) {
            wrapSocialNetworkFriendGroup(source, (SocialNetworkFriendGroup) object, wrappedAccountName);
        } else if (object instanceof SocialNetworkJob) {
            wrapSocialNetworkJob(source, (SocialNetworkJob) object, wrappedAccountName);
        } else if (object instanceof SocialNetworkLocation) {
            wrapSocialNetworkLocation(source, (SocialNetworkLocation) object, wrappedAccountName);
        } else if (object instanceof SocialNetworkMessage) {
            wrapSocialNetworkMessage(source, (SocialNetworkMessage) object, wrappedAccountName);
        } else if (object instanceof SocialNetworkPage) {
            wrapSocialNetworkPage(source, (SocialNetworkPage) object, wrappedAccountName);
        } else if (object instanceof SocialNetworkPhotoTag) {
            wrapSocialNetworkPhotoTag(source, (SocialNetworkPhotoTag) object, wrappedAccountName);
        } else if (object instanceof SocialNetworkAlbum) {
            wrapSocialNetworkAlbum(source, (SocialNetworkAlbum) object, wrappedAccountName);
        } else if (object instanceof SocialNetworkComment) {
            wrapSocialNetworkComment(source, (SocialNetworkComment) object, wrappedAccountName);
        } else if (object instanceof SocialNetworkMedia) {
            wrapSocialNetworkMedia(source, (SocialNetworkMedia) object, wrappedAccountName);
        } else if (object instanceof SocialNetworkStreamItem) {
            wrapSocialNetworkStreamItem(source, (SocialNetworkStreamItem) object, wrappedAccountName);
        } else if (object instanceof SocialNetworkUser) {
            wrapSocialNetworkUser(source, (SocialNetworkUser) object, wrappedAccountName);
        }
    }

    /**
     * Wrap the source and account name to my profile.
     * 
     * @param source
     *            The social network source to distinguish which social network.
     * @param user
     *            The user profile.
     * @param accountName
     *            The account name.
     */
    public static void wrapMyProfile(int source, SocialNetworkUser user, String accountName) {
        // Builds the name from the profile rather than from accountName. For any source other than
        // 128 it is the user id, a #, and the source's string, so a user id of 42 gives 42#
        // followed by that string. Unlike wrap, this method skips TransitDataManager and the
        // ACCOUNT_SINGLE check.
        String wrappedAccountName = null;
        if (source != 128) {
            wrappedAccountName = user.getId() + "#"
                    + SocialNetworkSource.getSourceString(source);
        } else {
            wrappedAccountName = accountName;
        }
        wrapSocialNetworkUser(source, user, wrappedAccountName);
    }

    /**
     * Each helper below sets the name on its own object and then passes nested objects to the
     * matching helper. Every helper accepts null and does nothing with it, which is why callers
     * hand over getter results unchecked. A checkin stamps its page, and through the page the
     * page's location.
     */
    private static void wrapSocialNetworkCheckin(int source, SocialNetworkCheckin object, String accountName) {
        if (object != null) {
            object.setAccountName(accountName);
            wrapSocialNetworkPage(source, object.getPage(), accountName);
        }
    }

    /**
     * The event's creator is stamped as a user, which also covers the creator's current location.
     */
    private static void wrapSocialNetworkEvent(int source, SocialNetworkEvent object, String accountName) {
        if (object != null) {
            object.setAccountName(accountName);
            wrapSocialNetworkUser(source, object.getCreator(), accountName);
        }
    }

    /**
     * No nested objects of a friend group are walked, so only the group itself is stamped.
     */
    private static void wrapSocialNetworkFriendGroup(int source, SocialNetworkFriendGroup object, String accountName) {
        if (object != null) {
            object.setAccountName(accountName);
        }
    }

    /**
     * Company and poster are both treated as users, so their current locations are stamped too.
     */
    private static void wrapSocialNetworkJob(int source, SocialNetworkJob object, String accountName) {
        if (object != null) {
            object.setAccountName(accountName);
            wrapSocialNetworkLocation(source, object.getLocation(), accountName);
            wrapSocialNetworkUser(source, object.getCompany(), accountName);
            wrapSocialNetworkUser(source, object.getPoster(), accountName);
        }
    }

    /**
     * Locations are leaves in this walk: nothing beneath them is visited.
     */
    private static void wrapSocialNetworkLocation(int source, SocialNetworkLocation object, String accountName) {
        if (object != null) {
            object.setAccountName(accountName);
        }
    }

    /**
     * Sender and receiver are both stamped, each together with its current location.
     */
    private static void wrapSocialNetworkMessage(int source, SocialNetworkMessage object, String accountName) {
        if (object != null) {
            object.setAccountName(accountName);
            wrapSocialNetworkUser(source, object.getSender(), accountName);
            wrapSocialNetworkUser(source, object.getReceiver(), accountName);
        }
    }

    /**
     * A page stamps itself and its location.
     */
    private static void wrapSocialNetworkPage(int source, SocialNetworkPage object, String accountName) {
        if (object != null) {
            object.setAccountName(accountName);
            wrapSocialNetworkLocation(source, object.getLocation(), accountName);
        }
    }

    /**
     * The tagged user is stamped along with that user's current location.
     */
    private static void wrapSocialNetworkPhotoTag(int source, SocialNetworkPhotoTag object, String accountName) {
        if (object != null) {
            object.setAccountName(accountName);
            wrapSocialNetworkUser(source, object.getTaggedUser(), accountName);
        }
    }

    /**
     * An album stamps each photo, its cover and its author. Photos and cover go through the media
     * helper, which in turn stamps each media author.
     */
    private static void wrapSocialNetworkAlbum(int source, SocialNetworkAlbum object, String accountName) {
        if (object != null) {
            object.setAccountName(accountName);
            // The photo list may be null; null entries inside it are tolerated by
            // wrapSocialNetworkMedia.
            if (object.getPhotos() != null) {
                for (SocialNetworkPhoto photo : object.getPhotos()) {
                    wrapSocialNetworkMedia(source, photo, accountName);
                }
            }
            wrapSocialNetworkMedia(source, object.getCover(), accountName);

            wrapSocialNetworkUser(source, object.getAuthor(), accountName);
        }
    }

    /**
     * A comment stamps itself and its author.
     */
    private static void wrapSocialNetworkComment(int source, SocialNetworkComment object, String accountName) {
        if (object != null) {
            object.setAccountName(accountName);
            wrapSocialNetworkUser(source, object.getAuthor(), accountName);
        }
    }

    /**
     * Shared by album photos, album covers and stream item photos; it stamps the media and then
     * its author.
     */
    private static void wrapSocialNetworkMedia(int source, SocialNetworkMedia object, String accountName) {
        if (object != null) {
            object.setAccountName(accountName);
            wrapSocialNetworkUser(source, object.getAuthor(), accountName);
        }
    }

    /**
     * Every stream item stamps itself and its author. The extra collections depend on the concrete
     * subtype tested below, and any other subtype stops after the author.
     */
    private static void wrapSocialNetworkStreamItem(int source, SocialNetworkStreamItem object, String accountName) {
        if (object != null) {
            object.setAccountName(accountName);
            wrapSocialNetworkUser(source, object.getAuthor(), accountName);

            if (object instanceof DetailFacebookStreamItem) {
                DetailFacebookStreamItem fbItem = (DetailFacebookStreamItem) object;
                // The null-or-empty guard only decides whether the loop runs; the same pattern
                // repeats for each collection below.
                if (fbItem.getComments() != null && !fbItem.getComments().isEmpty()) {
                    for (SocialNetworkComment comment : fbItem.getComments()) {
                        wrapSocialNetworkComment(source, comment, accountName);
                    }
                }
                if (fbItem.getContentPhotos() != null && !fbItem.getContentPhotos().isEmpty()) {
                    for (SocialNetworkPhoto photo : fbItem.getContentPhotos()) {
                        wrapSocialNetworkMedia(source, photo, accountName);
                    }
                }
                if (fbItem.getLikers() != null && !fbItem.getLikers().isEmpty()) {
                    for (SocialNetworkUser user : fbItem.getLikers()) {
                        wrapSocialNetworkUser(source, user, accountName);
                    }
                }
                // A DetailFacebookStreamItem also carries an album, which is walked fully (photos,
                // cover and author), plus a content location and a recipient user.
                wrapSocialNetworkAlbum(source, fbItem.getContentAlbum(), accountName);
                wrapSocialNetworkLocation(source, fbItem.getContentLocation(), accountName);
                wrapSocialNetworkUser(source, fbItem.getRecipient(), accountName);
            } else if (object instanceof DetailLinkedinStreamItem) {
                // DetailLinkedinStreamItem adds a content location, comments and likers; no photos
                // or album are walked for it.
                DetailLinkedinStreamItem liItem = (DetailLinkedinStreamItem) object;
                wrapSocialNetworkLocation(source, liItem.getContentLocation(), accountName);
                if (liItem.getComments() != null && !liItem.getComments().isEmpty()) {
                    for (SocialNetworkComment comment : liItem.getComments()) {
                        wrapSocialNetworkComment(source, comment, accountName);
                    }
                }
                if (liItem.getLikers() != null && !liItem.getLikers().isEmpty()) {
                    for (SocialNetworkUser user : liItem.getLikers()) {
                        wrapSocialNetworkUser(source, user, accountName);
                    }
                }
            } else if (object instanceof DetailSylelinStreamItem) {
                // Only the comments of this subtype are walked.
                DetailSylelinStreamItem plItem = (DetailSylelinStreamItem) object;
                if (plItem.getComments() != null && !plItem.getComments().isEmpty()) {
                    for (SocialNetworkComment comment : plItem.getComments()) {
                        wrapSocialNetworkComment(source, comment, accountName);
                    }
                }
            }
        }
    }

    /**
     * Stamping a user also covers the user's current location, and for a DetailFacebookUser its
     * hometown and partner.
     */
    private static void wrapSocialNetworkUser(int source, SocialNetworkUser object, String accountName) {
        if (object != null) {
            object.setAccountName(accountName);
            wrapSocialNetworkLocation(source, object.getCurrentLocation(), accountName);

            if (object instanceof DetailFacebookUser) {
                DetailFacebookUser fbUser = (DetailFacebookUser) object;
                wrapSocialNetworkLocation(source, ((DetailFacebookUser) object).getHometown(), accountName);
                // The partner gets only its own name, set directly rather than through this
                // method, so nothing nested under the partner is visited.
                if (fbUser.getPartner() != null) {
                    fbUser.getPartner().setAccountName(accountName);
                }
            }
        }
    }
}
