/*
 * Fixed-message exception that always reports code 1200 with no cause.
 */
package ru.priveza.dao.api.exception;

public class ApiNoConnectionException extends ApiException {
    public ApiNoConnectionException() {
        super(NO_INTERNET_CONNECTION_ERROR_CODE, "No internet connection");
    }
}
