/*
 * Shows a one-row palette of color swatches; the last swatch opens a ColorPickerDialog for a
 * custom color. Tapping a fixed swatch records its index and reports its ARGB value to the
 * ColorListener. Tapping the custom swatch instead seeds the dialog with selectedColor and reports
 * each color the dialog sends back. selectedIndex and selectedColor are shared by the adapter, the
 * dialog callback and the drawing code, and selectedColor appears as a dot in the middle of the
 * custom swatch. setSelectedColor maps an outside color onto a palette entry by RGB and falls back
 * to the custom swatch.
 */
package com.teltario.gallery.filtershow.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.gallery.R;

import com.teltario.gallery.filtershow.colorpicker.ColorChangeListener;
import com.teltario.gallery.filtershow.colorpicker.ColorPickerDialog;
import com.teltario.gallery.util.AsusThemeUtility;

public class ColorChooserView extends RecyclerView {

    /**
     * Sizes and colors loaded in the constructor. They are static, so every instance shares the
     * values from the most recently constructed one.
     */
    private static int iconWidth;
    private static int blackBorderWidth;
    private static int blackBorderColor;
    private static int iconSelectedBorderWidth;
    private static float selectedBorderWidth;

    /**
     * Fixed ARGB swatches in display order. The trailing null stands for the custom swatch and
     * must stay last, since setSelectedColor skips the last entry when matching and falls back to
     * it.
     */
    public static final Integer[] COLORS = new Integer[]{
            0xffffffff,
            0xff1b1b1b,
            0xffeb1414,
            0xfffa424d,
            0xffff742b,
            0xffffc219,
            0xff07cdff,
            0xff14ca5f,
            0xff005bff,
            null
    };

    public interface ColorListener {
        void onColorSelected(int color);
    }

    private static class ColorViewHolder extends RecyclerView.ViewHolder {
        private final ColorCircleView itemView;

        public ColorViewHolder(ColorCircleView itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

    private class ColorAdapter extends RecyclerView.Adapter<ColorViewHolder> {

        @Override
        public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ColorCircleView colorCircleView = new ColorCircleView(parent.getContext());
            colorCircleView.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            return new ColorViewHolder(colorCircleView);
        }

        @Override
        public int getItemCount() {
            return COLORS.length;
        }

        @Override
        public void onBindViewHolder(ColorViewHolder holder, int position) {
            ColorCircleView colorCircleView = holder.itemView;
            // Rebinding refreshes the selection ring and, for the custom swatch, its center dot.
            colorCircleView.setSelected(selectedIndex == position);
            colorCircleView.setColorOf(COLORS[position]);
            colorCircleView.setTag(position);
            colorCircleView.setOnClickListener(view -> {
                selectedIndex = (int) view.getTag();

                // The null entry has no fixed color, so a picker opens instead of a color being
                // reported right away.
                if (COLORS[selectedIndex] == null) {
                    ColorPickerDialog dialog = new ColorPickerDialog(getContext(), new ColorChangeListener() {
                        @Override
                        public void addListener(ColorChangeListener listener) {

                        }

                        @Override
                        public void setColor(float[] hsva) {

                            // Converts the dialog's HSV and alpha to ARGB; for example, alpha 0.5
                            // becomes (int)(255*0.5) = 127. The result becomes the custom color
                            // and shows in the swatch's center dot after the refresh.
                            selectedColor = Color.HSVToColor(
                                    (int) (255 * hsva[3]),
                                    hsva);

                            if (listener != null) {
                                listener.onColorSelected(selectedColor);
                            }

                            ColorAdapter.this.notifyDataSetChanged();

                        }
                    });
                    // Gives the dialog the current custom color as both its starting color and its
                    // previous color.
                    dialog.setColor(selectedColor);
                    dialog.setOldColor(selectedColor);

                    dialog.show();
                } else {
                    if (listener != null) {
                        listener.onColorSelected(getSelectedColor());
                    }
                }

                // Redraws every swatch so the selection ring follows the new selectedIndex.
                ColorAdapter.this.notifyDataSetChanged();
            });
        }
    }

    private class ColorCircleView extends View {
        /**
         * Null marks the custom swatch; otherwise this holds an ARGB color.
         */
        private Integer color = 0;

        private ColorCircleView(Context context) {
            super(context);
        }

