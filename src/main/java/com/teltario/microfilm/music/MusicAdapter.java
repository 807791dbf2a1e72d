/*
 * Lists the music files found in a fixed system directory below a leading "none" row, keeping each
 * file name and an mm:ss duration in two parallel arrays indexed by adapter position.
 * mSelectedPosition drives the view type: row 0 always uses the none layout, the selected file row
 * uses a layout that also shows the duration, and every other row shows a plain name. Tapping an
 * unselected row updates the selection, reports the full file path (or "" for none) to the
 * Callback, and rebinds the old and new rows so their view types swap.
 */
package com.teltario.microfilm.music;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.gallery.R;
import com.teltario.microfilm.preview.MediaUtils;

import java.io.File;
import java.util.Locale;

/**
 * Adapter of music list
 */
public class MusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Both the durations and the reported paths are built by appending a file name to this prefix,
     * so it keeps its trailing slash.
     */
    private static final String ASSETS_MUSIC_DIR = "/system/etc/videoeditor/";

    private Context mContext;
    private Callback mCallback;
    private String[] mMusicPaths;
    private String[] mMusicLengths;
    private int mSelectedPosition = 0; // 0 for none option.

    public MusicAdapter(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
        String[] musicNames = null;
        File file = new File(ASSETS_MUSIC_DIR);
        // list() gives null when the directory is missing or can't be read; the arrays then hold
        // only the none entry.
        musicNames = file.list();
        int itemSize = musicNames == null ? 1 : musicNames.length + 1;
        mMusicPaths = new String[itemSize];
        mMusicLengths = new String[itemSize];
        mMusicPaths[0] = context.getString(R.string.none);
        mMusicLengths[0] = milliSecondToDisplayFormat(0);
        if (musicNames == null) {
            return;
        }
        // File names shift up by one, so index i in both arrays matches adapter position i.
        System.arraycopy(musicNames, 0, mMusicPaths, 1, musicNames.length);
        for (int i = 1; i < mMusicPaths.length; ++i) {
            // Each file's length is read here synchronously, once per file, so the constructor's
            // cost grows with the number of files.
            mMusicLengths[i] = milliSecondToDisplayFormat(
                    MediaUtils.retrieveMediaDuration(ASSETS_MUSIC_DIR + mMusicPaths[i]));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 2 is the none row (position 0, selected or not), 1 is the selected file row and 0
        // is a plain file row; the none row draws its own selected state in onBindViewHolder.
        return position == 0 ? 2 : position == mSelectedPosition ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 1:
                holder = new SelectedViewHolder(new SelectedItemView(parent.getContext()));
                break;
            case 2:
                holder = new NoneViewHolder(new NoneItemView(parent.getContext()));
                break;
            case 0:
            default:
                holder = new ViewHolder(new ItemView(parent.getContext()));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case 0:
                ViewHolder viewHolder = (ViewHolder) holder;
                // replace drops every ".mfim" occurrence from the shown name. The position goes
                // into the tag so the shared click listener knows which row was tapped.
                viewHolder.tvName.setText(mMusicPaths[position].replace(".mfim", ""));
                viewHolder.tvName.setTag(position);
                viewHolder.tvName.setOnClickListener(mItemClickListener);
                break;

            // The selected row gets no click listener, so tapping it again does nothing; it is the
            // only file row that shows its duration.
            case 1:
                SelectedViewHolder selectedViewHolder = (SelectedViewHolder) holder;
                selectedViewHolder.tvName.setText(mMusicPaths[position].replace(".mfim", ""));
                selectedViewHolder.tvName.setSelected(true);
                selectedViewHolder.tvDuration.setText(mMusicLengths[position]);
                break;

            case 2:
                NoneViewHolder noneViewHolder = (NoneViewHolder) holder;
                noneViewHolder.tvName.setText(mMusicPaths[position].replace(".mfim",""));
                // When "none" is already selected, its listener is cleared, matching the file
                // rows, where only unselected rows respond to taps.
                if (position == mSelectedPosition) {
                    noneViewHolder.tvName.setBackgroundResource(R.drawable.shp_item_music_adpt_selected);
                    noneViewHolder.tvName.setOnClickListener(null);
                } else {
                    noneViewHolder.tvName.setBackgroundResource(R.drawable.shp_item_music_adpt);
                    noneViewHolder.tvName.setTag(position);
                    noneViewHolder.tvName.setOnClickListener(mItemClickListener);
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mMusicPaths != null ? mMusicPaths.length : 0;
    }

    /**
     * Selects the first file, in list order, whose name occurs inside musicPath, or the none row
     * when musicPath is empty or nothing matches. It then rebinds every row and returns the chosen
     * position without calling the Callback. For example, "/system/etc/videoeditor/x.mfim" selects
     * the row named "x.mfim".
     */
    public int setDefaultMusicPath(String musicPath) {
        int selectIndex = 0;
        if (!TextUtils.isEmpty(musicPath)) {
            for (int i = 1; i < mMusicPaths.length; ++i) {
                if (musicPath.contains(mMusicPaths[i])) {
                    selectIndex = i;
                    break;
                }
            }
        }
        if (mSelectedPosition != selectIndex) {
            mSelectedPosition = selectIndex;
        }
        notifyDataSetChanged();
        return mSelectedPosition;
    }

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Integer set in onBindViewHolder.
            int position = (int) v.getTag();
            if (mSelectedPosition != position) {
                int lastSelectedPosition = mSelectedPosition;
                mSelectedPosition = position;
                if (mCallback != null) {
                    // Position 0 reports an empty path; any other position reports the directory
                    // plus the file name.
                    String filePath = mSelectedPosition == 0 ? "" : ASSETS_MUSIC_DIR +
                            mMusicPaths[mSelectedPosition];
                    mCallback.onItemSelected(filePath);
                }
                // Both the old row and the new row are rebound, because getItemViewType now gives
                // each a different layout.
                notifyItemChanged(lastSelectedPosition);
                notifyItemChanged(mSelectedPosition);
            }
        }
    };

    private static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_item_music_adpt_name);
        }
    }

    private static class SelectedViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        TextView tvDuration;

        public SelectedViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_item_music_adpt_name);
            tvDuration = (TextView) itemView.findViewById(R.id.tv_item_music_adpt_duration);
        }
    }

    private static class NoneViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;

        public NoneViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_item_music_adpt_name);
        }
    }

    public interface Callback {
        void onItemSelected(String musicFilePath);
    }

    private static class ItemView extends RelativeLayout {

        public ItemView(Context context) {
            this(context, null);
        }

        public ItemView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater.from(context).inflate(R.layout.item_music_adpt, this);
        }
    }

    private static class SelectedItemView extends RelativeLayout {

        public SelectedItemView(Context context) {
            this(context, null);
        }

        public SelectedItemView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater.from(context).inflate(R.layout.item_music_adpt_selected, this);
        }
    }

    private static class NoneItemView extends RelativeLayout {

        public NoneItemView(Context context) {
            this(context, null);
        }

        public NoneItemView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater.from(context).inflate(R.layout.item_music_adpt_none, this);
        }
    }

    /**
     * Formats whole seconds as zero-padded minutes:seconds, with minutes not capped. For example,
     * 185000 ms is 185 s, shown as "03:05", and 3700000 ms is shown as "61:40".
     */
    private String milliSecondToDisplayFormat(long time) {
        long seconds = time / 1000;
        String str;

        str = String.format(Locale.ROOT, "%02d:%02d",
                seconds / 60, seconds % 60);
        return str;
    }
}
