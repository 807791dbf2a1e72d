/*
 * Background job that groups camera photos and videos into events stored through
 * PhotoEventContentProvider, scores their photos, picks covers and builds monthly albums. Each job
 * runs onHandleWork, which may first purge moment-type-3 events until that purge has completed
 * once, and then runClustering. runClustering loads the events and joins camera media with the
 * clustered-image table to count matches and collect unclustered images. It then retires empty
 * events, hands the rest to EventClusterer, and saves, scores and re-covers each event in
 * processEvents; monthly albums are built afterwards on demand. The eventsChanged flag is reset
 * per job and set whenever event rows change, and it decides whether an update broadcast goes out
 * at the end. A stop request surfaces as InterruptedException from saveEvent, which ends the event
 * loop.
 */
package com.teltario.photoclusteringservice;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.JobIntentService;


import com.teltario.gallery.util.GalleryUtils;

import com.sensetime.faceapi.model.IFaceFeatureInfo;
import com.teltario.gallery.cluster.ClusterUtils;
import com.teltario.gallery.cluster.FaceSDK;
import com.teltario.gallery.cluster.ImageFeature;
import com.teltario.gallery.cluster.SmartFace;
import com.teltario.gallery.provider.SmartFaceTable;
import com.teltario.photoclusteringservice.scene.ImageWithLabel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * As a JobIntentService, work runs in onHandleWork on a background thread, one queued job at a
 * time; every helper below is reached from that path and shares the eventsChanged flag.
 */
public class ImageClusteringService extends JobIntentService {

    /**
     * Filled once per process by initDeviceInfo and kept in static fields, so later jobs in the
     * same process reuse the first values.
     */
    public static String deviceModel;
    public static String deviceId;

    /**
     * Reset to false at the start of each job; deleteEmptyEvents and saveEvent set it when they
     * change event rows, and runClustering sends the update broadcast only when it is true.
     */
    private boolean eventsChanged = false;

    /**
     * Minimum sum of face cover scores a photo needs in findBestFacePhoto before its mean can
     * compete; it is public and static, so a change applies to every instance in the process.
     */
    public static int faceScoreThreshold = 70;

    /**
     * Detect months that user had taken photos, but the months are not covered by moments yet.
     * @param photoEventList photo events
     * @return the list of months to be filled with moment albums.
     */
    private List<Calendar> findUnsummarizedMonths(List<PhotoEvent> photoEventList) {
        // A month is covered when it is the current month or later in this year, or when any of
        // its events has a non-zero moment type. Covered months are gathered in a full first pass
        // so that the second pass sees them all regardless of event order, and each remaining
        // month is returned once.
        List<Calendar> uncoveredMonthList = new ArrayList<>();
        List<Calendar> coveredMonthList = new ArrayList<>();
        for (PhotoEvent event : photoEventList) {
            Calendar mCalendar = Calendar.getInstance();
            mCalendar.setTimeInMillis(event.getTimestamp());
            // Calendar.MONTH is zero-based, and the rule below compares only within the current
            // year, so a month from an earlier year can be covered only through a non-zero moment
            // type.
            int eventYear = mCalendar.get(Calendar.YEAR);
            int eventMonth = mCalendar.get(Calendar.MONTH);
            // The month of now and the months after count as covered
            if (eventYear == Calendar.getInstance().get(Calendar.YEAR) && eventMonth >= Calendar.getInstance().get(Calendar.MONTH)) {
                Calendar monthData = Calendar.getInstance();
                monthData.setTimeInMillis(event.getTimestamp());
                coveredMonthList.add(monthData);
                continue;
            }

            // Events of moment type 0 never cover a month; any other type does, and its month is
            // added only if no covered entry has the same year and month.
            if(event.getMomentType() != 0){
                boolean isUncoveredMonth = true;
                for(Calendar calendar : coveredMonthList){
                    if(calendar.get(Calendar.YEAR) == eventYear && calendar.get(Calendar.MONTH) == eventMonth)
                        isUncoveredMonth = false;
                }

                if(isUncoveredMonth == true){
                    Calendar monthData = Calendar.getInstance();
                    monthData.setTimeInMillis(event.getTimestamp());
                    coveredMonthList.add(monthData);
                }
            }
        }

        // Example with the current month index 5: if month 2 of this year holds events of types 0
        // and 3 it is covered, while a month holding only type 0 events is returned once, as the
        // Calendar of its first such event in list order.
        for(PhotoEvent event : photoEventList){
            Calendar mCalendar = Calendar.getInstance();
            mCalendar.setTimeInMillis(event.getTimestamp());
            int eventYear = mCalendar.get(Calendar.YEAR);
            int eventMonth = mCalendar.get(Calendar.MONTH);

            boolean shouldAdd = true;
            for(Calendar calendar : coveredMonthList){
                if(calendar.get(Calendar.YEAR) == eventYear && calendar.get(Calendar.MONTH) == eventMonth)
                    shouldAdd = false;
            }

            for(Calendar calendar : uncoveredMonthList){
                if(calendar.get(Calendar.YEAR) == eventYear && calendar.get(Calendar.MONTH) == eventMonth)
                    shouldAdd = false;
            }

            if(shouldAdd){
                Calendar monthData = Calendar.getInstance();
                monthData.setTimeInMillis(event.getTimestamp());
                // The stored Calendar keeps the event's full timestamp rather than the start of
                // the month; createMonthlyAlbums moves it to the month bounds later.
                uncoveredMonthList.add(monthData);
            }
        }

        return uncoveredMonthList;
    }

