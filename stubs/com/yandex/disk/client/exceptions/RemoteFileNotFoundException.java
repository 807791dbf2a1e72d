// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class RemoteFileNotFoundException extends WebdavFileNotFoundException {
    public RemoteFileNotFoundException() {
    }

    public RemoteFileNotFoundException(String message) {
        super(message);
    }
}
