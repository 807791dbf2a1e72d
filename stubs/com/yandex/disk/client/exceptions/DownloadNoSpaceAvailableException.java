// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class DownloadNoSpaceAvailableException extends WebdavException {
    public DownloadNoSpaceAvailableException() {
    }

    public DownloadNoSpaceAvailableException(String message) {
        super(message);
    }
}
