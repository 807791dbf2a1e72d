// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class WebdavIOException extends WebdavException {
    public WebdavIOException() {
    }

    public WebdavIOException(String message) {
        super(message);
    }
}
