// Stand-in for the Yandex Disk client library (not served by any registry): progress and cancel of a transfer.
package com.yandex.disk.client;

public interface ProgressListener {
    void updateProgress(long loaded, long total);

    boolean hasCancelled();
}
