/*
 * Shows the edited image with a TextFilter's text items drawn over it and lets the user select,
 * drag, resize or rotate, and delete them by touch. onDraw builds the display matrix, the
 * image-to-view matrix and its inverse from the shared ImageStateHolder; touches are ignored until
 * the inverse exists and are then mapped into image coordinates. A TouchState field moves between
 * DOWN, SELECT, PRESS and ADJUST across down, move and up events, and four buttons are drawn at
 * the selected item's corners. setEditor must come before setFilterTextRepresentation or any
 * touch.
 */
package com.teltario.gallery.filtershow.imageshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.teltario.gallery.R;
import com.teltario.gallery.filtershow.editors.TextEditor;
import com.teltario.gallery.filtershow.filters.FilterParameter;
import com.teltario.gallery.filtershow.filters.TextFilter;

import textoverlay.TextItem;
import uiutil.ColorUtils;

public class ImageText extends ImageShow {
   /**
    * Raw view coordinates of the last down on an item, compared against later events to decide
    * whether the gesture is still a tap.
    */
   private float downX = 0.0F;
   private float downY = 0.0F;
   private TextEditor editor;
   private TextFilter filterText;
   /**
    * Image coordinates of the previous drag point; each move translates by the difference and then
    * updates them.
    */
   private float lastX = 0.0F;
   private float lastY = 0.0F;
   /**
    * Bitmap-to-canvas matrix from the last rebuild, compared on each draw to tell whether the
    * cached matrices are stale.
    */
   private Matrix mDisplayMatrix;
   /**
    * Inverse of mViewMatrix, mapping view touches to image coordinates; while it is null every
    * touch is ignored.
    */
   private Matrix mInverseMatrix;
   private boolean mIsUserTap = false;
   private ImageText.TextButton[] mTextButtons;
   private Matrix mViewMatrix;
   private TextItem selectedItem = null;
   /**
    * Index of the last button hit, which also picks the corner passed to adjust during an ADJUST
    * drag.
    */
   private int selectedTextButtonIndex;
   private ImageText.TouchState state = ImageText.TouchState.NONE;

