/*
 * Shows one row of circular brush-size icons as a RecyclerView grid with one column per size.
 * Tapping an icon records its index and reports the size in pixels to the SizeListener. It then
 * rebinds every item so only the tapped icon draws its selection ring. setSelectedSize takes a raw
 * entry of SIZES, not a pixel value.
 */
package com.teltario.gallery.filtershow.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.gallery.R;
import com.teltario.gallery.util.AsusThemeUtility;
import com.teltario.gallery.util.GalleryUtils;


/**
 *  A view for choosing brush sizes in drawing mode
 */
public class BrushSizeChooserView extends RecyclerView {
    public interface SizeListener {
        /**
         * Receives the size already converted to pixels by getSelectedSize.
         */
        void onSizeSelected(int size);
    }

    private static class SizeViewHolder extends RecyclerView.ViewHolder {
        private final SizeIconView itemView;

        public SizeViewHolder(SizeIconView itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    private class SizeAdapter extends RecyclerView.Adapter<SizeViewHolder> {

        @Override
        public SizeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SizeIconView iconView = new SizeIconView(parent.getContext());
            iconView.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            return new SizeViewHolder(iconView);
        }

        @Override
        public int getItemCount() {
            return SIZES.length;
        }

        @Override
        public void onBindViewHolder(SizeViewHolder holder, int position) {
            SizeIconView iconView = holder.itemView;
            // Selection is drawn from selectedIndex on each bind, so rebinding all items after a
            // tap moves the ring.
            iconView.setSelected(selectedIndex == position);
            SizeIconView.setSize(iconView, SIZES[position]);
            // The position is stored as the tag so the click handler can tell which icon was
            // tapped.
            iconView.setTag(position);
            iconView.setOnClickListener(view -> {
                selectedIndex = (int)view.getTag();
                if (listener != null) {
                    listener.onSizeSelected(getSelectedSize());
                }
                SizeAdapter.this.notifyDataSetChanged();
            });
        }
    }

    private static class SizeIconView extends View {
        private int size = 0;

        private SizeIconView(Context context) {
            super(context);
        }

        static void setSize(SizeIconView sizeIconView, int size) {
            sizeIconView.size = size;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            Paint paint = new Paint();
            paint.setAntiAlias(true);

            paint.setColor(getContext().getResources().getColor(R.color.filtershow_icon_color));
            // The dot diameter is the raw size passed through GalleryUtils.toPixels, so larger
            // entries draw larger dots.
            canvas.drawCircle(
                    canvas.getWidth()/2,
                    canvas.getHeight()/2,
                    GalleryUtils.toPixels(size)/2,
                    paint
            );

            if (isSelected()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(GalleryUtils.toPixelsFloat(1.5f));
                paint.setColor(AsusThemeUtility.getColorAttrInStyleHierarchy(getContext(), android.R.attr.colorAccent));
                // The ring has a fixed diameter of 32 before conversion, larger than the biggest
                // entry of 26, so it surrounds every dot.
                canvas.drawCircle(
                        canvas.getWidth()/2,
                        canvas.getHeight()/2,
                        GalleryUtils.toPixels(32)/2,
                        paint
                );
            }
        }
    }

    /**
     * Raw brush sizes shown left to right.
     */
    private static final int[] SIZES = {4, 6, 9, 12, 16, 22, 26};

    private SizeListener listener;
    private int selectedIndex;

    public BrushSizeChooserView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public BrushSizeChooserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Starts at the middle entry: 7 / 2 = 3, which is size 12.
        selectedIndex = SIZES.length / 2;

        // The span count equals the number of sizes, so all icons fit on one row.
        setLayoutManager(new GridLayoutManager(context, SIZES.length));
        setAdapter(new SizeAdapter());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public SizeListener getListener() {
        return listener;
    }

    int getSelectedSize() {
        // Converts the raw entry to pixels; for example, the default index 3 gives toPixels(12).
        return GalleryUtils.toPixels( SIZES[ selectedIndex ] );
    }

    public void setListener(SizeListener listener) {
        this.listener = listener;
    }

    public void setSelectedSize(int s) {
        // Matches on raw values; an s that is not in SIZES leaves selectedIndex unchanged.
        for (int i = 0; i < SIZES.length; ++i) {
            if (s == SIZES[i]) {
                selectedIndex = i;
            }
        }
    }
}
