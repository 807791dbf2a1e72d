// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class FilesLimitExceededServerException extends ServerWebdavException {
    public FilesLimitExceededServerException() {
    }

    public FilesLimitExceededServerException(String message) {
        super(message);
    }
}