   public ImageText(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   static TextFilter filterTextOf(ImageText imageText) {
      return imageText.filterText;
   }

   static TextItem selectedItemOf(ImageText imageText) {
      return imageText.selectedItem;
   }

   static void clearSelectionOf(ImageText imageText) {
      imageText.clearSelection();
   }

   /**
    * Clears the selection both here and in the filter so the two stay in step.
    */
   private void clearSelection() {
      this.state = ImageText.TouchState.NONE;
      this.selectedItem = null;
      this.filterText.setSelectedItem(null);
   }

   /**
    * Array order matters: button i is drawn at corner i of the selected item's bounds and, for
    * adjust buttons, drags corner i. Only the delete button has a listener and the CANCEL type.
    * This runs on every matrix rebuild, replacing the earlier buttons.
    */
   private void createButtons() {
      ImageText.TextButton deleteButton = new ImageText.TextButton(this.getContext(), R.drawable.ic_filtershow_text_delete, new ImageText.TextButton.ButtonListener() {
         @Override
         public void onActivate() {
            TextFilter filter = ImageText.filterTextOf(ImageText.this);
            TextItem item = ImageText.selectedItemOf(ImageText.this);
            filter.removeItem(item);
            ImageText.clearSelectionOf(ImageText.this);
         }
      });
      ImageText.TextButton firstDefaultButton = new ImageText.TextButton(this.getContext(), R.drawable.ic_filtershow_text_default);
      ImageText.TextButton rotateButton = new ImageText.TextButton(this.getContext(), R.drawable.ic_filtershow_text_rotate);
      ImageText.TextButton secondDefaultButton = new ImageText.TextButton(this.getContext(), R.drawable.ic_filtershow_text_default);
      this.mTextButtons = new ImageText.TextButton[]{deleteButton, firstDefaultButton, rotateButton, secondDefaultButton};
   }

   /**
    * Only switches the editor out of editing; the item argument is not used.
    */
   private void endTextEdit(TextItem item) {
      this.editor.setEditing(false);
   }

   /**
    * Nulling the matrices makes the next onDraw rebuild them and blocks touches until it does.
    */
   private void resetMatrices() {
      this.mDisplayMatrix = null;
      this.mViewMatrix = null;
      this.mInverseMatrix = null;
      this.invalidate();
   }

   private boolean hasSelection() {
      return this.selectedItem != null;
   }

   // Maps the point back to view space and checks it against the corner buttons of the selected item.
   private boolean handleButtonPress(float x, float y) {
      if(this.selectedItem == null) {
         return false;
      }

      // Points arrive in image coordinates while button bounds are in view coordinates from the
      // last draw, hence the forward mapping. The first hit in array order wins; an ADJUST button
      // switches to ADJUST, and a listener fires only when the state is already PRESS, as on the
      // up that follows a press.
      float[] points = new float[]{x, y};
      this.mViewMatrix.mapPoints(points);
      float viewX = points[0];
      float viewY = points[1];

      for(int index = 0; index < this.mTextButtons.length; ++index) {
         ImageText.TextButton button = this.mTextButtons[index];
         if(ImageText.TextButton.hitTest(button, viewX, viewY)) {
            if(this.state == ImageText.TouchState.PRESS) {
               button.invokeListener();
            }

            if(ImageText.TextButton.typeOf(button) == ImageText.TextButton.ButtonType.ADJUST) {
               this.state = ImageText.TouchState.ADJUST;
            }

            this.selectedTextButtonIndex = index;
            return true;
         }
      }

      return false;
   }

   @Override
   public void onDraw(Canvas canvas) {
      ImageStateHolder holder = ImageStateHolder.getInstance();

      // The preview bitmap is preferred with the original as fallback; nothing is drawn without a
      // bitmap or with empty image bounds.
      Bitmap bitmap = ImageStateHolder.getInstance().getPreviewBitmap();
      if(bitmap == null) {
         bitmap = ImageStateHolder.getInstance().getOriginalBitmap();
      }

      RectF bounds = new RectF(holder.getImageBounds());
      if(bitmap != null) {
         if(bounds.width() != 0.0F) {
            if(bounds.height() != 0.0F) {
               Matrix displayMatrix;
               checkMatrices: {
                  // Cached matrices and buttons are kept while the display matrix is unchanged and
                  // an inverse exists; otherwise all are rebuilt.
                  displayMatrix = holder.getBitmapDisplayMatrix(bitmap, 0.0F, false);
                  Matrix currentMatrix = this.mDisplayMatrix;
                  if(currentMatrix != null && this.mInverseMatrix != null) {
                     if(displayMatrix.equals(currentMatrix)) {
                        break checkMatrices;
                     }
                  }

                  this.mDisplayMatrix = displayMatrix;
                  this.mViewMatrix = holder.getImageToViewMatrix();
                  this.mInverseMatrix = new Matrix();
                  this.mInverseMatrix.reset();
                  // When inversion fails the inverse is cleared and nothing is drawn; with
                  // mInverseMatrix null, the next draw attempts the rebuild again.
                  if(!this.mViewMatrix.invert(this.mInverseMatrix)) {
                     Log.w("ImageText", "could not invert display matrix");
                     this.mInverseMatrix = null;
                     return;
                  }

                  this.createButtons();
               }

               // The bitmap uses the display matrix, while text is drawn in image coordinates
               // under the concatenated view matrix.
               canvas.drawBitmap(bitmap, this.mDisplayMatrix, (Paint)null);
               canvas.save();
               canvas.concat(this.mViewMatrix);
               boolean editing;
               if(this.selectedItem != null && this.editor.isEditing()) {
                  editing = true;
               } else {
                  editing = false;
               }

               canvas.save();
               canvas.clipRect(holder.getImageBounds());
               TextFilter filter = this.filterText;
               // While a finger is down the filter draws a touch preview, and a true result asks
               // for another frame; in every other case the items are drawn normally, and a true
               // result from drawItems also schedules a redraw.
               if(filter != null && TextFilter.sTouching && filter.drawTouchPreview(canvas, this.mInverseMatrix, editing)) {
                  this.invalidate();
               } else {
                  filter = this.filterText;
                  if(filter != null && filter.drawItems(canvas, this.mInverseMatrix, editing)) {
                     this.invalidate();
                  }
               }

               // The two restores undo the clip and the view matrix, so the selection frame is
               // drawn in raw view coordinates.
               canvas.restore();
               canvas.restore();
               TextFilter currentFilter = this.filterText;
               TextItem item;
               if(currentFilter != null) {
                  item = currentFilter.getSelectedItem();
               } else {
                  item = null;
               }

               if(!editing && this.state == ImageText.TouchState.SELECT && item != null) {
                  if(item.getBoundsPoints() != null) {
                     canvas.save();
                     Paint paint = new Paint();
                     paint.setStyle(Paint.Style.STROKE);
                     paint.setColor(ColorUtils.getAttrColor(this.getActivity(), 16843829));
                     paint.setStrokeWidth((float)this.getActivity().getResources().getDimensionPixelSize(R.dimen.text_selected_stroke_width));
                     float[] corners = new float[8];
                     // The bounds are four corner points, eight floats, mapped from image to view
                     // space.
                     this.mViewMatrix.mapPoints(corners, item.getBoundsPoints());
                     // drawLines takes four floats per segment, so the first call draws corners
                     // 0-1 and 2-3 and the reordered array draws 1-2 and 3-0, closing the outline.
                     canvas.drawLines(corners, paint);
                     canvas.drawLines(new float[]{corners[2], corners[3], corners[4], corners[5], corners[6], corners[7], corners[0], corners[1]}, paint);

                     for(int index = 0; index < this.mTextButtons.length; ++index) {
                        ImageText.TextButton[] buttons = this.mTextButtons;
                        ImageText.TextButton button = buttons[index];
                        // Button i sits on corner i, e.g. delete on corner 0 and rotate on corner
                        // 2; drawing also moves each button's hit area there.
                        int cornerIndex = index * 2;
                        PointF position = new PointF(corners[cornerIndex], corners[cornerIndex + 1]);
                        ImageText.TextButton.drawAt(button, canvas, position);
                     }

                     canvas.restore();
                  } else {
                     this.invalidate();
                  }
               }
            }
         }
      }
   }

   @Override
   protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      // The holder gets the view size less the margin on each side, and the matrices are reset so
      // the next draw rebuilds them for this size.
      ImageStateHolder.getInstance().setViewSize(this.getWidth() - this.margin * 2, this.getHeight() - this.margin * 2);
      this.resetMatrices();
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      float x = event.getX();
      float y = event.getY();
      // Every event is consumed, but nothing happens until onDraw has built the matrices.
      if(this.mDisplayMatrix != null && this.mInverseMatrix != null) {
         // Long presses and moves beyond the touch slop are not taps.
         if(event.getEventTime() - event.getDownTime() > 1000L) {
            this.mIsUserTap = false;
         } else if(this.mIsUserTap) {
            ViewConfiguration configuration = ViewConfiguration.get(this.getActivity());
            float touchSlop = (float)configuration.getScaledTouchSlop();
            // Squared distance from the down point, each term truncated to int; a move of 3 and 4
            // px gives 25, under 64 for a slop of 8 px, so it is still a tap.
            int distanceSquared = (int)Math.pow((double)(event.getX() - this.downX), 2.0D) + (int)Math.pow((double)(event.getY() - this.downY), 2.0D);
            this.mIsUserTap = distanceSquared < touchSlop * touchSlop;
         }

         float[] points = new float[]{x, y};
         // From here x and y are image coordinates; downX and downY keep the raw ones for the slop
         // check.
         this.mInverseMatrix.mapPoints(points);
         x = points[0];
         y = points[1];
         ImageText.TouchState newState;
         switch(event.getActionMasked()) {
         // ACTION_DOWN: buttons of an existing selection take priority over items. A hit on an
         // adjust button leaves ADJUST set; any other button hit becomes PRESS. Touching a
         // different item enters DOWN, while touching the selected one keeps its state so it can
         // be dragged or tapped. Empty space clears the selection.
         case 0:
            this.mIsUserTap = true;
            TextFilter.sTouching = true;
            TextItem touchedItem = this.filterText.findItemAt(x, y);
            if(this.hasSelection() && this.handleButtonPress(x, y)) {
               if(this.state != ImageText.TouchState.ADJUST) {
                  newState = ImageText.TouchState.PRESS;
                  this.state = newState;
               }
            } else if(touchedItem != null) {
               if(touchedItem != this.selectedItem) {
                  this.state = ImageText.TouchState.DOWN;
               }

               this.selectedItem = touchedItem;
               this.filterText.setSelectedItem(touchedItem);
               this.lastX = x;
               this.lastY = y;
               this.downX = event.getX();
               this.downY = event.getY();
            } else {
               this.clearSelection();
            }
            break;
         // ACTION_UP: a first touch on an item becomes SELECT, an adjust drag returns to SELECT,
         // and a tap on an already selected item ends text editing.
         case 1:
            TextFilter.sTouching = false;
            if(this.state == ImageText.TouchState.DOWN) {
               this.lastX = x;
               this.lastY = y;
               newState = ImageText.TouchState.SELECT;
               this.state = newState;
            } else if(this.state == ImageText.TouchState.PRESS) {
               // Fires the button only if the finger is still on it; lifted anywhere else, the
               // item stays selected.
               this.handleButtonPress(x, y);
               if(this.hasSelection()) {
                  this.state = ImageText.TouchState.SELECT;
               }
            } else if(this.state == ImageText.TouchState.ADJUST) {
               newState = ImageText.TouchState.SELECT;
               this.state = newState;
            } else if(this.state == ImageText.TouchState.SELECT && this.mIsUserTap) {
               this.endTextEdit(this.selectedItem);
            }
            break;
         // ACTION_MOVE: an adjust drag passes the pressed button's corner and the finger position,
         // both in image coordinates, to adjust; otherwise the item is moved by the change since
         // the last point, e.g. (10, 10) to (13, 8) translates by (3, -2).
         case 2:
            if(this.state == ImageText.TouchState.ADJUST) {
               float[] corners = this.selectedItem.getCornerPoints();
               TextItem item = this.selectedItem;
               int buttonIndex = this.selectedTextButtonIndex;
               item.adjust(corners[buttonIndex * 2], corners[buttonIndex * 2 + 1], x, y);
            } else if(this.state == ImageText.TouchState.DOWN || this.state == ImageText.TouchState.SELECT) {
               float deltaX = x - this.lastX;
               float deltaY = y - this.lastY;
               this.selectedItem.translate(deltaX, deltaY);
               this.lastX = x;
               this.lastY = y;
            }
         }

         // Other actions change no state; every handled event refreshes the editor controls and
         // redraws.
         this.editor.refreshControls();
         this.invalidate();
      }

      return true;
   }

