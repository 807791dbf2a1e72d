/*
 * Parses JSON into script items and typed arrays using android.util.JsonReader, and writes the
 * array shapes back using JsonWriter. Small array readers and writers handle primitives. Each
 * load* method builds one item (word card, subtitle, slogan, border or sticker) from one JSON
 * object. The matching read* method turns a wrapper object into a list of those items. readEffect
 * gathers an effect's settings into a SparseArray keyed by fixed slot numbers. Every method opens
 * and closes exactly one JSON value, so calls can be nested while the reader stays in step with
 * the token stream.
 */
package com.teltario.microfilm.config;

import android.app.Activity;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.SparseArray;

import com.teltario.microfilm.script.Border;
import com.teltario.microfilm.script.Slogan;
import com.teltario.microfilm.script.Sticker;
import com.teltario.microfilm.script.SubTitle;
import com.teltario.microfilm.script.WordCard;

import java.io.IOException;
import java.util.ArrayList;

/**
 * All members are protected, so they are used by subclasses or by code in the same package. A
 * subclass drives a JsonReader and hands it to these methods whenever the next value has the
 * expected shape.
 */
public class Config {

    /**
     * Passed to the WordCard and SubTitle constructors. Nothing in this class assigns it, so it
     * must be set before loadWordCard, loadSubTitle, readWordCard or readSubTitle run; otherwise
     * those items are built with null.
     */
    protected Activity mActivity;

    /**
     * The array length is unknown until endArray, so values are gathered in a boxed list first and
     * copied into an exact-size int[] afterwards. An empty JSON array gives a length-0 result. A
     * non-integer such as 1.5 makes nextInt throw, and the reader is left inside the array.
     */
    protected int[] readIntegerArray(JsonReader reader) throws IOException {
        ArrayList<Integer> tmp = new ArrayList<Integer>();
        reader.beginArray();
        while (reader.hasNext()) {
            tmp.add(reader.nextInt());
        }
        reader.endArray();
        int[] result = new int[tmp.size()];
        for (int i = 0; i < tmp.size(); i++) {
            result[i] = tmp.get(i);
        }
        return result;
    }

    /**
     * Writes a flat JSON array in the form readIntegerArray reads. A null arr throws
     * NullPointerException at arr.length, after beginArray has already been emitted.
     */
    protected void writeIntegerArray(JsonWriter writer, int[] arr) throws IOException {
        writer.beginArray();
        for (int i = 0; i < arr.length; i++) {
            writer.value(arr[i]);
        }
        writer.endArray();
    }

    /**
     * Each number is read as a double and narrowed to float, so precision is lost: 0.1 is stored
     * as the nearest float, 0.100000001490116... Integers such as 3 are read as 3.0f.
     */
    protected float[] readFloatArray(JsonReader reader) throws IOException {
        ArrayList<Float> tmp = new ArrayList<Float>();
        reader.beginArray();
        while (reader.hasNext()) {
            tmp.add((float) reader.nextDouble());
        }
        reader.endArray();
        float[] result = new float[tmp.size()];
        for (int i = 0; i < tmp.size(); i++) {
            result[i] = tmp.get(i);
        }
        return result;
    }

    /**
     * Each float is widened to double for JsonWriter.value(double). The widened value keeps the
     * float's binary error, so 0.1f is written with its extra digits, 0.10000000149011612, not as
     * 0.1. NaN or infinity makes a non-lenient JsonWriter throw.
     */
    protected void writeFloatArray(JsonWriter writer, float[] arr) throws IOException {
        writer.beginArray();
        for (int i = 0; i < arr.length; i++) {
            writer.value(arr[i]);
        }
        writer.endArray();
    }

