/*
 * Lets tests drive and inspect the stub server over HTTP. start launches the server at most once
 * per JVM, guarded by a system property every Robolectric sandbox sees, then resets its state;
 * before that it stops the previous test's App background jobs. Every other accessor is a thin
 * call to a /stub control path through call, which encodes key, value pairs as a query or a form
 * body and parses the JSON answer, whose data field most accessors return. settle runs a paused
 * executor and the main looper until no task is left.
 */
package ru.priveza;

import android.os.AsyncTask;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import ru.priveza.dao.Settings;
import ru.priveza.model.AuthResponse;
import ru.priveza.tracking.LiveHandler;
import ru.priveza.tracking.WebSocket;
import stubserver.StubServer;

/**
 * Test support for the stub server (stubs/stubserver). The server
 * runs once per JVM, in the sandbox that starts it first; every accessor here speaks HTTP to its
 * /stub/... control calls, so it works from any Robolectric sandbox.
 */
public final class TestServer {

	/**
	 * A system property rather than a static field, since properties are shared by every sandbox
	 * in the JVM.
	 */
	private static final String RUNNING = "priveza.stub.running";

	private TestServer() {
	}

	/** The app of the test before, whose background jobs endPreviousApp stops. */
	private static App previous;

	/**
	 * Stops what the previous test's app left running in this process (the periodical event check,
	 * the live loop and its WebSocket): these act on the shared Settings and the server's reused
	 * user ids, so they would reach into this test.
	 */
	private static void endPreviousApp() throws InterruptedException {
		App app = (App) RuntimeEnvironment.getApplication();
		// Nothing is stopped on the first call, or when start is called again for the same App.
		if (previous != null && previous != app) {
			AsyncTask<?, ?, ?> check = ReflectionHelpers.getField(previous, "checkEventsTask");
			if (check != null) {
				// cancel(true) also interrupts the task's thread if it is running.
				check.cancel(true);
			}
			LiveHandler live = ReflectionHelpers.getField(previous, "liveHandler");
			if (live != null) {
				// The running flag is cleared before the interrupt, so the loop finds it cleared
				// when woken; join waits at most 5 s.
				ReflectionHelpers.setField(live, "running", false);
				live.interrupt();
				live.join(5000);
				((WebSocket) ReflectionHelpers.getField(live, "webSocket")).disconnect();
			}
		}
		// Remembered so the next test's start can stop this App's jobs.
		previous = app;
	}

	/** Starts the server once per JVM (ports from priveza.stub.port/wsport) and clears its state. */
	public static void start() {
		try {
			endPreviousApp();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		// Locks the properties object shared across sandboxes, so two threads cannot both pass the
		// check and launch the server.
		synchronized (System.getProperties()) {
			if (System.getProperty(RUNNING) == null) {
				try {
					// Ports default to 18089 and 18090 unless the system properties set them.
					StubServer.start(Integer.getInteger("priveza.stub.port", 18089), Integer.getInteger("priveza.stub.wsport", 18090));
				} catch (Exception e) {
					throw new IllegalStateException("stub server did not start", e);
				}
				// Set only after a successful start, so a failed start is tried again on the next
				// call.
				System.setProperty(RUNNING, "true");
			}
		}
		// State is reset on every call, whether or not the server was just started.
		reset();
	}

	/**
	 * Runs the app's background tasks (on the test's paused executor), what they post and the
	 * animations until nothing is left. The periodical event check that a send starts (30 s sleeps
	 * for 5 min) is stopped first.
	 */
	public static void settle(PausedExecutorService tasks) {
		// Each round idles the main looper, then a further second of delayed posts, and cancels
		// the event check; it repeats while the executor still ran tasks, since a task may post
		// work that queues another.
		do {
			ShadowLooper.idleMainLooper();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			// Read afresh each round, as a send may have started a new check.
			AsyncTask<?, ?, ?> check = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "checkEventsTask");
			if (check != null) {
				check.cancel(true);
			}
		} while (tasks.runAll() > 0);
	}

	/**
	 * Forgets every user, code, contact, message, push, place and frame; app settings back to versionCode 1.
	 * The /app/result actions since this App's start stay: the app may report before the test resets.
	 */
	public static void reset() {
		long since;
		try {
			// The App's open time tells the server which /app/result actions to keep; if Settings
			// cannot give it, the current time is used.
			since = Settings.getInstance().getAppOpenTime();
		} catch (RuntimeException e) {
			since = System.currentTimeMillis();
		}
		call("POST", "/stub/reset", "keepSince", "" + since);
	}

	/** Moves the server's clock on, e.g. past an SMS code's 5 minutes. */
	public static void shiftClock(long ms) {
		call("POST", "/stub/clock", "shift", "" + ms);
	}

	/** The last SMS code issued for a number (any form: digits are kept), or null. */
	public static String smsCode(String msisdn) {
		JSONObject r = call("GET", "/stub/sms", "msisdn", msisdn);
		// No data field means no code was issued for the number.
		return r.has("data") ? r.optJSONObject("data").optString("code") : null;
	}

	/** A registered user with a token: {id, msisdn, name, picture, accessToken}. */
	public static JSONObject createUser(String msisdn, String name) {
		return call("POST", "/stub/users", "msisdn", msisdn, "name", name).optJSONObject("data");
	}

