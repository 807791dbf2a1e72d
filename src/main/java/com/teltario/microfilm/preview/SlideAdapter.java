/*
 * Grid adapter for the slides held by the activity's SlideManager, each item showing a thumbnail,
 * a name and a selection overlay. getView builds or reuses an item through a tagged ViewHolder,
 * styles the selected slide, sets padding by orientation and hands off to ThemeInfo, which loads a
 * thumbnail with Glide only when the slide id changed or mIsNeedUpdate flags the position. A click
 * goes through setSelectedID, which gives script 0 the slide, clears its order list and assigns
 * default music unless the user picked music, then the superclass; the click ends with SendMSG(0).
 * InitialAdapter applies the same setup to the start slide.
 */
package com.teltario.microfilm.preview;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.microfilm.R;
import com.teltario.microfilm.app.MicroFilmImpl;
import com.teltario.microfilm.script.SlideScript;
import com.teltario.microfilm.util.MusicManager;
import com.teltario.microfilm.util.SlideManager;
import com.bumptech.glide.Glide;

public class SlideAdapter extends MicroMovieAdapter {
    private String TAG = SlideAdapter.class.getSimpleName();

    /**
     * Reused to receive the real display metrics each time a portrait item is bound.
     */
    private DisplayMetrics dm = new DisplayMetrics();
    /**
     * Lock around the check-and-load of a thumbnail in ThemeInfo.
     */
    private Object mObject = new Object();
    /**
     * Position whose name view is marked selected, besides position 0, which always is; moved by
     * each click that passes checkControlPanelStartTrack.
     */
    private int mFocusItemPos = 1;

    /**
     * Starts on the first slide; mStartPosition picks the selection used while none is set yet.
     */
    public SlideAdapter(MicroMovieActivity activity) {
        mActivity = activity;
        mStartPosition = 0;
    }

    /**
     * After the superclass setup, gives script 0 the slide at mStartPosition, then assigns default
     * music unless the user chose music for that theme: a content slide uses its own music path
     * with duration -1, any other slide uses the file and default duration of the script's music
     * id.
     */
    public void InitialAdapter() {
        super.InitialAdapter();

        ((SlideScript) mActivity.mScriptManager.getScript(0))
                .setSlideInfo(((SlideManager) mActivity.mScriptManager).getSlide(mStartPosition));
        if (mActivity.mMusicManager.getMusicElement(
                        mActivity.mScriptManager.getScript(0).getThemeId()) == null
                || !mActivity.mMusicManager.IsUserSelectMusic(
                        mActivity.mScriptManager.getScript(0).getThemeId())) {
            if (mActivity.mScriptManager.getIsContent(mStartPosition)) {
                mActivity.mMusicManager.putMusicElement(mActivity.mScriptManager.getThemeID(0),
                        mActivity.mScriptManager.getMusicPath(mStartPosition),
                        null, 0, -1, false, true);
            } else {
                mActivity.mMusicManager.putMusicElement(mActivity.mScriptManager.getThemeID(0),
                        MusicManager.getFilePath(
                                mActivity.mScriptManager.getScript(0).getMusicId()),
                        null, 0,
                        MusicManager.getDefaultMusicDuration(
                                mActivity.mScriptManager.getScript(0).getMusicId()),
                        false, true);
            }
        }
    }

    /**
     * Same music rule as InitialAdapter, for the slide with this id. The slide is set on script 0
     * first, so the order-list removal and the music lookup read the theme id of the updated
     * script; the superclass call comes last.
     */
    public void setSelectedID(long slideID) {

        ((SlideScript) mActivity.mScriptManager.getScript(0))
                .setSlideInfo(((SlideManager) mActivity.mScriptManager).getSlide(slideID));
        mActivity.mMicroMovieOrder.removeOrderList(mActivity.mScriptManager.getScript(0).getThemeId());

        if (mActivity.mMusicManager.getMusicElement(
                        mActivity.mScriptManager.getScript(0).getThemeId()) == null
                || !mActivity.mMusicManager.IsUserSelectMusic(
                        mActivity.mScriptManager.getScript(0).getThemeId())) {
            if (mActivity.mScriptManager.getIsContent(slideID)) {
                mActivity.mMusicManager.putMusicElement(mActivity.mScriptManager.getThemeID(0),
                        mActivity.mScriptManager.getMusicPath(slideID),
                        null, 0, -1, false, true);
            } else {
                mActivity.mMusicManager.putMusicElement(mActivity.mScriptManager.getThemeID(0),
                        MusicManager.getFilePath(
                                mActivity.mScriptManager.getScript(0).getMusicId()),
                        null, 0,
                        MusicManager.getDefaultMusicDuration(
                                mActivity.mScriptManager.getScript(0).getMusicId()),
                        false, true);
            }
        }
        super.setSelectedID(slideID);
    }

