package com.teltario.gallery.data;

/**
 * One row of the promote table: a promotion (its type) shown to the user, its picture, when it
 * was made and whether it still holds.
 */
public class PromoteItem {
    private final int mId;
    private final int mRepresentImageId;
    private final long mCreateTime;
    private final int mPromotionType;
    private final boolean mIsValid;

    public PromoteItem(int id, int representImageId, long createTime, int promotionType,
            boolean isValid) {
        mId = id;
        mRepresentImageId = representImageId;
        mCreateTime = createTime;
        mPromotionType = promotionType;
        mIsValid = isValid;
    }

    public boolean isValid() {
        return mIsValid;
    }
}
