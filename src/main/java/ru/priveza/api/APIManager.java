/*
 * Static gateway to the HTTP JSON API: each typed send method turns a Request into an HTTP
 * request, executes it on a shared client, parses the body as JSON and hands it to the matching
 * response parser. All calls share static state (client, access token, user agent, device token)
 * set by init, so init must run before any send method; otherwise httpClient is null. Transport
 * errors surface as IOException, while bodies that are not valid JSON surface as APIException.
 */
package ru.priveza.api;

import android.content.Context;
import android.os.Build;

import ru.priveza.utils.Utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.api.data.Request;
import ru.priveza.api.data.places.DeleteContactPlaceRequest;
import ru.priveza.api.data.places.DeleteContactPlaceResponse;
import ru.priveza.api.data.places.GetContactPlacesRequest;
import ru.priveza.api.data.places.GetContactPlacesResponse;
import ru.priveza.api.data.places.GetNearPlacesRequest;
import ru.priveza.api.data.places.GetNearPlacesResponse;
import ru.priveza.api.data.places.PostContactPlaceRequest;
import ru.priveza.api.data.places.PostContactPlaceResponse;

public class APIManager {

	public static final String LOG_TAG = "champ: API:";

	/**
	 * Base URL prepended to every request URI; a JVM system property can override it, otherwise
	 * the built-in default is used.
	 */
	public static final String API_ROOT = System.getProperty("priveza.api.root", "https://api.example");

	private static final Logger logger = LoggerFactory.getLogger(LOG_TAG);

	protected static HttpClient httpClient;

	protected static String accessToken = null;

	protected static String registrationID  = null;

	protected static String userAgent = null;

	/**
	 * Replaces the client and all three header/token values at once; calling it again discards the
	 * previous client object.
	 */
	public static void init(final Context context, final String accessToken,
							final String userAgent, final String registrationID) {
		httpClient = createHttpClient(context);
		APIManager.accessToken = accessToken;
		APIManager.userAgent = userAgent;
		APIManager.registrationID = registrationID;
	}

	/**
	 * Changes only the token used for later requests; the client and headers stay as they were.
	 */
	public static void setAccessToken(final String accessToken) {
		APIManager.accessToken = accessToken;
	}

	/**
	 * Each send method follows the same steps: sendRequest builds, executes and parses JSON, and
	 * the response class's parse maps the object, so any request/response pair is added the same
	 * way.
	 */
	public static GetContactPlacesResponse sendGetContactPlaces(GetContactPlacesRequest request)
			throws IOException, APIException {
		JSONObject json = sendRequest(request);
		return GetContactPlacesResponse.parse(json);
	}

	public static PostContactPlaceResponse sendPostContactPlace(PostContactPlaceRequest request)
			throws IOException, APIException {
		JSONObject json = sendRequest(request);
		return PostContactPlaceResponse.parse(json);
	}


	public static DeleteContactPlaceResponse sendDeleteContactPlace(DeleteContactPlaceRequest request)
			throws IOException, APIException {
		JSONObject json = sendRequest(request);
		return DeleteContactPlaceResponse.parse(json);
	}

	public static GetNearPlacesResponse sendGetNearPlacesRequest(GetNearPlacesRequest request)
			throws IOException, APIException {
		JSONObject json = sendRequest(request);
		return GetNearPlacesResponse.parse(json);
	}



	private static String getAccessTokenURLParam() {
		return accessToken != null ? "accessToken=" + accessToken : "";
	}


	/**
	 * Reads the whole body as a string before parsing, so the raw text is still available for the
	 * error message if it is not valid JSON.
	 */
	private static JSONObject sendRequest(Request request) throws IOException, APIException {

		HttpUriRequest hr = createHttpUriRequest(request);
		String jsonString;

		try {
			// only the path is logged, the query may carry the access token
			logger.debug("Sending request " + hr.getMethod() + " " + hr.getURI().getPath());
			// Non-2xx statuses are not checked here; their body is parsed like any other, and
			// error details are left to Response.internalParse.
			HttpResponse response = httpClient.execute(hr);

			jsonString = Utils.readInputStream(response.getEntity().getContent());
		} catch (InterruptedIOException e) {
			logger.info("Loading interrupted");
			throw e;
		} catch (IOException e) {
			logger.error("Error sending request", e);
			throw e;
		}

		try {
			return new JSONObject(jsonString);
		} catch (JSONException e) {
			// The unparsed body is put in the message, e.g. an HTML error page yields "Error
			// parsing JSON: <html>...".
			throw new APIException("Error parsing JSON: " + jsonString, e);
		}
	}

