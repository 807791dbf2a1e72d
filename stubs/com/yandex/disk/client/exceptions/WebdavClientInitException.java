// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class WebdavClientInitException extends WebdavException {
    public WebdavClientInitException() {
    }

    public WebdavClientInitException(String message) {
        super(message);
    }
}
