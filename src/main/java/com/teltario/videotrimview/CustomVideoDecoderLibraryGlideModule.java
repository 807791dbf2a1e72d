package com.teltario.videotrimview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

public final class CustomVideoDecoderLibraryGlideModule extends l6.a_2 {
    @Override
    public boolean c() {
        // Disables manifest parsing.
        return false;
    }

    @Override
    public void a(Context context, Glide glide, Registry registry) {
        super.a(context, glide, registry);

        // VideoBitmapDecoder gets its argument from glide.f() and is registered for
        // ParcelFileDescriptor input and Bitmap output under "Bitmap".
        registry.o("Bitmap", ParcelFileDescriptor.class, Bitmap.class,
                new VideoBitmapDecoder(glide.f()));
    }
}
