/*
 * Base class for parsed API responses. It carries the error code and message found in a JSON
 * "error" object. Subclasses call internalParse to pick up any error block and use parseDate for
 * ISO date fields. Callers check isError before reading the payload.
 */
package ru.priveza.api.data;

import ru.priveza.utils.CalendarUtil;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.api.APIException;
import ru.priveza.api.APIManager;

public abstract class Response {

    protected static final Logger logger = LoggerFactory.getLogger(APIManager.LOG_TAG);
    
    /**
     * -1 means no error block was parsed.
     */
    protected int errorCode = -1;
    protected String errorMessage = null;
    
    protected static Date parseDate(JSONObject json, String key) throws APIException,
                                                                              JSONException {
        Date result = null;

        // A missing key yields null rather than an exception, so optional date fields need no
        // checks of their own.
        if (json.has(key)) {
            String s = null;
            try {
                s = json.getString(key);
                result = CalendarUtil.parseFromISO(s);
            } catch (ParseException e) {
                // Wraps a malformed date with the offending string, so the caller sees an
                // APIException rather than a ParseException.
                throw new APIException("Error parsing date from JSON: " + s, e);
            }
        }

        return result;
    }

    public int getErrorCode() {
        return errorCode;
    }
    
    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorInfo() {
        // For example "Not found (code:404)"; with no error parsed it reads "null (code:-1)".
        return getErrorMessage()+" (code:"+getErrorCode()+")";
    }

    public boolean isError() {
        // Only positive codes count as errors, so both the default -1 and a server code of 0 mean
        // success.
        return errorCode > 0;
    }

    protected void internalParse(JSONObject json) throws APIException {
        try {
            // An "error" object must contain both an int "code" and a string "message"; if either
            // is missing or mistyped, the JSONException is rethrown as APIException.
            if (json.has("error")) {
                JSONObject error = json.getJSONObject("error");
                errorCode = error.getInt("code");
                errorMessage = error.getString("message");

                logger.warn("Response error: code="+errorCode+" message="+errorMessage);
            }
        } catch (JSONException e) {
            logger.error("Error extracting Response from JSON: " + json, e);
            throw new APIException("Error extracting Response from JSON", e);
        }
    }

    public abstract boolean isEmpty();
    
}