   public void setEditor(TextEditor editor) {
      this.editor = editor;
   }

   /**
    * Pending text on the new filter becomes a new item, selected here and in the filter and shown
    * in SELECT state; it is cleared first so a later call does not add it again. The editor must
    * already be set.
    */
   public void setFilterTextRepresentation(TextFilter filter) {
      FilterParameter current = ImageStateHolder.getInstance().getCurrentParameter();
      if(current instanceof TextFilter && current != filter) {
         TextFilter currentFilter = (TextFilter)current;
         // Only a previous filter's pending text is dropped; the new filter's is read below.
         currentFilter.setPendingText(null);
      }

      this.filterText = filter;
      String pendingText = this.filterText.getPendingText();
      if(pendingText != null) {
         TextFilter textFilter = this.filterText;
         textFilter.setPendingText(null);
         TextItem item = textFilter.addTextItem(pendingText);
         this.selectedItem = item;
         this.filterText.setSelectedItem(item);
         this.state = ImageText.TouchState.SELECT;
      }

      this.editor.refreshControls();
   }

   /**
    * Adopts the filter's selected item, entering SELECT when there is one and NONE otherwise.
    */
   public void syncSelectionFromFilter() {
      TextFilter filter = this.filterText;
      if(filter != null) {
         TextItem item = filter.getSelectedItem();
         this.selectedItem = item;
         this.state = ImageText.TouchState.NONE;
         if(item != null) {
            this.state = ImageText.TouchState.SELECT;
         }

      }
   }

