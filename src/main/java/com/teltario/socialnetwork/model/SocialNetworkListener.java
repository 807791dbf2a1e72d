/*
 * Groups callback interfaces as nested types of one holder class with no members of its own. Most
 * interfaces pair a success callback with a failure callback for one operation, usually passing
 * the source bit mask used by SocialNetworkSource. The post and update listeners add a finishing
 * callback that carries a response object.
 */
package com.teltario.socialnetwork.model;

import com.teltario.socialnetwork.callback.PostResponse;
import com.teltario.socialnetwork.callback.UpdateResponse;

import java.util.List;

public class SocialNetworkListener {

    public interface OnLoginListener {
        void onLoginSuccess(int sourceMask, String userId);

        void onLoginFailure(int sourceMask, final String error_json, int errorCode);
    }

    public interface OnLogoutListener {
        void onLogoutSuccess(int sourceMask, String userId);

        void onLogoutFailure(int sourceMask, final String error_json, int errorCode);
    }

    public interface OnPostListener {
        void onPostSuccess(int sourceMask, int postId, String message);

        /**
         * Parameter order differs from onPostSuccess: sourceMask comes last here, so an
         * implementer must not assume it is always first.
         */
        void onPostFailure(int errorCode, int postId, int sourceMask);

        /**
         * Delivers the PostResponse for the post identified by postId, with no source mask.
         */
        void onFinishPost(int postId, PostResponse response);
    }

    public interface OnUpdateListener {
        void onUpdateSuccess(int postId, int resultCode);

        /**
         * errorCode comes first and postId last, the reverse of onUpdateSuccess, where postId
         * comes first.
         */
        void onUpdateFailure(int errorCode, int resultCode, int postId);

        void onFinishUpdate(int postId, UpdateResponse response);
    }

    public interface OnCheckinListener {

        void onCheckinSuccess(int sourceMask, String checkInId);

        void onCheckinFailure(int sourceMask, final int errorCode);

    }

    public interface OnTimeLineUpdateListener {
        void onTimeLineUpdateSuccess(int sourceMask, List<SocialNetworkMessage> messages);
        
        void onTimeLineUpdateFailure(int sourceMask, int errorCode);
    }
    
    public interface OnNearPlaceUpdateListener {
        /**
         * Both callbacks repeat the latitude and longitude that were queried, so the receiver can
         * match results to its request.
         */
        void onNearPlaceGetSuccess(int sourceMask, double lat, double lon, 
                List<SocialNetworkLocation> nearPlaces);
        
        void onNearPlaceGetFailure(int sourceMask, double lat, double lon, int errorCode);
    }
    
    public interface OnCommentAddListener {
        void onCommentAddSuccess(int sourceMask, int postId);
        
        /**
         * Identifies the failure by replyId while success uses postId. The method name must be
         * matched exactly as written by any implementation.
         */
        void onCommentAddFalure(int sourceMask, int replyId, int errorCode);
    }
    
    /**
     * Declares no methods, so implementing it requires nothing.
     */
    public interface OnCommentReplyAddListener {
    }
    
    /**
     * Carries no mask or error code; it reports only whether binding succeeded.
     */
    public interface OnServiceBoundListener {
        void onServiceBoundSuccess();

        void onServiceBoundFailed();
    }
    
    public interface OnLikeListener {
        /**
         * Reports the resulting like count and liked state along with a repostId string.
         */
        void onLikeSuccess(int sourceMask, int postId, String repostId, int likes_count, boolean liked);

        void onLikeFailure(int sourceMask, int errorCode, int postId);
    }
    
    public interface OnReSylelinListener {
        void onReSylelinSuccess(int sourceMask, int id, String message, boolean repost);

        void onReSylelinFailure(int sourceMask, int errorCode);
    }
    
    public interface OnMuteListener {
        void onMuteSuccess(int sourceMask, int id, String message, boolean repost);

        void onMuteFailure(int sourceMask, int errorCode);
    }
    
    public interface OnFollowGroupPostListener {
        void onFollowGroupPostSuccess(int sourceMask, int id, String message, boolean follow);

        void onFollowGroupPostFailure(int sourceMask, int errorCode);
    }
    
    public interface OnJobsUpdateListener {
        /**
         * Delivers the fetched jobs for the given source mask as SocialNetworkJob objects.
         */
        void onJobsGetSuccess(int sourceMask, List<SocialNetworkJob> jobs);
        
        void onJobsGetFailure(int sourceMask, int errorCode);
    }
    
    public interface OnBookmarkJobListener {
        void onBookmarkSuccess(int sourceMask, int id, String message, boolean bookmark);

        void onBookmarkFailure(int sourceMask, int errorCode);
    }

    
    
}
