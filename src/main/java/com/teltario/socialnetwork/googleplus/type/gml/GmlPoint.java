package com.teltario.socialnetwork.googleplus.type.gml;

/**
 * The GmlPoint class.
 *
 */
public class GmlPoint {

    /** The Gml lat lng. */
    private GmlLatLng mGmlPos;

    /**
     * Instantiates a new gml point.
     *
     * @param gmlPos the gml pos
     */
    public GmlPoint(GmlLatLng gmlPos) {
        // Stored as given, and a null position is accepted.
        mGmlPos = gmlPos;
    }
}
