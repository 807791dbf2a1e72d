/*
 * Feeds a list of collage template previews: item 0 is a no-template entry and item n shows
 * template n-1 of a JSON array, drawn from the polygon arrays of its frames. A click moves the
 * single selection and reports the chosen template JSON, or null for item 0, to the listener. The
 * template array and selected position round-trip through saveDraft and restoreDraft.
 */
package com.teltario.collage.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.teltario.collage.model.IDraft;
import com.teltario.collage.view.TemplateView;
import com.teltario.gallery.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.ViewHolder>
        implements View.OnClickListener, IDraft {
    private JSONArray mTemplates;
    /**
     * Adapter position of the selection, not a template index; 1 selects the first template, and
     * setTemplates resets it to that.
     */
    private int mSelPosition = 1;
    private boolean mEnabled = true;
    /**
     * Parsed polygons keyed by template id. It is never cleared, so an id keeps the polygons first
     * parsed for it, even after setTemplates.
     */
    private HashMap<String, ArrayList<float[]>> mCacheTempalte = new HashMap<>();
    private onTemplateSelectedListener mOnTemplateSelectedListener;

    public interface onTemplateSelectedListener {
        void onTemplateSelected(JSONObject obj);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TemplateView tv;

        ViewHolder(View itemView) {
            super(itemView);
            tv = (TemplateView) itemView.findViewById(R.id.tvPreview);
        }
    }

    public void setOnTemplateSelectedListener(onTemplateSelectedListener l) {
        mOnTemplateSelectedListener = l;
    }

    /**
     * When false, onClick ignores taps and the selection stays put.
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setTemplates(JSONArray templates) {
        mTemplates = templates;
        mSelPosition = 1;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.clg_item_view_template_adapter, null);
        ViewHolder viewHolder = new ViewHolder(itemView);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Position 0 gets null polygons; other positions shift down by one into mTemplates. The
        // tag carries the position back to onClick.
        holder.tv.setPolygons(position == 0 ? null : parsePolygon(position - 1));
        holder.tv.setTag(position);
        holder.tv.setSelected(mSelPosition == position);
        holder.tv.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        // One extra slot for the no-template item, so a null array still shows one item.
        return mTemplates == null ? 1 : 1 + mTemplates.length();
    }

    private ArrayList<float[]> parsePolygon(int pos) {
        try {
            // Expects each template as {id, frames:[{polygon:[numbers]}]}; each polygon becomes a
            // float array, so [0,0,1,0,1,1] becomes {0f,0f,1f,0f,1f,1f}.
            String id = mTemplates.getJSONObject(pos).getString("id");
            ArrayList polygons = mCacheTempalte.get(id);
            if (polygons == null) {
                polygons = new ArrayList<>();
                JSONArray frames = mTemplates.getJSONObject(pos).getJSONArray("frames");
                for (int i = 0, fSize = frames.length(); i < fSize; i++) {
                    JSONArray polygonObj = frames.getJSONObject(i).getJSONArray("polygon");
                    float[] polygon = new float[polygonObj.length()];
                    for (int j = 0, pSize = polygon.length; j < pSize; j++) {
                        polygon[j] = (float) polygonObj.getDouble(j);
                    }
                    polygons.add(polygon);
                }
                mCacheTempalte.put(id, polygons);
            }
            return polygons;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    @Override
    public void onClick(View v) {
        if (!mEnabled) {
            return;
        }

        int oldPos = mSelPosition;
        mSelPosition = (int) v.getTag();
        // Rebinding the old position clears its highlight; the tapped view is marked directly
        // instead of through a rebind.
        notifyItemChanged(oldPos);
        v.setSelected(true);

        // The selection has already changed at this point; it is only reported when a listener is
        // set.
        if (mOnTemplateSelectedListener == null) {
            return;
        }
        try {
            if (mSelPosition == 0) {
                mOnTemplateSelectedListener.onTemplateSelected(null);
            } else {
                JSONObject obj = mTemplates.getJSONObject(mSelPosition - 1);
                mOnTemplateSelectedListener.onTemplateSelected(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject saveDraft() {
        JSONObject draft = new JSONObject();
        try {
            draft.put("templates", mTemplates);
            draft.put("selPosition", mSelPosition);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return draft;
    }

    @Override
    public void restoreDraft(JSONObject draft) {
        try {
            mTemplates = draft.getJSONArray("templates");
            mSelPosition = draft.getInt("selPosition");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
