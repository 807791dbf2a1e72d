/*
 * Models one text overlay: its content, font, colours, shadow, alignment, position, scale and
 * rotation, drawn onto a Canvas. Setters only store values and raise dirty bits in mUpdateFlag.
 * draw() calls update(), which recomputes just the stale parts in a fixed order: size, column
 * split, paint, measured box, then transform matrix. Hit testing and vertex queries read the box
 * and matrices built by the last draw, so they reflect changes only after drawing again. serialize
 * and deSerialize write and read the same fields as JSON, going back through the setters.
 */
package com.teltario.gallery.filtershow.text;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import com.teltario.gallery.R;
import com.teltario.gallery.filtershow.controller.ParameterAlign;
import com.teltario.gallery.filtershow.imageshow.MasterImage;
import com.teltario.gallery.util.EPhotoUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

public class DrawableText implements Cloneable {

    /**
     * Dirty bits for update(); each set bit makes that step recompute on the next draw.
     * mUpdateFlag starts with every bit set, so the first draw builds everything.
     */
    private static final int UPDATE_TIMES = 1;
    private static final int UPDATE_PAINT = 1 << 1;
    private static final int UPDATE_FONT_METRICS = 1 << 2;
    private static final int UPDATE_MATRIX = 1 << 3;
    private static final int UPDATE_SIZE = 1 << 4;
    /**
     * Divisor in the shadow offset formula of update(); see the worked example there.
     */
    private static final int SHADOW_RATE = 16 * 2;
    private int mUpdateFlag = 0xffffffff;
    private String mText = "";
    private Paint mPaint = new Paint();
    /**
     * -1 marks size and padding as not yet computed: update() then derives them from screen and
     * image size, and setTextSize and setPadding ignore -1.
     */
    private float mTextSize = -1f;
    private float mPadding = -1f;
    private int mFontId = R.string.font_default;
    private int mColor = 0xff000000;
    private int mAlign = ParameterAlign.LEFT;
    private int mBackground = Color.TRANSPARENT;
    private int mShadowColor = Color.TRANSPARENT;
    /**
     * Base shadow offset, scaled by text size in update(); no setter changes it.
     */
    private int mShadowOffset = 10;
    /**
     * Layout box, padding included, before scale and rotation, in the same coordinates as
     * mPosition; null until the first draw.
     */
    private RectF mTextRect;
    private float mScaleX = 1, mScaleY = 1;
    private float mRotation = 0f;
    private Matrix mMatrix;
    /**
     * Inverse of mMatrix, used by tapOnText to undo scale and rotation before testing against
     * mTextRect.
     */
    private Matrix mInverseMatrix;
    /**
     * Identity value kept apart from hashCode(): taken from Object.hashCode at construction and
     * carried over by clone and deSerialize.
     */
    private int mHashCode;
    /**
     * Horizontal centre of the first column and baseline of the first line.
     */
    private PointF mPosition = new PointF(0, 0);
    /**
     * Columns to lay out left to right: one column holding every line for horizontal alignments,
     * or one column per line for vertical.
     */
    private ArrayList<MultiLineText> mTextColumns = new ArrayList<>();

    public DrawableText() {
        mHashCode = super.hashCode();
    }

    /**
     * Copies every setter-backed field; a size or padding that is still -1 stays unset, so the
     * copy recomputes it on its first draw.
     */
    private DrawableText(DrawableText t) {
        this();
        setColor(t.mColor)
                .setScale(t.mScaleX, t.mScaleY)
                .setRotation(t.mRotation)
                .setText(t.mText)
                .setPadding(t.mPadding)
                .setFontId(t.mFontId)
                .setAlign(t.mAlign)
                .setShadow(t.mShadowColor)
                .setBackground(t.mBackground)
                .setTextSize(t.mTextSize)
                .setHashCode(t.mHashCode);
        // A fresh instance sits at (0, 0), so moving by the difference places the copy at the
        // source's position; mTextRect is null here, so move flags a re-measure.
        move(t.mPosition.x - mPosition.x, t.mPosition.y - mPosition.y);
    }

    private DrawableText setHashCode(int hashCode) {
        mHashCode = hashCode;
        return this;
    }

