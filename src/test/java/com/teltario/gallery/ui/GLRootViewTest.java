/*
 * Lays out a 40 by 40 root whose content pane is a red box with a green child fixed at
 * (10,10)-(20,20), draws it into a bitmap, then sends a down and an up at the child's centre. The
 * pixel checks show children drawn at their bounds and a fill at canvas alpha 0 leaving no mark;
 * the touch counts show that both events reach the child and none reach the pane.
 */
package com.teltario.gallery.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.gallery.glrenderer.GLCanvas;
import com.teltario.host.ProgramTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The page tree drawn on a canvas, and touches handed to the view under them. */
@RunWith(ProgramTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GLRootViewTest {

    private static class Box extends GLView {
        final int mColor;
        int mTouches;

        Box(int color) {
            mColor = color;
        }

        @Override
        protected void render(GLCanvas canvas) {
            canvas.fillRect(0, 0, getWidth(), getHeight(), mColor);
            // The fill comes first so that components added to this box paint over it.
            super.render(canvas);
        }

        @Override
        protected boolean onTouch(MotionEvent event) {
            mTouches++;
            // Returning true claims the event, and the test expects the pane never to see it.
            return true;
        }
    }

    @Test
    public void childrenDrawAtTheirBoundsWithTheCanvasAlpha() {
        GLRootView root = new GLRootView(RuntimeEnvironment.getApplication());
        final Box child = new Box(Color.GREEN);
        Box pane = new Box(Color.RED) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                child.layout(10, 10, 20, 20);
            }

            @Override
            protected void render(GLCanvas canvas) {
                super.render(canvas);
                // Saving the alpha flag lets restore undo setAlpha(0), so later drawing is not
                // left invisible.
                canvas.save(GLCanvas.SAVE_FLAG_ALPHA);
                canvas.setAlpha(0f);
                canvas.fillRect(0, 0, getWidth(), getHeight(), Color.BLUE);
                canvas.restore();
            }
        };
        pane.addComponent(child);
        root.setContentPane(pane);
        root.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 40, 40);

        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // (5,5) is outside the child, so it must still be red after the alpha-0 blue fill.
        assertEquals(Color.RED, bitmap.getPixel(5, 5));
        assertEquals(Color.GREEN, bitmap.getPixel(15, 15));

        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 15, 15, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 15, 15, 0));
        assertEquals(2, child.mTouches);
        assertTrue(pane.mTouches == 0);
    }
}
