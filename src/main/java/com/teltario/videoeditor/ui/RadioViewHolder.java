/*
 * Holds one music row and forwards clicks on either the row or its radio button to RadioAdapter.
 */
package com.teltario.videoeditor.ui;

import android.view.View;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.teltario.gallery.R;

public class RadioViewHolder extends RecyclerView.ViewHolder {
    private RadioAdapter radioAdapter;
    public RadioButton mRadio;

    public RadioViewHolder(RadioAdapter adapter, View itemView) {
        super(itemView);
        this.radioAdapter = adapter;
        mRadio = (RadioButton)itemView.findViewById(R.id.music_radiobutton);
        View.OnClickListener onClickListener = v-> {
                // Selects this row with a preview, then rebinds every row so the previously
                // checked radio is cleared.
                radioAdapter.setSelectedItem(getAdapterPosition(), true);
                radioAdapter.notifyItemRangeChanged(0, radioAdapter.getItemCount());
        };
        itemView.setOnClickListener(onClickListener);
        mRadio.setOnClickListener(onClickListener);
    }
}