    /**
     * A real value clears UPDATE_SIZE, so a copied or loaded size is not replaced by the
     * screen-based default.
     */
    private DrawableText setTextSize(float textSize) {
        if (textSize != -1) {
            mTextSize = textSize;
            mUpdateFlag &= ~UPDATE_SIZE;
        }
        return this;
    }

    private DrawableText setPadding(float padding) {
        if (padding != -1) {
            mPadding = padding;
            mUpdateFlag &= ~UPDATE_SIZE;
        }
        return this;
    }

    /**
     * Steps run in dependency order: measuring needs the paint's font, and the matrix pivots on
     * the measured box's centre. Clearing all flags at the end means a later draw redoes nothing
     * until a setter raises a bit.
     */
    private void update(Activity context, Matrix matrix) {
        if ((mUpdateFlag & UPDATE_SIZE) != 0) {
            // The scale factor q is image size over 60% of the screen, on the tighter axis. For a
            // 4000x3000 image on a 1080x2340 screen: qx = 4000/648 ≈ 6.17 and qy = 3000/1404 ≈
            // 2.14, so q ≈ 6.17.
            RectF imageBounds = new RectF(MasterImage.getImage().getOriginalBounds());
            DisplayMetrics metrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            float x = metrics.widthPixels * 0.6f;
            float y = metrics.heightPixels * 0.6f;
            float qx = imageBounds.width() / x;
            float qy = imageBounds.height() / y;
            float q = Math.max(qx, qy);
            mTextSize = context.getResources().getDimensionPixelSize(R.dimen.text_default_size) * q;
            mPadding = context.getResources().getDimensionPixelSize(R.dimen.text_selected_rect_padding_vertical) * q;
        }
        if ((mUpdateFlag & UPDATE_TIMES) != 0) {
            mTextColumns.clear();
            if (mAlign == ParameterAlign.VERTICAL) {
                String[] texts = mText.split("\n");
                // String.split drops trailing empty strings, so text made only of newlines yields
                // no parts; one empty line keeps at least one column.
                if (texts.length == 0) {
                    texts = new String[]{""};
                }
                for (String text : texts) {
                    ArrayList<String> chars = new ArrayList<>();
                    for (int i = 0; i < text.length(); i++) {
                        chars.add(text.substring(i, i + 1));
                    }
                    // An empty line still gets a space, so its column has a measurable width and
                    // height.
                    if (chars.size() == 0) {
                        chars.add(" ");
                    }
                    // Inserting at the front reverses order, so the first line becomes the
                    // rightmost column.
                    mTextColumns.add(0, new MultiLineText(chars));
                }
            } else {
                ArrayList<String> lines = new ArrayList<>();
                String[] texts = mText.split("\n");
                for (String text : texts) {
                    lines.add(text);
                }
                mTextColumns.add(new MultiLineText(lines));
            }
        }
        if ((mUpdateFlag & UPDATE_PAINT) != 0) {
            mPaint.setTypeface(TypefaceUtil.get(context, mFontId));
            mPaint.setTextSize(mTextSize);
            mPaint.setColor(mColor);
            mPaint.setAntiAlias(true);
            // Offset = 10 * textSize / (32 * one dp in pixels); with textSize 64 and one dp of 2
            // px, that is 10 * 64 / 64 = 10. The blur radius is 1 unless the offset is 0.
            float strokeWidth = mShadowOffset * mTextSize / (float) (SHADOW_RATE * EPhotoUtils.dpToPixel(1));
            mPaint.setShadowLayer(strokeWidth == 0 ? 0 : 1, strokeWidth, Math.abs(strokeWidth), mShadowColor);
            if (mAlign == ParameterAlign.LEFT) {
                mPaint.setTextAlign(Align.LEFT);
            } else if (mAlign == ParameterAlign.RIGHT) {
                mPaint.setTextAlign(Align.RIGHT);
            } else {
                mPaint.setTextAlign(Align.CENTER);
            }
        }
        if ((mUpdateFlag & UPDATE_FONT_METRICS) != 0) {
            FontMetrics fm = mPaint.getFontMetrics();
            float totalW = 0;
            float maxH = 0;
            for (MultiLineText text : mTextColumns) {
                text.height = text.width = 0;
                for (String line : text.texts) {
                    // A column's width is its widest line, and its height is one line height
                    // (bottom minus top) per line.
                    text.width = Math.max(text.width, mPaint.measureText(line));
                    text.height += fm.bottom - fm.top;
                }
                totalW += text.width;
                maxH = Math.max(maxH, text.height);
            }
            float paddingWidth = mPadding * 0.7f;
            // Position (100, 200) with one column 80 wide, fm.top -30, two lines of height 38, and
            // padding 10 (side padding 7) gives left 53, right 147, top 160, bottom 256.
            mTextRect = new RectF(mPosition.x - mTextColumns.get(0).width / 2 - paddingWidth, mPosition.y + fm.top - mPadding, mPosition.x - mTextColumns.get(0).width / 2 + totalW + paddingWidth, mPosition.y + fm.top + maxH + mPadding);
        }
        if ((mUpdateFlag & UPDATE_MATRIX) != 0) {
            // Scale and rotation both pivot on the box centre, so the text grows and turns in
            // place.
            mMatrix = new Matrix();
            mMatrix.reset();
            mMatrix.postScale(mScaleX, mScaleY, mTextRect.centerX(), mTextRect.centerY());
            mMatrix.postRotate(mRotation, mTextRect.centerX(), mTextRect.centerY());
            mInverseMatrix = new Matrix();
            mMatrix.invert(mInverseMatrix);
        }
        mUpdateFlag = 0x0;
    }

