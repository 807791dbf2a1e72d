package com.teltario.videotrimview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.resource.bitmap.VideoBitmapDecoder;
import com.bumptech.glide.module.AppGlideModule;

public final class CustomVideoDecoderLibraryGlideModule extends AppGlideModule {
    @Override
    public boolean isManifestParsingEnabled() {
        // Disables manifest parsing.
        return false;
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);

        // VideoBitmapDecoder gets Glide's bitmap pool and is registered for
        // ParcelFileDescriptor input and Bitmap output under "Bitmap".
        registry.append("Bitmap", ParcelFileDescriptor.class, Bitmap.class,
                new VideoBitmapDecoder(glide.getBitmapPool()));
    }
}