	/** Creates the user on the server and logs the app in as it (Settings.login), without the SMS flow; returns its id. */
	public static int login(String msisdn, String name) {
		JSONObject user = createUser(msisdn, name);
		try {
			// Builds the shape AuthResponse parses, {data: {codePosted, liveSeconds, accessToken,
			// user}}, from the user the server just created.
			JSONObject data = new JSONObject().put("codePosted", true).put("liveSeconds", 0)
					.put("accessToken", user.getString("accessToken")).put("user", user);
			Settings.getInstance().login(new AuthResponse().parse(new JSONObject().put("data", data)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// 0 if the server's user has no id.
		return user.optInt("id");
	}

	/** Puts a user (by id) into owner's contact list under a name; returns owner's list. */
	public static JSONArray addContact(int ownerId, int contactId, String name) {
		return call("POST", "/stub/contacts", "userId", "" + ownerId, "contactId", "" + contactId, "name", name).optJSONArray("data");
	}

	/** Puts a number into owner's contact list (a user found by number, else an invited one). */
	public static JSONArray addContact(int ownerId, String msisdn, String name) {
		return call("POST", "/stub/contacts", "userId", "" + ownerId, "msisdn", msisdn, "name", name).optJSONArray("data");
	}

	/** Owner's contacts as GET /contacts gives them to owner. */
	public static JSONArray contacts(int ownerId) {
		return call("GET", "/stub/contacts", "userId", "" + ownerId).optJSONArray("data");
	}

	/** User from asks user to where they are (adds to into from's contacts if needed); returns from's history with to. */
	public static JSONArray request(int from, int to) {
		return call("POST", "/stub/activity", "from", "" + from, "to", "" + to).optJSONArray("data");
	}

	/**
	 * User from checks in to user to. keyValues as POST /contacts/{id}/activity takes them, e.g.
	 * "name", "Дом", "comment", "...", "type", "noalert".
	 */
	public static JSONArray checkin(int from, int to, double latitude, double longitude, String... keyValues) {
		// The eight fixed entries come first, then the caller's: checkin(1, 2, 1.5, 2.5, "type",
		// "noalert") sends ten.
		String[] kv = new String[keyValues.length + 8];
		String[] base = {"from", "" + from, "to", "" + to, "latitude", "" + latitude, "longitude", "" + longitude};
		System.arraycopy(base, 0, kv, 0, 8);
		System.arraycopy(keyValues, 0, kv, 8, keyValues.length);
		return call("POST", "/stub/activity", kv).optJSONArray("data");
	}

	/** Owner's history with a contact, newest first. */
	public static JSONArray history(int ownerId, int contactId) {
		return call("GET", "/stub/history", "userId", "" + ownerId, "contactId", "" + contactId).optJSONArray("data");
	}

	/** The push payloads kept for a user, oldest first, each as the GCM message extras (all strings). */
	public static List<Bundle> pushes(int userId) {
		JSONArray a = call("GET", "/stub/pushes", "userId", "" + userId).optJSONArray("data");
		List<Bundle> list = new ArrayList<Bundle>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			Bundle b = new Bundle();
			for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
				String k = keys.next();
				b.putString(k, o.optString(k));
			}
			list.add(b);
		}
		return list;
	}

	/** The last push payload kept for a user, or null. */
	public static Bundle lastPush(int userId) {
		List<Bundle> list = pushes(userId);
		// The newest, since pushes lists them oldest first.
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/** The GET /app/result actions received so far: [{action, userId}]. */
	public static JSONArray results() {
		return call("GET", "/stub/results").optJSONArray("data");
	}

	/** What GET /app/android answers from now on (versionCode defaults to 1, the manifest's). */
	public static void setApp(int versionCode, String apkLink) {
		call("POST", "/stub/app", "versionCode", "" + versionCode, "apkLink", apkLink);
	}

	/** A paid period for a user, as if the store had sold the SKU (e.g. ru.priveza.callnotify.subs.month.3: 3 months). */
	public static void purchase(int userId, String sku) {
		call("POST", "/stub/purchase", "userId", "" + userId, "sku", sku);
	}

	/** The robot's calls to a user (call notify on a request, test call), as epoch ms. */
	public static JSONArray calls(int userId) {
		return call("GET", "/stub/calls", "userId", "" + userId).optJSONArray("data");
	}

	/** The tracking frames the WebSocket server received and routed, oldest first (raw text). */
	public static JSONArray frames() {
		return call("GET", "/stub/frames").optJSONArray("data");
	}

	/** Sends a text frame to a user's channel, as from another user (URL-encoded like every frame). */
	public static void sendFrame(int toUserId, String text) {
		call("POST", "/stub/frame", "to", "" + toUserId, "text", text);
	}

	/** Any server call: path like "/api/v1/contacts", form parameters as key, value pairs. */
	public static JSONObject call(String method, String path, String... keyValues) {
		try {
			StringBuilder form = new StringBuilder();
			// Pairs are read two at a time: a trailing key without a value is dropped, and a null
			// value drops its key, so createUser with a null name sends only msisdn.
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				if (keyValues[i + 1] != null) {
					form.append(form.length() > 0 ? "&" : "").append(keyValues[i]).append('=')
							.append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
				}
			}
			String url = "http://127.0.0.1:" + Integer.getInteger("priveza.stub.port", 18089) + path;
			// Every method but POST carries the form as a query string; POST sends it as a
			// urlencoded body.
			boolean query = !"POST".equals(method);
			HttpURLConnection c = (HttpURLConnection) new URL(query && form.length() > 0 ? url + "?" + form : url).openConnection();
			c.setRequestMethod(method);
			if (!query) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = c.getOutputStream()) {
					out.write(form.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			// Status 400 and above is read from the error stream, so an error answer comes back as
			// JSON like any other.
			InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// The whole body is collected before parsing.
			for (int r; (r = in.read(buf)) > 0; ) {
				body.write(buf, 0, r);
			}
			// The body must be a JSON object; anything else throws and is wrapped below.
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			// Every failure, from connecting to parsing, becomes an IllegalStateException naming
			// the method and path.
			throw new IllegalStateException(method + " " + path, e);
		}
	}
}