   /**
    * Icon drawn centred on a point in view coordinates; dstBounds moves on each draw and is reused
    * for hit testing, so hits follow the last drawn position.
    */
   private static class TextButton {
      private final ImageText.TextButton.ButtonType buttonType;
      private Rect dstBounds;
      private final Drawable icon;
      private ImageText.TextButton.ButtonListener listener;
      private final int[] mStateEnabled;

      /**
       * ADJUST button without a listener; any icon other than the default one must be a
       * LayerDrawable with at least two layers, since layer 1 is tinted.
       */
      private TextButton(Context context, int iconId) {
         this.buttonType = ImageText.TextButton.ButtonType.ADJUST;
         this.icon = context.getDrawable(iconId);
         this.dstBounds = new Rect(0, 0, this.icon.getIntrinsicWidth(), this.icon.getIntrinsicHeight());
         if(iconId != R.drawable.ic_filtershow_text_default) {
            LayerDrawable layers = (LayerDrawable)this.icon;
            Drawable foreground = layers.getDrawable(1);
            foreground.setTint(context.getColor(R.color.text_icon_color));
         }

         // android.R.attr.state_enabled
         this.mStateEnabled = new int[]{16842910};
         this.icon.setState(this.mStateEnabled);
      }

      /**
       * CANCEL button with a listener; its icon must be a LayerDrawable with at least two layers.
       */
      private TextButton(Context context, int iconId, ImageText.TextButton.ButtonListener listener) {
         this.buttonType = ImageText.TextButton.ButtonType.CANCEL;
         this.icon = context.getDrawable(iconId);
         this.dstBounds = new Rect(0, 0, this.icon.getIntrinsicWidth(), this.icon.getIntrinsicHeight());
         LayerDrawable layers = (LayerDrawable)this.icon;
         Drawable foreground = layers.getDrawable(1);
         foreground.setTint(context.getColor(R.color.text_icon_color));
         // android.R.attr.state_enabled
         this.mStateEnabled = new int[]{16842910};
         this.icon.setState(this.mStateEnabled);
         this.listener = listener;
      }

