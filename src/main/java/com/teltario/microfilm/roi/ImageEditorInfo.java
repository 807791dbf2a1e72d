/*
 * Keeps per-element editing state for a set of images as parallel lists, where position i of every
 * list describes element i and mSize counts the elements. The public constructor stores the
 * caller's image path list and order mapping as given and, when asked, fills each other list with
 * mSize default entries through initInfo. addElement, setElement, removeElement and resetElement
 * then edit one position across all lists at once, so every list stays the same length. The class
 * is also Parcelable: writeToParcel and the private Parcel constructor must write and read fields
 * in the same order, and copy gives a shallow duplicate.
 */
package com.teltario.microfilm.roi;

import android.graphics.Matrix;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

import java.util.ArrayList;

public class ImageEditorInfo implements Parcelable {

    /**
     * Number of elements. addElement and removeElement change it by one, initInfo uses it as the
     * count of default entries, and the parcel code uses it as the count of matrix arrays, so it
     * must match the list lengths.
     */
    public int mSize;
    public ArrayList<String> mImagePath;
    /**
     * Order mapping, held by reference from the constructor; the parcel code treats it as keys 0
     * through size()-1 and writes only its values.
     */
    public SparseIntArray mOrderMappingElementList;
    /**
     * From here on, each list has one entry per element at the same position; a new field has to
     * be handled in addElement, setElement, removeElement, resetElement, copy, initInfo,
     * clearImageEditorInfo and both parcel methods together.
     */
    public ArrayList<String> mCollageImagePath;
    public ArrayList<Float> mAimRatioX;
    public ArrayList<Float> mAimRatioY;
    public ArrayList<Boolean> mIsFitBtnSelected;
    public ArrayList<Integer> mColorButtonIndex;
    public ArrayList<Integer> mBlurProgress;
    public ArrayList<Boolean> mIsBlurMode;
    public ArrayList<Boolean> mIsStateChanged;
    public ArrayList<Float> mEffectRatioW;
    public ArrayList<Float> mEffectRatioH;
    public ArrayList<Float> mRelativeImgCenterPosX;
    public ArrayList<Float> mRelativeImgCenterPosY;
    public ArrayList<Float> mRelativeImgScaleX;
    public ArrayList<Float> mRelativeImgScaleY;
    public ArrayList<Float> mRelativeImgRotateAngle;
    /**
     * Each entry is the 9 values of an android.graphics.Matrix as returned by getValues; a new
     * element gets the identity values 1,0,0,0,1,0,0,0,1, and the parcel reader expects exactly 9
     * per entry.
     */
    public ArrayList<float[]> mRegionMatrixValues;
    public ArrayList<Float> mInitDoneScaleX;
    public ArrayList<Float> mInitDoneScaleY;
    public ArrayList<Integer> mColor;

