// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class WebdavUserNotInitialized extends WebdavException {
    public WebdavUserNotInitialized() {
    }

    public WebdavUserNotInitialized(String message) {
        super(message);
    }
}