    /**
     * Corners of the layout box, clockwise from top-left, as x,y pairs before scale and rotation;
     * null before the first draw.
     */
    public float[] getVertices() {
        if (mTextRect == null)
            return null;
        return new float[]{mTextRect.left, mTextRect.top, mTextRect.right, mTextRect.top, mTextRect.right, mTextRect.bottom, mTextRect.left, mTextRect.bottom};
    }

    /**
     * The same corners mapped through the last built matrix, giving their drawn positions.
     */
    public float[] getMapVertices() {
        if (mTextRect == null)
            return null;
        float[] x = getVertices();
        mMatrix.mapPoints(x);
        return x;
    }

    public String getText() {
        return mText;
    }

    /**
     * Maps the point back through the inverse matrix, so a rotated or scaled box is tested as its
     * upright layout box; needs a prior draw.
     */
    public boolean tapOnText(float x, float y) {
        float[] point = new float[]{x, y};
        mInverseMatrix.mapPoints(point);

        return mTextRect.contains(point[0], point[1]);
    }

    public DrawableText move(float x, float y) {
        PointF pointF = mPosition;
        pointF.x += x;
        pointF.y += y;
        // An already measured box is just shifted rather than re-measured; only the matrix must be
        // rebuilt, because its pivot moved.
        if (mTextRect != null) {
            mTextRect.offset(x, y);
        } else {
            mUpdateFlag |= UPDATE_FONT_METRICS;
        }
        mUpdateFlag |= UPDATE_MATRIX;
        return this;
    }

    @Override
    public DrawableText clone() {
        return new DrawableText(this);
    }

    public DrawableText setText(String text) {
        mText = text;
        mUpdateFlag |= UPDATE_TIMES | UPDATE_FONT_METRICS;
        return this;
    }

    public DrawableText setScale(float x, float y) {
        mScaleX = x;
        mScaleY = y;
        mUpdateFlag |= UPDATE_MATRIX;
        return this;
    }

    public DrawableText setRotation(float rotation) {
        mRotation = rotation;
        mUpdateFlag |= UPDATE_MATRIX;
        return this;
    }

    public DrawableText setFontId(int id) {
        mFontId = id;
        mUpdateFlag |= UPDATE_FONT_METRICS | UPDATE_PAINT;
        return this;
    }

    public DrawableText setShadow(int shadowColor) {
        mShadowColor = shadowColor;
        mUpdateFlag |= UPDATE_FONT_METRICS | UPDATE_PAINT;
        return this;
    }

