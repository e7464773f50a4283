/*
 * Transport failure, such as a lost connection or an interrupted read; no error code is set, so
 * getErrorCode() returns 0.
 */
package ru.priveza.dao.api.exception;

public class ApiIOException extends ApiException {
    public ApiIOException(String detailMessage) {
        super(detailMessage);
    }

    public ApiIOException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
