package com.teltario.socialnetwork.googleplus.type.gml;

/**
 * The GmlEnvelope class.
 *
 */
public class GmlEnvelope {

    /** The Gml lower corner. */
    private GmlLatLng mGmlLowerCorner;

    /** The Gml upper corner. */
    private GmlLatLng mGmlUpperCorner;

    /**
     * Instantiates a new gml envelope.
     */
    public GmlEnvelope() {
    }

    /**
     * Instantiates a new gml envelope.
     *
     * @param lower the lower
     * @param upper the upper
     */
    public GmlEnvelope(GmlLatLng lower, GmlLatLng upper) {
        // Both corners are stored as given, with no null or ordering check. The no-arg constructor
        // leaves both null.
        mGmlLowerCorner = lower;
        mGmlUpperCorner = upper;
    }
}
