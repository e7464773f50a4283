/*
 * Base class for API calls. Subclasses supply the HTTP method and relative URI. They may override
 * the defaults: no form parameters, and the access token is appended. APIManager reads these
 * values to build the actual HTTP request.
 */
package ru.priveza.api.data;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.api.APIManager;

public abstract class Request {

    public static final String GET    = "GET";
    public static final String POST   = "POST";
    public static final String DELETE = "DELETE";
    
    public static final String URL_ENCODING = "UTF-8";
    
    protected static final Logger logger = LoggerFactory.getLogger(APIManager.LOG_TAG);

    public abstract String getMethod();

    public abstract String getURI();

    /**
     * Only POST requests use these parameters; APIManager sends them as a form body.
     */
    public List<NameValuePair> getParams() {
        return Collections.emptyList();
    }
    
    /**
     * When true, APIManager adds accessToken to the query string.
     */
    public boolean needAccessCode() {
        return true;
    }
    
    /**
     * Encodes query values as UTF-8 URL text, e.g. "a b&c" becomes "a+b%26c"; null becomes an
     * empty string, and if the encoding is unavailable the value is returned unencoded.
     */
    protected static String encode(String s) {
        String result;
        try {
            result = s == null ? "" : URLEncoder.encode(s, URL_ENCODING);
        } catch (UnsupportedEncodingException e) {
            result = s;
        }

        return result;
    }

}
