/*
 * Server reply with error code 400; keeps the server's message text.
 */
package ru.priveza.dao.api.exception;

public class ApiInvalidParamException extends ApiException {
    public ApiInvalidParamException(String detailMessage) {
        super(INVALID_PARAM_CODE, detailMessage);
    }
}
