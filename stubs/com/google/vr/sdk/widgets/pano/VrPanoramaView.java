/*
 * Stand-in for the Google VR SDK's VrPanoramaView (com.google.vr:sdk-panowidget, not served by the
 * registry): shows the loaded panorama flat in an ImageView and reports the load to the listener.
 * No sphere projection, no sensors, no stereo.
 */
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.google.vr.sdk.widgets.common.VrWidgetView;

public class VrPanoramaView extends VrWidgetView {

    public static class Options {
        public static final int TYPE_MONO = 1;
        public static final int TYPE_STEREO_OVER_UNDER = 2;
        public int inputType = TYPE_MONO;
    }

    private final ImageView image;

    public VrPanoramaView(Context context) {
        this(context, null);
    }

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setEventListener(VrPanoramaEventListener listener) {
        super.setEventListener(listener);
    }

    /**
     * The options are ignored, so a stereo over-under image is shown whole instead of being split
     * into one view per eye as the SDK does.
     */
    public void loadImageFromBitmap(final Bitmap bitmap, Options options) {
        image.setImageBitmap(bitmap);
        post(new Runnable() {
            @Override
            public void run() {
                if (getEventListener() == null) {
                    return;
                }
                if (bitmap == null) {
                    getEventListener().onLoadError("no image");
                } else {
                    getEventListener().onLoadSuccess();
                }
            }
        });
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getEventListener() != null) {
                    getEventListener().onClick();
                }
            }
        });
    }
}
