// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class UnknownServerWebdavException extends ServerWebdavException {
    public UnknownServerWebdavException() {
    }

    public UnknownServerWebdavException(String message) {
        super(message);
    }
}
