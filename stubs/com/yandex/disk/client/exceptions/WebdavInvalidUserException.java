// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class WebdavInvalidUserException extends WebdavException {
    public WebdavInvalidUserException() {
    }

    public WebdavInvalidUserException(String message) {
        super(message);
    }
}
