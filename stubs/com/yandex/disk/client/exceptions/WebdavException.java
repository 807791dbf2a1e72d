// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class WebdavException extends Exception {
    public WebdavException() {
    }

    public WebdavException(String message) {
        super(message);
    }
}