    /**
     * Replaces scale and rotation from a corner drag. Scale is the distance from the box centre to
     * (x, y) over the centre-to-bottom-left-corner distance of the unscaled box. With that corner
     * 50 away and the touch 100 away, scale becomes 2. The sign of each current scale is kept, so
     * a mirrored text stays mirrored.
     */
    public void adjustTo(float ox, float oy, float x, float y) {
        Log.d("test", String.format("adjustTo: %f %f %f %f", ox, oy, x, y));
        float l = (float) Math.sqrt((x - mTextRect.centerX()) * (x - mTextRect.centerX()) +
                (y - mTextRect.centerY()) * (y - mTextRect.centerY()));
        float o = (float) Math.sqrt((mTextRect.left - mTextRect.centerX()) * (mTextRect.left - mTextRect.centerX()) +
                (mTextRect.bottom - mTextRect.centerY()) * (mTextRect.bottom - mTextRect.centerY()));
        float scale = l / o;
        setScale(mScaleX > 0 ? scale : -scale, mScaleY > 0 ? scale : -scale);

        float[] op = new float[]{x, y}, old = new float[]{ox, oy};

        // When mirrored horizontally, the new point is reflected across the vertical line through
        // the centre and the angle difference is negated, so the drag turns the mirrored text in
        // the matching direction.
        if (mScaleX < 0) {
            Matrix reflectMatrix = new Matrix();
            reflectMatrix.postScale(mScaleX > 0 ? 1 : -1, 1, mTextRect.centerX(), mTextRect.centerY());
            reflectMatrix.mapPoints(op);
            mRotation = -(calculateRotation(op[0], op[1]) - calculateRotation(old[0], old[1]));
        } else
            mRotation = calculateRotation(op[0], op[1]) - calculateRotation(old[0], old[1]);

        // Angles under 5 degrees snap to 0; a 3 degree turn leaves the text upright.
        if (Math.abs(mRotation) < 5)
            mRotation = 0;
        mUpdateFlag |= UPDATE_MATRIX;
    }

