// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class WebdavSharingForbiddenException extends WebdavException {
    public WebdavSharingForbiddenException() {
    }

    public WebdavSharingForbiddenException(String message) {
        super(message);
    }
}
