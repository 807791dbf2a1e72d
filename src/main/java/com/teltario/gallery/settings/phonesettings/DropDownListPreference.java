package com.teltario.gallery.settings.phonesettings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.PopupMenu;

import android.preference.ListPreference;
import android.view.View;

/**
 * A ListPreference that shows its entries in a popup menu anchored to the preference row instead
 * of a dialog.
 */
public class DropDownListPreference extends ListPreference implements PopupMenu.OnMenuItemClickListener {
    private PopupMenu popupMenu;

    public DropDownListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Menu item ids are the indexes into the entry values
        CharSequence[] entryValues = getEntryValues();
        if (entryValues != null) {
            String value = getValue();
            // A missing current value counts as a change. Picking the value that is already set
            // does nothing and fires no change listener.
            if (!entryValues[item.getItemId()].toString().equals(value)) {
                value = entryValues[item.getItemId()].toString();
                // The listener can veto the change. The value is stored only when the listener
                // returns true.
                if (callChangeListener(value)) {
                    setValue(value);
                }
            }
        }
        return false;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The menu is recreated on every bind so it anchors to the row view currently bound.
        // onClick depends on this having run.
        popupMenu = new PopupMenu(getContext(), view);
        popupMenu.setOnMenuItemClickListener(this);
    }

    @Override
    protected void onClick() {
        // Show the entries in a popup menu instead of a dialog
        if (getEntries() != null) {
            // Items are rebuilt on each click. Item id i maps to entryValues[i], so entries and
            // entry values must line up index for index.
            popupMenu.getMenu().clear();
            CharSequence[] entries = getEntries();
            for (int i = 0; i < entries.length; i++) {
                popupMenu.getMenu().add(0, i, 0, entries[i]);
            }
            popupMenu.show();
        }
    }

}
