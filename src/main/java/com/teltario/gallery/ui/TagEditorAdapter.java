/*
 * Shows tag rows from a cursor, each with a name and a delete control, and passes their clicks to
 * a listener supplied by the caller. newView builds a row, caches its child views in a ViewHolder
 * and makes this adapter the click handler. bindView fills in the name and stores the tag id on
 * the delete button. onClick uses that id to ask for confirmation before calling deleteItem; every
 * other click calls clearFocus.
 */
package com.teltario.gallery.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.gallery.R;

public class TagEditorAdapter extends CursorAdapter implements View.OnClickListener {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Receives delete and clear-focus requests; when it is null, delete clicks open no dialog.
     */
    private AdapterInterface mListener = null;

    public TagEditorAdapter(Context context, Cursor c, boolean autoRequery, AdapterInterface buttonListener) {
        super(context, c, autoRequery);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mListener = buttonListener;
    }

    /**
     * Each row view carries one of these in its tag, so bindView reaches the children without
     * calling findViewById again.
     */
    static class ViewHolder {
        LinearLayout deleteButton;
        TextView tagName;
        LinearLayout row;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = mInflater.inflate(R.layout.tag_editor_list_item, null);

        ViewHolder holder = new ViewHolder();
        holder.deleteButton = (LinearLayout) v.findViewById(R.id.delete_tag);
        holder.tagName = (TextView) v.findViewById(R.id.tag_name);
        holder.row = (LinearLayout) v.findViewById(R.id.border_line);
        // Both the row border and the delete button share this adapter as their listener, and
        // onClick tells them apart by view id.
        holder.row.setOnClickListener(this);
        holder.deleteButton.setOnClickListener(this);
        v.setTag(holder);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final ViewHolder holder = (ViewHolder) view.getTag();
        // A column that is not in the cursor gives -1 here.
        final int idx = cursor.getColumnIndex("_id");
        final int idx2 = cursor.getColumnIndex("name");

        // If either column is missing, the row is left as it was, so a recycled view keeps the
        // previous tag's name and id.
        if (-1 == idx || -1 == idx2) {
            return;
        }

        int id = cursor.getInt(idx);
        String tag_name = cursor.getString(idx2);

        holder.tagName.setText(tag_name);
        // The tag id is kept on the delete button for the confirmation dialog
        holder.deleteButton.setTag(id);
    }
    /**
     * Listener function to process major button pressed events
     * @param v   The view of the button
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_tag:
                if (mListener != null) {
                    final Integer tagId = (Integer) v.getTag();
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    alert.setTitle(mContext.getString(R.string.delete_tag));
                    // The tab name is formatted into the check string, and the result is parsed as
                    // HTML so that markup in the resource is rendered.
                    alert.setMessage(Html.fromHtml(mContext.getString(R.string.delete_tag_check,
                            mContext.getString(R.string.tag_editor_tab))));
                    alert.setPositiveButton(mContext.getString(R.string.okay), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The tag was read when the dialog was opened and is the Integer id
                            // bindView stored on this button.
                            mListener.deleteItem(tagId);
                            // The dialog is dismissed only after deleteItem returns.
                            dialog.dismiss();
                        }
                    });
                    alert.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                }
                break;
            default:
                // Clicks on the row border, whose id is border_line, end up here.
                mListener.clearFocus();
        }
    }

    /**
     * Listener interface for the adapter's buttons
     */
    public interface AdapterInterface {
        /**
         *Method to delete a tag
         */
        int deleteItem(int id);

        /**
         *Method to clear focus from an editing field
         */
        void clearFocus();
    }
}
