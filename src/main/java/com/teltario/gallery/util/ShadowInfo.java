/*
 * Holds a shadow radius and offset, applies them to a Paint as a shadow layer, and, through the
 * inner Rect, works out how large a canvas must be to hold some content plus its shadow. A Rect is
 * created from a ShadowInfo instance and reads that instance's radius and offset.
 */
package com.teltario.gallery.util;

import android.graphics.Paint;
import android.graphics.Point;
import android.util.Size;

public class ShadowInfo {

    private final int mShadowRadius;
    private final Point mShadowOffset;


    public ShadowInfo(int shadowRadius, int shadowOffsetX, int shadowOffsetY) {
        super();
        mShadowRadius = shadowRadius;
        mShadowOffset = new Point(shadowOffsetX, shadowOffsetY);
    }

    @Override
    public String toString() {
        return new StringBuilder(":")
                .append("{ ")
                .append("radius:").append(mShadowRadius)
                .append(", offset:").append(mShadowOffset)
                .append(" }")
                .toString();
    }

    /**
     * Call setConcreteSize before reading anything; until then both the content rect and the
     * entire size are 0×0.
     */
    public class Rect {
        private final android.graphics.Rect mConcreteRect = new android.graphics.Rect();
        private Size mEntireSize = new Size(0, 0);


        @Override
        public String toString() {
            return ShadowInfo.this + ":"
                    + "{ " + "ConcreteRect:" + mConcreteRect + ", EntireSize:" + mEntireSize + " }";
        }


        /**
         * Moves a copy of the content by the offset, grows it by the radius, shifts everything
         * right and down if the shadow crosses the left or top edge, and then takes the union.
         * Example: 100×50 with offset (4,6) and radius 10 gives a shadow of (-6,-4,114,66), a
         * shift of (6,4), content at (6,4,106,54) and an entire size of 120×70. A call with the
         * current size returns early, so a 0×0 call on a new Rect leaves everything at zero.
         */
        public void setConcreteSize(int width, int height) {
            if (mConcreteRect.width() == width && mConcreteRect.height() == height) {
                return;
            }
            mConcreteRect.set(0, 0, width, height);
            android.graphics.Rect tmpShadow = new android.graphics.Rect(mConcreteRect);
            tmpShadow.offset(mShadowOffset.x, mShadowOffset.y);
            tmpShadow.inset(-mShadowRadius, -mShadowRadius);

            // if the shadow goes beyond the top/left edge, shift everything inside
            int adjustX = 0;
            int adjustY = 0;
            if (tmpShadow.left < 0) {
                adjustX = -tmpShadow.left;
            }
            if (tmpShadow.top < 0) {
                adjustY = -tmpShadow.top;
            }
            if (adjustX > 0 || adjustY > 0) {
                mConcreteRect.offset(adjustX, adjustY);
                tmpShadow.offset(adjustX, adjustY);
            }
            tmpShadow.union(mConcreteRect);

            mEntireSize = new Size(tmpShadow.width(), tmpShadow.height());
        }


        public Size getEntireSize() {
            return mEntireSize;
        }

        public int getConcreteX() {
            return mConcreteRect.left;
        }

        public int getConcreteY() {
            return mConcreteRect.top;
        }

        public int getConcreteWidth() {
            return mConcreteRect.width();
        }

        public int getConcreteHeight() {
            return mConcreteRect.height();
        }

        public int getConcreteCenterX() {
            return mConcreteRect.centerX();
        }

        public int getConcreteCenterY() {
            return mConcreteRect.centerY();
        }
    }


    /**
     * Changes the given paint in place and returns it, so calls can be chained.
     */
    public Paint decoratePaint(Paint paint, int color) {
        paint.setShadowLayer(mShadowRadius, mShadowOffset.x, mShadowOffset.y, color);
        return paint;
    }
}
