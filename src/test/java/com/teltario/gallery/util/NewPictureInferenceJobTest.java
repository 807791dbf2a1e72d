/*
 * Checks that starting the test application leaves a pending JobScheduler job with id 108. Its
 * service must be NewPictureInferenceJob and its first trigger URI the external images table, so
 * new pictures wake the job.
 */
package com.teltario.gallery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.provider.MediaStore;

import com.teltario.host.ProgramTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The gallery's start schedules the new-picture inference, triggered by new images. */
@RunWith(ProgramTestRunner.class)
public class NewPictureInferenceJobTest {

    @Test
    public void galleryStartWatchesForNewPictures() {
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication()
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The test schedules nothing itself: the job must already be pending from the
        // application's start, found by its id.
        JobInfo job = scheduler.getPendingJob(108);
        assertNotNull(job);
        assertEquals(NewPictureInferenceJob.class.getName(), job.getService().getClassName());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, job.getTriggerContentUris()[0].getUri());
    }
}
