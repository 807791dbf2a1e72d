// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class CancelledPropfindException extends WebdavException {
    public CancelledPropfindException() {
    }

    public CancelledPropfindException(String message) {
        super(message);
    }
}