        void setColorOf(Integer color) {
            this.color = color;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            Paint paint = new Paint();
            paint.setAntiAlias(true);

            if (color == null) {
                // Custom swatch: a rainbow sweep disc, with a dot in selectedColor at its center
                // whose radius is a quarter of the selection border size.
                SweepGradient shader = new SweepGradient(
                        canvas.getWidth() / 2,
                        canvas.getHeight() / 2,
                        new int[]{
                                0xfff52323,
                                0xfff72727,
                                0xffffd608,
                                0xff43f320,
                                0xff1cc0ff,
                                0xff1941f0,
                                0xffec1147
                        },
                        new float[]{
                                0.0f,
                                0.167f,
                                0.333f,
                                0.5f,
                                0.667f,
                                0.833f,
                                1f
                        }
                );

                paint.setShader(shader);

                canvas.drawCircle(
                        canvas.getWidth() / 2,
                        canvas.getHeight() / 2,
                        iconWidth / 2,
                        paint
                );
                paint = new Paint();
                paint.setColor(selectedColor);
                paint.setAntiAlias(true);

                canvas.drawCircle(
                        canvas.getWidth() / 2,
                        canvas.getHeight() / 2,
                        iconSelectedBorderWidth / 4,
                        paint
                );

            } else {
                // The outer disc uses the swatch color, or blackBorderColor for the entry that
                // isPlaceholderColor matches. The inner disc, inset by blackBorderWidth, then
                // fills the middle in the swatch color and leaves a ring of the outer color.
                paint.setColor(isPlaceholderColor(color) ? blackBorderColor : color);
                canvas.drawCircle(
                        canvas.getWidth() / 2,
                        canvas.getHeight() / 2,
                        iconWidth / 2,
                        paint
                );

                paint.setColor(color);
                canvas.drawCircle(
                        canvas.getWidth() / 2,
                        canvas.getHeight() / 2,
                        iconWidth / 2 - blackBorderWidth,
                        paint
                );
            }

            if (isSelected()) {
                // Clears the sweep shader possibly left from the custom swatch so the ring draws
                // in the plain accent color.
                paint.setShader(null);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(selectedBorderWidth);
                paint.setColor(AsusThemeUtility.getColorAttrInStyleHierarchy(getContext(), android.R.attr.colorAccent));
                canvas.drawCircle(
                        canvas.getWidth() / 2,
                        canvas.getHeight() / 2,
                        iconSelectedBorderWidth / 2,
                        paint
                );
            }
        }
    }

    /**
     * True only for the single palette value listed; that swatch gets an outer ring in
     * blackBorderColor.
     */
    static boolean isPlaceholderColor(Integer color) {
        switch (color) {
            case 0xff1b1b1b:
                return true;
            default:
                return false;
        }
    }

    public ColorChooserView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorChooserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The custom color starts as the first palette entry until setSelectedColor or the dialog
        // changes it.
        selectedColor = COLORS[0];

        // One column per entry, so the whole palette sits on one row.
        setLayoutManager(new GridLayoutManager(context, COLORS.length));
        setOverScrollMode(OVER_SCROLL_NEVER);
        setAdapter(new ColorAdapter());

        iconWidth = context.getResources().getDimensionPixelSize(R.dimen.draw_style_icon_width);
        blackBorderColor = context.getResources().getColor(R.color.black_border_color);
        blackBorderWidth = context.getResources().getDimensionPixelSize(R.dimen.color_black_border);
        selectedBorderWidth = context.getResources().getDimensionPixelSize(R.dimen.color_selected_border);
        iconSelectedBorderWidth = context.getResources().getDimensionPixelSize(R.dimen.draw_style_icon_selected_border_width);
    }

    private int selectedIndex = 0;
    private int selectedColor;
    private ColorListener listener;

    public ColorListener getListener() {
        return listener;
    }

    int getSelectedColor() {
        return COLORS[selectedIndex];
    }

    public void setListener(ColorListener listener) {
        this.listener = listener;
    }

    public void setSelectedColor(int s) {
        // Compares RGB only, ignoring alpha, and stops before the trailing null entry. For
        // example, 0x80ffffff matches COLORS[0] and returns at once.
        for (int i = 0; i < COLORS.length - 1; ++i) {
            if ((s & 0x00ffffff) == (COLORS[i] & 0x00ffffff)) {
                selectedIndex = i;
                return;
            }
        }
        // No palette match: select the custom swatch and store the color made fully opaque, so
        // 0x00123456 becomes 0xff123456.
        selectedIndex = COLORS.length - 1;
        selectedColor = (s & 0x00ffffff) | 0xff000000;
        getAdapter().notifyDataSetChanged();
    }
}
