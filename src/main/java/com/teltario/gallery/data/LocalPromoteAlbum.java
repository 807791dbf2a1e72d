package com.teltario.gallery.data;

/**
 * A promotion card among the explore page's events (type 0: smart picker). It holds no items.
 */
public class LocalPromoteAlbum extends MediaSet {
    private final int mPromotionType;

    public LocalPromoteAlbum(Path path, int promotionType) {
        super(path, nextVersionNumber());
        mPromotionType = promotionType;
    }

    public int getPromotionType() {
        return mPromotionType;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public long reload() {
        return mDataVersion;
    }
}