    /**
     * imagePath and orderMappingElementList are kept by reference, not copied, so later changes
     * here show up in the caller's objects and the other way round. Every other list starts empty
     * with capacity size; a negative size makes ArrayList throw IllegalArgumentException.
     */
    public ImageEditorInfo(int size, boolean needInitInfo, SparseIntArray orderMappingElementList, ArrayList<String> imagePath) {
        this.mSize = size;
        this.mImagePath = imagePath;
        this.mOrderMappingElementList = orderMappingElementList;

        this.mCollageImagePath = new ArrayList<String>(size);
        this.mAimRatioX = new ArrayList<Float>(size);
        this.mAimRatioY = new ArrayList<Float>(size);
        this.mIsFitBtnSelected = new ArrayList<Boolean>(size);
        this.mColorButtonIndex = new ArrayList<Integer>(size);
        this.mBlurProgress = new ArrayList<Integer>(size);
        this.mIsBlurMode = new ArrayList<Boolean>(size);
        this.mIsStateChanged = new ArrayList<Boolean>(size);
        this.mEffectRatioW = new ArrayList<Float>(size);
        this.mEffectRatioH = new ArrayList<Float>(size);
        this.mRelativeImgCenterPosX = new ArrayList<Float>(size);
        this.mRelativeImgCenterPosY = new ArrayList<Float>(size);
        this.mRelativeImgScaleX = new ArrayList<Float>(size);
        this.mRelativeImgScaleY = new ArrayList<Float>(size);
        this.mRelativeImgRotateAngle = new ArrayList<Float>(size);
        this.mRegionMatrixValues = new ArrayList<float[]>(size);
        this.mInitDoneScaleX = new ArrayList<Float>(size);
        this.mInitDoneScaleY = new ArrayList<Float>(size);
        this.mColor = new ArrayList<Integer>(size);

        // Without initInfo the lists stay empty while mSize is already size, so the caller must
        // fill them (copy replaces them all) before any per-index call or writeToParcel.
        if (needInitInfo)
            initInfo();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * made to the other.
     */
    private ImageEditorInfo(Parcel in) {
        mSize = in.readInt();
        this.mImagePath = in.createStringArrayList();
        // The mapping arrives as a plain list of values and position i becomes key i again; for
        // example values [2, 0, 1] give keys 0→2, 1→0, 2→1.
        ArrayList<Integer> list = in.readArrayList(Integer.class.getClassLoader());
        SparseIntArray sparseIntArray = new SparseIntArray(list.size());
        for (int i = 0; i < list.size(); ++i) {
            sparseIntArray.put(i, list.get(i));
        }
        this.mOrderMappingElementList = sparseIntArray;

        this.mCollageImagePath = in.createStringArrayList();
        this.mAimRatioX = in.readArrayList(Float.class.getClassLoader());
        this.mAimRatioY = in.readArrayList(Float.class.getClassLoader());
        this.mIsFitBtnSelected = in.readArrayList(Boolean.class.getClassLoader());
        this.mColorButtonIndex = in.readArrayList(Integer.class.getClassLoader());
        this.mBlurProgress = in.readArrayList(Integer.class.getClassLoader());
        this.mIsBlurMode = in.readArrayList(Boolean.class.getClassLoader());
        this.mIsStateChanged = in.readArrayList(Boolean.class.getClassLoader());
        this.mEffectRatioW = in.readArrayList(Float.class.getClassLoader());
        this.mEffectRatioH = in.readArrayList(Float.class.getClassLoader());
        this.mRelativeImgCenterPosX = in.readArrayList(Float.class.getClassLoader());
        this.mRelativeImgCenterPosY = in.readArrayList(Float.class.getClassLoader());
        this.mRelativeImgScaleX = in.readArrayList(Float.class.getClassLoader());
        this.mRelativeImgScaleY = in.readArrayList(Float.class.getClassLoader());
        this.mRelativeImgRotateAngle = in.readArrayList(Float.class.getClassLoader());
        // Matrices are written as mSize separate float arrays with no list wrapper, so mSize, read
        // first, tells how many to read; readFloatArray throws if a stored array length is not 9.
        ArrayList<float[]> regionMatrixValuesList = new ArrayList<float[]>();
        for (int i = 0; i < mSize; ++i) {
            float[] values = new float[9];
            in.readFloatArray(values);
            regionMatrixValuesList.add(values);
        }
        this.mRegionMatrixValues = regionMatrixValuesList;
        this.mInitDoneScaleX = in.readArrayList(Float.class.getClassLoader());
        this.mInitDoneScaleY = in.readArrayList(Float.class.getClassLoader());
        this.mColor = in.readArrayList(Integer.class.getClassLoader());
    }

    /**
     * Used by Android to rebuild instances from a Parcel; newArray only allocates an empty typed
     * array.
     */
    public static final Parcelable.Creator<ImageEditorInfo> CREATOR
            = new Parcelable.Creator<ImageEditorInfo>() {
        public ImageEditorInfo createFromParcel(Parcel in) {
            return new ImageEditorInfo(in);
        }

        public ImageEditorInfo[] newArray(int size) {
            return new ImageEditorInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mSize);
        dest.writeStringList(this.mImagePath);
        // SparseIntArray.get(i) looks up key i and returns 0 for a missing key, so values are
        // flattened by key 0 through size()-1 rather than by storage position, which matches how
        // the reader rebuilds them.
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < mOrderMappingElementList.size(); ++i) {
            list.add(mOrderMappingElementList.get(i));
        }
        dest.writeList(list);
        dest.writeStringList(this.mCollageImagePath);
        dest.writeList(this.mAimRatioX);
        dest.writeList(this.mAimRatioY);
        dest.writeList(this.mIsFitBtnSelected);
        dest.writeList(this.mColorButtonIndex);
        dest.writeList(this.mBlurProgress);
        dest.writeList(this.mIsBlurMode);
        dest.writeList(this.mIsStateChanged);
        dest.writeList(this.mEffectRatioW);
        dest.writeList(this.mEffectRatioH);
        dest.writeList(this.mRelativeImgCenterPosX);
        dest.writeList(this.mRelativeImgCenterPosY);
        dest.writeList(this.mRelativeImgScaleX);
        dest.writeList(this.mRelativeImgScaleY);
        dest.writeList(this.mRelativeImgRotateAngle);
        // Writes exactly mSize arrays; mRegionMatrixValues must hold at least mSize entries or get
        // throws IndexOutOfBoundsException.
        for (int i = 0; i < mSize; ++i) {
            float[] values = mRegionMatrixValues.get(i);
            dest.writeFloatArray(values);
        }
        dest.writeList(this.mInitDoneScaleX);
        dest.writeList(this.mInitDoneScaleY);
        dest.writeList(this.mColor);
    }

