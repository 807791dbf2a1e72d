package com.teltario.gallery.glrenderer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shares one-line text textures between labels of the same size and colour: the timeline's date
 * labels show the same few month and day names again and again.
 */
public class PooledStringTexture {

    private static final int POOL_SIZE = 64;

    /** The size and colour a pooled text is drawn in. */
    public static class TextSpec {
        public final int textSize;
        public final int color;

        public TextSpec(int textSize, int color) {
            this.textSize = textSize;
            this.color = color;
        }
    }

    private static final Map<String, StringTexture> sPool =
            new LinkedHashMap<String, StringTexture>(POOL_SIZE, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, StringTexture> eldest) {
                    return size() > POOL_SIZE;
                }
            };

    public static synchronized StringTexture get(String text, TextSpec spec) {
        String key = spec.textSize + "/" + spec.color + "/" + text;
        StringTexture texture = sPool.get(key);
        if (texture == null) {
            texture = StringTexture.newInstance(text, spec.textSize, spec.color, false);
            sPool.put(key, texture);
        }
        return texture;
    }
}
