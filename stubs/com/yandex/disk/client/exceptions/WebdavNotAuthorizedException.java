// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class WebdavNotAuthorizedException extends WebdavException {
    public WebdavNotAuthorizedException() {
    }

    public WebdavNotAuthorizedException(String message) {
        super(message);
    }
}
