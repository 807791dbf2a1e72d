package com.teltario.gallery.app;

import android.content.Intent;

import com.teltario.gallery.R;
import com.teltario.gallery.cloud.CloudUtils;
import com.teltario.gallery.data.LocationUtils;

/**
 * The menu entries of the photo walls that open the gallery's other screens, with the extras
 * each screen reads.
 */
final class GalleryMenu {
    static final String SETTING_ACTIVITY = "com.teltario.gallery.settings.padsettings.SettingActivity";
    static final String SHOW_HIDE_ALBUM_ACTIVITY = "com.teltario.gallery.showhidealbum.ShowHideAlbumActivity";
    static final String MAP_ACTIVITY = "com.teltario.gallery.mapv2.MapActivity";
    static final String CN_PLACE_ACTIVITY = "com.teltario.gallery.app.CNPlaceActivity";
    static final String TAG_EDITOR_ACTIVITY = "com.teltario.gallery.app.TagEditorActivity";
    static final String MOVIE_ACTIVITY = "com.teltario.gallery.app.MovieActivity";
    static final String VIDEO_EDITOR_ACTIVITY = "com.teltario.videoeditor.SingleVideoEditorActivity";

    private GalleryMenu() {
    }

    /** Starts the screen of the menu item; false when the item opens none. */
    static boolean startScreen(final AbstractEPhotoActivity activity, int itemId) {
        final Intent intent = new Intent();
        if (itemId == R.id.action_settings) {
            intent.setClassName(activity, SETTING_ACTIVITY);
            intent.putExtra("start-page", 0);
        } else if (itemId == R.id.action_show_hide_album) {
            intent.setClassName(activity, SHOW_HIDE_ALBUM_ACTIVITY);
        } else if (itemId == R.id.action_places) {
            // the builds that use the Baidu map (EPhotoUtils.showOnMap) have the CN places screen
            intent.setClassName(activity, CloudUtils.isCNSku() || CloudUtils.isCTA() ? CN_PLACE_ACTIVITY : MAP_ACTIVITY);
            String topSetPath = activity.getDataManager().getTopSetPath();
            intent.putExtra("media-path", topSetPath);
            intent.putExtra("selected-cluster", FilterUtils.CLUSTER_BY_LOCATION);
            // the screen's title: the name of the set it shows and its count
            intent.putExtra("set-title", activity.getDataManager().getMediaSet(topSetPath).getName());
            // through the places page's entry (CTA consent, network, permissions); its drawer's
            // choice comes back to the launcher
            LocationUtils.showLocationMapView(activity, null, null, new Runnable() {
                @Override
                public void run() {
                    activity.startActivityForResult(intent, EPhotoActivity.REQUEST_PLACES);
                }
            });
            return true;
        } else {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }
}
