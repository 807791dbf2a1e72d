/*
 * A row of MediaTypeIcon badges that mark the types of a media item, such as burst, night, bokeh,
 * GIF, HDR, panorama, RAW, slow motion or WCG. Badges are reused. Each show method takes the first
 * child that is not VISIBLE, or inflates a new one when all are showing, then fills in its label
 * and image and makes it visible. hideAll makes every badge INVISIBLE, which frees them all for
 * the next item. Without it, earlier badges stay shown and new ones are added after them.
 */
package com.teltario.gallery.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.teltario.gallery.R;
import com.teltario.gallery.util.GalleryUtils2;
import com.teltario.gallery.util.PanoramaUtils.PANORAMA_TYPE;

import com.teltario.gallery.data.LocalImage;
import com.teltario.gallery.data.MediaItem;
import com.teltario.gallery.util.AsusThemeUtility;

public class MediaTypeIconCollector extends LinearLayout {

    public MediaTypeIconCollector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Children are never removed, so inflated badges stay for later reuse. Example: with three
     * badges where the first two are VISIBLE, the third is returned; if all three are VISIBLE, a
     * fourth is inflated and returned.
     */
    private MediaTypeIcon getAvailableIcon() {
        MediaTypeIcon icon = null;

        // Look for a hidden child
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof MediaTypeIcon) {
                if (child.getVisibility() != View.VISIBLE) {
                    icon = (MediaTypeIcon) child;
                    break;
                }
            } else {
                // Children that are not badges are skipped with a warning and never reused.
                Log.w("MediaTypeIconCollector", "Unexpected child view[" + i + "]:" + child);
            }
        }

        // Construct if not existed
        if (null == icon) {
            // Inflating with this layout as the parent adds the new view at the end, so it is read
            // back as the last child; the cast expects that layout's root to be a MediaTypeIcon.
            LayoutInflater.from(AsusThemeUtility.getThemeContext(getContext()))
                    .inflate(R.layout.media_type_icon_constructor, this);
            icon = (MediaTypeIcon) getChildAt(getChildCount() - 1);
        }

        return icon;
    }

    public boolean isBurstItem(MediaItem item) {
        // False for anything that is not a LocalImage, including null.
        return item instanceof LocalImage && ((LocalImage) item).isInBurstFolder() != -1;
    }

    public void hideAll() {
        for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
            // INVISIBLE keeps each badge's space in the row, and because it is not VISIBLE,
            // getAvailableIcon can pick the badge again.
            getChildAt(childIndex).setVisibility(View.INVISIBLE);
        }
    }

    public void showShootingMode(int shootingMode) {
        // Zero adds no badge; codes 1, 2, 3 and 4 each set their own label and image.
        if (shootingMode != 0) {
            MediaTypeIcon icon = getAvailableIcon();
            if (2 == shootingMode) {
                icon.setText(R.string.mode_auto_exposure_bracketing);
                icon.setImage(R.drawable.gallery_aeb);
            } else if (4 == shootingMode) {
                icon.setText(R.string.camera_mode_quickshot);
                icon.setImage(R.drawable.gallery_quickshot);
            } else if (3 == shootingMode) {
                icon.setText(R.string.camera_mode_interval_shoot);
                icon.setImage(R.drawable.gallery_interval);
            } else if (1 == shootingMode) {
                icon.setText(R.string.photo_operation_burst);
                icon.setImage(R.drawable.gallery_burst);
            }

            icon.setVisibility(View.VISIBLE);
        }
    }

    public void showSceneMode(int sceneMode) {
        MediaTypeIcon icon;
        // Only scene codes 1 and 2 take a badge; any other value returns before getAvailableIcon,
        // so no badge is inflated.
        if (1 == sceneMode) {
            icon = getAvailableIcon();
            icon.setText(R.string.mode_night);
            icon.setImage(R.drawable.gallery_night_mode);
        } else if (2 == sceneMode) {
            icon = getAvailableIcon();
            icon.setText(R.string.document_photo_mode);
            icon.setImage(R.drawable.ic_asus_8_gallery_document_mode);
        } else {
            return;
        }
        icon.setVisibility(View.VISIBLE);
    }

    public void showBokeh(boolean isBokeh) {
        if (isBokeh) {
            MediaTypeIcon icon = getAvailableIcon();
            icon.setText(R.string.camera_mode_bokeh);
            icon.setImage(R.drawable.gallery_refocus_aperture);
            icon.setVisibility(View.VISIBLE);
        }
    }

    public void showGif(boolean isGif) {
        if (isGif) {
            MediaTypeIcon icon = getAvailableIcon();
            icon.setText("GIF");
            // The badge is text only: clearing the image removes any drawable left from the
            // badge's earlier use, and invalidate then hides the image part.
            icon.setImage(null);
            icon.setVisibility(View.VISIBLE);
        }
    }

    public void showGameEvent(boolean showGameEvent) {
        if (showGameEvent) {
            MediaTypeIcon icon = getAvailableIcon();
            icon.setText(R.string.game_event_title);
            icon.setImage(R.drawable.gallery_game_event);
            icon.setVisibility(View.VISIBLE);
        }
    }

    public void showHdr(int hdrMode) {
        if (hdrMode != 0) {
            MediaTypeIcon icon = getAvailableIcon();
            // Mode 2 uses the title_hdr_10_plus_video string and any other nonzero mode uses
            // title_hdr_video; both use the same image.
            icon.setText(hdrMode == 2 ? R.string.title_hdr_10_plus_video : R.string.title_hdr_video);
            icon.setImage(R.drawable.ic_hdr_10_plus_mode);
            icon.setVisibility(View.VISIBLE);
        }
    }

    public void showPanorama(PANORAMA_TYPE pType) {
        // Flat panoramas get a horizontal or vertical image; 360 and video panoramas share one
        // image with a title from GalleryUtils2; any other type, including null, adds nothing.
        if (pType == PANORAMA_TYPE.PANORAMA || pType == PANORAMA_TYPE.PANORAMA_VERTICAL) {
            MediaTypeIcon icon = getAvailableIcon();
            icon.setText(R.string.mode_panorama);
            icon.setImage(pType == PANORAMA_TYPE.PANORAMA ? R.drawable.gallery_panorama : R.drawable.gallery_panorama_vertical);
            icon.setVisibility(View.VISIBLE);
        } else if (pType == PANORAMA_TYPE.PANORAMA_360_180 || pType == PANORAMA_TYPE.PANORAMA_VIDEO) {
            MediaTypeIcon icon = getAvailableIcon();
            icon.setText(GalleryUtils2.getPanoramaTitle(getContext()));
            icon.setImage(R.drawable.gallery_360);
            icon.setVisibility(View.VISIBLE);
        }
    }

    // rawType 1 is RAW only, 2 is RAW with JPG
    public void showRaw(int rawType) {
        if (rawType == 1 || rawType == 2) {
            MediaTypeIcon icon = getAvailableIcon();
            icon.setText(rawType == 1 ? "RAW" : "RAW/JPG");
            icon.setImage(null);
            icon.setVisibility(View.VISIBLE);
        }
    }

    public void showSlowMotion(boolean isSlowMotion) {
        if (isSlowMotion) {
            MediaTypeIcon icon = getAvailableIcon();
            icon.setText(R.string.sub_title_slow_motion2);
            icon.setImage(R.drawable.gallery_slomo);
            icon.setVisibility(View.VISIBLE);
        }
    }

    public void showWcg(boolean isWcg) {
        if (isWcg) {
            MediaTypeIcon icon = getAvailableIcon();
            icon.setText("WCG");
            icon.setImage(null);
            icon.setVisibility(View.VISIBLE);
        }
    }

    public void hideIfEmpty() {
        // This runs only when the row has no children at all: it inflates one badge and sets it
        // INVISIBLE, so the row holds a hidden badge instead of being empty.
        if (getChildCount() == 0) {
            MediaTypeIcon icon = getAvailableIcon();
            icon.setVisibility(View.INVISIBLE);
        }
    }
}