      static ImageText.TextButton.ButtonType typeOf(ImageText.TextButton button) {
         return button.buttonType;
      }

      static boolean hitTest(ImageText.TextButton button, float x, float y) {
         return button.containsPoint(x, y);
      }

      static void drawAt(ImageText.TextButton button, Canvas canvas, PointF position) {
         button.drawIcon(canvas, position);
      }

      // The touch area is twice the icon size in each direction.
      private boolean containsPoint(float x, float y) {
         Rect bounds = this.dstBounds;
         int left = bounds.centerX();
         int leftInset = this.dstBounds.width();
         int top = this.dstBounds.centerY();
         int topInset = this.dstBounds.height();
         int right = this.dstBounds.centerX();
         int rightInset = this.dstBounds.width();
         int bottom = this.dstBounds.centerY();
         int bottomInset = this.dstBounds.height();
         // For a 48 px icon centred at (100, 100) the area runs from (52, 52) to (148, 148); the
         // point is truncated to int first.
         Rect touchArea = new Rect(left - leftInset, top - topInset, right + rightInset, bottom + bottomInset);
         return touchArea.contains((int)x, (int)y);
      }

      private void drawIcon(Canvas canvas, PointF position) {
         Rect bounds = this.dstBounds;
         int x = (int)position.x;
         int halfWidth = this.dstBounds.width() / 2;
         int y = (int)position.y;
         int halfHeight = this.dstBounds.height() / 2;
         // Moves the bounds without resizing so the icon is centred on the point, using integer
         // halves, e.g. 47 px wide gives an offset of 23.
         bounds.offsetTo(x - halfWidth, y - halfHeight);
         this.icon.setBounds(this.dstBounds);
         this.icon.draw(canvas);
      }

      public void invokeListener() {
         ImageText.TextButton.ButtonListener currentListener = this.listener;
         if(currentListener != null) {
            currentListener.onActivate();
         }

      }

      /**
       * ADJUST buttons start a corner drag on the down; CANCEL goes through PRESS and fires its
       * listener on the up.
       */
      private static enum ButtonType {
         ADJUST,
         CANCEL;
      }

      interface ButtonListener {
         void onActivate();
      }
   }

   /**
    * DOWN marks an item just touched and not yet released, SELECT a selected item whose frame is
    * drawn, PRESS a finger on a non-adjust button, and ADJUST a corner drag.
    */
   private static enum TouchState {
      NONE,
      DOWN,
      MOVE,
      PRESS,
      SELECT,
      ADJUST,
      EDIT;
   }
}