	private static DefaultHttpClient createHttpClient() {
		HttpParams params = new BasicHttpParams();

		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpProtocolParams.setUseExpectContinue(params, false);

		HttpConnectionParams.setConnectionTimeout(params, 5000);
		HttpConnectionParams.setSoTimeout(params, 5000);
		ConnManagerParams.setMaxTotalConnections(params, 100);
		ConnManagerParams.setTimeout(params, 30000);

		// Create and initialize scheme registry
		SchemeRegistry schemeRegistry = new SchemeRegistry();

		schemeRegistry.register(new Scheme("http",
				PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https",
				SSLSocketFactory.getSocketFactory(), 443));

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params,
				schemeRegistry);

		return new DefaultHttpClient(cm, params);
	}

	private static HttpUriRequest createHttpUriRequest(Request request)
			throws UnsupportedEncodingException {
		HttpUriRequest hr = null;
		// Request URIs are relative and may already carry a query string.
		String url = API_ROOT + request.getURI();

		if (request.needAccessCode()) {
			// Picks the separator from the existing URL: "/places" becomes
			// "/places?accessToken=T", while "/places?id=5" becomes "/places?id=5&accessToken=T".
			url += (url.contains("?") ? "&" : "?") + getAccessTokenURLParam();
		}

		String method = request.getMethod();
		if (Request.GET.equals(method)) {
			hr = new HttpGet(url);

		} else if (Request.POST.equals(method)) {
			hr = new HttpPost(url);
			List<NameValuePair> params = request.getParams();
			// Only a non-empty parameter list gets a form body, UTF-8 URL-encoded, so a POST
			// without params is sent with no entity.
			if (!params.isEmpty()) {
				((HttpPost)hr).setEntity(new UrlEncodedFormEntity(params, Request.URL_ENCODING));
			}

		} else if (Request.DELETE.equals(method)) {
			hr = new HttpDelete(url);
		}

		// Headers are set per request, so a user agent or device token changed by init applies to
		// the next request without rebuilding the client.
		hr.setHeader("User-Agent", userAgent);
		if (registrationID!=null)
			hr.setHeader("Device-Token",registrationID);

		return hr;
	}

	/**
	 * Build the right variant of client depend on Android's version.
	 */
	static HttpClient createHttpClient(Context context) {
		HttpClient client;
		// SDK_INT greater than 7 means API level 8 or later, where AndroidHttpClient can be looked
		// up.
		if (Build.VERSION.SDK_INT > 7) {
			try {
				// AndroidHttpClient is loaded by reflection.
				client = createHttpClientForFroyoAndHigher(context);
			} catch (Exception e) {
				// Something went wrong. Creating HttpClient in the way used in
				// Eclair and earlier.
				logger.error("", e);
				// Any failure in the reflective path, such as a missing class or method, falls
				// back to a plain client, so this method always returns a client.
				client = createHttpClientForEclair();
			}
		} else {
			client = createHttpClientForEclair();
		}
		return client;
	}

	/**
	 * @param context context used for obtaining {@link ClassLoader} by using
	 *                <code>{@link Context#getClassLoader()}</code> method.
	 */
	private static HttpClient createHttpClientForFroyoAndHigher(Context context)
			throws ClassNotFoundException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
		Class<?> androidHttpClient = context.getClassLoader().loadClass(
				"android.net.http.AndroidHttpClient");
		// Looks up the static factory newInstance(String userAgent, Context).
		Method newInstance = androidHttpClient.getMethod("newInstance",
				String.class, Context.class);
		// The receiver is null because the method is static; the user agent argument is null,
		// which is harmless because createHttpUriRequest sets the User-Agent header on each
		// request.
		return (HttpClient) newInstance.invoke(null, null, context);
	}

	private static HttpClient createHttpClientForEclair() {
		return new DefaultHttpClient(new BasicHttpParams());
	}
}
