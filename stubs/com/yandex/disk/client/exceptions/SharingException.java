// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class SharingException extends WebdavException {
    public SharingException() {
    }

    public SharingException(String message) {
        super(message);
    }
}
