/*
 * Holds an edit's filter representations in one list; addFilter appends, so filters stay in call
 * order, duplicates included.
 */
package com.teltario.gallery.filtershow.pipeline;

import com.teltario.gallery.filtershow.filters.FilterRepresentation;

import java.util.ArrayList;

/** The filters an edit applies, in order. */
public class ImagePreset {
    private final ArrayList<FilterRepresentation> mFilters = new ArrayList<FilterRepresentation>();

    public void addFilter(FilterRepresentation representation) {
        mFilters.add(representation);
    }
}