    /**
     * Reads a JSON object of arrays into a jagged float[][]. Row order is the order the members
     * appear in the document, and the member names themselves are never checked. For example
     * {"0":[1,2],"1":null} gives [[1.0,2.0], null], and {"b":[3],"a":[4]} gives [[3.0],[4.0]]. The
     * SparseArray keys run 0..count-1 with no gaps, so get(i) lines up with the row index.
     */
    protected float[][] readDoubleFloatArray(JsonReader reader) throws IOException {
        SparseArray<float[]> tmp = new SparseArray<float[]>();
        reader.beginObject();
        int count = 0;
        while (reader.hasNext()) {
            // The name is read only to move past it; names that repeat or are not numbers are
            // accepted.
            reader.nextName();
            // A null member has to be consumed with nextNull. Passing it to readFloatArray would
            // fail, because beginArray does not accept a null token. The null is kept as a null
            // row, so later rows keep their positions.
            if (reader.peek() == JsonToken.NULL) {
                tmp.put(count, null);
                reader.nextNull();
            } else {
                tmp.put(count, readFloatArray(reader));
            }
            count++;
        }
        reader.endObject();
        float[][] result = new float[tmp.size()][];
        for (int i = 0; i < tmp.size(); i++) {
            result[i] = tmp.get(i);
        }
        return result;
    }

    /**
     * Writes rows as members named "0", "1", "2" and so on, in index order. Null rows are written
     * as JSON null, which readDoubleFloatArray turns back into null rows. A round trip therefore
     * keeps both the row count and the row order.
     */
    protected void writeDoubleFloatArray(JsonWriter writer, float[][] arr) throws IOException {
        writer.beginObject();
        for (int i = 0; i < arr.length; i++) {
            writer.name("" + i);
            if (arr[i] == null) {
                writer.nullValue();
            } else {
                writeFloatArray(writer, arr[i]);
            }
        }
        writer.endObject();
    }

    /**
     * Uses the same collect-then-copy pattern as readIntegerArray. Any token other than true or
     * false makes nextBoolean throw.
     */
    protected boolean[] readBooleanArray(JsonReader reader) throws IOException {
        ArrayList<Boolean> tmp = new ArrayList<Boolean>();
        reader.beginArray();
        while (reader.hasNext()) {
            tmp.add(reader.nextBoolean());
        }
        reader.endArray();
        boolean[] result = new boolean[tmp.size()];
        for (int i = 0; i < tmp.size(); i++) {
            result[i] = tmp.get(i);
        }
        return result;
    }

    /**
     * Returns the boxed list directly, without copying it into a primitive array. An empty JSON
     * array gives an empty list, not null.
     */
    protected ArrayList<Boolean> readBooleanArrayList(JsonReader reader) throws IOException {
        ArrayList<Boolean> result = new ArrayList<Boolean>();
        reader.beginArray();
        while (reader.hasNext()) {
            result.add(reader.nextBoolean());
        }
        reader.endArray();
        return result;
    }

    /**
     * Mirror of readBooleanArrayList. Elements are written in list order.
     */
    protected void writeBooleanArrayList(JsonWriter writer, ArrayList<Boolean> arr) throws IOException {
        writer.beginArray();
        for (int i = 0; i < arr.size(); i++) {
            writer.value(arr.get(i));
        }
        writer.endArray();
    }

    /**
     * Boxed counterpart of readIntegerArray. Values outside the int range make nextInt throw.
     */
    protected ArrayList<Integer> readIntegerArrayList(JsonReader reader) throws IOException {
        ArrayList<Integer> result = new ArrayList<Integer>();
        reader.beginArray();
        while (reader.hasNext()) {
            result.add(reader.nextInt());
        }
        reader.endArray();
        return result;
    }

    protected void writeIntegerArrayList(JsonWriter writer, ArrayList<Integer> arr) throws IOException {
        writer.beginArray();
        for (int i = 0; i < arr.size(); i++) {
            writer.value(arr.get(i));
        }
        writer.endArray();
    }

    /**
     * Reads each element as a long, so integers beyond the int range are accepted here.
     */
    protected ArrayList<Long> readLongArrayList(JsonReader reader) throws IOException {
        ArrayList<Long> result = new ArrayList<Long>();
        reader.beginArray();
        while (reader.hasNext()) {
            result.add(reader.nextLong());
        }
        reader.endArray();
        return result;
    }

    protected void writeLongArrayList(JsonWriter writer, ArrayList<Long> arr) throws IOException {
        writer.beginArray();
        for (int i = 0; i < arr.size(); i++) {
            writer.value(arr.get(i));
        }
        writer.endArray();
    }

