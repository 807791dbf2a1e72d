/*
 * Shows a collage of photos inside a box of the chosen aspect ratio, and passes drawing and touch
 * handling to one of two layouts. The template layout gives each photo a polygon from the
 * template's "frames" array; the free layout is used when there is no template. loadPhotos builds
 * the CollagePhoto list and starts a background task that fills in bitmaps, redrawing after each
 * one. setTemplate and setAspectRatio rework that same list and reset each photo's translation,
 * rotation and scale. saveState and restoreState round-trip the template, per-photo state and
 * aspect index as JSON, and drawCollage is synchronized so an export draw and a screen draw never
 * run at once.
 */
package com.teltario.collage.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teltario.collage.CollageFiles;
import com.teltario.gallery.R;
import com.bumptech.glide.Glide;

import layout.CollageLayout;
import layout.FreeLayout;
import layout.TemplateLayout;
import model.CollagePhoto;
import cache.BitmapCache;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollageView extends View implements View.OnTouchListener, CollageLayout.CollageLayoutListener
{
	/**
	 * Each constant holds its position index, width and height parts, an icon resource and a
	 * label; saveState stores the index as "aspectIndex" and restoreState picks values()[index],
	 * so each index must match its constant's declaration order.
	 */
	public enum AspectRatio
	{
		RATIO_1_1(0, 1, 1, R.drawable.asus_selfiemaster_collage_ic_proportion_1, "Aspect_1_1"),
		RATIO_4_3(1, 4, 3, R.drawable.asus_selfiemaster_collage_ic_proportion_2, "Aspect_4_3"),
		RATIO_3_4(2, 3, 4, R.drawable.asus_selfiemaster_collage_ic_proportion_3, "Aspect_3_4"),
		RATIO_16_9(3, 16, 9, R.drawable.asus_selfiemaster_collage_ic_proportion_4, "Aspect_16_9"),
		RATIO_9_16(4, 9, 16, R.drawable.asus_selfiemaster_collage_ic_proportion_5, "Aspect_9_16");
		
		private int heightRatio;
		private int index;
		private int widthRatio;
		private String label;
		private int iconRes;
		
		private AspectRatio(int index, int w, int h, int iconRes, String label)
		{
			this.index = index;
			this.widthRatio = w;
			this.heightRatio = h;
			this.iconRes = iconRes;
			this.label = label;
		}
		
		public int getHeightRatio()
		{
			return heightRatio;
		}
		
		public String getLabel()
		{
			return label;
		}
		
		public int getIconRes()
		{
			return iconRes;
		}
		
		public int getIndex()
		{
			return index;
		}
		
		/**
		 * Width over height, e.g. 0.75 for RATIO_3_4 and about 1.778 for RATIO_16_9; above 1 means
		 * landscape, which SaveTask uses to choose the long side.
		 */
		public float getRatio()
		{
			return (float) widthRatio / (float) heightRatio;
		}
		
		public int getWidthRatio()
		{
			return widthRatio;
		}
	}
	/**
	 * Called from PhotoLoadTask.onPostExecute on the UI thread, which AsyncTask skips when the
	 * task was cancelled.
	 */
	public interface PhotosLoadedListener
	{
		public void onPhotosLoaded();
	}
	public interface SaveListener
	{
		public void onSaved(Uri fileUri);
	}
	private AspectRatio aspectRatio = AspectRatio.RATIO_1_1;
	private CollageLayout activeLayout;
	private Bitmap placeholderBitmap;
	private ArrayList<CollagePhoto> photos;
	/**
	 * Set whenever the collage box must be refit to the canvas; drawCollage clears it after
	 * recomputing bounds and scale.
	 */
	private boolean needsLayout = true;
	/**
	 * Collage box in canvas pixels from the last fit, reused by every draw until needsLayout is
	 * set again.
	 */
	private Rect bounds = new Rect();
	private Paint shadowPaint = new Paint();
	private FreeLayout freeLayout;
	private TemplateLayout templateLayout;
	private JSONObject templateJson;
	private SaveTask saveTask;
	private PhotoLoadTask loadTask;
	/**
	 * Raised on every visible change and cleared only by consumeRedrawFlag, so a caller can poll
	 * whether anything changed since its last check.
	 */
	private boolean redrawPending = true;
	
	public CollageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		photos = new ArrayList<CollagePhoto>();
		setOnTouchListener(this);
		templateLayout = new TemplateLayout(context);
		freeLayout = new FreeLayout(context);
		templateLayout.setLayoutListener(this);
		freeLayout.setLayoutListener(this);
		activeLayout = templateLayout;
		// Gray bitmap used for photos that cannot be loaded
		placeholderBitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		Canvas placeholderCanvas = new Canvas(placeholderBitmap);
		placeholderCanvas.drawColor(Color.LTGRAY);
	}
	
	public AspectRatio getAspectRatio()
	{
		return aspectRatio;
	}
	
	/**
	 * With no template this returns the photo count times 100, e.g. 300 for three free-layout
	 * photos. With a template it parses the "id" string, and any failure such as a missing or
	 * non-numeric id gives -1.
	 */
	public int getTemplateId()
	{
		try
		{
			if (templateJson == null)
			{
				return photos.size() * 100;
			}
			return Integer.parseInt(templateJson.getString("id"));
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	/**
	 * Fits the largest centered box of the chosen ratio into the canvas, then draws. The fit is
	 * recomputed only when needsLayout is set, so bounds and scale carry over from one canvas size
	 * to later draws until something requests a refit.
	 */
	private synchronized void drawCollage(Canvas canvas, boolean shadowEnabled)
	{
		if (needsLayout)
		{
			needsLayout = false;
			// Fit collage in canvas
			float w, h;
			float left = 0, top = 0;
			float aspectRatioW = (float) canvas.getWidth() / (float) aspectRatio.getWidthRatio();
			float aspectRatioH = (float) canvas.getHeight() / (float) aspectRatio.getHeightRatio();
			// Comparing canvas size per ratio unit finds the limiting side. Example: a 1000x600
			// canvas at 4:3 gives 250 against 200, so height limits: h=600, w=800, left=100.
			if (aspectRatioW > aspectRatioH)
			{
				h = canvas.getHeight();
				w = h * aspectRatio.getRatio();
				left = (canvas.getWidth() - w) / 2;
			}
			else if (aspectRatioW < aspectRatioH)
			{
				w = canvas.getWidth();
				h = w / aspectRatio.getRatio();
				top = (canvas.getHeight() - h) / 2;
			}
			else
			{
				w = canvas.getWidth();
				h = canvas.getHeight();
			}
			// Layout scale: one unit is 1/64 of the longer side
			float scaleSize = Math.max(w, h) / 64f;
			
			templateLayout.setScaleSize(scaleSize);
			freeLayout.setScaleSize(scaleSize);
			float collageMargin = getContext().getResources().getDimension(R.dimen.clg_collage_margin);
			float right = left + w;
			float bottom = top + h;
			bounds.set((int) left, (int) top, (int) right, (int) bottom);
			// The margin inset and shadow apply only to the on-screen draw; the export passes
			// false so the box fills the whole bitmap.
			if (shadowEnabled)
			{
				bounds.inset((int) collageMargin, (int) collageMargin);
				float shadowSize = getContext().getResources().getDimension(R.dimen.clg_collage_shadow_size);
				float shiftY = getContext().getResources().getDimension(R.dimen.clg_collage_shadow_shift);
				int color = getContext().getResources().getColor(R.color.clg_collage_shadow_color);
				shadowPaint.setShadowLayer(shadowSize, 0f, shiftY, color);
			}
		}
		if (shadowEnabled)
		{
			canvas.drawRect(bounds, shadowPaint);
		}
		// Clipping to the box keeps photos dragged past its edge from drawing outside it.
		canvas.clipRect(bounds);
		canvas.drawColor(Color.WHITE);
		// Let the active layout draw the photos
		activeLayout.draw(canvas);
	}
	
	@Override
	public void onFrameChanged()
	{
		redrawPending = true;
		invalidate();
	}
	
	/**
	 * Reloads photos from each entry's "photoPath". Per-photo transforms are applied only after
	 * the bitmaps arrive, so they are restored in the load callback and paired with photos by
	 * index.
	 */
	public void restoreState(JSONObject stateBundle)
	{
		try
		{
			if (stateBundle.has("template"))
			{
				templateJson = stateBundle.getJSONObject("template");
			}
			else
			{
				templateJson = null;
			}
			final JSONArray photosArray = stateBundle.getJSONArray("photos");
			int photoCount = photosArray.length();
			ArrayList<String> paths = new ArrayList<String>();
			for (int i = 0; i < photoCount; i++)
			{
				JSONObject photoObject = photosArray.getJSONObject(i);
				paths.add(photoObject.getString("photoPath"));
			}
			loadPhotos(templateJson, paths, new PhotosLoadedListener()
			{
				@Override
				public void onPhotosLoaded()
				{
					int count = photosArray.length();
					for (int i = 0; i < count; i++)
					{
						try
						{
							// The photo list can be shorter than the saved array when a frame or
							// photo failed to build, so any extra saved entries are skipped.
							if (i < photos.size())
							{
								photos.get(i).restoreState(photosArray.getJSONObject(i));
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			});
			int index = 0;
			if (stateBundle.has("aspectIndex"))
			{
				index = stateBundle.getInt("aspectIndex");
			}
			// Runs before the background load finishes, so its reset of photo transforms happens
			// before the callback restores the saved ones.
			setAspectRatio(AspectRatio.values()[index]);		
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * "template" is written only when one is set, so restoreState reads its absence as free
	 * layout; photos are stored in list order, which restoreState relies on.
	 */
	public JSONObject saveState()
	{
		JSONObject stateBundle = new JSONObject();
		try
		{
			if (templateJson != null)
			{
				stateBundle.put("template", templateJson);
			}
			JSONArray photosArray = new JSONArray();
			for (CollagePhoto photo : photos)
			{
				photosArray.put(photo.saveState());
			}
			stateBundle.put("photos", photosArray);
			stateBundle.put("aspectIndex", aspectRatio.getIndex());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return stateBundle;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		drawCollage(canvas, true);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// Forces a refit to the new size on the next draw.
		needsLayout = true;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		// Only an event the active layout handled requests a redraw; returning false lets the
		// event pass on.
		boolean touched = activeLayout.onTouch(view, event);
		if (touched)
		{
			redrawPending = true;
			invalidate();
			return true;
		}
		return false;
	}
	
	/**
	 * The finally block clears the flag after its value is read, so the read and the reset happen
	 * in one call: true once, then false until something changes.
	 */
	public boolean consumeRedrawFlag()
	{
		try
		{
			return redrawPending;
		}
		finally
		{
			redrawPending = false;
		}
	}
	
	/**
	 * Null or empty paths leave the current photos untouched. Otherwise any running load is
	 * cancelled and the list is rebuilt. With a template, the frame count must equal the path
	 * count, or the method returns with the list already cleared, no load started and the listener
	 * never called.
	 */
	public void loadPhotos(JSONObject template, ArrayList<String> paths, final PhotosLoadedListener listener)
	{
		if (paths == null || paths.size() == 0)
		{
			return;
		}
		redrawPending = true;
		if (loadTask != null)
		{
			// cancel(false) does not interrupt the thread; doInBackground checks isCancelled
			// between photos and stops there.
			loadTask.cancel(false);
		}
		templateJson = template;
		photos.clear();
		if (templateJson == null)
		{
			// FREE layout
			for (String path : paths)
			{
				try
				{
					CollagePhoto photo = new CollagePhoto();
					photo.setPhotoPath(path);
					photos.add(photo);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			freeLayout.setPhotos(photos);
			activeLayout = freeLayout;
		}
		else
		{
			// Fixed layout
			try
			{
				JSONArray frames = templateJson.getJSONArray("frames");
				int count = frames.length();
				if (count != paths.size())
				{
					// Selected photo count does not match
					return;
				}
				for (int i = 0; i < count; i++)
				{
					try
					{
						JSONArray polygon = frames.getJSONObject(i).getJSONArray("polygon");
						int vCount = polygon.length();
						// The polygon is a flat list of coordinates, copied as floats.
						float points[] = new float[vCount];
						for (int j = 0; j < vCount; j++)
						{
							points[j] = (float) polygon.getDouble(j);
						}
						String path = paths.get(i);
						CollagePhoto photo = new CollagePhoto();
						photo.setPhotoPath(path);
						photo.setPolygon(points);
						photos.add(photo);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				templateLayout.setPhotos(photos);
				activeLayout = templateLayout;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		// The task copies the photo list in its constructor, so later edits to the list do not
		// change what it loads.
		PhotoLoadTask task = new PhotoLoadTask(getContext(), listener);
		loadTask = task;
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Drops each photo's bitmap, empties the list, and recycles the placeholder, checking
	 * isRecycled so a second call does not recycle it again.
	 */
	public void release()
	{
		for (CollagePhoto photo: photos)
		{
			photo.setBitmap(null);
		}
		photos.clear();
		if (placeholderBitmap != null
				&& !placeholderBitmap.isRecycled())
		{
			placeholderBitmap.recycle();
		}
		placeholderBitmap = null;
	}
	
	/**
	 * Each call replaces saveTask, so isSaving reports only the latest export.
	 */
	public void saveCollage(SaveListener listener)
	{
		saveTask = new SaveTask(getContext(), listener);
		saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	/**
	 * Null or the current ratio is ignored, so re-selecting the same ratio keeps the photos'
	 * transforms. A new ratio refits the box and resets each photo to no translation, no rotation
	 * and scale 1.
	 */
	public void setAspectRatio(AspectRatio aspectRatio)
	{
		if (aspectRatio == null
				|| this.aspectRatio == aspectRatio)
		{
			return;
		}
		redrawPending = true;
		this.aspectRatio = aspectRatio;
		needsLayout = true;
		// Reset transformation of each photo
		for (CollagePhoto photo : photos)
		{
			photo.getTranslation().set(0, 0);
			photo.setRotation(0);
			photo.setScale(1);
		}
		invalidate();
	}
	
	/**
	 * Unlike loadPhotos, this keeps the loaded bitmaps and only changes polygons and transforms.
	 * With a template, the frame count must equal the current photo count; on a mismatch it
	 * returns early with templateJson replaced but the active layout unchanged and no invalidate.
	 */
	public void setTemplate(JSONObject template)
	{
		redrawPending = true;
		templateJson = template;
		if (templateJson == null)
		{
			// Set as FREE layout
			for (CollagePhoto photo : photos)
			{
				photo.getTranslation().set(0, 0);
				photo.setRotation(0);
				photo.setScale(1);
			}
			freeLayout.setPhotos(photos);
			activeLayout = freeLayout;
		}
		else
		{
			// Set polygon to CollagePhotos
			try
			{
				JSONArray frames = templateJson.getJSONArray("frames");
				int count = frames.length();
				if (count != photos.size())
				{
					// Selected photo count does not match
					return;
				}
				for (int i = 0; i < count; i++)
				{
					try
					{
						JSONArray polygon = frames.getJSONObject(i).getJSONArray("polygon");
						int vCount = polygon.length();
						float points[] = new float[vCount];
						for (int j = 0; j < vCount; j++)
						{
							points[j] = (float) polygon.getDouble(j);
						}
						photos.get(i).setPolygon(points);
						photos.get(i).getTranslation().set(0, 0);
						photos.get(i).setRotation(0);
						photos.get(i).setScale(1);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				templateLayout.setPhotos(photos);
				activeLayout = templateLayout;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		invalidate();
	}
	
	public void setTouchingListener(CollageLayout.TouchingListener listener)
	{
		freeLayout.setTouchingListener(listener);
		templateLayout.setTouchingListener(listener);
	}
	
	/**
	 * True from onPreExecute until onPostExecute or onCancelled clears it.
	 */
	public boolean isSaving()
	{
		return saveTask != null && saveTask.isSaving();
	}
	
	/**
	 * Loads bitmaps one at a time off the UI thread. It checks BitmapCache first, stores what it
	 * loads there, and publishes progress after each photo so photos appear as they arrive.
	 */
	private class PhotoLoadTask extends AsyncTask<Void, Void, Void>
	{
		private Context context;
		private PhotosLoadedListener listener;
		/**
		 * Passed as both dimensions to the Glide request.
		 */
		private final int targetSize = 1280;
		private ArrayList<CollagePhoto> loadList;
		
		PhotoLoadTask(Context context, PhotosLoadedListener listener)
		{
			this.context = context;
			this.listener = listener;
			this.loadList = new ArrayList<CollagePhoto>(photos);
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			ArrayList<CollagePhoto> photosToLoad = loadList;
			for (int i = 0; i < photosToLoad.size(); i++)
			{
				if (isCancelled())
				{
					// Photo array has been changed, stop loading
					cancel(true);
					return null;
				}
				CollagePhoto photo = photosToLoad.get(i);
				try
				{
					Bitmap bitmap = BitmapCache.get(photo.getPhotoPath());
					// A cached bitmap that has been recycled cannot be drawn, so it is loaded
					// again.
					if (bitmap == null || bitmap.isRecycled())
					{
						bitmap = Glide.with(context).j().load(photo.getPhotoPath()).h()
								.u0(targetSize, targetSize).get();
						if (bitmap == null)
						{
							// A failed load is cached as the placeholder, so later loads of the
							// same path reuse it without retrying.
							bitmap = placeholderBitmap;
						}
						BitmapCache.put(photo.getPhotoPath(), bitmap);
					}
					photo.setBitmap(bitmap);
				}
				catch (Exception e)
				{
					BitmapCache.put(photo.getPhotoPath(), placeholderBitmap);
					photo.setBitmap(placeholderBitmap);
					e.printStackTrace();
				}
				// Triggers onProgressUpdate on the UI thread, which invalidates the view.
				publishProgress();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			if (listener != null)
			{
				listener.onPhotosLoaded();
			}
			// Redraw
			invalidate();
		}
		
		@Override
		protected void onProgressUpdate(Void... values)
		{
			invalidate();
		}
	}
	/**
	 * Renders the collage into an offscreen bitmap whose longer side is 1280 pixels, then writes
	 * it through CollageFiles. While it runs, the layout's progress listener forwards steps and
	 * reports isCancelled back to the layout.
	 */
	private class SaveTask extends AsyncTask<Void, Integer, Uri>
	{
		private Context context;
		private SaveListener callback;
		private boolean saving = false;
		SaveTask(Context context, SaveListener callback)
		{
			this.context = context;
			this.callback = callback;
		}
		
		@Override
		protected Uri doInBackground(Void... params)
		{
			float ratio = aspectRatio.getRatio();
			int w, h;
			// E.g. 16:9 gives 1280x720, 3:4 gives 960x1280, and 1:1 gives 1280x1280.
			if (ratio > 1)
			{
				w = 1280;
				h = (int) (1280 / ratio);
			}
			else if (ratio < 1)
			{
				h = 1280;
				w = (int) (1280 * ratio);
			}
			else
			{
				w = h = 1280;
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// needsLayout is set before drawing so the layout fits the export bitmap, and set
			// again after so the next onDraw fits the view again. The exporting flag is raised
			// only for this draw, and onDraw waits for it, so neither draws with the other's fit.
			synchronized (CollageView.this)
			{
				needsLayout = true;
				activeLayout.exporting = true;
				drawCollage(canvas, false);
				needsLayout = true;
				activeLayout.exporting = false;
			}
			// A cancel during the draw skips writing the file.
			if (isCancelled())
			{
				return null;
			}
			return CollageFiles.saveBitmap(context, bitmap);
		}
		
		boolean isSaving()
		{
			return saving;
		}
		
		@Override
		protected void onCancelled(Uri result)
		{
			// AsyncTask passes doInBackground's result here, so a file written just before the
			// cancel is deleted.
			if (result != null)
			{
				CollageFiles.delete(context, result);
			}
			saving = false;
		}
		
		@Override
		protected void onPostExecute(Uri result)
		{
			// Removes the listener installed in onPreExecute so later screen draws report no
			// progress.
			activeLayout.setProgressListener(null);
			// Redraw
			invalidate();
			if (callback != null)
			{
				callback.onSaved(result);
			}
			saving = false;
		}
		
		@Override
		protected void onPreExecute()
		{
			saving = true;
			activeLayout.setProgressListener(new CollageLayout.ProgressListener()
			{
				@Override
				public boolean onProgress(int step, int total)
				{
					if (!isCancelled())
					{
						publishProgress(step, total);
					}
					// The return value tells the layout whether the export has been cancelled.
					return isCancelled();
				}
			});
		}
		
		@Override
		protected void onProgressUpdate(Integer... values)
		{
		}
	}
}
