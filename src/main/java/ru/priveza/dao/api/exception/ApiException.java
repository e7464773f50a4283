/*
 * Base checked exception for every server API failure, optionally carrying a numeric error code
 * beside its message. The constants name codes compared against the server's "error.code" value
 * and against codes set by subclasses.
 */
package ru.priveza.dao.api.exception;

public class ApiException extends Exception {

    public static final int AUTH_CODE_ALREADY_SENT_ERROR_CODE = 1701;
    public static final int AUTH_CODE_EXPIRED_ERROR_CODE = 1702;
    public static final int CANNOT_DELETE_LAST_OBJECT_ERROR_CODE = 1405;
    public static final int OBJECT_NOT_FOUND_ERROR_CODE = 1404;
    public static final int NO_INTERNET_CONNECTION_ERROR_CODE = 1200;
    public static final int INVALID_API_KEY = 10;
    public static final int OBJECT_NOT_FOUND = 12;
    public static final int DEMO_ACCESS = 15;
    public static final int LIMITED = 16;
    public static final int INVALID_PARAM_CODE = 400;
    public static final int UNAUTHORIZED_CODE = 401;
    public static final int FORBIDDEN_CODE = 403;
    public static final int NOT_FOUND_API_CODE = 404;
    public static final int METHOD_NOT_ALLOWED_CODE = 405;
    public static final int INTERNAL_ERROR_CODE = 500;

    /**
     * Only the (code, message) constructor sets this field, so an exception built with any other
     * constructor reports 0.
     */
    private int errorCode;

    public ApiException()
    {
    }

    public ApiException(String detailMessage)
    {
        super(detailMessage);
    }

    /**
     * The one constructor that records a code; subclasses with a fixed code pass it through here.
     */
    public ApiException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public ApiException(String detailMessage, Throwable throwable)
    {
        super(detailMessage, throwable);
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public ApiException(Throwable throwable)
    {
        super(throwable);
    }
}