    /**
     * Each element is narrowed from double to float, as in readFloatArray.
     */
    protected ArrayList<Float> readFloatArrayList(JsonReader reader) throws IOException {
        ArrayList<Float> result = new ArrayList<Float>();
        reader.beginArray();
        while (reader.hasNext()) {
            result.add((float) reader.nextDouble());
        }
        reader.endArray();
        return result;
    }

    protected void writeFloatArrayList(JsonWriter writer, ArrayList<Float> arr) throws IOException {
        writer.beginArray();
        for (int i = 0; i < arr.size(); i++) {
            writer.value(arr.get(i));
        }
        writer.endArray();
    }

    /**
     * JsonReader.nextString also accepts a number token and returns its text, so [1,"a"] reads as
     * ["1","a"]. A JSON null element makes it throw.
     */
    protected ArrayList<String> readStringArrayList(JsonReader reader) throws IOException {
        ArrayList<String> result = new ArrayList<String>();
        reader.beginArray();
        while (reader.hasNext()) {
            result.add(reader.nextString());
        }
        reader.endArray();
        return result;
    }

    /**
     * Keeps every position and turns "no" in any letter case into a null entry. The result is as
     * long as the JSON array: ["Hi","NO","x"] gives ["Hi", null, "x"]. The match is on the whole
     * string, so "none" stays as it is.
     */
    protected ArrayList<String> readStringArrayListIgnoreNo(JsonReader reader) throws IOException {
        ArrayList<String> result = new ArrayList<String>();
        reader.beginArray();
        while (reader.hasNext()) {
            String str = reader.nextString();
            if (str.equalsIgnoreCase("no")) {
                str = null;
            }
            result.add(str);
        }
        reader.endArray();
        return result;
    }

    /**
     * Entries are passed through unchanged. It does not turn null back into "no", so a list read
     * with readStringArrayListIgnoreNo is not written back in its input form.
     */
    protected void writeStringArrayList(JsonWriter writer, ArrayList<String> arr) throws IOException {
        writer.beginArray();
        for (int i = 0; i < arr.size(); i++) {
            writer.value(arr.get(i));
        }
        writer.endArray();
    }

