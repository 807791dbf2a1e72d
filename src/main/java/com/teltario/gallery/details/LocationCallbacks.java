package com.teltario.gallery.details;

/**
 * What the info page hears back from MapLoader: an item's coordinates, its place name and its
 * resolution, each once it has been read.
 */
public class LocationCallbacks {

    public interface LatLngListener {
        void onLatLngAvailable(double[] latLng);
    }

    public interface PlaceNameListener {
        void onPlaceNameAvailable(String placeName);

        void onResolutionAvailable(int width, int height);
    }
}