    /**
     * Binds the thumbnail, overlay and name of one item; getView calls it only when a slide exists
     * at the position and the script manager is prepared.
     */
    public void ThemeInfo(int position, View v, ViewHolder holder, int GridView_Item_Size) {
        mActivity.getResources().getDimensionPixelSize(R.dimen.grid_item_width);
        int select_w = mActivity.getResources().getDimensionPixelSize(R.dimen.slide_select_width);
        int select_h = mActivity.getResources().getDimensionPixelSize(R.dimen.slide_select_height);

        {
            long value = ((SlideManager) mActivity.mScriptManager).getSlide(position)
                    .getSlideId();
            synchronized (mObject) {
                // && binds tighter than ||: reload when the id is valid and differs from what the
                // holder showed, or when the position is flagged. Example: a holder showing id 5
                // bound to slide 7 reloads; bound to slide 5 again it reloads only if flagged.
                if ((value != -1) && (holder.mSlideID != value) || mIsNeedUpdate.get(position)) {
                    holder.mSlideID = value;
                    // White shows behind the image until Glide fills it.
                    holder.mThemeImage.setBackgroundColor(Color.WHITE);
                    Glide.with(mActivity)
                            .load(((SlideManager) mActivity.mScriptManager).getSlide(holder.mSlideID)
                                    .getSlideIcon().ThumbNailResources)
                            .centerCrop()
                            .into(holder.mThemeImage);
                    // Clearing the flag stops later binds of the same slide from loading it again.
                    mIsNeedUpdate.set(position, false);
                }
            }
        }

        // The overlay takes the slide_select size and sits at the top of the item.
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(select_w, select_h);

        layout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        holder.mSelectView.setLayoutParams(layout);
        holder.mThemeName.setText(
                ((SlideManager) mActivity.mScriptManager).getSlide(position).getSlideName(false));

        holder.mThemeName.setClickable(true);
        holder.mThemeName.setFocusable(true);
        holder.mThemeName.setFocusableInTouchMode(true);
        // Position 0's name is always selected; any other name only when it is mFocusItemPos.
        if (position != 0)
        {
            if(position != mFocusItemPos)
            {
                holder.mThemeName.setSelected(false);
            } else {
                holder.mThemeName.setSelected(true);
            }

        } else {
            holder.mThemeName.setSelected(true);
        }


    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means a new item: build the holder and record which slide it starts
        // with; otherwise reuse the tagged holder.
        if (v == null) {
            holder = new ViewHolder();
            v = LayoutInflater.from(mActivity).inflate(R.layout.slide_item, null);
            holder.mThemeView = v.findViewById(R.id.themeview);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.mThemeView.setBackground(mActivity.getResources().getDrawable(R.drawable.slide_bg_selector_silmduo));
            }
            holder.mThemeImage = (ImageView) v.findViewById(R.id.theme_thumbnail);
            // -1 marks a holder without a slide; such a holder is not flagged for a load.
            if (((SlideManager) mActivity.mScriptManager).getSlide(position) != null) {
                holder.mSlideID = ((SlideManager) mActivity.mScriptManager).getSlide(position).getSlideId();
            } else {
                holder.mSlideID = -1;
            }

            holder.mSelectView = v.findViewById(R.id.bg_select_view);
            holder.mThemeName = (TextView) v.findViewById(R.id.theme_name);

            // The holder already carries this slide's id, so the id test in ThemeInfo would fail;
            // the flag forces the first thumbnail load. An empty list gets its first flag
            // appended, otherwise the flag at this position is set.
            if (holder.mSlideID != -1) {
                if (mIsNeedUpdate.size() != 0)
                    mIsNeedUpdate.set(position, true);
                else
                    mIsNeedUpdate.add(true);

                holder.mThemeImage.setBackgroundColor(0x00000000);
            }

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
            // A reused view drops its old click, so until it is bound again below it cannot act
            // for the position it last showed.
            holder.mThemeView.setOnClickListener(null);
        }


