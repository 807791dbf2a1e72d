// Stand-in for the Dropbox Core API v1 Android SDK (com.dropbox.client2; no registry serves it):
// only the members the transfer manager calls, talking to the local server replacement
// (stubs/localserver/LocalCloudServer, its /dropbox/1/ calls).
package com.dropbox.client2;

public abstract class ProgressListener {

    public abstract void onProgress(long bytes, long total);

    public long progressInterval() {
        return 500;
    }

    /** Reports the progress of one part of a transfer as progress of the whole. */
    public static class Adjusted extends ProgressListener {
        private final ProgressListener mainListener;
        private final long bytesAlready;
        private final long totalBytes;

        public Adjusted(ProgressListener mainListener, long bytesAlready, long totalBytes) {
            this.mainListener = mainListener;
            this.bytesAlready = bytesAlready;
            this.totalBytes = totalBytes;
        }

        @Override
        public void onProgress(long bytes, long total) {
            mainListener.onProgress(bytesAlready + bytes, totalBytes);
        }

        @Override
        public long progressInterval() {
            return mainListener.progressInterval();
        }
    }
}
