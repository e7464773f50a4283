/*
 * Shared HTTP layer for the API: it turns a relative path, a method and a name-value map into a
 * request, sends it, and returns the reply as a JSONObject or throws a typed ApiException. The
 * path runs get/post/delete, then sendRequest, which builds the request with createHttpUriRequest,
 * executes it, checks the status, parses the JSON, and maps a server "error" object onto an
 * exception. init must be called first, because it sets the context, the user agent and the client
 * used by every request. The client is a static field shared by all instances, and each init
 * replaces it.
 */
package ru.priveza.dao.api.impl;

import android.content.Context;
import android.os.Build;

import ru.priveza.utils.Utils;
import ru.priveza.utils.AndroidUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.dao.Settings;
import ru.priveza.dao.api.exception.ApiAuthException;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.dao.api.exception.ApiIOException;
import ru.priveza.dao.api.exception.ApiInvalidParamException;
import ru.priveza.dao.api.exception.ApiJsonException;

public abstract class ApiSupport {

    private static final Logger logger = LoggerFactory.getLogger("GS.ApiSupport");

    /**
     * Read once, when the class loads, from the "priveza.api.url" system property, with a built-in
     * default; every path is appended to it.
     */
    public static final String API_BASE_URL = System.getProperty("priveza.api.url", "http://service.example/api/v1/");

    /**
     * Kept as the application context; createHttpUriRequest reads it to look up the device UID.
     */
    Context context;
    String userAgent;

    public void init(Context context) {
        // The application context is used everywhere here, so no shorter-lived context is held by
        // the shared client.
        this.context = context.getApplicationContext();
        httpClient = createHttpClient(context.getApplicationContext());
        this.userAgent = createUserAgent(context.getApplicationContext());
    }

    /**
     * Gives, for example with version code 42, "PriveZa v.42 (<model>, Android <release>,
     * <locale>)". It is sent as the User-Agent header on every request.
     */
    public String createUserAgent(Context context) {
        StringBuilder result = new StringBuilder("");
        String appName = "PriveZa";
        int appVersion = AndroidUtils.getAppVersionCode(context);
        result.append(appName).append(" v.").append(appVersion);
        result.append(" (").append(Build.MODEL).append(", Android ").append(Build.VERSION.RELEASE).append(", ").append(Locale.getDefault().toString()).append(")");
        return result.toString();
    }

    public JSONObject get(String uri, Map<String, String> params) throws ApiException {
        return sendRequest(uri, Method.GET, params);
    }

    public JSONObject get(String uri) throws ApiException {
        return sendRequest(uri, Method.GET, null);
    }

    public JSONObject post(String uri, Map<String, String> params) throws ApiException {
        return sendRequest(uri, Method.POST, params);
    }

    public JSONObject post(String uri) throws ApiException {
        return sendRequest(uri, Method.POST, null);
    }

    public JSONObject delete(String uri, Map<String, String> params) throws ApiException {
        return sendRequest(uri, Method.DELETE, params);
    }

    /**
     * Decides where parameters go: into the query string for GET and DELETE, into a form body for
     * POST.
     */
    public static enum Method {
        GET, POST, DELETE
    }

    /**
     * A reply counts as a success only when all four checks pass: no I/O error, status 200, a JSON
     * object body, and no "error" member.
     */
    private JSONObject sendRequest(String uri, Method method, Map<String, String> params) throws ApiException {
        HttpUriRequest uriRequest = createHttpUriRequest(uri, method, params);
        String content;

        try {
            long startTime = System.currentTimeMillis();
            HttpResponse response = httpClient.execute(uriRequest);
            content = Utils.readInputStream(response.getEntity().getContent());
            // The logged preview is cut to 50 characters, with line breaks and the indent after
            // them removed.
            logger.debug("response in " + (System.currentTimeMillis() - startTime) + "ms, content: '" + (content != null && content.length() > 50 ? content.substring(0, 50).replaceAll("\n\\s*", "") + "..." : content.replaceAll("\n\\s*", "")) + "'");
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 is rejected before the body is parsed, even when the body
            // holds a JSON error object.
            if (statusCode != 200) {
                logger.error("Wrong http status code: " + statusCode);
                throw new ApiJsonException("Wrong response status code: " + statusCode + ", url=" + uri);
            }
        } catch (InterruptedIOException e) {
            logger.debug("Loading interrupted");
            throw new ApiIOException("Loading interrupted " + uri);
        } catch (IOException e) {
            logger.debug("No Connection. Error request " + uri);
            throw new ApiIOException("No Connection. Error request " + uri, e);
        }
        JSONObject json = null;
        try {
            json = new JSONObject(content);
        } catch (JSONException e) {
            logger.error("Error parsing JSON: " + content, e);
            throw new ApiJsonException("Error parsing JSON: " + content, e);
        }
        try {
            // Example: {"error":{"code":1404,"message":"..."}} throws an ApiException whose
            // getErrorCode() is 1404. Code 401 and code 400 are mapped to their own subclasses.
            if (json.has("error")) {
                JSONObject errorObject = json.getJSONObject("error");
                int errorCode = errorObject.getInt("code");
                String errorMessage = errorObject.getString("message");
                logger.debug("Response error: code=" + errorCode + " message=" + errorMessage);
                if (errorCode == ApiException.UNAUTHORIZED_CODE) {
                    // The server's message is dropped here; ApiAuthException always carries its
                    // own fixed text.
                    throw new ApiAuthException();
                } else if (errorCode == ApiException.INVALID_PARAM_CODE) {
                    throw new ApiInvalidParamException(errorMessage);
                } else throw new ApiException(errorCode, errorMessage);
            }
            return json;
        } catch (JSONException e) {
            logger.error("Error extracting Response from JSON: " + json, e);
            throw new ApiJsonException("Error extracting Response from JSON ", e);
        }
    }

