// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class RangeNotSatisfiableException extends WebdavException {
    public RangeNotSatisfiableException() {
    }

    public RangeNotSatisfiableException(String message) {
        super(message);
    }
}
