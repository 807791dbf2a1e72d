// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class ServiceUnavailableWebdavException extends ServerWebdavException {
    public ServiceUnavailableWebdavException() {
    }

    public ServiceUnavailableWebdavException(String message) {
        super(message);
    }
}
