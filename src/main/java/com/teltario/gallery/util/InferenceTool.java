/*
 * Finds MediaStore images with no scene-table rows, runs SceneDetector on each, and bulk-inserts
 * one scene-table row per recognition. getUntrackedImagesFromSceneTable builds the work list and
 * getInferencedImageUsingDetectService fills each image's recognitions. updateSceneTableInfo
 * writes them in batches, and close releases the detector and, if any image was inferred, enqueues
 * a scene-done notice. The static isForegroundInferencing flag is true during
 * foregroundInferencingProcess, and InferenceJob reads it to yield.
 */
package com.teltario.gallery.util;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.util.Log;

import com.teltario.gallery.common.BitmapUtils;
import com.teltario.gallery.common.Utils;
import com.teltario.gallery.data.SceneUtils;
import com.teltario.gallery.provider.MediaStoreHelper;
import com.teltario.gallery.provider.SceneTable;
import com.teltario.gallery.provider.SceneTag;
import com.teltario.photoclusteringservice.PhotoClusteringInternalReceiver;
import com.teltario.scenedetectlib.AISceneDetectInterface.SceneType;
import com.teltario.scenedetectlib.AISceneDetectInterface.recognition.SceneRecognition;
import com.teltario.scenedetectlib.detector.SceneDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class InferenceTool {
    private static String TAG = InferenceTool.class.getSimpleName();
    /**
     * Shared by every instance and thread. It is set only while foregroundInferencingProcess has
     * work, and cleared in its finally block.
     */
    public static AtomicBoolean isForegroundInferencing = new AtomicBoolean(false);
    public static int SCENE_INSERT_BATCH_SIZE = 10;

    private Context mContext = null;
    private SceneDetector detector = null;
    /**
     * Becomes true once any image reaches the detector, and decides whether close sends the
     * scene-done notice.
     */
    private boolean mHasNewPictureInferenced = false;

    private final String[] SCENES_STRICT_CASE = {"SKY", "OCEAN", "SUNSET", "SNOW", "GREEN_LAND", "STAGE", "PLANT"};
    private final String[] SCENES_FILTER_BY_PEOPLE = {"DOG", "CAT", "FLOWER", "FOOD"};

    public InferenceTool(Application context) {
        mContext = context;
        detector = new SceneDetector(context);
    }

    public List<InferenceMockImage> getUntrackedImagesFromSceneTable() {
        List<InferenceMockImage> untrackedImages = new ArrayList<>();

        Cursor mediaCursor = null;
        Cursor sceneCursor = null;

        try {
            // Selects rows with media_type 1. Both cursors sort _id as text with binary collation
            // because CursorJoiner compares keys as strings, e.g. "10" sorts before "9". Numeric
            // order would make the join misclassify rows.
            mediaCursor = mContext.getContentResolver().query(
                    MediaStoreHelper.CONTENT_URI,
                    MediaStoreHelper.PROJECTION,
                    "media_type = 1",
                    null,
                    "cast(_id as text) collate binary asc");
            String[] sceneProjection = new String[]{
                    "Distinct " + MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.ORIENTATION};
            // The GROUP BY in the selection collapses the several rows an image gets, one per
            // recognition, into one row per _id.
            sceneCursor = mContext.getContentResolver().query(
                    SceneTable.CONTENT_URI,
                    sceneProjection,
                    "1 GROUP BY _id",
                    null,
                    "cast(_id as text) collate binary asc");
            String[] sceneQueryMap = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.ORIENTATION};
            if (mediaCursor == null || sceneCursor == null)
                return untrackedImages;
            // All three columns form the join key, so an image whose path or orientation has
            // changed comes back as LEFT and is inferred again.
            CursorJoiner joiner = new CursorJoiner(mediaCursor, sceneQueryMap, sceneCursor, sceneQueryMap);
            for (CursorJoiner.Result joinerResult : joiner) {
                switch (joinerResult) {
                    // LEFT means the image is in MediaStore but has no scene-table row, so it is
                    // queued with its full MediaStore values and _apply set to 0.
                    case LEFT:
                        int id = mediaCursor.getInt(mediaCursor.getColumnIndex(MediaStore.Images.Media._ID));
                        String path = mediaCursor.getString(mediaCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        long dateTaken = mediaCursor.getLong(mediaCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                        ContentValues item = new ContentValues();
                        MediaStoreHelper.cursorValuesToContentValues(mediaCursor, item);
                        item.put("_apply", 0);
                        untrackedImages.add(new InferenceMockImage(id, path, dateTaken, item));
                        break;
                    case BOTH:
                        break;
                    case RIGHT:
                        break;
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } finally {
            Utils.closeSilently(sceneCursor);
            Utils.closeSilently(mediaCursor);
        }
        // Newest photos come first, so they are inferred first.
        sortImageByPhotoTakingTime(untrackedImages);
        return untrackedImages;
    }

    /**
     * Mutates and returns the same object. The recognitions are appended to any recognitions it
     * already holds.
     */
    public InferenceMockImage getInferencedImageUsingDetectService(InferenceMockImage mockImage) {
        List<SceneRecognition> sceneRecognitions = getInferenceResultFromPath(mockImage.path);
        for (SceneRecognition sceneRecognition : sceneRecognitions) {
            mockImage.sceneRecognitions.add(sceneRecognition);
            Log.d(TAG, String.format("Thread id: %d image id: %d inference result: %s",
                    Thread.currentThread().getId(),
                    mockImage.id, sceneRecognition.getName()));
        }
        return mockImage;
    }

    private void sortImageByPhotoTakingTime(List<InferenceMockImage> images) {
        Collections.sort(images, new Comparator<InferenceMockImage>() {
            @Override
            public int compare(InferenceMockImage lhs, InferenceMockImage rhs) {
                // Returns the sign of the difference instead of casting the long difference to
                // int.
                if (rhs.dateTaken - lhs.dateTaken > 0)
                    return 1;
                else if (rhs.dateTaken - lhs.dateTaken < 0)
                    return -1;
                return 0;
            }
        });
    }

    public void updateSceneTableInfo(List<InferenceMockImage> images) {
        List<ContentValues> valuesList = new ArrayList<>();
        for (InferenceMockImage image : images) {
            // An image with no recognitions gets one row with _scene_type -1. This happens only
            // for skipped or undecodable files, because the detector path adds OTHERS when nothing
            // is found.
            if (image.sceneRecognitions.size() == 0) {
                image.map.put("_scene_type", -1);
                valuesList.add(image.map);
            } else {
                // Each recognition becomes its own row copied from the image's values, e.g. two
                // recognitions give two rows sharing the same _id.
                for (SceneRecognition rec : image.sceneRecognitions) {
                    int sceneType = SceneTag.getSceneId(rec.getName());
                    ContentValues values = new ContentValues(image.map);
                    values.put("_scene_type", sceneType);
                    valuesList.add(values);
                }
            }
        }
        // Each call inserts the whole batch in one bulkInsert.
        mContext.getContentResolver().bulkInsert(SceneTable.CONTENT_URI,
                valuesList.toArray(new ContentValues[valuesList.size()]));
    }

    public List<SceneRecognition> getInferenceResultFromPath(String path) {
        List<SceneRecognition> sceneRecognitions = new ArrayList<>();
        // Burst, screenshot and .dng files are never run through the detector.
        if (EPhotoUtils.isBurstPattern(path) ||
                EPhotoUtils.isScreenShotPattern(path) ||
                path.endsWith(".dng"))
            return sceneRecognitions;
        Bitmap originBitmap = BitmapUtils.getBitMapWithScreenSizeFromPath(path);
        if (originBitmap == null) return sceneRecognitions;

        int degree = EPhotoUtils.getOrientationFromFile(path);

        // Rotates by the orientation read from the file so the detector sees the image upright.
        // createBitmap replaces the reference.
        if (degree != 0) {
            Matrix matrix = new Matrix();
            matrix.preRotate(degree);
            originBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);
        }
        sceneRecognitions = detector.recognizeImage(originBitmap);

        // SceneType.OTHERS if no recognition result
        if (sceneRecognitions.size() == 0) {
            sceneRecognitions.add(new SceneRecognition(SceneType.OTHERS, 100.0f));
            mHasNewPictureInferenced = true;
            return sceneRecognitions;
        }


        Log.d(TAG, "getInferenceResultFromPath:" + sceneRecognitions);
        mHasNewPictureInferenced = true;
        return sceneRecognitions;
    }

    public void close() {
        detector.release();
        // The notice is sent only if at least one image reached the detector during this
        // instance's life.
        if(mHasNewPictureInferenced) PhotoClusteringInternalReceiver.enqueueSceneDone(mContext, true);
    }

    /**
     * Used when there was nothing to infer, so no scene-done notice is sent.
     */
    public void closeWithoutBroadcastSceneDone() {
        detector.release();
    }


    public static void foregroundInferencingProcess(Application application, ThreadPool.JobContext jc) {
        InferenceTool inferenceTool = new InferenceTool(application);
        List<InferenceMockImage> untrackedImages = inferenceTool.getUntrackedImagesFromSceneTable();
        // With no work, the flag is never set, so background jobs are not held back.
        if (untrackedImages.size() == 0) {
            Log.d(TAG, "Untracked images count 0, doesn't do anything. foregroundInferencingProcess thread finished.");
            inferenceTool.closeWithoutBroadcastSceneDone();
            return;
        }
        // The finally block below clears the flag and releases the detector even if inference
        // throws.
        isForegroundInferencing.set(true);

        try {
            List<InferenceMockImage> buffer = new ArrayList<>();
            for (InferenceMockImage mockImage : untrackedImages) {
                // Cancellation is checked between images. The images inferred before it are still
                // flushed below.
                if (jc.isCancelled()) {
                    Log.d(TAG, "ForegroundInferencingProcess canceled due to jc canceling.");
                    break;
                }

                inferenceTool.getInferencedImageUsingDetectService(mockImage);
                buffer.add(mockImage);

                if (buffer.size() >= SCENE_INSERT_BATCH_SIZE) {
                    inferenceTool.updateSceneTableInfo(buffer);
                    buffer.clear();
                }
            }
            if (buffer.size() > 0) {
                inferenceTool.updateSceneTableInfo(buffer);
            }
        } finally {
            inferenceTool.close();
            isForegroundInferencing.set(false);
        }

        Log.d(TAG, "ForegroundInferencingProcess done.");
    }

    /**
     * Runs the same inference for one path without writing to the scene table. It returns one
     * SceneType per recognition, or an empty list for skipped or undecodable files.
     */
    public List<SceneUtils.SceneType> getSceneTypeFromPath(String path) {
        List<SceneRecognition> sceneRecognitions = getInferenceResultFromPath(path);
        List<SceneUtils.SceneType> sceneTypeList = new ArrayList<>();

        for(SceneRecognition reg : sceneRecognitions) {
            int cateId = SceneTag.getSceneId(reg.getName());
            SceneUtils.SceneType type= new SceneUtils.SceneType(cateId, 0);
            sceneTypeList.add(type);
            Log.d(TAG, String.format("getSceneTypeFromPath inference result: %s", reg.getName()));
        }
        return sceneTypeList;
    }
}
