// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class DuplicateFolderException extends WebdavException {
    public DuplicateFolderException() {
    }

    public DuplicateFolderException(String message) {
        super(message);
    }
}
