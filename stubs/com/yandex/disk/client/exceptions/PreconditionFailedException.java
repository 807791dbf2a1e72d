// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class PreconditionFailedException extends WebdavException {
    public PreconditionFailedException() {
    }

    public PreconditionFailedException(String message) {
        super(message);
    }
}
