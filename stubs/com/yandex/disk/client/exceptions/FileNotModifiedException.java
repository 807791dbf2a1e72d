// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class FileNotModifiedException extends WebdavException {
    public FileNotModifiedException() {
    }

    public FileNotModifiedException(String message) {
        super(message);
    }
}
