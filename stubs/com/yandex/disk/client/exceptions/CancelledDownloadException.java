// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class CancelledDownloadException extends WebdavException {
    public CancelledDownloadException() {
    }

    public CancelledDownloadException(String message) {
        super(message);
    }
}