    /**
     * Returns true until removeRulebaseEvents has stored the "remove-rulebase-event" flag; the
     * default of false makes a fresh install count as pending.
     */
    private boolean isRulebaseRemovalPending() {
        SharedPreferences p = getSharedPreferences("clusteringservice", MODE_PRIVATE);
        return !p.getBoolean("remove-rulebase-event", false);
    }

    /**
     * With nothing unclustered the same list comes back untouched; otherwise the list from
     * EventClusterer replaces it, so callers must use the returned list and not the argument.
     */
    private List<PhotoEvent> clusterPhotos(List<PhotoEvent> existedEvents, List<Image> unclusteredPhotoList) {
        List<PhotoEvent> photoEvents = existedEvents;
        if (unclusteredPhotoList.isEmpty()) {
            Log.d(ImageClusteringService.class.getName(), "No un clustered image");
        } else {
            Log.d(ImageClusteringService.class.getName(), "Start analyze " + unclusteredPhotoList.size() + " photos");
            photoEvents = EventClusterer.cluster(existedEvents, unclusteredPhotoList);

            Log.d(ImageClusteringService.class.getName(), "Now we have " + photoEvents.size() + " clusters");
        }
        return photoEvents;
    }

    /**
     * Links one media image to an event; the row key is the media _id, the same key
     * loadEventPhotos joins on.
     */
    private void insertEventPhoto(Image photo, int eventId) {
        ContentValues cv = new ContentValues();
        cv.put("_id", photo.getImageId());
        cv.put("event_id", eventId);
        getContentResolver().insert(PhotoEventContentProvider.CLUSTERED_IMAGE_URI
                        , cv);
    }

    /**
     * Each value is fetched only while its static field is null, so it is looked up once per
     * process unless the lookup itself returns null.
     */
    private void initDeviceInfo() {
        if (deviceId == null)
            deviceId = DeviceUtils.getDeviceId(getApplicationContext());
        if (deviceModel == null)
            deviceModel = DeviceUtils.getDeviceModel();
    }

    /**
     * Depends on the matched counts that loadEventPhotos has just set; called without that step,
     * the counts would be stale. Events of moment type 2 are kept even when no image matches.
     */
    private void deleteEmptyEvents(List<PhotoEvent> photoEventList) {
        if (photoEventList.isEmpty()) {
            return;
        }
        Iterator iterator = photoEventList.iterator();
        while(iterator.hasNext()){
            PhotoEvent event = (PhotoEvent) iterator.next();

            // The count is persisted for every event in the list, including the ones that are
            // kept.
            event.saveMatchedImageCount(event.getMatchedImageCount());
            if (event.getMatchedImageCount() == 0 && event.getMomentType() != 2) {
                // Deleting an event triggers the update broadcast
                eventsChanged = true;
                // Dropping the event from the list keeps clustering and processEvents away from
                // it, while its row is only marked LEGACY through the update below and is not
                // deleted.
                iterator.remove();
                Log.d(ImageClusteringService.class.getName(), "Delete event " + event.getUri());
                ContentValues cv = new ContentValues();
                cv.put("state", PhotoEvent.EVENT_STATE.LEGACY.ordinal());
                getContentResolver().update(event.getUri(),cv, null, null);
            }
        }
    }

