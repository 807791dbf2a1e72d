// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class WebdavForbiddenException extends WebdavException {
    public WebdavForbiddenException() {
    }

    public WebdavForbiddenException(String message) {
        super(message);
    }
}