    /**
     * Appends one element with default state at the end of every list; mImagePath gets uri and the
     * mapping is left unchanged. These defaults must stay identical to those in initInfo and
     * resetElement.
     */
    public void addElement(String uri) {
        mSize++;
        mImagePath.add(uri);
        mCollageImagePath.add(null);
        mAimRatioX.add(0.5f);
        mAimRatioY.add(0.5f);
        mIsFitBtnSelected.add(false);
        mColorButtonIndex.add(-1);
        mBlurProgress.add(25);
        mIsBlurMode.add(false);
        mIsStateChanged.add(false);
        mEffectRatioW.add(0f);
        mEffectRatioH.add(0f);
        mRelativeImgCenterPosX.add(0f);
        mRelativeImgCenterPosY.add(0f);
        mRelativeImgScaleX.add(1.0f);
        mRelativeImgScaleY.add(1.0f);
        mRelativeImgRotateAngle.add(0f);
        // getValues on a new Matrix yields the identity, giving each element its own fresh array.
        Matrix matrix = new Matrix();
        float[] values = new float[9];
        matrix.getValues(values);
        mRegionMatrixValues.add(values);
        mInitDoneScaleX.add(1.0f);
        mInitDoneScaleY.add(1.0f);
        mColor.add(-1);
    }


    /**
     * Reads info without changing it; index must already exist here, since set throws rather than
     * grows. The float[] matrix entry is shared with info, not copied, so writing into that array
     * later changes both objects; mSize and the mapping stay as they are.
     */
    public void setElement(int index, int order, ImageEditorInfo info) {
        // Copy the item at position order of info into position index
        this.mImagePath.set(index, info.mImagePath.get(order));
        this.mCollageImagePath.set(index, info.mCollageImagePath.get(order));
        this.mAimRatioX.set(index, info.mAimRatioX.get(order));
        this.mAimRatioY.set(index, info.mAimRatioY.get(order));
        this.mIsFitBtnSelected.set(index, info.mIsFitBtnSelected.get(order));
        this.mColorButtonIndex.set(index, info.mColorButtonIndex.get(order));
        this.mBlurProgress.set(index, info.mBlurProgress.get(order));
        this.mIsBlurMode.set(index, info.mIsBlurMode.get(order));
        this.mIsStateChanged.set(index, info.mIsStateChanged.get(order));
        this.mEffectRatioW.set(index, info.mEffectRatioW.get(order));
        this.mEffectRatioH.set(index, info.mEffectRatioH.get(order));
        this.mRelativeImgCenterPosX.set(index, info.mRelativeImgCenterPosX.get(order));
        this.mRelativeImgCenterPosY.set(index, info.mRelativeImgCenterPosY.get(order));
        this.mRelativeImgScaleX.set(index, info.mRelativeImgScaleX.get(order));
        this.mRelativeImgScaleY.set(index, info.mRelativeImgScaleY.get(order));
        this.mRelativeImgRotateAngle.set(index, info.mRelativeImgRotateAngle.get(order));
        this.mRegionMatrixValues.set(index, info.mRegionMatrixValues.get(order));
        this.mInitDoneScaleX.set(index, info.mInitDoneScaleX.get(order));
        this.mInitDoneScaleY.set(index, info.mInitDoneScaleY.get(order));
        this.mColor.set(index, info.mColor.get(order));
    }

