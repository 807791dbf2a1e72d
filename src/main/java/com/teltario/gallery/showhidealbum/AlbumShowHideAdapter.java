/*
 * Adapts a list of albums into rows, each showing a cover, the title with its image count, and a
 * checkbox for the item's hide flag. Clicking a row or its checkbox writes the checkbox state back
 * into that ShowHideItem. Every getView creates an AlbumLabelLoader, which submits a GetCoverJob
 * to a thread pool. The job reads the cover's EXIF orientation, decodes a downsampled bitmap,
 * rotates it and caches it in the 64-slot mData array indexed by position modulo 64. When the job
 * finishes, the loader posts message 1 to mHandler, which puts the bitmap into the row only if
 * that row still shows the same position.
 */
package com.teltario.gallery.showhidealbum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.gallery.R;
import com.teltario.gallery.app.EPhotoApp;
import com.teltario.gallery.common.BitmapUtils;
import com.teltario.gallery.exif.ExifInterface;
import com.teltario.gallery.exif.ExifTag;
import com.teltario.gallery.util.EPhotoUtils;
import com.teltario.microfilm.util.Future;
import com.teltario.microfilm.util.FutureListener;
import com.teltario.gallery.util.ThreadPool;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class AlbumShowHideAdapter extends BaseAdapter
        implements AdapterView.OnItemClickListener{
    
    /**
     * Holds the same ShowHideItem references as the caller's list, so hide flags set here are
     * visible through that list as well.
     */
    private ArrayList<ShowHideItem> mItemList;
    private Context mContext;
    private final ThreadPool mThreadPool;
    private final ThreadPool mVideoThreadPool;
    private final Handler mHandler;
    private Bitmap mCoverDefault;
    /**
     * Cover cache indexed by position % 64, so positions 3 and 67 share slot 3. Storing a cover
     * for a different album recycles the bitmap that was in the slot. Every access goes through a
     * synchronized (mData) block.
     */
    private final CoverInfo[] mData;
    private static final Uri URI =
            MediaStore.Files.getContentUri("external");
    String tag = "AlbumShowHideAdapter";

    public AlbumShowHideAdapter(Context context,
            ArrayList<ShowHideItem> list) {
        this.mContext = context;
        mItemList = new ArrayList<ShowHideItem>();
        for (int i = 0; i < list.size(); i++) {
            mItemList.add(list.get(i));
        }
        mCoverDefault = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_cover);        
        mThreadPool = ((EPhotoApp) context.getApplicationContext()).getThreadPool();
        mVideoThreadPool = ((EPhotoApp) context.getApplicationContext()).getVideoThreadPool();
        // The no-argument Handler binds to the looper of the thread that builds the adapter, so
        // updateCover runs there and not on a pool thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    // cover loaded, show it
                    case 1:
                        AlbumLabelLoader strategy = (AlbumLabelLoader) message.obj;
                        strategy.updateCover();
                        break;
                    default:
                        break;
                }
            }
        };
        mData = new CoverInfo[64];
    }

    @Override
    public int getCount() {
        return mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String albumeTitle = mItemList.get(position).getAlbumTitle();
        int imageCount = mItemList.get(position).getImageCount();
        boolean isHide = mItemList.get(position).getIsHide();
        // For example, an album titled "Camera" with 12 images is shown as "Camera(12)".
        String albumTitle = albumeTitle + "(" + imageCount + ")";
                
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.album_cell, null);
            holder = new ViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.album_cover_id);
            // A new row starts with the default cover until its load finishes.
            holder.cover.setImageBitmap(mCoverDefault);
            holder.title = (TextView) convertView.findViewById(R.id.item_album_name);
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.cb_album);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A reused row is reset to the default cover, so it does not show the previous album's
            // cover while the new one loads.
            holder.cover.setImageBitmap(mCoverDefault);
        }
        // The loader compares this field with its own position to detect that the row has since
        // been rebound to another item.
        holder.position = position;
        holder.title.setText(albumTitle);
        if(isHide){
            holder.checkbox.setChecked(true);
        }else{
            holder.checkbox.setChecked(false);
        }
        // A new listener is created on each bind so that it captures the row's current position.
        OnClick onClick = new OnClick(position);
        holder.checkbox.setOnClickListener(onClick);
        // The constructor submits the job itself. The pool's listener reference keeps the loader
        // alive until the job completes.
        new AlbumLabelLoader(holder, position);
        return convertView;
    }

    private static class ViewHolder {
        ImageView cover;
        TextView title;
        CheckBox checkbox;
        int position;
    }

    private class CoverInfo {
        Bitmap coverBitmap;
        String albumId;
    }

    private class GetCoverJob implements ThreadPool.Job<CoverInfo> {
        private int mPosition;
        Bitmap bitmap;

        public GetCoverJob(int position) {
            mPosition = position;
        }

        @Override
        public CoverInfo run(ThreadPool.JobContext jc) {
            // If the job was cancelled while queued, it returns null before touching EXIF or the
            // file.
            if (jc.isCancelled()) {
                return null;
            }

            ShowHideItem album = mItemList.get(mPosition);

            // load album cover
            String key = album.getAlbumId();
            ExifInterface exif = new ExifInterface();
            String filePath = album.getCoverPath();
            ExifTag tag = null;
            try{
                exif.readExif(filePath);
                tag =  exif.getTag(ExifInterface.TAG_ORIENTATION);
            }catch(FileNotFoundException ex){
                    Log.w("AlbumPickerAdapter", "Could not find file to read exif: " + filePath, ex);
            } catch (IOException ex) {
                    Log.w("AlbumPickerAdapter", "Could not read exif from file: " + filePath, ex);
            }
            // When the tag is absent or the EXIF read fails, orientation stays 1, which maps to 0
            // degrees.
            int orientation = 1;
            if(tag != null)
                orientation = tag.getValueAsInt(1);
            int degree = getDegree(orientation);
            bitmap = getBitmapFromMemCache(key, mPosition);
            CoverInfo info = new CoverInfo();
            info.coverBitmap = bitmap ;
            info.albumId = key;
            if (bitmap == null) {
                // The job checks for cancellation a second time, just before the costly decode.
                if (jc.isCancelled()) {
                    return null;
                }
                bitmap = decodeCover(album.getCoverPath(), album.getIsCoverVideo());
                // For example, EXIF orientation 6 gives 90 degrees, so the decoded cover is turned
                // by 90 degrees before it is cached.
                bitmap = BitmapUtils.rotateBitmap(bitmap, degree, true);
                info.coverBitmap = bitmap;
                addBitmapToMemoryCache(info, mPosition);
            }
            return info;
        }
        
        public boolean getIsCoverVideo(){
          ShowHideItem  album = mItemList.get(mPosition);
          return album.getIsCoverVideo();
        }

        /**
         * The lock that orders cache access across jobs is mData; the method-level lock only
         * covers this one job instance.
         */
        public synchronized void addBitmapToMemoryCache(CoverInfo info, int pos) {
            synchronized (mData) {
                CoverInfo cover = mData[pos % mData.length];
                // The slot is replaced when it is empty or when its albumId differs from the new
                // one by reference (!=). In that case, freeCoverInfo first recycles the old
                // bitmap.
                if (cover == null || cover.albumId != info.albumId) {
                    freeCoverInfo(pos);
                    mData[pos % mData.length] = info;
                }
            }
        }

        public synchronized Bitmap getBitmapFromMemCache(String key, int pos) {
            synchronized (mData) {
                CoverInfo info = mData[pos % mData.length];
                Bitmap bitmap = null;
                // A hit requires the same albumId reference in the slot for this position;
                // otherwise null is returned and the job decodes the cover.
                if (info != null && key != null && key == info.albumId) {
                    bitmap = info.coverBitmap;
                }
                return bitmap;
            }
        }
    }

    /**
     * Video covers come from EPhotoUtils.createVideoThumbnail. Images are decoded in two passes:
     * the first reads only the dimensions, and the second decodes at a reduced sample size.
     */
    private Bitmap decodeCover(String filePath, boolean isCoverVideo) {
        Bitmap bitmap;
        if(isCoverVideo) {
            bitmap = EPhotoUtils.createVideoThumbnail(mContext.getResources(), filePath);
        } else {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            options.inSampleSize = calculateInSampleSize(options, 114, 114);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(filePath, options);
        }
        return bitmap;
    }
    
    /**
     * Returns the largest power of two that keeps both halved dimensions above the requested size.
     * For a 4000x3000 image and 114x114, the halves are 2000 and 1500. The sample size doubles
     * 1→2→4→8→16 and stops when 1500/16=93 is no longer above 114, giving 16, which decodes to
     * about 250x187.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1 ;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while((halfHeight / inSampleSize) > reqHeight
                   && (halfWidth / inSampleSize) > reqWidth){
                inSampleSize *= 2 ;
            }
        }
        return inSampleSize ;
    }
    
    /**
     * Clears the slot for this position and recycles its bitmap. In the shown code, it is called
     * only while the mData lock is held.
     */
    private void freeCoverInfo(int position){
        final CoverInfo info = mData[position % mData.length];
        if (info != null) {
            if (info.coverBitmap != null) {
                info.coverBitmap.recycle();
            }
            mData[position % mData.length] = null;
        }
    }

    /**
     * Links one row binding to one cover job. It receives the result on a pool thread and hands it
     * to mHandler for display.
     */
    private class AlbumLabelLoader implements FutureListener<CoverInfo> {

        private Bitmap mBitmap;
        private ViewHolder mHolder;
        private int mPosition;

        public AlbumLabelLoader(ViewHolder holder, int position) {
            mHolder = holder;
            mPosition = position;
            submitBitmapTask(this);
        }

        protected Future<CoverInfo> submitBitmapTask(FutureListener<CoverInfo> l) {
            final GetCoverJob job =  new GetCoverJob(mPosition);
            // Video covers are sent to a separate pool, so thumbnail extraction does not hold up
            // image cover decoding.
            return ( job.getIsCoverVideo() ? mVideoThreadPool : mThreadPool).submit(job, l);
         }

        public void updateCover() {
        	// If the holder now shows another position, the bitmap is dropped, so a late result
        	// cannot overwrite a rebound row.
        	if (mBitmap != null && mHolder.position == mPosition) {
                mHolder.cover.setImageBitmap(mBitmap);
            }
        }

        @Override
        public void onFutureDone(Future<CoverInfo> future) {
            // The result is null when the job saw cancellation, and in that case nothing is
            // posted.
            final CoverInfo info = future.get();
            if(info != null){
                mBitmap = info.coverBitmap;
                if(mBitmap != null)
                    mHandler.obtainMessage(1, this).sendToTarget();
            }
        }
    }
    
    private class OnClick implements View.OnClickListener{
        private int position;
        public OnClick(int position){
            this.position = position;
        }
        @Override
        public void onClick(View v) {
            CheckBox checkBox = ((CheckBox)v);
            // The click has already toggled the checkbox, so its current state is the new hide
            // flag.
            mItemList.get(position).setIsHide(checkBox.isChecked());
        }
    }
    
    // maps an EXIF orientation value to a rotation in degrees
    private int getDegree (int orientation){
        int degree;
        if(orientation == 1){
            degree = 0;
        } else if(orientation == 3){
            degree = 180;
        } else if(orientation == 6){
            degree = 90;
        } else if(orientation == 8){
            degree = 270;
        } else{
            degree = 0;
        }
        return degree;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
        int position, long id) {
        // A click on the row, rather than on the checkbox, toggles the row's checkbox here and
        // stores the result. Rows without the checkbox are ignored.
        CheckBox checkBox = (CheckBox)view.findViewById(R.id.cb_album);
        if(checkBox!=null){
            
            checkBox.setChecked(!checkBox.isChecked());
            mItemList.get(position).setIsHide(checkBox.isChecked());
        }
    }
}