        // Until a slide exists here and the script manager is prepared, the view is returned
        // unbound.
        if (((SlideManager) mActivity.mScriptManager).getSlide(position) != null &&
                mActivity.mScriptManager.IsPrePared()) {


            // With no selection yet, the slide at mStartPosition becomes selected.
            if (SelectedID == -1 && mActivity.mScriptManager.IsPrePared()) {
                SelectedID = ((SlideManager) mActivity.mScriptManager).getSlide(mStartPosition).getSlideId();

            }
            v.setPadding(5, 5, 5, 5);
            // Defaults come first because the view may be reused from a selected item; only the
            // selected slide then shows the overlay and the selected name color.
            holder.mSelectView.setVisibility(View.GONE);
            holder.mThemeView.setOnClickListener(getOnClickListener(position, v));
            holder.mThemeName.setBackgroundColor(
                    mActivity.getResources().getColor(R.color.theme_name_bg, null));
            if (((SlideManager) mActivity.mScriptManager).getSlide(position).getSlideId() == SelectedID) {
                holder.mSelectView.setVisibility(View.VISIBLE);

                holder.mThemeName
                        .setBackgroundColor(
                                mActivity.getResources()
                                        .getColor(R.color.theme_name_bg_selected,
                                                null));
            }


            // The slide with id 10000000000000L gets no top padding in landscape, where other
            // slides get theme_item_padding_top_pad; in portrait both get
            // theme_item_nature_height_pad at the bottom.
            if (((SlideManager) mActivity.mScriptManager).getSlide(position).getSlideId() ==
                    10000000000000L) {

                if (mActivity.getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE) {
                    holder.mThemeView.setPadding(0, 0, 0, 0);
                } else {
                    holder.mThemeView.setPadding(0, 0, 0,
                            mActivity.getResources()
                                    .getDimensionPixelSize(R.dimen.theme_item_nature_height_pad));
                }
            } else {
                if (mActivity.getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE) {
                    holder.mThemeView.setPadding(0,
                            mActivity.getResources()
                                    .getDimensionPixelSize(R.dimen.theme_item_padding_top_pad), 0, 0);
                } else {
                    holder.mThemeView.setPadding(0, 0, 0,
                            mActivity.getResources()
                                    .getDimensionPixelSize(R.dimen.theme_item_nature_height_pad));
                }
            }

            // In portrait, when grid_view_num_columns is not positive, the column count is
            // derived from the real display width; for example, 1080 px / 270 px gives 4.
            int no_of_columns = mActivity.getResources()
                    .getInteger(R.integer.grid_view_num_columns);
            int widthNoSpace = mActivity.getResources()
                    .getDimensionPixelSize(R.dimen.grid_item_width);

            if (mActivity.getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT) {
                mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                if (no_of_columns > 0) {
                    int widthPixels = dm.widthPixels;
                } else {
                    no_of_columns = dm.widthPixels / widthNoSpace;
                    mActivity.getResources().getDimensionPixelSize(R.dimen.grid_column_spacing);
                }
            }
            ThemeInfo(position, v, holder, widthNoSpace);
        }
        return v;
    }

    /**
     * Captures the position and item view; clicks are ignored while checkControlPanelStartTrack()
     * is true.
     */
    private View.OnClickListener getOnClickListener(final int position, final View convertView){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity.checkControlPanelStartTrack()) {
                   return;
                }

                // The focus moves even when the checks below stop the rest of the click.
                mFocusItemPos = position;

                // Selection needs checkInitial() and at least one media item.
                if (mActivity.checkInitial() &&
                        ((MicroFilmImpl) mActivity.getApplicationContext())
                                .getMediaInfo().size() != 0) {
                    ImageView mNewIcon = (ImageView) convertView.findViewById(R.id.theme_new_icon);
                    // The new-icon flag is disabled only for content slides; the icon is hidden
                    // either way.
                    if (mActivity.mScriptManager.getIsShowNewIcon(position)) {
                        if (mActivity.mScriptManager.getIsContent(position)) {
                            mActivity.mScriptManager.DisableNewIcon(position);
                        }
                        mNewIcon.setVisibility(View.INVISIBLE);
                    }

                    // The slide with id 10000000000000L never becomes selected and sends no
                    // message.
                    if (((SlideManager)mActivity.mScriptManager).getSlide(position).getSlideId()
                            != 10000000000000L) {
                        // Clicking the slide already selected skips re-selection but still sends
                        // message 0.
                        if (SelectedID != ((SlideManager)mActivity.mScriptManager)
                                .getSlide(position).getSlideId()) {
                            setSelectedID(((SlideManager)mActivity.mScriptManager)
                                    .getSlide(position).getSlideId());
                            // Rebinds every item so the overlay and name styling follow the new
                            // choice.
                            notifyDataSetChanged();
                            // Music is reassigned only when the user has not chosen music for the
                            // theme, looked up by position here where setSelectedID used the slide
                            // id.
                            if (!mActivity.mMusicManager.IsUserSelectMusic(
                                    mActivity.mScriptManager.getScript(0).getThemeId())) {
                                if (mActivity.mScriptManager.getIsContent(position)) {
                                    mActivity.mMusicManager.putMusicElement(
                                            mActivity.mScriptManager.getThemeID(0),
                                            mActivity.mScriptManager.getMusicPath(position),
                                            null, 0, -1, false, true);
                                } else {
                                    mActivity.mMusicManager.putMusicElement(
                                            mActivity.mScriptManager.getThemeID(0),
                                            MusicManager.getFilePath(mActivity.mScriptManager.getScript(0).getMusicId()),
                                            null, 0,
                                            MusicManager.getDefaultMusicDuration(mActivity.mScriptManager.getScript(0).getMusicId()),
                                            false, true);
                                }
                            }

                        }

                        SendMSG(0);
                    }
                }
            }
        };
    }

    @Override
    public void onDestroy() {

        // Items that are ViewHolders drop their thumbnail drawable. The bitmaps belong to the
        // image loader, so they are not recycled here.
        for (int i = 0; i < getCount(); i++) {
            Object item = getItem(i);
            if (item instanceof ViewHolder && ((ViewHolder) item).mThemeImage != null) {
                ((ViewHolder) item).mThemeImage.setImageDrawable(null);
            }
        }
        super.onDestroy();
    }

    /**
     * Per-item views; mSlideID is the slide whose thumbnail the holder holds, -1 for none.
     */
    public class ViewHolder {
        public View mSelectView;
        public ImageView mThemeImage;
        public TextView mThemeName;
        public View mThemeView;
        public long mSlideID = -1;

    }
}
