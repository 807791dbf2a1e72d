// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class ServerWebdavException extends WebdavException {
    public ServerWebdavException() {
    }

    public ServerWebdavException(String message) {
        super(message);
    }
}
