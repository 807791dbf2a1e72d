/*
 * Models one cluster of photos as an event. addImage widens the event's time span, takes its
 * location from the first geotagged image and makes the latest image the cover, and the setters
 * flag the event dirty so callers can tell it needs saving. toContentValues and fromCursor convert
 * the event to and from a photoevent row, and fromCursor clears the dirty flag its own setters
 * raise. imageMomentCheck uses the labelled images to decide the moment type that is stored with
 * the row. Events are equal and hash by index alone, and they sort with the latest end time first.
 */
package com.teltario.photoclusteringservice;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.teltario.photoclusteringservice.scene.ImageWithLabel;
import com.teltario.photoclusteringservice.scene.RuleOfMoment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class PhotoEvent implements Comparable<PhotoEvent> {

    /**
     * Set by addImage, setState and the location, time and count setters; fromCursor is the only
     * shown code that clears it.
     */
    private boolean isDirty = false;
    private int index = -1;
    /**
     * NaN means no location yet; toContentValues leaves the lat and lng columns out while the
     * value is NaN.
     */
    private Double latitude = Double.NaN;
    private Double longitude = Double.NaN;
    /**
     * Zero means unset, so addImage's first image always sets both startTime and endTime.
     */
    private long startTime = 0;
    private long endTime = 0;
    private List<Image> images = new LinkedList<Image>();
    private String tag = "";
    private String linkedEventUri = "";
    /**
     * Kept apart from images.size(), because fromCursor loads a stored count while the images list
     * stays empty.
     */
    private int imageCount = 0;
    private Uri mCoverUri = null;
    int tempCount = 0;
    private String mInstaWeatherJSON = "";
    /**
     * Cover coordinates are stored as text, and the private setters ignore null, so a value once
     * set is only ever replaced.
     */
    private String coverImageLatitude = "null";
    private String coverImageLongitude = "null";
    private String bucketId = "";

    public enum EVENT_STATE {
        VIRTUAL, CONCRETE, LEGACY,
    }

    /**
     * Stored by ordinal, so reordering the enum constants would change the meaning of rows already
     * written.
     */
    private EVENT_STATE state = EVENT_STATE.VIRTUAL;
    private boolean detectLabelChanged = false;
    private List<ImageWithLabel> imagesWithLabel = new ArrayList<>();

    //  0 - not a moment
    //  1 - is a moment
    private int momentType;

    private RuleOfMoment ruleOfMoment;
    private boolean updateEventTime = true;
    /**
     * Fixed at construction from a negative index; a later setIndex does not change it.
     */
    private final boolean newEvent;
    private int matchedImageCount = 0;
    private boolean photosChanged = false;

    public PhotoEvent(int index) {
        this.index = index;
        this.newEvent = index < 0;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public PhotoEvent addImage(Image image) {
        // Double.equals treats NaN as equal to NaN, so this is true only until the first geotagged
        // image fills in the location.
        if (image.hasGeoTag() && latitude.equals(Double.NaN)) {
            latitude = image.getLatitude();
            longitude = image.getLongitude();
        }
        // Images created at 1000, 500 and 2000 give start 1000, then 500, then 500, and end 1000,
        // 1000, then 2000. The cover moves to an image only when it raises the end time.
        if (startTime == 0 || image.createdWhen < startTime) {
            startTime = image.createdWhen;
        }
        if (endTime == 0 || image.createdWhen > endTime) {
            endTime = image.createdWhen;
            mCoverUri = image.getUri();
            if (image.hasGeoTag()) {
                setCoverImageLat(String.valueOf(image.latitude));
                setCoverImageLng(String.valueOf(image.longitude));
            }
        }

        images.add(image);
        imageCount++;

        isDirty = true;
        return this;
    }

    public Uri getCoverUri() {
        return mCoverUri;
    }

    public PhotoEvent addAllImages(Collection<Image> images) {
        for (Image i : images) {
            addImage(i);
        }
        return this;
    }

    public List<Image> getImages() {
        return this.images;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
        isDirty = true;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
        isDirty = true;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
        isDirty = true;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
        isDirty = true;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getIndex() {
        return this.index;
    }

    public Double getLatitude() {
        return this.latitude;
    }

    public Double getLongitude() {
        return this.longitude;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public String getTag() {
        return this.tag;
    }

    public int getImageCount() {
        return this.imageCount;
    }

    public void setImageCount(int imageCount) {
        // isDirty is raised only on a real change, so storing the same count leaves it as it was.
        if (this.imageCount != imageCount) {
            this.imageCount = imageCount;
            isDirty = true;
        }
    }

    public void setTempCount(int tempCount) {
        this.tempCount = tempCount;
    }

    public int getTempCount() {
        return this.tempCount;
    }

    /**
     * Sorts in descending order of end time: an event that ends later compares as smaller, so it
     * comes first.
     */
    @Override
    public int compareTo(PhotoEvent another) {
        if (this.getEndTime() < another.getEndTime()) {
            return 1;
        } else if (this.getEndTime() == another.getEndTime()) {
            return 0;
        } else {
            return -1;
        }
    }

    public boolean checkShouldIncludeImage(Image image) {
        long timeDuration;
        double distance;

        // Measures the gap to the nearer end of the span. For a span of 10:00 to 12:00, an image
        // at 11:30 is 30 minutes off and passes. For a span of 10:00 to 14:00, an image at 12:00
        // is two hours from either end and is rejected.
        timeDuration = Math.min(Math.abs(image.createdWhen - this.getStartTime()), Math.abs(image.createdWhen - this.getEndTime()));
        distance = image.distanceBetween(this.getLatitude(), this.getLongitude());
        // within one hour and 2.0 distance units
        if (timeDuration <= 3600000L) {
            if (distance <= 2.0) {
                return true;
            }
        }

        return false;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Gives 31 + index, which matches equals, since that compares the index alone.
        result = prime * result + this.index;
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes, so an instance of a subclass never equals a PhotoEvent.
        if (PhotoEvent.class != obj.getClass())
            return false;
        PhotoEvent other = (PhotoEvent) obj;
        if (this.index != other.index)
            return false;
        return true;
    }

    Uri getUri() {
        return ContentUris.withAppendedId(PhotoEventContentProvider.CONTENT_URI, index);
    }

    public boolean isNew() {
        return newEvent;
    }

    public long getTimestamp() {
        return startTime;
    }

    public int getMatchedImageCount() {
        return matchedImageCount;
    }

    public void setMatchedImageCount(int count) {
        matchedImageCount = count;
    }

    /**
     * Stores the count of images found for the event as its image count.
     */
    public void saveMatchedImageCount(int count) {
        setImageCount(count);
    }

    public String getCoverLat() {
        return coverImageLatitude;
    }

    public String getCoverLng() {
        return coverImageLongitude;
    }

    /**
     * The update time of the last weather entry stored for the event, -1 without one.
     */
    public long getWeatherTime() {
        // Returns -1 for a null or empty string, for an empty array, which makes optJSONObject(-1)
        // return null, for a last entry without the key, and for text that is not JSON.
        if (mInstaWeatherJSON == null || mInstaWeatherJSON.isEmpty()) {
            return -1;
        }
        try {
            // The stored value may be an array whose last entry is the newest, or a single object.
            // For [{"lastupdate_long":5},{"lastupdate_long":9}] the result is 9.
            JSONArray array = new JSONArray(mInstaWeatherJSON);
            JSONObject last = array.optJSONObject(array.length() - 1);
            return last == null ? -1 : last.optLong("lastupdate_long", -1);
        } catch (JSONException e) {
            try {
                return new JSONObject(mInstaWeatherJSON).optLong("lastupdate_long", -1);
            } catch (JSONException e2) {
                return -1;
            }
        }
    }

    /**
     * Whether the scored photos were loaded anew since the event was last saved.
     */
    public boolean hasPhotosChanged() {
        return photosChanged;
    }

    public void setPhotosChanged(boolean changed) {
        photosChanged = changed;
    }

    /**
     * Puts the event's photos in the order of its scored photos and takes the first as cover.
     */
    public void refreshPhotos() {
        if (imagesWithLabel.isEmpty()) {
            return;
        }
        // Only the cover changes here. When the first scored image has no geotag, null coordinates
        // are passed and the previous cover coordinates stay in place.
        ImageWithLabel first = imagesWithLabel.get(0);
        setCoverImageUriAndGeoLoc(first.getUri(),
                first.hasGeoTag() ? String.valueOf(first.getLatitude()) : null,
                first.hasGeoTag() ? String.valueOf(first.getLongitude()) : null);
        isDirty = true;
    }

    public boolean isDirty() {
        return isDirty;
    }

    public void setCoverImageUriAndGeoLoc(Uri uri, String lat, String lng) {
        mCoverUri = uri;
        setCoverImageLat(lat);
        setCoverImageLng(lng);
    }

    public void setCoverImageUri(Uri uri) {
        // The nulls leave the stored cover coordinates unchanged, because the private setters skip
        // null.
        setCoverImageUriAndGeoLoc(uri, null, null);
    }

    public String getInstaWeatherJSON() {
        return mInstaWeatherJSON;
    }

    public void setInstaWeatherJSON(String instaWeatherJSON) {
        this.mInstaWeatherJSON = instaWeatherJSON;
    }

    public boolean isTodayEvent() {
        Calendar today = Calendar.getInstance();
        Calendar eventDay = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        eventDay.setTimeInMillis(this.getStartTime());
        // Compares year and day-of-year in the default time zone of the Calendar instances, so the
        // answer depends on the device zone.
        if (today.get(Calendar.YEAR) == eventDay
                .get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == eventDay
                .get(Calendar.DAY_OF_YEAR)) {
            return true;
        } else {
            return false;
        }

    }

    public EVENT_STATE getState() {
        return this.state;
    }

    public void setState(EVENT_STATE state) {
        this.state = state;
        isDirty = true;
    }

    @Override
    public String toString() {
        return "PhotoEvent [isDirty=" + isDirty + ", index=" + index
                + ", latitude=" + latitude + ", longitude=" + longitude
                + ", startTime=" + startTime + ", endTime=" + endTime
                + ", images=" + images + ", tag=" + tag + ", thumbnailIndex="
                + ", imageCount=" + imageCount
                + ", mCoverUri=" + mCoverUri
                + ", mInstaWeatherJSON=" + mInstaWeatherJSON
                + ", coverImageLatitude=" + coverImageLatitude
                + ", coverImageLongitude=" + coverImageLongitude
                + ", path=" + bucketId
                + ", state=" + state
                + "]";
    }

    private void setCoverImageLat(String latCover) {
        // Null is ignored, so fromCursor keeps the "null" default when the column is SQL NULL.
        if (latCover != null)
            coverImageLatitude = latCover;
    }

    private void setCoverImageLng(String lngCover) {
        if (lngCover != null)
            coverImageLongitude = lngCover;
    }

    /**
     * Writes neither _id, weather nor calEvent, so fromCursor reads those columns but this method
     * never writes them back.
     */
    ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("count",
                this.getImageCount());
        // The cover column is left out when there is no cover URI.
        if (mCoverUri != null)
            values.put("cover", mCoverUri.toString());
        values.put("coverLat", coverImageLatitude);
        values.put("coverLng", coverImageLongitude);
        values.put("end", this.getEndTime());

        if (!Double.isNaN(latitude.doubleValue()))
            values.put("lat", latitude);
        if (!Double.isNaN(longitude.doubleValue()))
            values.put("lng", longitude);
        values.put("state", state.ordinal());
        values.put("path", bucketId);
        values.put("start", this.getStartTime());
        values.put("title", this.getTag());
        values.put("momentType", getMomentType());

        return values;
    }

    /**
     * Expects a cursor already placed on a row that has all the columns named here.
     */
    protected static PhotoEvent fromCursor(Cursor cursor) {
        int index = cursor.getInt(cursor
                .getColumnIndex("_id"));
        PhotoEvent event = new PhotoEvent(index);
        event.setTag(cursor.getString(cursor
                .getColumnIndex("title")));
        event.setImageCount(cursor.getInt(cursor
                .getColumnIndex("count")));
        event.setStartTime(cursor.getLong(cursor
                .getColumnIndex("start")));
        event.setEndTime(cursor.getLong(cursor
                .getColumnIndex("end")));
        // The value is read as a string first, because getDouble gives 0 for SQL NULL; a missing
        // location would otherwise become 0,0 instead of staying NaN.
        if (cursor.getString(cursor
                .getColumnIndex("lat")) != null) {
            event.setLatitude(cursor.getDouble(cursor
                    .getColumnIndex("lat")));
        }
        if (cursor.getString(cursor
                .getColumnIndex("lng")) != null) {
            event.setLongitude(cursor.getDouble(cursor
                    .getColumnIndex("lng")));
        }
        event.setInstaWeatherJSON(cursor.getString(cursor
                .getColumnIndex("weather")));
        event.setCoverImageLat(cursor.getString(cursor
                .getColumnIndex("coverLat")));
        event.setCoverImageLng(cursor.getString(cursor
                .getColumnIndex("coverLng")));
        // A stored ordinal beyond the enum's range throws ArrayIndexOutOfBoundsException.
        event.state = EVENT_STATE.values()[cursor.getInt(cursor.getColumnIndex("state"))];
        event.bucketId = cursor.getString(cursor
                .getColumnIndex("path"));
        event.linkedEventUri = cursor.getString(cursor
                .getColumnIndex("calEvent"));

        // event cover uri setup.
        String coverUri = cursor.getString(cursor.getColumnIndex("cover"));
        if (coverUri != null && !coverUri.isEmpty()) {
            event.mCoverUri = Uri.parse(coverUri);
        }
        // Must come after the setters above, which all raise the flag, so that a freshly loaded
        // event does not count as changed.
        event.isDirty = false;

        // getInt gives 0 for SQL NULL, so a row without a moment type is read as not a moment.
        int momentType = cursor.getInt(cursor.getColumnIndex("momentType"));
        if (momentType != 0) {
            // moment type is already set, keep the event time.
            event.setNoNeedUpdateEventTime();
        }

        event.setMomentType(momentType);

        return event;
    }

    /**
     * Sets momentType to 1 and ranks images by preferred labels when the RuleOfMoment checks pass.
     * Otherwise it clears the moment flag on every labelled image and sets momentType to 0.
     */
    public void imageMomentCheck() {
        int validImage = 0;
        boolean success = true;

        for (ImageWithLabel imageWithLabel : imagesWithLabel) {
            if (imageWithLabel.isMoment()) {
                ++validImage;
            }
        }

        // When more labelled images are flagged as moments than the event holds (for example, 5
        // flagged against a count of 3), the check fails without building a RuleOfMoment.
        if (imageCount < validImage) {
            success = false;
        } else {
            // The two filters run before the qualify checks, so the checks see only the images
            // that remain after filtering.
            ruleOfMoment = new RuleOfMoment(imagesWithLabel);
            ruleOfMoment.filterNeighborImageByTime();
            ruleOfMoment.filterImageByUnusedLabel();


            if (!ruleOfMoment.qualifyCheckingImagesContainsLabels()) {
                success = false;
            } else if (!ruleOfMoment.qualifyLeastCountOfMomentImage()) {
                success = false;
            }

            if (success) {
                // event is a moment
                momentType = 1;
                ruleOfMoment.filterPreferLabelsPriorityFirst();
                ruleOfMoment.setImagePriorityByPreferedLabels();
            }
        }

        if (!success) {
            setMomentToNoQualified();
        }
    }

    public List<ImageWithLabel> getImagesWithLabel() {
        return imagesWithLabel;
    }

    public void setMomentType(int moment) {
        momentType = moment;
    }

    public int getMomentType() {
        return momentType;
    }

    public void detectLabelChanged() {
        detectLabelChanged = true;
    }

    public boolean isDetectLabelChanged() {
        return detectLabelChanged;
    }

    /**
     * Resets both the per-image flags and the event's type, so no partial moment state is left
     * behind.
     */
    private void setMomentToNoQualified() {
        for (ImageWithLabel imageWithLabel : imagesWithLabel) {
            imageWithLabel.setMoment(false);
        }
        momentType = 0;
    }


    /**
     * Once cleared, needUpdateEventTime stays false for this instance; the shown code never sets
     * it back to true.
     */
    public void setNoNeedUpdateEventTime() {
        updateEventTime = false;
    }

    public boolean needUpdateEventTime() {
        return updateEventTime;
    }

}
