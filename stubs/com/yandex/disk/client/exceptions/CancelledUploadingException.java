// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class CancelledUploadingException extends WebdavException {
    public CancelledUploadingException() {
    }

    public CancelledUploadingException(String message) {
        super(message);
    }
}
