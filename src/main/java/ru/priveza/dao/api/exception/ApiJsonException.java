/*
 * Raised when a reply is not usable JSON or lacks an expected member; no error code.
 */
package ru.priveza.dao.api.exception;

public class ApiJsonException extends ApiException {
    public ApiJsonException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ApiJsonException(String detailMessage) {
        super(detailMessage);
    }
}
