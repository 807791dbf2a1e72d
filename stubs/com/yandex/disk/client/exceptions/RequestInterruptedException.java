// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class RequestInterruptedException extends WebdavException {
    public RequestInterruptedException() {
    }

    public RequestInterruptedException(String message) {
        super(message);
    }
}
