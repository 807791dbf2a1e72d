// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class FileTooBigServerException extends ServerWebdavException {
    public FileTooBigServerException() {
    }

    public FileTooBigServerException(String message) {
        super(message);
    }
}
