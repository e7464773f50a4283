/*
 * Fixed-message exception for a rejected access token, always carrying code 401.
 */
package ru.priveza.dao.api.exception;

public class ApiAuthException extends ApiException {
    public ApiAuthException() {
        super(UNAUTHORIZED_CODE, "Need valid accessToken parameter");
    }
}
