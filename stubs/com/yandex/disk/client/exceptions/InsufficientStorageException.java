// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class InsufficientStorageException extends ServerWebdavException {
    public InsufficientStorageException() {
    }

    public InsufficientStorageException(String message) {
        super(message);
    }
}