    /**
     * Used when moment scoring is off: the first image becomes the cover, and an event with no
     * images keeps whatever cover it had.
     */
    private void updateCoverFromPhoto(PhotoEvent event) {
        if (event.getImages().size() == 0) {
            return;
        }
        Image cover = event.getImages().get(0);
        Uri coverUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cover.getImageId()));
        event.setCoverImageUriAndGeoLoc(coverUri, String.valueOf(cover.getLatitude()), String.valueOf(cover.getLongitude()));
    }

    /**
     * Type 0 events take their first labelled image as cover; other types ask pickCover, which
     * tries faces and then scores, and fall back to the first photo flagged as a moment.
     */
    private void updateCover(PhotoEvent event) {
        ImageWithLabel cover = null;

        if(event.getMomentType() == 0){
            cover = event.getImagesWithLabel().get(0);
        }else{
            // pickBestImageWithLabel sorts the list it is given here in place, by descending mean
            // score.
            cover = pickCover(event.getImagesWithLabel());
            if (cover == null) {
                // no cover picked, just choose one moment
                for (ImageWithLabel sp : event.getImagesWithLabel()) {
                    if (sp.isMoment()) {
                        cover = sp;
                        break;
                    }
                }
            }
        }
        // The cover is addressed through the images content URI with the image id appended, and
        // the coordinates are stored as strings.
        Uri coverUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cover.getImageId()));
        event.setCoverImageUriAndGeoLoc(coverUri,String.valueOf(cover.getLatitude()), String.valueOf(cover.getLongitude()));
    }

    /**
     * The stop check comes before any write so processEvents can end between events; a clean event
     * writes nothing and leaves eventsChanged as it was.
     */
    private void saveEvent(PhotoEvent event) throws InterruptedException {
        if (isStopped()) {
            throw new InterruptedException();
        }
        if (event.isDirty()) {
            eventsChanged = true;

            Log.d(ImageClusteringService.class.getName(), "Update event: id " + event.getIndex() +
                    ", count " + event.getImageCount());

            ContentValues cv = event.toContentValues();

            // The migration preferences hold the time of the latest weather update, with -1
            // meaning none is waiting.
            SharedPreferences migrationPrefs = getSharedPreferences("migration", MODE_MULTI_PROCESS);
            long lastWeatherUpdateTime = migrationPrefs.getLong("latest_weather_update_time",-1);

            // Weather is attached only to events taken today; queryWeatherJson returns null on a
            // query error and an empty object when no city row exists, and Utils.checkWeather
            // decides whether the reading is usable.
            if(event.isTodayEvent()){
                JSONObject weatherJson = queryWeatherJson(this);

                if(weatherJson != null && Utils.checkWeather(weatherJson)){
                    // With no stored weather yet, the current reading is saved as a one-element
                    // JSON array, but only when weather is enabled.
                    if(event.getInstaWeatherJSON() == null || event.getInstaWeatherJSON().isEmpty()){
                        if(Utils.isWeatherEnabled(this)){
                            JSONArray array = new JSONArray();
                            array.put(weatherJson);
                            cv.put("weather", array.toString());

                            Log.d(ImageClusteringService.class.getName(),"Event " + event.getIndex() + " is taken today, and we need to keep weather data");
                        }
                    }else {
                        //check if there is a new weather update while the event is taken today
                        if (lastWeatherUpdateTime != -1
                            && event.getWeatherTime() > lastWeatherUpdateTime) {
                            // The checkpoint is reset to -1 before appending, and each saveEvent
                            // call rereads it, so only the first of today's events saved after an
                            // update gets the new reading; later events in the run see -1.
                            getSharedPreferences("migration", MODE_MULTI_PROCESS)
                                    .edit().putLong("latest_weather_update_time", -1).apply();

                            JSONArray newArray;
                            String weatherStr = event.getInstaWeatherJSON();
                            // Stored weather may be a JSON array or a single object; an object is
                            // wrapped in a new array, and if neither parses, the history starts
                            // empty and only the new reading is kept.
                            try{
                                JSONArray jsonArray = new JSONArray(weatherStr);
                                newArray = jsonArray;
                            }catch (JSONException e) {
                                e.printStackTrace();

                                newArray = new JSONArray();
                                try{
                                    JSONObject jsonObj = new JSONObject(weatherStr);
                                    newArray.put(jsonObj);
                                }catch (JSONException e2) {
                                    e2.printStackTrace();
                                }
                            }
                            newArray.put(weatherJson);

                            cv.put("weather", newArray.toString());
                        }
                    }
                }else{
                    Log.d(ImageClusteringService.class.getName(), "error weather format");
                }
            }

            // A non-negative index means the row already exists and is updated by _id; otherwise
            // the row is inserted and the new id, read from the last segment of the returned URI,
            // becomes the event's index before the image links below use it.
            if (event.getIndex() >= 0) {//update event
                getContentResolver().update(
                        PhotoEventContentProvider.EVENT_URI,
                        cv,
                        "_id=?",
                        new String[]{String.valueOf(event.getIndex())});
                Log.i(ImageClusteringService.class.getName(), "Event " + event.getIndex()
                        + " updated");
            } else {//insert event
                Uri uri = getContentResolver().insert(PhotoEventContentProvider.EVENT_URI, cv);
                Log.d(ImageClusteringService.class.getName(),"PhotoEvent Uri"+ uri);
                event.setIndex(Integer.valueOf(uri.getLastPathSegment()));
                Log.i(ImageClusteringService.class.getName(), "Event " + event.getIndex()
                        + " inserted");
            }
            //insert image and events reference
            for (Image photo : event.getImages()) {
                insertEventPhoto(photo, event.getIndex());
            }
        }
    }

    /**
     * Runs the whole pass in a fixed order: load events, split off concrete ones, count matches
     * and collect unclustered images, retire empty events, cluster, then save and score. Any
     * exception aborts the remaining steps and is only logged, so no broadcast is sent for that
     * run.
     */
    private void runClustering(boolean isLabelChanged) {
        try {
            List<PhotoEvent> photoEvents = queryAllEvents();
            List<PhotoEvent> monthlyAlbumList = new ArrayList<>();

            Log.d(ImageClusteringService.class.getName(), "We got " + photoEvents.size() + " photo events before analyze");

            // Sorted by PhotoEvent's own ordering before the split, replacing the newest-id-first
            // order from queryEvents.
            Collections.sort(photoEvents);

            // Separate concrete events from the active ones
            Iterator<PhotoEvent> iterator = photoEvents.iterator();
            while(iterator.hasNext()){
                PhotoEvent photo = iterator.next();
                // Only virtual events and events of moment type 2 stay in photoEvents for the
                // steps below; all others move to monthlyAlbumList and take no further part in
                // this pass.
                if(photo.getState() != PhotoEvent.EVENT_STATE.VIRTUAL && photo.getMomentType() != 2){
                    iterator.remove();
                    monthlyAlbumList.add(photo);
                }
            }

            Log.d(ImageClusteringService.class.getName(), "Concrete event count " + monthlyAlbumList.size());
            Log.d(ImageClusteringService.class.getName(), "Active event count " + photoEvents.size());

            // delete existing events without photo, assign photo to event
			List<Image> unclusteredPhotoList = loadEventPhotos(photoEvents);
			deleteEmptyEvents(photoEvents);
			photoEvents = clusterPhotos(photoEvents, unclusteredPhotoList);

            processEvents(photoEvents);

            // Monthly albums are rebuilt from the clustered events when the intent reported
            // changed labels or MomentUtils reports that an update is due.
            if(isLabelChanged || MomentUtils.isMonthlyAlbumUpdateNeeded(getApplicationContext())){
                createMonthlyAlbums(photoEvents);
            }

            if (eventsChanged) {
                // notify listeners that events were updated
                Intent intent = new Intent("com.teltario.sitd.pkg.photoclustering.azs.EVENT_UPDATE");
                sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(ImageClusteringService.class.getName(),
                    "Exception caught duing doiong photo clustering" + e.getMessage());
        }
    }

    /**
     * Writes only the moment type and cover columns, keyed by the event index, so for a new event
     * saveEvent must have inserted the row first; rowCreatedTimestamp is set only when the event
     * reports itself as new.
     */
    private void updateEventRow(PhotoEvent event) {
        ContentValues values = new ContentValues();
        values.put("momentType",event.getMomentType());
        values.put("cover", event.getCoverUri().toString());
        values.put("coverLat", event.getCoverLat());
        values.put("coverLng", event.getCoverLng());
        if (event.isNew()) {
            values.put("rowCreatedTimestamp", System.currentTimeMillis());
        }
        String ids = "_id = " + event.getIndex();
        getContentResolver().update(PhotoEventContentProvider.EVENT_URI,
                values,ids,null);
    }

    // rulebase events needs to be removed
    private void removeRulebaseEvents() {
        // Link rows are deleted event by event before the events themselves, because the type 3
        // event ids can no longer be queried once those rows are gone.
        for (PhotoEvent event : queryEvents(3)) {
            String whereClause = "event_id = " + event.getIndex();
            getContentResolver().delete(PhotoEventContentProvider.CLUSTERED_IMAGE_URI,
                    whereClause, null);
        }

        String whereClause = "momentType = 3";
        getContentResolver().delete(PhotoEventContentProvider.EVENT_URI
                ,whereClause, null);

        // commit writes synchronously, so the flag is stored before clustering starts and
        // isRulebaseRemovalPending returns false on later jobs.
        SharedPreferences p = getSharedPreferences("clusteringservice", MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putBoolean("remove-rulebase-event", true);
        editor.commit();
    }


    /**
     * Insert rows to photo table for photos in a event.
     * @param photos list of photos
     */
    private void insertPhotoRows(List<ImageWithLabel> photos) {
        // Builds one row per photo, in list order, and sends them all in a single bulkInsert call.
        ContentValues[] imageContentValues = new ContentValues[photos.size()];
        for (int i = 0; i < photos.size(); i++) {
            ImageWithLabel s = photos.get(i);
            ContentValues values = new ContentValues();
            values.put("image_id", s.getImageId());
            values.put("is_moment", s.isMoment() ? 1 : 0);
            values.put("create_when", s.getCreateWhen());
            values.put("image_path", s.getImagePath());
            values.put("priority", s.getPriority());
            values.put("mean_score", s.getMeanScore());
            values.put("std_score", s.getStdScore());
            values.put("phash", s.getPHash());
            values.put("remark", s.getRemark());
            imageContentValues[i] = values;
        }
        getContentResolver().bulkInsert(PhotoEventContentProvider.PHOTO_URI
                , imageContentValues);
    }

    /**
     * Create monthly albums (long albums)for photo events
     * @param events photo events
     */
    private void createMonthlyAlbums(List<PhotoEvent> events){
        // Every event is scored and its photo rows stored first, so the photo table holds the rows
        // that queryPhotosInRange reads for each month below.
        if(events.size() == 0)
            return;

        for(PhotoEvent event: events){
            MomentUtils.loadScoredPhotos(getApplicationContext(), event, true);
            if(event.hasPhotosChanged()){
                insertPhotoRows(event.getImagesWithLabel());
            }
        }

        List<Calendar> uncoveredMonthList = findUnsummarizedMonths(events);
        // Sorts months oldest first: a1 earlier than a2 gives a positive difference and so -1,
        // which puts a1 first.
        Collections.sort(uncoveredMonthList, new Comparator<Calendar>() {
            @Override
            public int compare(Calendar a1, Calendar a2) {
                if(((a2.getTimeInMillis()) - (a1.getTimeInMillis())) > 0)
                    return -1;
                else if(((a2.getTimeInMillis()) - (a1.getTimeInMillis())) < 0)
                    return 1;
                return 0;
            }
        });

        for(Calendar month1 : uncoveredMonthList){
            // The date is moved to the start of day 1, then forward one month and back one
            // millisecond to reach the end of the last day. For February 2023 this runs from Feb 1
            // to Mar 1 and back to the end of Feb 28. The
            // Calendar in the list is changed in place.
            month1.set(month1.get(Calendar.YEAR), month1.get(Calendar.MONTH), 1, 0, 0, 0);
            month1.set(Calendar.MILLISECOND, 0);
            long start = month1.getTimeInMillis();
            month1.add(Calendar.MONTH, 1);
            month1.add(Calendar.MILLISECOND, -1);
            long end = month1.getTimeInMillis();
            List<ImageWithLabel> eventList = queryPhotosInRange(start, end);

            // A month needs at least 10 stored photo rows in its range to get an album; the
            // builder may still return null, in which case nothing is saved.
            if(eventList.size() >= 10){
                MonthlyEventBuilder b = new MonthlyEventBuilder(getApplicationContext(), start, end, 30);
                PhotoEvent event1 = b.build();
                if(event1 != null){
                    b.save(event1);
                }
            }
        }

        // The checkpoint records when albums were last built, whether or not any month produced
        // one.
        SharedPreferences p = getSharedPreferences("clusteringservice", MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putLong("monthly-album-checkpoint", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Removes the link row keyed by the media image id; loadEventPhotos calls it for images that
     * no longer exist in the media store.
     */
    private void deleteEventPhoto(int imageId) {
        String whereClause = "_id = " + imageId;
        getContentResolver().delete(PhotoEventContentProvider.CLUSTERED_IMAGE_URI,
                whereClause, null);
    }

    /**
     * Type 3 events with no changes are skipped. With moment scoring on, events under 10 images
     * are only saved and get no scoring or new cover, while larger ones are scored and their photo
     * rows stored. With scoring off, every event that gets this far becomes type 3 and takes its
     * first image as cover.
     */
    private void processEvents(List<PhotoEvent> photoEvents) {

        for (PhotoEvent event : photoEvents) {
            try {
                if (!event.isDirty() && event.getMomentType()  == 3){
                    continue;
                }
                if (GalleryUtils.isMomentScoringEnabled()) {
                    if (event.getImageCount() < 10) {
                        if (event.isDirty()) {
                            saveEvent(event);
                        }
                        continue;
                    } else {
                        MomentUtils.scoreEvent(getApplicationContext(), event);
                        if (event.isDirty() || event.hasPhotosChanged()) {
                            // Photos are ordered newest first by creation time: a1 older than a2
                            // returns 1, placing a1 later, before refreshPhotos and the row
                            // insert.
                            Collections.sort(event.getImagesWithLabel(), new Comparator<ImageWithLabel>() {
                                @Override
                                public int compare(ImageWithLabel a1, ImageWithLabel a2) {
                                    if(a2.getCreateWhen() - a1.getCreateWhen() > 0)
                                        return 1;
                                    else if(a2.getCreateWhen() - a1.getCreateWhen() < 0)
                                        return -1;
                                    return 0;
                                }
                            });
                            event.refreshPhotos();
                            insertPhotoRows(event.getImagesWithLabel());
                        }
                    }
                } else {
                    event.setMomentType(3);
                    updateCoverFromPhoto(event);
                }
                // Saving comes before updateEventRow so that a new event has its index when the
                // row update uses it.
                if (event.isDirty()) {
                    saveEvent(event);
                }
                if (event.hasPhotosChanged()) {
                    updateCover(event);
                    updateEventRow(event);
                }
            } catch (InterruptedException ex) {
                break;
            }
        }
    }

    /**
     * Picks the moment photo whose faces have the highest mean cover score, using stored face rows
     * where they exist and extracting and storing new ones otherwise; returns null when the SDK
     * cannot start or no photo qualifies.
     */
    private ImageWithLabel findBestFacePhoto(List<ImageWithLabel> scoredPhotos) {
        FaceSDK engine = createFaceSDK();

        if (engine == null) return null;

        Map<Integer, List<SmartFace>> faceFeatureMap
            = queryFaceFeatures(scoredPhotos);

        int best = 0;
        ImageWithLabel bestPhoto = null;
        for (ImageWithLabel scoredPhoto : scoredPhotos) {
            if (!scoredPhoto.isMoment()) continue;
            int sumScore = 0;
            int faceCount = 0;

            // A missing map entry means no face row of any kind, not even a faceless record,
            // exists for this image yet.
            if(faceFeatureMap.get(scoredPhoto.getImageId()) == null){
                // extract face features when none are stored for this image
                try {
                    List<IFaceFeatureInfo> faceFeatureInfos = ClusterUtils.getFaceFeature(
                                    getApplicationContext(),
                                    engine,
                                    scoredPhoto.getImageId(),
                                    scoredPhoto.getImagePath(),
                                    scoredPhoto.getTitle(),
                                    scoredPhoto.getCreateWhen());

                    // A record with no faces is saved so that later runs find an entry for this
                    // image. The stored-feature branch then skips it by its emotion type 0 (faceless), so
                    // no extraction runs again.
                    if (faceFeatureInfos == null || faceFeatureInfos.size() == 0) {
                        ImageFeature virtualFaceFeature =
                                new ImageFeature(scoredPhoto.getImageId(), scoredPhoto.getImagePath(),
                                        scoredPhoto.getTitle(), scoredPhoto.getCreateWhen());
                        ClusterUtils.storeExtractedFeature(getApplicationContext(), virtualFaceFeature);// store a record without faces for this image
                        continue;
                    }
                    // store each detected face and sum up the scores
                    for (IFaceFeatureInfo faceFeatureInfo : faceFeatureInfos) {
                        ClusterUtils.storeExtractedFeature(getApplicationContext(), (ImageFeature)faceFeatureInfo);
                        // Scores of newly extracted faces come from getCover, while stored faces
                        // use getCoverScore in the other branch.
                        sumScore += ((ImageFeature)faceFeatureInfo).getCover();
                        faceCount++;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }else{
                // Only the first stored face is checked; emotion type 0 marks the faceless record
                // saved above.
                if (faceFeatureMap.get(scoredPhoto.getImageId()).get(0).getEmotionType() == 0){
                    continue;
                } else {
                    for (SmartFace ff: faceFeatureMap.get(scoredPhoto.getImageId())) {
                        sumScore += ff.getCoverScore();
                        faceCount++;
                    }
                }
            }

            // faceCount is at least 1 here because both paths skip images without faces, and the
            // division is integer: faces scoring 40 and 50 give sum 90, which passes the threshold
            // of 70, and mean 45, while a single face of 65 is skipped because its sum is below
            // 70.
            int meanScore = sumScore / faceCount;
            if (sumScore < faceScoreThreshold) {
                continue;
            }
            // The comparison is strictly greater, so ties keep the earlier photo, and a mean of 0
            // never wins because best starts at 0.
            if (meanScore > best) {
                best = meanScore;
                bestPhoto = scoredPhoto;
            }
        }
        // The engine is released once, after the loop.
        engine.release();
        return bestPhoto;
    }

    /**
     * Scores the photos, sorts the given list in place by descending mean score, and returns the
     * top photo, or null for an empty list.
     */
    private ImageWithLabel pickBestImageWithLabel(List<ImageWithLabel> list) {
        MomentUtils.scorePhotos(getApplicationContext(), list, true);
        Collections.sort(list, new Comparator<ImageWithLabel>() {
            @Override
            public int compare(ImageWithLabel v1, ImageWithLabel v2) {
                if(v1.getMeanScore() - v2.getMeanScore() > 0)
                    return -1;
                else if(v1.getMeanScore() - v2.getMeanScore() < 0)
                    return 1;
                return 0;
            }

        });

        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Faces take priority; the score ranking is the fallback when no face photo qualifies or the
     * SDK is unavailable.
     */
    private ImageWithLabel pickCover(List<ImageWithLabel> scoredPhotos) {
        ImageWithLabel scoredPhoto = findBestFacePhoto(scoredPhotos);
        if (scoredPhoto == null) {
            scoredPhoto = pickBestImageWithLabel(scoredPhotos);
        }
        return scoredPhoto;
    }

    /**
     * Returns null when the license check fails, without initialising the SDK; the caller must
     * release a returned engine.
     */
    private FaceSDK createFaceSDK() {
        //获取人脸检测引擎
        FaceSDK engine = new FaceSDK();
        Log.d("ImageClusteringService", "init FaceSDK license");
        if (!engine.initLicense(this)) {
            Log.e("ImageClusteringService", "License expired or load model fail!");
            return null;
        }

        Log.d("ImageClusteringService", "init FaceSDK");
        engine.initFaceSDK(this);
        Log.d("ImageClusteringService", "SDK initialization finished");
        return engine;
    }

    /**
     * Fetches the stored face rows for all given images in one query and groups them by image id;
     * rows SmartFace cannot read are skipped, and a null cursor gives an empty map.
     */
    private Map<Integer, List<SmartFace>> queryFaceFeatures(List<ImageWithLabel> scoredPhotos){
        Map<Integer, List<SmartFace>> faceFeatureMap = new HashMap<>();

        // Ids are comma-joined for the IN list, so images 5, 9 and 12 become "5,9,12".
        StringBuilder ids = new StringBuilder();
        boolean isFirst = true;
        for (Image photo : scoredPhotos) {
            if (isFirst) {
                isFirst = false;
            } else {
                ids.append(",");
            }
            ids.append(photo.getImageId());
        }

        String selection = "image_id in (" + ids.toString() + ")";

        Cursor c = getContentResolver().query(
                SmartFaceTable.CONTENT_URI_QUERY_WITH_FEATURE, SmartFaceTable.FACE_WITH_FEATURE_PROJECTION,
                selection,
                null,null);

        if(c == null){
            return faceFeatureMap;
        }

        try{
            while(c.moveToNext()){
                SmartFace f = SmartFace.getFaceInfoFromCursor(c);
                if(f == null)
                    continue;

                // Each image's list is created on first sight and reused, so all faces of one
                // image are gathered in cursor order.
                List<SmartFace> imageFaceFeatureList = faceFeatureMap.get(f.getImageId());
                if(imageFaceFeatureList == null){
                    imageFaceFeatureList = new ArrayList<SmartFace>();
                }

                imageFaceFeatureList.add(f);
                faceFeatureMap.put(f.getImageId(), imageFaceFeatureList);
            }
        }finally {
            Utils.closeSilently(c);
        }
        return faceFeatureMap;
    }

    private List<ImageWithLabel> queryPhotosInRange(long start, long end){
        // BETWEEN includes both ends. Only the image id and moment flag come from the row, and the
        // other ImageWithLabel fields are placeholders.
        String selection = "create_when BETWEEN " + start + " AND " + end;

        // A null cursor gives an empty list, and a read error returns the rows read up to that
        // point.
        Cursor c = getContentResolver().query(PhotoEventContentProvider.PHOTO_URI,
                null, selection,null,"cast(image_id as text) collate binary asc");
        List<ImageWithLabel> event = new ArrayList<ImageWithLabel>();
        try{
            while(c != null && c.moveToNext()){
                boolean isMoment = c.getInt(c.getColumnIndex("is_moment")) == 1;
                int imageId = c.getInt(c.getColumnIndex("image_id"));

                ImageWithLabel sp = new ImageWithLabel(imageId, 0L, "", "", 0.0, 0.0);
                sp.setMoment(isMoment);
                event.add(sp);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            Utils.closeSilently(c);
        }
        return event;
    }


    /**
     * Builds one weather reading from the provider's city row with currentLocation = 0; it returns
     * null on any query or parse error and an empty object when no such row exists.
     */
    private JSONObject queryWeatherJson(Context context) {
        Uri CITY_URI = Uri.parse("content://com.teltario.weathertime.provider/cityweather");
        JSONObject weatherJson = new JSONObject();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(CITY_URI, null, "currentLocation = 0", null, null);
            if(cursor != null && cursor.moveToNext()) {
                Cursor widgetCursor = null;
                // The temperature unit comes from a second provider; a failure there is only
                // logged, and the reading goes on without tempunits.
                try{
                    widgetCursor = context.getContentResolver().query(Uri.parse("content://com.teltario.weathertime.provider/widgetcity"), null, null, null, null);
                    if (widgetCursor != null && widgetCursor.moveToNext()) {
                        weatherJson.put("tempunits", widgetCursor.getString(widgetCursor.getColumnIndex("tempunits")));
                    }
                }catch (Exception e) {
                    Log.e(ImageClusteringService.class.getName(), "Error when query widget city provider.");
                } finally {
                    Utils.closeSilently(widgetCursor);
                }
                weatherJson.put("cityname", cursor.getString(cursor.getColumnIndex("cityname")));
                weatherJson.put("weathericon", cursor.getInt(cursor.getColumnIndex("weathericon")));
                // Float readings are rounded to whole numbers with Math.round, so 21.5 becomes 22.
                weatherJson.put("temperature", Math.round(cursor.getFloat(cursor.getColumnIndex("temperature"))));
                weatherJson.put("weathertext", cursor.getString(cursor.getColumnIndex("weathertext")));
                weatherJson.put("adminArea", cursor.getString(cursor.getColumnIndex("adminArea")));
                weatherJson.put("country", cursor.getString(cursor.getColumnIndex("country")));
                weatherJson.put("realfeel",  Math.round(cursor.getFloat(cursor.getColumnIndex("realfeel"))));
                weatherJson.put("humidity", cursor.getString(cursor.getColumnIndex("humidity")));
                weatherJson.put("windspeed", cursor.getString(cursor.getColumnIndex("windspeed")));
                weatherJson.put("winddirection", cursor.getString(cursor.getColumnIndex("winddirection")));
                weatherJson.put("speedunits", cursor.getString(cursor.getColumnIndex("speedunits")));
                // Columns carrying the suffix 0 are stored under keys without it.
                weatherJson.put("sunrise", cursor.getString(cursor.getColumnIndex("sunrise0")));
                weatherJson.put("sunset", cursor.getString(cursor.getColumnIndex("sunset0")));

                weatherJson.put("hightemp_day", Math.round(cursor.getFloat(cursor.getColumnIndex("hightemp_day0"))));
                weatherJson.put("lowtemp_day", Math.round(cursor.getFloat(cursor.getColumnIndex("lowtemp_day0"))));
                weatherJson.put("hightemp_night", Math.round(cursor.getFloat(cursor.getColumnIndex("hightemp_night0"))));
                weatherJson.put("lowtemp_night", Math.round(cursor.getFloat(cursor.getColumnIndex("lowtemp_night0"))));

                weatherJson.put("feel_hightemp", Math.round(cursor.getFloat(cursor.getColumnIndex("feel_hightemp0"))));
                weatherJson.put("feel_lowtemp", Math.round(cursor.getFloat(cursor.getColumnIndex("feel_lowtemp0"))));

                weatherJson.put("lastupdate_long", cursor.getLong(cursor.getColumnIndex("lastupdate_long")));
            }
        } catch (Exception e) {
            Log.e(ImageClusteringService.class.getName(), "Error when query city weather provider and parse info.");
            return null;
        } finally {
            Utils.closeSilently(cursor);
        }
        return weatherJson;
    }


    private List<PhotoEvent> queryAllEvents(){
        return queryEvents(-1);
    }

    /**
     * Only the value 3 filters by moment type; -1 and every other value return all events, newest
     * _id first.
     */
    private List<PhotoEvent> queryEvents(int momentType) {
        String whereClause = null;
        if(momentType == 3)
            whereClause = "momentType = 3";
        List<PhotoEvent> photoEvents = new ArrayList<PhotoEvent>();
        Cursor cursor = getContentResolver().query(PhotoEventContentProvider.EVENT_QUERY_URI, null,
                whereClause, null, "_id DESC");

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    photoEvents.add(PhotoEvent.fromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return photoEvents;
    }

    /**
     * Join the images of the two media buckets with the clustered image table
     * by id. A joined image is counted for its event, and the first one found
     * for an event gives the event its cover. Images without an event are
     * returned as unclustered, and rows of images that no longer exist are
     * deleted.
     *
     * @param photoEvents all photo events
     * @return a list of unclustered photos
     */
    private List<Image> loadEventPhotos(List<PhotoEvent> photoEvents) {
        // Every event's matched count is reset to 0 first, so after the join the counts reflect
        // only images that exist now.
        List<Image> unclustered = new ArrayList<Image>();

        SparseArray<PhotoEvent> eventMap = new SparseArray<PhotoEvent>();

        final int[] eventIds = new int[photoEvents.size()];
        int i = 0;

        for (PhotoEvent event: photoEvents) {
            event.setMatchedImageCount(0);
            eventIds[i++] = event.getIndex();
            eventMap.put(event.getIndex(), event);
        }

        // Selects images and videos in the internal and SD card camera buckets, whose ids are
        // passed as the two selection arguments.
        String whereClause = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = "
                +MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                + " OR "
                +MediaStore.Files.FileColumns.MEDIA_TYPE+" = "
                +MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                + ")"
                + " AND "
                + MediaStore.Files.FileColumns.BUCKET_ID
                +" IN (" + "?" + "," + "?" +")";

        List<String> selectionArgsList = new ArrayList<String> ();
        selectionArgsList.add(String.valueOf(PathUtils.getInternalCameraBucketId()));
        selectionArgsList.add(String.valueOf(PathUtils.getSdCameraBucketId(this)));

        // CursorJoiner compares keys as strings and needs both cursors sorted ascending the same
        // way, so both queries sort ids cast to text with binary collation; numeric order 9, 10
        // would be out of order as strings, where "10" sorts before "9".
        String order = "cast(_id as text) collate binary asc";

        Cursor imageCur = getContentResolver().query(MediaStore.Files.getContentUri("external"),
                Image.IMAGE_DATA_PROJECTION, whereClause,
                selectionArgsList.toArray(new String[selectionArgsList.size()]),
                order);

        Cursor clusterImageCursor = getContentResolver().query(PhotoEventContentProvider.CLUSTERED_IMAGE_URI,
                null, null, null, "cast(_id as text) collate binary asc");


        // An early return leaves every matched count at 0 and the unclustered list empty.
        if (imageCur == null || clusterImageCursor == null) {
            Log.e(ImageClusteringService.class.getName(), "imageCur or clusterImageCursor is null");
            return unclustered;
        }
        try {
            CursorJoiner joiner = new CursorJoiner(imageCur,
                    new String[]{MediaStore.MediaColumns._ID},
                    clusterImageCursor,
                    new String[]{"_id"});

            for (CursorJoiner.Result result : joiner) {
                switch (result) {
                    case BOTH:
                        int evntId = clusterImageCursor.getInt(clusterImageCursor
                                .getColumnIndex("event_id"));

                        // A link to an event outside the active list is ignored, so that image is
                        // neither counted nor returned as unclustered.
                        PhotoEvent matchEvent = eventMap.get(evntId);
                        if (matchEvent == null) {
                            break;
                        }
                        // Only the first matched image in join order sets the cover; its
                        // coordinates come from EXIF and stay the string "null" when absent or
                        // unreadable.
                        if (matchEvent.getMatchedImageCount() == 0) {
                            Uri coverUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageCur
                                    .getInt(imageCur.getColumnIndex(MediaStore.Files.FileColumns._ID))));

                            String imagePath = imageCur.getString(imageCur
                                    .getColumnIndex(MediaStore.Files.FileColumns.DATA));
                            String lat = "null", lng = "null";

                            try {
                                ExifInterface e = new ExifInterface(imagePath);
                                float[] latlng = new float[2];
                                if (e.getLatLong(latlng)) {
                                    lat = String.valueOf(latlng[0]);
                                    lng = String.valueOf(latlng[1]);
                                }
                            } catch(FileNotFoundException ex) {
                                Log.w("ImageClusteringService", "Could not find file to read exif: " + imagePath);
                            } catch(IOException ex) {
                                Log.w("ImageClusteringService", "Could not read exif from file: " + imagePath);
                            } catch(Exception ex){
                                ex.printStackTrace();
                            }
                            matchEvent.setCoverImageUriAndGeoLoc(coverUri, lat, lng);
                        }
                        matchEvent.setMatchedImageCount(matchEvent.getMatchedImageCount()+1);
                        break;
                    case LEFT:
                        // A media image with no link row is unclustered; Image.fromCursor may
                        // return null, and those rows are dropped.
                        Image image = Image.fromCursor(this, imageCur);
                        if(image != null) {
                            unclustered.add(image);
                        }
                        continue;
                    case RIGHT:
                        // A link row whose media image is gone is deleted immediately.
                        int imageId = clusterImageCursor.getInt(
                                clusterImageCursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                        deleteEventPhoto(imageId);
                }
            }
        } catch(IllegalStateException ex) {
            ex.printStackTrace();
        } finally {
            Utils.closeSilently(imageCur);
            Utils.closeSilently(clusterImageCursor);
        }

        return unclustered;
    }

    /**
     * Handles each queued job and ignores a null intent; the "label-changed" extra forces the
     * monthly albums to be rebuilt.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        if (null == intent) return;

        boolean isLabelChanged = intent.getBooleanExtra("label-changed", false);

        Log.d("ImageClusteringService","onHandleWork action=" + intent.getAction() + ", isLabelChanged=" + isLabelChanged);

        initDeviceInfo();

        eventsChanged = false;
        // With this set, a stop request interrupts the work, and saveEvent also polls isStopped to
        // end the event loop.
        setInterruptIfStopped(true); // interrupt the work when the job is stopped

        // The purge of type 3 events runs only when moment scoring is on, and only until its flag
        // is stored.
        if (GalleryUtils.isMomentScoringEnabled() && isRulebaseRemovalPending()) {
            removeRulebaseEvents();
        }

        runClustering(isLabelChanged);
    }

}