    /**
     * Builds one WordCard from a JSON object by matching each key exactly and case-sensitively.
     * Keys that are absent leave whatever the WordCard constructor set. If a key repeats, the last
     * value wins. A value of the wrong JSON type, such as a string for FontSize, throws from the
     * matching next* call.
     */
    protected WordCard loadWordCard(JsonReader reader) throws IOException {
        WordCard result = new WordCard(mActivity);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("String")) {
                result.mString = readStringArrayList(reader);
            } else if (name.equals("FontType")) {
                // FontType is read as a whole number into a long field, not as a font name.
                result.mTypeface = reader.nextLong();
            } else if (name.equals("FontSize")) {
                result.mFontSize = reader.nextInt();
            } else if (name.equals("Align")) {
                result.mAlign = reader.nextInt();
            } else if (name.equals("CanEdit")) {
                result.mCanEdit = reader.nextBoolean();
            } else if (name.equals("ScaleX")) {
                // Read as a double and narrowed to float, as are Rotate and BeltHeight below.
                result.mScaleX = (float) reader.nextDouble();
            } else if (name.equals("StringColorA")) {
                // The colour arrays take whatever length the JSON gives; this method does not
                // check how many components there are.
                result.mStringColorA = readIntegerArray(reader);
            } else if (name.equals("StringColorB")) {
                result.mStringColorB = readIntegerArray(reader);
            } else if (name.equals("Rotate")) {
                result.mRotate = (float) reader.nextDouble();
            } else if (name.equals("BGColorSet")) {
                result.mBGColorSet = reader.nextBoolean();
            } else if (name.equals("BGColor")) {
                result.mBGColor = readIntegerArray(reader);
            } else if (name.equals("IsDateString")) {
                result.mIsDateString = reader.nextBoolean();
            } else if (name.equals("DateStringType")) {
                result.mDateStringType = reader.nextInt();
            } else if (name.equals("BeltAlpha")) {
                result.mBeltAlpha = reader.nextInt();
            } else if (name.equals("BeltHeight")) {
                result.mBeltHeight = (float) reader.nextDouble();
            } else if (name.equals("BeltColor")) {
                result.mBeltColor = readIntegerArray(reader);
            } else {
                // skipValue consumes a whole nested object or array, so unknown structured values
                // are dropped as well.
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Expects an object whose members are "Count" plus one WordCard object per other member. The
     * names of the other members are ignored, and list order follows the document. The list size
     * comes from the members actually present, not from Count: {"Count":5,"a":{},"b":{}} gives two
     * cards. A non-object member other than Count makes beginObject inside loadWordCard throw.
     */
    protected ArrayList<WordCard> readWordCard(JsonReader reader) throws IOException {
        ArrayList<WordCard> result = new ArrayList<WordCard>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("Count")) {
                reader.skipValue();
            } else {
                result.add(loadWordCard(reader));
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Follows the same key-matching pattern as loadWordCard, with added fields for timing, start
     * and end animation values, shadow and sticker placement. The parallel Start/End arrays are
     * read on their own, and their lengths are not checked against each other or against Duration.
     */
    protected SubTitle loadSubTitle(JsonReader reader) throws IOException {
        SubTitle result = new SubTitle(mActivity);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("String")) {
                result.mString = readStringArrayList(reader);
            } else if (name.equals("FontType")) {
                result.mTypeface = reader.nextLong();
            } else if (name.equals("FontSize")) {
                result.mFontSize = reader.nextInt();
            } else if (name.equals("Align")) {
                result.mAlign = reader.nextInt();
            } else if (name.equals("CanEdit")) {
                result.mCanEdit = reader.nextBoolean();
            } else if (name.equals("ScaleX")) {
                result.mScaleX = (float) reader.nextDouble();
            } else if (name.equals("StringColorA")) {
                result.mStringColorA = readIntegerArray(reader);
            } else if (name.equals("StringColorB")) {
                result.mStringColorB = readIntegerArray(reader);
            } else if (name.equals("Rotate")) {
                result.mRotate = (float) reader.nextDouble();
            } else if (name.equals("TimeShow")) {
                result.mTimeShow = reader.nextInt();
            } else if (name.equals("Duration")) {
                result.mDuration = readIntegerArray(reader);
            } else if (name.equals("StartPosX")) {
                result.mStartPosX = readFloatArray(reader);
            } else if (name.equals("EndPosX")) {
                result.mEndPosX = readFloatArray(reader);
            } else if (name.equals("StartPosY")) {
                result.mStartPosY = readFloatArray(reader);
            } else if (name.equals("EndPosY")) {
                result.mEndPosY = readFloatArray(reader);
            } else if (name.equals("StartAngle")) {
                result.mStartAngle = readFloatArray(reader);
            } else if (name.equals("EndAngle")) {
                result.mEndAngle = readFloatArray(reader);
            } else if (name.equals("StartScale")) {
                result.mStartScale = readFloatArray(reader);
            } else if (name.equals("EndScale")) {
                result.mEndScale = readFloatArray(reader);
            } else if (name.equals("StartAlpha")) {
                result.mStartAlpha = readFloatArray(reader);
            } else if (name.equals("EndAlpha")) {
                result.mEndAlpha = readFloatArray(reader);
            } else if (name.equals("SType")) {
                result.mSType = readIntegerArray(reader);
            } else if (name.equals("RType")) {
                result.mRType = readIntegerArray(reader);
            } else if (name.equals("Util")) {
                result.mUtil = readIntegerArray(reader);
            } else if (name.equals("Trans")) {
                // The only boolean array here, read into a primitive boolean[].
                result.mTrans = readBooleanArray(reader);
            } else if (name.equals("IncludeSticker")) {
                result.mIncludeSticker = reader.nextBoolean();
            } else if (name.equals("StickerPos")) {
                result.mStickerPos = reader.nextInt();
            } else if (name.equals("StickerID")) {
                // The sticker ID is a long, matching Sticker.mStickerID in loadSticker.
                result.mStickerID = reader.nextLong();
            } else if (name.equals("ShowShadow")) {
                result.mShowShadow = reader.nextBoolean();
            } else if (name.equals("ShadowRadius")) {
                result.mShadowRadius = (float) reader.nextDouble();
            } else if (name.equals("ShadowX")) {
                result.mShadowX = (float) reader.nextDouble();
            } else if (name.equals("ShadowY")) {
                result.mShadowY = (float) reader.nextDouble();
            } else if (name.equals("ShadowColor")) {
                result.mShadowColor = readIntegerArray(reader);
            } else if (name.equals("IsDateString")) {
                result.mIsDateString = reader.nextBoolean();
            } else if (name.equals("DateStringType")) {
                result.mDateStringType = reader.nextInt();
            } else if (name.equals("IsSpecial")) {
                result.mIsSpecial = reader.nextBoolean();
            } else if (name.equals("Sleep")) {
                result.mSleep = reader.nextInt();
            } else if (name.equals("StartRotateAxis")) {
                result.mStartRAXIS = readDoubleFloatArray(reader);
            } else if (name.equals("EndRotateAxis")) {
                result.mEndRAXIS = readDoubleFloatArray(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Applies the Count-skipping wrapper pattern of readWordCard to SubTitle items. mActivity must
     * be set, because each item is constructed with it.
     */
    protected ArrayList<SubTitle> readSubTitle(JsonReader reader) throws IOException {
        ArrayList<SubTitle> result = new ArrayList<SubTitle>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("Count")) {
                reader.skipValue();
            } else {
                result.add(loadSubTitle(reader));
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Unlike WordCard and SubTitle, a Slogan is built without the Activity. It has no "String"
     * key, so no text list is loaded here. A "String" member would fall through to skipValue.
     */
    protected Slogan loadSlogan(JsonReader reader) throws IOException {
        Slogan result = new Slogan();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("FontType")) {
                result.mTypeface = reader.nextLong();
            } else if (name.equals("FontSize")) {
                result.mFontSize = reader.nextInt();
            } else if (name.equals("LogoSize")) {
                result.mLogoSize = reader.nextInt();
            } else if (name.equals("ScaleX")) {
                result.mScaleX = (float) reader.nextDouble();
            } else if (name.equals("StringColor")) {
                result.mStringColor = readIntegerArray(reader);
            } else if (name.equals("Duration")) {
                result.mDuration = readIntegerArray(reader);
            } else if (name.equals("StartPosX")) {
                result.mStartPosX = readFloatArray(reader);
            } else if (name.equals("EndPosX")) {
                result.mEndPosX = readFloatArray(reader);
            } else if (name.equals("StartPosY")) {
                result.mStartPosY = readFloatArray(reader);
            } else if (name.equals("EndPosY")) {
                result.mEndPosY = readFloatArray(reader);
            } else if (name.equals("StartAngle")) {
                result.mStartAngle = readFloatArray(reader);
            } else if (name.equals("EndAngle")) {
                result.mEndAngle = readFloatArray(reader);
            } else if (name.equals("StartScale")) {
                result.mStartScale = readFloatArray(reader);
            } else if (name.equals("EndScale")) {
                result.mEndScale = readFloatArray(reader);
            } else if (name.equals("StartAlpha")) {
                result.mStartAlpha = readFloatArray(reader);
            } else if (name.equals("EndAlpha")) {
                result.mEndAlpha = readFloatArray(reader);
            } else if (name.equals("SType")) {
                result.mSType = readIntegerArray(reader);
            } else if (name.equals("RType")) {
                result.mRType = readIntegerArray(reader);
            } else if (name.equals("Util")) {
                result.mUtil = readIntegerArray(reader);
            } else if (name.equals("SloganType")) {
                result.mSloganType = reader.nextInt();
            } else if (name.equals("TextAnimation")) {
                result.mTextAnimation = readIntegerArray(reader);
            } else if (name.equals("DateAnimation")) {
                result.mDateAnimation = readIntegerArray(reader);
            } else if (name.equals("LineAnimation")) {
                result.mLineAnimation = readIntegerArray(reader);
            } else if (name.equals("StartAnimation")) {
                result.mStartAnimation = reader.nextInt();
            } else if (name.equals("StartRotateAxis")) {
                result.mStartRAXIS = readDoubleFloatArray(reader);
            } else if (name.equals("EndRotateAxis")) {
                result.mEndRAXIS = readDoubleFloatArray(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Uses the same wrapper pattern: Count is skipped, and every other member is one Slogan in
     * document order.
     */
    protected ArrayList<Slogan> readSlogan(JsonReader reader) throws IOException {
        ArrayList<Slogan> result = new ArrayList<Slogan>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("Count")) {
                reader.skipValue();
            } else {
                result.add(loadSlogan(reader));
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Reads the smaller Border field set: an ID, timing, alpha and scale ranges, and Sleep.
     * Position, angle and rotate-axis keys are not matched here, so they are skipped.
     */
    protected Border loadBorder(JsonReader reader) throws IOException {
        Border result = new Border();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("BorderID")) {
                result.mBorderID = reader.nextLong();
            } else if (name.equals("TimeShow")) {
                result.mTimeShow = reader.nextInt();
            } else if (name.equals("Duration")) {
                result.mDuration = readIntegerArray(reader);
            } else if (name.equals("StartAlpha")) {
                result.mStartAlpha = readFloatArray(reader);
            } else if (name.equals("EndAlpha")) {
                result.mEndAlpha = readFloatArray(reader);
            } else if (name.equals("StartScale")) {
                result.mStartScale = readFloatArray(reader);
            } else if (name.equals("EndScale")) {
                result.mEndScale = readFloatArray(reader);
            } else if (name.equals("Sleep")) {
                result.mSleep = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Uses the same wrapper pattern for Border items.
     */
    protected ArrayList<Border> readBorder(JsonReader reader) throws IOException {
        ArrayList<Border> result = new ArrayList<Border>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("Count")) {
                reader.skipValue();
            } else {
                result.add(loadBorder(reader));
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Has the same animation keys as SubTitle but no text, font or shadow fields. IsSpecial and
     * Sleep are read as scalars.
     */
    protected Sticker loadSticker(JsonReader reader) throws IOException {
        Sticker result = new Sticker();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("StickerID")) {
                result.mStickerID = reader.nextLong();
            } else if (name.equals("TimeShow")) {
                result.mTimeShow = reader.nextInt();
            } else if (name.equals("IsSpecial")) {
                result.mIsSpecial = reader.nextBoolean();
            } else if (name.equals("Duration")) {
                result.mDuration = readIntegerArray(reader);
            } else if (name.equals("StartPosX")) {
                result.mStartPosX = readFloatArray(reader);
            } else if (name.equals("EndPosX")) {
                result.mEndPosX = readFloatArray(reader);
            } else if (name.equals("StartPosY")) {
                result.mStartPosY = readFloatArray(reader);
            } else if (name.equals("EndPosY")) {
                result.mEndPosY = readFloatArray(reader);
            } else if (name.equals("StartAngle")) {
                result.mStartAngle = readFloatArray(reader);
            } else if (name.equals("EndAngle")) {
                result.mEndAngle = readFloatArray(reader);
            } else if (name.equals("StartScale")) {
                result.mStartScale = readFloatArray(reader);
            } else if (name.equals("EndScale")) {
                result.mEndScale = readFloatArray(reader);
            } else if (name.equals("StartAlpha")) {
                result.mStartAlpha = readFloatArray(reader);
            } else if (name.equals("EndAlpha")) {
                result.mEndAlpha = readFloatArray(reader);
            } else if (name.equals("SType")) {
                result.mSType = readIntegerArray(reader);
            } else if (name.equals("RType")) {
                result.mRType = readIntegerArray(reader);
            } else if (name.equals("Util")) {
                result.mUtil = readIntegerArray(reader);
            } else if (name.equals("Sleep")) {
                result.mSleep = reader.nextInt();
            } else if (name.equals("StartRotateAxis")) {
                result.mStartRAXIS = readDoubleFloatArray(reader);
            } else if (name.equals("EndRotateAxis")) {
                result.mEndRAXIS = readDoubleFloatArray(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Uses the same wrapper pattern for Sticker items.
     */
    protected ArrayList<Sticker> readSticker(JsonReader reader) throws IOException {
        ArrayList<Sticker> result = new ArrayList<Sticker>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("Count")) {
                reader.skipValue();
            } else {
                result.add(loadSticker(reader));
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Reads an effect object into a SparseArray keyed by fixed slot numbers. The values have mixed
     * boxed and array types: slot 0 holds an Integer, 1 an int[], 6 a boolean[], 16 a float[][],
     * and 24 a Float. A caller must cast each slot to the type stored here. Keys that are absent,
     * and slots 3, 17 and 28 (which no key fills), return null from get. A repeated key overwrites
     * its slot.
     */
    protected SparseArray<Object> readEffect(JsonReader reader) throws IOException {
        SparseArray<Object> result = new SparseArray<Object>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("EffectType")) {
                // The int is autoboxed, so get(0) returns an Integer.
                result.put(0, reader.nextInt());
            } else if (name.equals("Duration")) {
                result.put(1, readIntegerArray(reader));
            } else if (name.equals("Sleep")) {
                result.put(2, reader.nextInt());
            } else if (name.equals("Shader")) {
                result.put(4, readIntegerArray(reader));
            } else if (name.equals("ItemIndex")) {
                result.put(5, reader.nextInt());
            } else if (name.equals("Transition")) {
                // Transition and BackGroundSet are both boolean[]. They sit in slots 6 and 7, and
                // a reader must not swap them.
                result.put(6, readBooleanArray(reader));
            } else if (name.equals("BackGroundSet")) {
                result.put(7, readBooleanArray(reader));
            } else if (name.equals("Util")) {
                result.put(8, readIntegerArray(reader));
            } else if (name.equals("ConvertType")) {
                result.put(9, reader.nextInt());
            } else if (name.equals("ConvertSize")) {
                result.put(10, reader.nextInt());
            } else if (name.equals("IsInCount")) {
                result.put(11, reader.nextBoolean());
            } else if (name.equals("StartPosX")) {
                result.put(12, readFloatArray(reader));
            } else if (name.equals("EndPosX")) {
                result.put(13, readFloatArray(reader));
            } else if (name.equals("StartPosY")) {
                result.put(14, readFloatArray(reader));
            } else if (name.equals("EndPosY")) {
                result.put(15, readFloatArray(reader));
            } else if (name.equals("StartScale")) {
                result.put(18, readFloatArray(reader));
            } else if (name.equals("EndScale")) {
                result.put(19, readFloatArray(reader));
            } else if (name.equals("StartAlpha")) {
                result.put(20, readFloatArray(reader));
            } else if (name.equals("EndAlpha")) {
                result.put(21, readFloatArray(reader));
            } else if (name.equals("StartRotate")) {
                result.put(22, readFloatArray(reader));
            } else if (name.equals("EndRotate")) {
                result.put(23, readFloatArray(reader));
            } else if (name.equals("WRatio")) {
                // The double is narrowed to float and stored as a Float, so callers must cast slot
                // 24 (and 25) to Float, not Double.
                result.put(24, (float) reader.nextDouble());
            } else if (name.equals("HRatio")) {
                result.put(25, (float) reader.nextDouble());
            } else if (name.equals("ShowRange")) {
                // The slot numbers do not follow key order: ShowRange is checked late but stored
                // in slot 16, between EndPosY (15) and StartScale (18).
                result.put(16, readDoubleFloatArray(reader));
            } else if (name.equals("Mask")) {
                result.put(26, readIntegerArray(reader));
            } else if (name.equals("RotateType")) {
                result.put(27, readIntegerArray(reader));
            } else if (name.equals("Bound")) {
                result.put(29, readIntegerArray(reader));
            } else if (name.equals("InfoString")) {
                result.put(30, reader.nextBoolean());
            } else if (name.equals("FilterColor")) {
                // FilterColor and BackgroundColor are jagged float arrays read by member order,
                // and their rows may be null.
                result.put(31, readDoubleFloatArray(reader));
            } else if (name.equals("BackgroundColor")) {
                result.put(32, readDoubleFloatArray(reader));
            } else if (name.equals("EffectCount")) {
                result.put(33, reader.nextInt());
            } else if (name.equals("IsSpecial")) {
                result.put(34, reader.nextBoolean());
            } else if (name.equals("StartRotateAxis")) {
                // Slots 35 and 36 hold the rotate axes in the same float[][] form used by
                // SubTitle, Slogan and Sticker.
                result.put(35,readDoubleFloatArray(reader));
            } else if (name.equals("EndRotateAxis")) {
                result.put(36, readDoubleFloatArray(reader));
            } else if(name.equals("UseBlendMode")) {
                result.put(37, reader.nextBoolean());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }
}
