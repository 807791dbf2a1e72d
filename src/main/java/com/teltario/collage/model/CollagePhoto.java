package com.teltario.collage.model;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class which describe a photo in a collage. It maintains info of its location, rotation angle,
 * scale factor, and polygon bounding area
 */
public class CollagePhoto implements IDraft {

    // File path of original photo
    private String mFilePath = "";
    private Bitmap mPhoto;

    // Bounds of a frame shape
    private RectF mBounds = new RectF();

    // An array of float containing points of polygon shape bounding for path
    // It is used for hit testing area in a frame.
    private float[] mPolygon;
    private PointF mLocation = new PointF(); // location of a photo
    private float mScale = 1.0f; // scale ratio of a photo
    private float mAngle = 0.0f; // rotation of a photo in degree

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public Bitmap getPhoto() {
        return mPhoto;
    }

    public void setPhoto(Bitmap photo) {
        mPhoto = photo;
    }

    /**
     * Get polygon shape bounding for this photo.<br>
     * The bounding area is used for hit testing region
     * @return polygon points
     */
    public float[] getPolygon() {
        return mPolygon;
    }

    public void setPolygon(float[] polygon) {
        mPolygon = polygon;
    }

    /**
     * Get bounds of a frame shape in collage layout.
     * @return frame bounds
     */
    public RectF getBounds() {
        return mBounds;
    }

    public PointF getLocation() {
        return mLocation;
    }

    public float getScale() {
        return mScale;
    }

    public void setScale(float scale) {
        // Clamps the scale into 0.5..3.0. For example, 0.2 is stored as 0.5 and 4.0 is stored as
        // 3.0.
        if (scale < 0.5f)
            mScale = 0.5f;
        else if (scale > 3.0f)
            mScale = 3.0f;
        else
            mScale = scale;
    }

    public float getAngle() {
        return mAngle;
    }

    public void setAngle(float angle) {
        // Java's % keeps the sign of the dividend, so the result lies in (-360, 360). For example,
        // 370 becomes 10 and -400 becomes -40.
        mAngle = angle % 360;
    }

    /**
     * Determine if this polygon contains a point (x,y)
     * @param x x value of a point
     * @param y y value of a point
     * @return true if a point inside this polygon
     */
    public boolean contains (float x, float y) {
        // With fewer than two floats there is no first vertex to fan from.
        if (mPolygon == null || mPolygon.length < 2)
            return false;

        PointF point = new PointF(x, y);
        PointF p1 = new PointF(mPolygon[0], mPolygon[1]);
        PointF p2 = new PointF();
        PointF p3 = new PointF();
        int length = mPolygon.length;
        // The polygon is a flat x,y list that is split into a fan of triangles from the first
        // vertex. Four vertices (8 floats) give i=2 and i=4, so triangles (v0,v1,v2) and
        // (v0,v2,v3). The fan matches the shape when every vertex is visible from v0, as in a
        // convex frame.
        for (int i = 2; i < length - 2; i += 2) {
            p2.set(mPolygon[i], mPolygon[i + 1]);
            p3.set(mPolygon[i + 2], mPolygon[i + 3]);
            if (pointInTriangle(point, p1, p2, p3))
                return true;
        }
        return false;
    }

    /**
     * Determine if a point p lies within this triangle
     *
     * @param p  a point
     * @param p1 one corner of this triangle
     * @param p2 a point of a triangle
     * @param p3 a point of a triangle
     */
    private boolean pointInTriangle(PointF p, PointF p1, PointF p2, PointF p3) {
        boolean b1, b2, b3;

        // The point is inside when it lies on the same side of all three edges. Only agreement of
        // the signs is tested, so either winding order works.
        b1 = sign(p, p1, p2) < 0.0f;
        b2 = sign(p, p2, p3) < 0.0f;
        b3 = sign(p, p3, p1) < 0.0f;

        return ((b1 == b2) && (b2 == b3));
    }

    /**
     * Sign computation of point p1, p2, and p3
     *
     * @param p1 a point
     * @param p2 a point
     * @param p3 a point
     */
    private float sign(PointF p1, PointF p2, PointF p3) {
        // This is the 2D cross product of (p1-p3) and (p2-p3), twice the signed area of the
        // triangle. Its sign tells which side of line p2-p3 the point p1 is on.
        return (p1.x - p3.x) * (p2.y - p3.y) - (p2.x - p3.x) * (p1.y - p3.y);
    }

    public JSONObject saveDraft() {
        JSONObject object = null;

        try {
            // Locale.ROOT keeps '.' as the decimal separator so the text parses as JSON. Values
            // keep 3 decimals, so 12.34567 is saved as 12.346.
            String info = String.format(Locale.ROOT, "\"%s\": %.3f,", "angle", mAngle);
            info += String.format(Locale.ROOT, "\"%s\": %.3f,", "scale", mScale);
            info += String.format(Locale.ROOT, "\"%s\": %.3f,", "locationX", mLocation.x);
            info += String.format(Locale.ROOT, "\"%s\": %.3f", "locationY", mLocation.y);

            object = new JSONObject(String
                    .format("{%s}", info));
            object.put("photoPath", mFilePath);

            // Use string builder to compose a JSON array string of frame coordinates.
            StringBuilder frames = new StringBuilder();
            if (mPolygon != null && mPolygon.length > 0) {
                for (float coord : mPolygon) {
                    frames.append(String.format(Locale.ROOT, "%.3f,", coord));
                }
                // Drops the trailing comma. An empty or null polygon leaves the builder empty and
                // saves "frames": [].
                frames.replace(frames.length()-1, frames.length(), "");
            }
            object.put("frames", new JSONArray(String.format(Locale.ROOT, "[%s]", frames.toString())));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns null if the first JSON parse fails. A later failure returns an object without
        // the remaining keys.
        return object;
    }

    public void restoreDraft(JSONObject object) {
        try {
            // Values go through the setters, so a restored angle and scale are wrapped and clamped
            // as in live edits. A missing key throws and stops the restore, and fields already set
            // keep their new values.
            setFilePath(object.getString("photoPath"));
            setAngle((float) object.getDouble("angle"));
            setScale((float) object.getDouble("scale"));
            mLocation.set((float) object.getDouble("locationX"),
                    (float) object.getDouble("locationY"));

            JSONArray frameCoordinates = object.getJSONArray("frames");
            int length = frameCoordinates.length();
            float[] frames = new float[length];
            for (int i = 0; i < length; i++) {
                frames[i] = (float) frameCoordinates.getDouble(i);
            }
            setPolygon(frames);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