    /**
     * Angle of the point around the box centre, in degrees from -180 to 180.
     */
    private float calculateRotation(float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - mTextRect.centerY(), x - mTextRect.centerX()));
    }

    /**
     * Pushes the colour straight into mPaint, so a colour change needs no re-layout.
     */
    public DrawableText setColor(int color) {
        mColor = color;
        mPaint.setColor(color);
        return this;
    }

    /**
     * No flag is needed; draw reads mBackground on every call.
     */
    public DrawableText setBackground(int color) {
        mBackground = color;
        return this;
    }

    public DrawableText setAlign(int textAlignment) {
        mAlign = textAlignment;
        mUpdateFlag |= UPDATE_TIMES | UPDATE_FONT_METRICS | UPDATE_PAINT;
        return this;
    }

    /**
     * Compares the fields that affect appearance; mPadding and the stored mHashCode take no part,
     * and hashCode() uses the same field set.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || DrawableText.class != o.getClass()) return false;
        DrawableText that = (DrawableText) o;
        return mColor == that.mColor &&
                Float.compare(that.mScaleX, mScaleX) == 0 &&
                Float.compare(that.mScaleY, mScaleY) == 0 &&
                Float.compare(that.mRotation, mRotation) == 0 &&
                Objects.equals(mText, that.mText) &&
                Objects.equals(mPosition, that.mPosition) &&
                Objects.equals(mTextSize, that.mTextSize) &&
                Objects.equals(mFontId, that.mFontId) &&
                Objects.equals(mAlign, that.mAlign) &&
                Objects.equals(mBackground, that.mBackground) &&
                Objects.equals(mShadowColor, that.mShadowColor) &&
                Objects.equals(mShadowOffset, that.mShadowOffset);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mText, mPosition, mColor, mScaleX, mScaleY, mRotation, mTextSize,
                mFontId, mAlign, mBackground, mShadowColor, mShadowOffset);
    }

    /**
     * Shadow is written as a one-element array, and deSerialize reads it back as one. Size and
     * padding may be -1 if the text was never drawn.
     */
    public void serialize(JsonWriter jsonWriter) throws IOException {

        jsonWriter.beginObject();
        jsonWriter.name("text").value(mText);
        jsonWriter.name("position");
        jsonWriter.beginArray();
        jsonWriter.value(mPosition.x);
        jsonWriter.value(mPosition.y);
        jsonWriter.endArray();
        jsonWriter.name("shadow");
        jsonWriter.beginArray();
        jsonWriter.value(mShadowColor);
        jsonWriter.endArray();
        jsonWriter.name("color").value(mColor);
        jsonWriter.name("rotation").value(mRotation);
        jsonWriter.name("scale");
        jsonWriter.beginArray();
        jsonWriter.value(mScaleX);
        jsonWriter.value(mScaleY);
        jsonWriter.endArray();
        jsonWriter.name("font").value(mFontId);
        jsonWriter.name("align").value(mAlign);
        jsonWriter.name("background").value(mBackground);
        jsonWriter.name("size").value(mTextSize);
        jsonWriter.name("padding").value(mPadding);
        jsonWriter.name("hash").value(mHashCode);
        jsonWriter.endObject();
    }

    /**
     * Unknown keys are skipped, and any field missing from the JSON keeps its current value.
     */
    public void deSerialize(JsonReader jsonReader) throws IOException {
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if (name.equals("text")) {
                setText(jsonReader.nextString());
            } else if (name.equals("position")) {
                jsonReader.beginArray();
                // Position goes through move, a relative offset, so it only lands on the stored
                // coordinates when read into an instance still at (0, 0).
                move((float) jsonReader.nextDouble(), (float) jsonReader.nextDouble());
                jsonReader.endArray();
            } else if (name.equals("shadow")) {
                jsonReader.beginArray();
                setShadow(jsonReader.nextInt());
                jsonReader.endArray();
            } else if (name.equals("rotation")) {
                setRotation((float) jsonReader.nextDouble());
            } else if (name.equals("scale")) {
                jsonReader.beginArray();
                setScale((float) jsonReader.nextDouble(), (float) jsonReader.nextDouble());
                jsonReader.endArray();
            } else if (name.equals("color")) {
                setColor(jsonReader.nextInt());
            } else if (name.equals("font")) {
                setFontId(jsonReader.nextInt());
            } else if (name.equals("align")) {
                setAlign(jsonReader.nextInt());
            } else if (name.equals("background")) {
                setBackground(jsonReader.nextInt());
            } else if (name.equals("size")) {
                setTextSize((float) jsonReader.nextDouble());
            } else if (name.equals("padding")) {
                setPadding((float) jsonReader.nextDouble());
            } else if (name.equals("hash")) {
                setHashCode(jsonReader.nextInt());
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
    }

    /**
     * Returns whether the box was re-measured during this call. Drawing happens inside
     * save/restore, so concatenating the text matrix does not leak to later canvas drawing.
     */
    public boolean draw(Activity context, Canvas canvas, Matrix matrix) {
        boolean wasUpdated = (mUpdateFlag & UPDATE_FONT_METRICS) != 0;
        update(context, matrix);
        canvas.save();
        canvas.concat(mMatrix);
        Paint paint = new Paint();
        paint.setColor(mBackground);
        canvas.drawRect(mTextRect, paint);
        FontMetrics fm = mPaint.getFontMetrics();
        float textHeight = fm.bottom - fm.top;
        // startX begins at the first column's left edge. Each column moves it to the column centre
        // before drawing its lines, then to the column's right edge.
        float startX = mPosition.x - mTextColumns.get(0).width / 2;
        for (MultiLineText text : mTextColumns) {
            startX += text.width / 2;
            // reset the y coordinate
            float startY = mPosition.y;
            for (String line : text.texts) {
                float textAlign = 0;
                // LEFT draws from the column's left edge and RIGHT from its right edge, matching
                // the paint's alignment; centred text uses the column centre.
                if (mAlign == ParameterAlign.LEFT) {
                    textAlign = -text.width / 2;
                }
                if (mAlign == ParameterAlign.RIGHT) {
                    textAlign = text.width / 2;
                }
                canvas.drawText(line, startX + textAlign, startY, mPaint);
                // Every line in a column starts at the first baseline, mPosition.y, and moves down
                // one full line height.
                startY += textHeight;
            }
            startX += text.width / 2;
        }
        canvas.restore();
        return wasUpdated;
    }

    /**
     * One laid-out column: its lines plus the width and height measured for them in update().
     */
    private static class MultiLineText {
        private Collection<String> texts;
        private float height;
        private float width;

        private MultiLineText(Collection<String> lines) {
            this.texts = lines;
        }
    }

}
