// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class IntermediateFolderNotExistException extends WebdavException {
    public IntermediateFolderNotExistException() {
    }

    public IntermediateFolderNotExistException(String message) {
        super(message);
    }
}