    /**
     * Removes position index from every list, shifting later elements down by one; for example
     * removing index 1 of 3 elements leaves the old element 2 at index 1 and mSize at 2. The int
     * argument selects ArrayList.remove(int), so the Integer lists also drop by position, not by
     * value.
     */
    public void removeElement(int index) {
        this.mImagePath.remove(index);
        // If index is out of range, the first remove throws before mSize is decremented, so the
        // count is not changed.
        mSize--;
        this.mCollageImagePath.remove(index);
        this.mAimRatioX.remove(index);
        this.mAimRatioY.remove(index);
        this.mIsFitBtnSelected.remove(index);
        this.mColorButtonIndex.remove(index);
        this.mBlurProgress.remove(index);
        this.mIsBlurMode.remove(index);
        this.mIsStateChanged.remove(index);
        this.mEffectRatioW.remove(index);
        this.mEffectRatioH.remove(index);
        this.mRelativeImgCenterPosX.remove(index);
        this.mRelativeImgCenterPosY.remove(index);
        this.mRelativeImgScaleX.remove(index);
        this.mRelativeImgScaleY.remove(index);
        this.mRelativeImgRotateAngle.remove(index);
        this.mRegionMatrixValues.remove(index);
        this.mInitDoneScaleX.remove(index);
        this.mInitDoneScaleY.remove(index);
        this.mColor.remove(index);
    }

    /**
     * Restores default state at index but keeps its image path; mSize and the mapping are
     * untouched.
     */
    public void resetElement(int index) {
        this.mCollageImagePath.set(index, null);
        this.mAimRatioX.set(index, 0.5f);
        this.mAimRatioY.set(index, 0.5f);
        this.mIsFitBtnSelected.set(index, false);
        this.mColorButtonIndex.set(index, -1);
        this.mBlurProgress.set(index, 25);
        this.mIsBlurMode.set(index, false);
        this.mIsStateChanged.set(index, false);
        this.mEffectRatioW.set(index, 0f);
        this.mEffectRatioH.set(index, 0f);
        this.mRelativeImgCenterPosX.set(index, 0f);
        this.mRelativeImgCenterPosY.set(index, 0f);
        this.mRelativeImgScaleX.set(index, 1.0f);
        this.mRelativeImgScaleY.set(index, 1.0f);
        this.mRelativeImgRotateAngle.set(index, 0f);
        // A new array is stored instead of rewriting the old one, so any object sharing the
        // previous array through setElement or copy keeps its values.
        Matrix matrix = new Matrix();
        float[] values = new float[9];
        matrix.getValues(values);
        this.mRegionMatrixValues.set(index, values);
        this.mInitDoneScaleX.set(index, 1.0f);
        this.mInitDoneScaleY.set(index, 1.0f);
        this.mColor.set(index, -1);
    }