    /**
     * A null value is encoded as an empty string. If UTF-8 were unsupported, the raw text would be
     * used unchanged.
     */
    protected static String encode(String param) {
        String result;
        try {
            result = (null == param) ? "" : URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            result = param;
        }
        return result;
    }

    private HttpUriRequest createHttpUriRequest(String uri, ApiSupport.Method method, Map<String, String> params) {
        HttpUriRequest request = null;
        String url = API_BASE_URL + uri;
        // When the caller passes a map, the token is put into that same map, so callers here
        // always pass a fresh map.
        if (params == null) {
            params = new HashMap<String, String>();
        }
        String accessToken = Settings.getInstance().getAccessToken();
        if (!Utils.isEmpty(accessToken)) {
            // The token is added only when one is stored, so requests made before login carry no
            // accessToken.
            params.put("accessToken", accessToken);
        }
        List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
        for (String name : params.keySet()) {
            // Names are appended in HashMap order; "?" or "&" is chosen by whether the URL already
            // has a query. For example, "/contacts/5" with setViewed=true becomes
            // ".../contacts/5?setViewed=true&accessToken=..." or the same pair in the other order.
            if (Method.GET.equals(method) || Method.DELETE.equals(method)) {
                url += (url.contains("?")) ? "&" : "?";
                url += name + "=" + encode(params.get(name));
            }
            // Pairs are built for every method, but only the POST branch uses them.
            valuePairs.add(new BasicNameValuePair(name, params.get(name)));
        }

        if (ApiSupport.Method.GET.equals(method)) {
            request = new HttpGet(url);
        } else if (ApiSupport.Method.POST.equals(method)) {
            request = new HttpPost(url);
            // An empty map means a POST with no body, which happens only when no token is stored
            // and the caller passed no parameters.
            if (!params.isEmpty()) {
                try {
                    ((HttpPost) request).setEntity(new UrlEncodedFormEntity(valuePairs, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // On an encoding failure the error is only logged, and the POST goes out
                    // without a body.
                    logger.error("", e);
                }
            }
        } else if (ApiSupport.Method.DELETE.equals(method)) {
            request = new HttpDelete(url);
        }
        // User-Agent is always set; Device-Token and Device-UID are added only when they are
        // available.
        request.setHeader("User-Agent", userAgent);
        String deviceToken = Settings.getInstance().getDeviceToken();
        if (deviceToken != null) {
            request.setHeader("Device-Token", deviceToken);
        }
        String deviceUID = AndroidUtils.getDeviceUID(context);
        if (deviceUID != null) {
            request.setHeader("Device-UID", deviceUID);
        }
        // the access token is kept out of the log
        Map<String, String> loggedParams = new HashMap<String, String>(params);
        loggedParams.remove("accessToken");
        String logParams = loggedParams.toString();
        // The logged parameter text is cut to 100 characters.
        logger.debug(method + " " + API_BASE_URL + uri + ", params:" + (logParams.length() > 100 ? logParams.substring(0, 100) : logParams));
        return request;
    }

    /**
     * Static, so every ApiSupport instance shares the client that was created by the most recent
     * init.
     */
    protected static HttpClient httpClient;

    static HttpClient createHttpClient(Context context) {
        HttpClient res;
        // API level 8 and above first tries the platform client; any failure there falls back to
        // DefaultHttpClient. Both paths are then given the same timeouts.
        if (Build.VERSION.SDK_INT > 7) {
            try {
                res = createHttpClientForFroyoAndHigher(context);
            } catch (Exception e) {
                logger.error("", e);

                // fallback to default
                res = createHttpClientForEclair();
            }
        } else {
            res = createHttpClientForEclair();
        }

        configureHttpClient(res);

        return res;
    }

    private static void configureHttpClient(HttpClient httpClient) {
        // The timeouts are set on the client's own parameter object, so they apply to every
        // request it executes.
        final HttpParams httpParameters = httpClient.getParams();

        // Set the timeout in milliseconds for obtaining a connection from the connection manager.
        ConnManagerParams.setTimeout(httpParameters, 10000l);

        // Set the connection timeout and the default socket timeout (SO_TIMEOUT)
        // in milliseconds.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        // Example: a server that accepts the connection but sends nothing for 30 s ends in an
        // InterruptedIOException subtype, which sendRequest reports as ApiIOException "Loading
        // interrupted".
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
    }

    // available only after froyo
    private static HttpClient createHttpClientForFroyoAndHigher(Context context) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The class is looked up by name at run time, so on a device where it is missing the
        // lookup throws and createHttpClient falls back.
        Class<?> androidHttpClientClass = context.getClassLoader().loadClass(
                "android.net.http.AndroidHttpClient");

        java.lang.reflect.Method newInstanceMethod = androidHttpClientClass.getMethod(
                "newInstance", String.class, Context.class);

        // newInstance is static, so the receiver is null; the first argument, the user-agent
        // string, is also passed as null.
        return (HttpClient) newInstanceMethod.invoke(null, null, context);
    }

    // fallback
    private static HttpClient createHttpClientForEclair() {
        // Built with fresh BasicHttpParams; configureHttpClient then adds the timeouts.
        return new DefaultHttpClient(new BasicHttpParams());
    }
}
