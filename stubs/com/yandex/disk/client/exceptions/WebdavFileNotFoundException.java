// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class WebdavFileNotFoundException extends WebdavException {
    public WebdavFileNotFoundException() {
    }

    public WebdavFileNotFoundException(String message) {
        super(message);
    }
}