    /**
     * Each list and the mapping are new objects, so adding, removing or setting entries in the
     * copy does not affect this object; the float[] matrix arrays, however, are the same objects
     * in both. needInitInfo is false because every list is replaced right after.
     */
    public ImageEditorInfo copy() {
        ImageEditorInfo target = new ImageEditorInfo(this.mSize, false, this.mOrderMappingElementList.clone(), (ArrayList<String>) this.mImagePath.clone());
        target.mCollageImagePath = (ArrayList<String>) this.mCollageImagePath.clone();
        target.mAimRatioX = (ArrayList<Float>) this.mAimRatioX.clone();
        target.mAimRatioY = (ArrayList<Float>) this.mAimRatioY.clone();
        target.mIsFitBtnSelected = (ArrayList<Boolean>) this.mIsFitBtnSelected.clone();
        target.mColorButtonIndex = (ArrayList<Integer>) this.mColorButtonIndex.clone();
        target.mBlurProgress = (ArrayList<Integer>) this.mBlurProgress.clone();
        target.mIsBlurMode = (ArrayList<Boolean>) this.mIsBlurMode.clone();
        target.mIsStateChanged = (ArrayList<Boolean>) this.mIsStateChanged.clone();
        target.mEffectRatioW = (ArrayList<Float>) this.mEffectRatioW.clone();
        target.mEffectRatioH = (ArrayList<Float>) this.mEffectRatioH.clone();
        target.mRelativeImgCenterPosX = (ArrayList<Float>) this.mRelativeImgCenterPosX.clone();
        target.mRelativeImgCenterPosY = (ArrayList<Float>) this.mRelativeImgCenterPosY.clone();
        target.mRelativeImgScaleX = (ArrayList<Float>) this.mRelativeImgScaleX.clone();
        target.mRelativeImgScaleY = (ArrayList<Float>) this.mRelativeImgScaleY.clone();
        target.mRelativeImgRotateAngle = (ArrayList<Float>) this.mRelativeImgRotateAngle.clone();
        target.mRegionMatrixValues = (ArrayList<float[]>) this.mRegionMatrixValues.clone();
        target.mInitDoneScaleX = (ArrayList<Float>) this.mInitDoneScaleX.clone();
        target.mInitDoneScaleY = (ArrayList<Float>) this.mInitDoneScaleY.clone();
        target.mColor = (ArrayList<Integer>) this.mColor.clone();
        return target;
    }

    /**
     * Appends mSize default entries to each list except mImagePath and the mapping, which come
     * from the caller; it assumes the lists start empty, as they do when called from the
     * constructor.
     */
    private void initInfo() {
        for (int i = 0; i < mSize; i++) {
            this.mCollageImagePath.add(null);
            this.mAimRatioX.add(0.5f);
            this.mAimRatioY.add(0.5f);
            this.mIsFitBtnSelected.add(false);
            this.mColorButtonIndex.add(-1);
            this.mBlurProgress.add(25);
            this.mIsBlurMode.add(false);
            this.mIsStateChanged.add(false);
            this.mEffectRatioW.add(0f);
            this.mEffectRatioH.add(0f);
            this.mRelativeImgCenterPosX.add(0f);
            this.mRelativeImgCenterPosY.add(0f);
            this.mRelativeImgScaleX.add(1.0f);
            this.mRelativeImgScaleY.add(1.0f);
            this.mRelativeImgRotateAngle.add(0f);

            Matrix matrix = new Matrix();
            float[] values = new float[9];
            matrix.getValues(values);
            this.mRegionMatrixValues.add(values);

            this.mInitDoneScaleX.add(1.0f);
            this.mInitDoneScaleY.add(1.0f);
            this.mColor.add(-1);
        }
    }

    /**
     * Empties every list, including the caller-supplied image path list and mapping, which are
     * shared by reference. mSize is reset to 0.
     */
    public void clearImageEditorInfo() {
        mSize = 0;
        mImagePath.clear();
        mOrderMappingElementList.clear();
        mCollageImagePath.clear();
        mAimRatioX.clear();
        mAimRatioY.clear();
        mIsFitBtnSelected.clear();
        mColorButtonIndex.clear();
        mBlurProgress.clear();
        mIsBlurMode.clear();
        mIsStateChanged.clear();
        mEffectRatioW.clear();
        mEffectRatioH.clear();
        mRelativeImgCenterPosX.clear();
        mRelativeImgCenterPosY.clear();
        mRelativeImgScaleX.clear();
        mRelativeImgScaleY.clear();
        mRelativeImgRotateAngle.clear();
        mRegionMatrixValues.clear();
        mInitDoneScaleX.clear();
        mInitDoneScaleY.clear();
        mColor.clear();
    }
}
