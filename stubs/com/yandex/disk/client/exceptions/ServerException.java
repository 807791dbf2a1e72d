// Stand-in for the Yandex Disk client library (not served by any registry).
package com.yandex.disk.client.exceptions;

public class ServerException extends ServerWebdavException {
    public ServerException() {
    }

    public ServerException(String message) {
        super(message);
    }
}
