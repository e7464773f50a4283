/*
 * Sets up process-wide services when the app process starts and hands them to the rest of the app.
 * onCreate keeps a fixed order: Settings first, since later steps read it, then SIM country, cache
 * and API manager, crash reporting and its custom data, push registration, API client init, a
 * server-settings load and the image loaders. Managers that depend on these are built lazily,
 * under synchronization, on first request, and static accessors reach them from any Context
 * through its application context. Static helpers show the location, contacts and save dialogs,
 * open map and support intents, and build the user agent.
 */
package ru.priveza;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ru.priveza.utils.Utils;
import ru.priveza.utils.AndroidUtils;
import com.obtevex.android.ImageDownloader;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.api.APIManager;
import ru.priveza.api.data.places.PostContactPlaceRequest;
import ru.priveza.api.data.places.PostContactPlaceResponse;
import ru.priveza.asynctask.auth.LoadServerSettingsTask;
import ru.priveza.asynctask.contact.CheckEventsTask;
import ru.priveza.asynctask.contact.PeriodicalCheckEventsTask;
import ru.priveza.asynctask.listener.SavePlaceListener;
import ru.priveza.asynctask.listener.WebSocketListener;
import ru.priveza.asynctask.place.SavePlacemarkTask;
import ru.priveza.dao.AppCache;
import ru.priveza.dao.PlacesMgr;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.ApiMgr;
import ru.priveza.dao.api.impl.ApiMgrImpl;
import ru.priveza.dao.impl.AppCacheImpl;
import ru.priveza.dao.impl.PlacesMgrImpl;
import ru.priveza.model.Position;
import ru.priveza.phone.NotificationMgr;
import ru.priveza.tracking.LiveHandler;
import ru.priveza.tracking.WebSocket;
import ru.priveza.utils.CountryCodesUtil;
import ru.priveza.utils.GA;

/**
 * ACRA sends crash reports to formUri with a 5000 ms socket timeout and shows a toast instead of a
 * dialog; CUSTOM_DATA carries the msisdn, email and locale that onCreate stores.
 */
@ReportsCrashes(
	    formKey = "",
	    formUri = "https://crashreports.example/api/v1/app/acra",
	    mode = ReportingInteractionMode.TOAST,
	    resToastText = R.string.app_crash_message,
	    forceCloseDialogAfterToast = false,
	    socketTimeout = 5000,
	    customReportContent = {
	        ReportField.APP_VERSION_CODE,
	        ReportField.USER_APP_START_DATE,
	        ReportField.ANDROID_VERSION, 
	        ReportField.PHONE_MODEL, 
	        ReportField.BUILD, 
	        ReportField.USER_CRASH_DATE,
	        ReportField.ANDROID_VERSION, 
	        ReportField.SHARED_PREFERENCES, 
	        ReportField.USER_EMAIL, 
	        ReportField.CUSTOM_DATA,
	        ReportField.STACK_TRACE, 
	        ReportField.REPORT_ID
	    }
	)
public class App extends Application {
	// Logs under the same tag as TAG.
	private static final Logger logger = LoggerFactory.getLogger("GS");
	
	public static final String NAME = "PriveZa";
	// Relative to the external storage root; AppUpdateHelper appends the app name and the APK file
	// name to it when deleting a failed download.
	public static final String APP_UPDATE_DIR = "/Android/data/ru.priveza/update";
	public static final String TAG = "GS";
	
	public static final int DEFAULT_ZOOM = 15;
	
	public static final int MAX_ZOOM = 18;
	
	// Relative cache path handed to the ImageDownloader made in onCreate.
	private static final String IMAGE_CACHE_DIR = "/Android/data/ru.priveza/imageCache";
	private static final String DATA_DIR = "/Android/data/ru.priveza/";
	
	/**
	 * The country of the SIM card (lower case ISO code), "ru" until one is known.
	 */
	public static String COUNTRY_ISO = "ru";
	
	// Set in onCreate, so the getters return null before it runs.
	private ApiMgr apiMgr;
	private AppCache appCache;
	private PlacesMgr placesMgr;
	private NotificationMgr notificationMgr;
	private LiveHandler liveHandler;
	
	private static String REGISTRATION_ID = null;
	private static String DEVICE_ID = null;

	// Static so it outlives any single App reference; onCreate creates it only while it is still
	// null.
	private static ImageDownloader IMAGE_DOWNLOADER = null;
	
	public ApiMgr getApiMgr() {
		return apiMgr;
	}

	public AppCache getAppCache() {
		return appCache;
	}
	
	/**
	 * The managers are made on first use, once per process: each needs the API client and the
	 * cache that onCreate sets up.
	 */
	public synchronized PlacesMgr getPlacesMgr() {
		if (placesMgr == null) {
			placesMgr = new PlacesMgrImpl(this);
		}
		return placesMgr;
	}
	
	public synchronized NotificationMgr getNotificationMgr() {
		if (notificationMgr == null) {
			notificationMgr = new NotificationMgr(this);
		}
		return notificationMgr;
	}
	
	// The WebSocket is built first and its listener attached last, because the listener needs the
	// LiveHandler, which in turn wraps the socket.
	public synchronized LiveHandler getLiveHandler() {
		if (liveHandler == null) {
			WebSocket webSocket = new WebSocket(this);
			liveHandler = new LiveHandler(this, webSocket);
			webSocket.setMessageListener(new WebSocketListener(this, liveHandler));
		}
		return liveHandler;
	}
	
	/**
	 * Starts sharing the position live with the contact for as long as the position's live lasts.
	 */
	public void startTracking(int contactId, Position position) {
		getLiveHandler().startLive(contactId, position);
	}
	
	// Plays the notification sound unless AndroidUtils reports a no-sound mode.
	public void playReadSound() {
		if (!AndroidUtils.isNoSoundMode(this)) {
			AndroidUtils.playNotificationSound(this);
		}
	}
	
	// The cast assumes the application context is this App, which lets any Activity or Service
	// context reach the shared managers.
	public static ApiMgr getApiMgr(Context context) {
		return ((App)context.getApplicationContext()).getApiMgr();
	}
	
	public static AppCache getAppCache(Context context) {
		return ((App)context.getApplicationContext()).getAppCache();
	}	
	
	// GCMRegistrar.checkDevice throws when the device cannot use the service. That and any other
	// failure is logged and sent through AndroidUtils.sendACRALog instead of propagating. register
	// runs only while no registration exists, with the sender id from Settings.
	public void checkGCMRegistration() {
		try {
			GCMRegistrar.checkDevice(this);
			if (!GCMRegistrar.isRegistered(this)) {  
				GCMRegistrar.register(this, Settings.getInstance().getGCMId());  
			}
		} catch (Exception e) {
			logger.error("", e);
			AndroidUtils.sendACRALog(e);			
		}
	}
	
	private CheckEventsTask checkEventsTask;
	
	// Cancels and interrupts any tracked check task before starting a new one, so only the newest
	// is tracked. THREAD_POOL_EXECUTOR lets it run beside other AsyncTasks instead of queuing on
	// the serial executor.
	public synchronized void startCheckUpdatesTask(long liveTime) {
		if (checkEventsTask != null) {
			checkEventsTask.cancel(true);
			checkEventsTask = null;
		}
		checkEventsTask = new PeriodicalCheckEventsTask(this);
		checkEventsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}
	
	// Same as passing 0.
	public void startCheckUpdatesTask() {
		startCheckUpdatesTask(0);
	}
	
	public static ImageDownloader getImageDownloader() {
		return IMAGE_DOWNLOADER;
	}
	
	public static void startNativeMapActivity(Context context, double lat, double lon, String name) {
		try {
			// Locale.ENGLISH keeps a dot as decimal separator. Example: lat 55.75, lon 37.62, name
			// "Home" gives geo:55.750000,37.620000?z=18&q=55.750000,37.620000(Home); a null name
			// drops the query part. A missing map app or any other failure is only logged.
			String coordString = String.format(Locale.ENGLISH, "geo:%f,%f?z=18", lat, lon);
	        if (name != null) {
	        	coordString += String.format(Locale.ENGLISH, "&q=%f,%f(%s)", lat, lon, name);
	        }
	        
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(coordString));
			context.startActivity(intent);
		} catch (Exception e) {
			logger.error("", e);
		}
	}
	
	/**
	 * False when the prompt to turn location on was shown.
	 */
	public static boolean checkLocationIsOn(final Activity activity) {
		// LOCATION_PROVIDERS_ALLOWED is a comma-separated list of enabled providers; only the
		// network provider is checked, so a device with just GPS on still gets the prompt.
		String provider = android.provider.Settings.Secure.getString(activity.getContentResolver(), 
				android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (Utils.isEmpty(provider) || (!provider.contains("network"))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(R.string.turn_location_on)
			       .setCancelable(true)
			       .setPositiveButton(activity.getString(R.string.turn_on), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                   // Opens the system location settings screen through its action
			                   // string.
			                   Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
			                   activity.startActivity(intent);
			           }
			       })
			       .setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                    dialog.cancel();
			           }
			       });
			AlertDialog alert = builder.create();
			alert.show();			
			return false;
		}
		return true;
	}
	
	public static boolean hasGoogleServices(Context context) {
		// True only when the Play services check reports SUCCESS; any other result counts as
		// absent.
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}
	
	/**
	 * Asks once whether the phone's contacts may be used. Yes records the consent; the callback
	 * runs after either answer.
	 */
	public static void confirmContactsAccess(final Activity activity, final Runnable callback) {
		// Not cancelable, so the dialog closes only through one of its two buttons.
		new AlertDialog.Builder(activity)
			.setTitle(R.string.contacts_access_title)
			.setMessage(R.string.contacts_access_message)
			.setCancelable(false)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Settings.getInstance().setContactsAccess();
					if (callback != null) callback.run();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if (callback != null) callback.run();
				}
			})
			.create().show();
	}
	
	/**
	 * Opens a mail to support; from names the screen it was asked from.
	 */
	public static void openSupport(Activity activity, String from) {
		GA.Main.sendEvent("support", "open", from);
		// The subject ends with from in parentheses; e.g. from "map" gives the subject string
		// followed by " (map)".
		AndroidUtils.sendSupportEmail(activity, activity.getString(R.string.support_email_subject) + " (" + from + ")");
	}
	
	// Caches in memory and on disc and shows the default user picture on failure; onCreate
	// installs these as the image loader's defaults.
	public static DisplayImageOptions createImageOptions() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.showImageOnFail(R.drawable.nouserpic)
				.build();
	}
		
	// Posts one named mark in the background; the result is the mark name on success and null on
	// any failure, including an error response. Only showSaveMarkDialog creates it, through the
	// private constructor.
	public static class SendMarksTask extends AsyncTask<Void, Void, String> {
		
		private Activity activity;
		
		private String markName;
		
		private final double markLat;
		
		private final double markLon;
		
		private final SaveMarkListener saveMarkListener;
		
		private SendMarksTask(Activity activity, String markName,  
				double markLat, double markLon, SaveMarkListener saveMarkListener) {
			this.activity = activity;
			this.markName = markName;
			this.markLat = markLat;
			this.markLon = markLon;
			this.saveMarkListener = saveMarkListener;
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = markName;
			try {
	            PostContactPlaceResponse response = APIManager.sendPostContactPlace(
	                    new PostContactPlaceRequest(markName, markLat, markLon));

	            if (response.isError()) {
					// Throwing sends a server-side error down the same catch path as a network
					// failure, so both end as a null result.
					throw new Exception(response.getErrorMessage());
				}				
			} catch (Exception e) {
				result = null;
				logger.error(e.getMessage(), e);
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Skips all UI once the activity is finishing, so neither the toast nor the listener
			// runs for a closing screen.
			if (!activity.isFinishing()) {
				if (result == null) {
					Toast.makeText(activity, R.string.error_mark_saving, Toast.LENGTH_LONG)
						.show();
				} else {
					if (saveMarkListener != null)
						saveMarkListener.markSaved(result);
				}
			}
		}
	}
	
	public static interface SaveMarkListener {
		public void markSaved(String markName);
	}	
	
	/**
	 * Asks for the name of a new own place. OK reports OK at once and saves (SAVED once stored);
	 * cancel reports CANCEL.
	 */
	public static void showSavePlaceDialog(final Activity activity, String name,
			final double lat, final double lon, final SavePlaceListener listener) {
		// Inflated without a parent because the dialog takes the view; the cursor is then placed
		// after the prefilled name.
		final View markEdit = activity.getLayoutInflater().inflate(R.layout.mark_edit, null);
		final EditText nameField = (EditText) markEdit.findViewById(R.id.markName);
		nameField.setText(name);
		nameField.setSelection(nameField.getText().length());
		
		new AlertDialog.Builder(activity)
			.setCancelable(true)
			.setTitle(R.string.placemark_save)
			.setView(markEdit)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String text = nameField.getText().toString();
					// The listener hears OK before the save task starts, and the task reports the
					// later outcome to the same listener.
					if (listener != null) listener.complete(text, SavePlaceListener.OK);
					new SavePlacemarkTask(activity, text, lat, lon, listener).execute();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if (listener != null) listener.complete(null, SavePlaceListener.CANCEL);
				}
			})
			.create().show();
	}
	
	// Unlike showSavePlaceDialog, cancel tells no listener, and saveMarkListener hears only a
	// successful save from SendMarksTask.
	public static void showSaveMarkDialog(final Activity activity, String markName, 
			final double markLat, final double markLon, 
			final SaveMarkListener saveMarkListener) {
		final View markEdit = activity.getLayoutInflater()
				.inflate(R.layout.mark_edit, null);		
		final EditText markNameEditField = (EditText) markEdit.findViewById(R.id.markName);
		markNameEditField.setText(markName);
		markNameEditField.setSelection(markNameEditField.getText().length());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);		
		builder.setCancelable(true)
			.setTitle(R.string.mark)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {					
							new SendMarksTask(activity, 
									markNameEditField.getText().toString(), 
									markLat, 
									markLon, saveMarkListener)
								.execute();																				
					}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})			
			.setView(markEdit);
		
		AlertDialog alert = builder.create();
		alert.show();
	}
		
	// Example: version code 42 on model M with release R gives NAME followed by " v.42 (M, Android
	// R)".
	public static String createUserAgent(Context context) {
		StringBuilder result = new StringBuilder("");
		
		int appVersion = AndroidUtils.getAppVersionCode(context);
		
		result.append(NAME).append(" v.").append(appVersion);
		result.append(" (").append(Build.MODEL).append(", Android ").append(Build.VERSION.RELEASE).append(")");
		
		return result.toString();
	}
	
	@Override
	public void onCreate() {
		logger.debug("App.onCreate");
		super.onCreate();
		
		// Must come first: every later Settings.getInstance call in this method depends on it.
		Settings.createInstance(getApplicationContext());
		Settings.getInstance().updateAppOpenTime();
		String simCountry = CountryCodesUtil.getCountryIsoBySim(this);
		// An empty SIM country keeps the default; otherwise it is lower-cased, e.g. "DE" becomes
		// "de".
		if (!Utils.isEmpty(simCountry)) {
			COUNTRY_ISO = simCountry.toLowerCase(Locale.ENGLISH);
		}
		appCache = new AppCacheImpl(getApplicationContext());
		apiMgr = new ApiMgrImpl(getApplicationContext());
		
		// ACRA must be initialised before custom data is put on its error reporter.
		ACRA.init(this);
		setMsisdnForACRA();
		ACRA.getErrorReporter().putCustomData("email", Settings.getInstance().getEmail(this));
		ACRA.getErrorReporter().putCustomData("locale", Locale.getDefault().toString());
		
		checkGCMRegistration();
		
		// Needs the stored access and device tokens, so it follows Settings creation; the user
		// agent is built here from the installed version code.
		APIManager.init(getApplicationContext(), Settings.getInstance().getAccessToken(), 
				createUserAgent(this), Settings.getInstance().getDeviceToken());
		
		// Данные о настройках сервера отновляются при каждом запуске приложения			
		new LoadServerSettingsTask(this).execute((Void[]) null);

		// The null and isInited checks make the downloader and the image loader setup one-time per
		// process.
		if (IMAGE_DOWNLOADER == null)
			IMAGE_DOWNLOADER = new ImageDownloader(this, IMAGE_CACHE_DIR);
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
					.defaultDisplayImageOptions(createImageOptions()).build());
		}
		
		logger.info(getString(R.string.app_name) + " started");
	}
	
	public static void setMsisdnForACRA() {
		// Falls back to the candidate number when getMsisdn returns null; null is stored if both
		// are missing.
		String msisdn = Settings.getInstance().getMsisdn();

		if (msisdn == null) {
			msisdn = Settings.getInstance().getCandidateMsisdn();
		}
		
		ACRA.getErrorReporter().putCustomData("msisdn", msisdn);
	}
	
	public static String getUserEmail(Context context) {
		try {
			// Returns the first Google account name. The split check rejects only names that split
			// into no parts, such as "@"; with no accounts or on any exception the result is null.
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			
			List<String> possibleEmails = new LinkedList<String>();

			for (Account account : accounts) {
				possibleEmails.add(account.name);
			}

			if(!possibleEmails.isEmpty() && (possibleEmails.get(0) != null)){
				String email = possibleEmails.get(0);
				String[] parts = email.split("@");

				if(parts.length > 0 && parts[0] != null) {
					return email;
				}
			}		
		} catch (Exception e) {
			logger.error("", e);
		}
		
		return null;
	}
	
	public static long getLastCheckinTime(Context context) {
		return AndroidUtils.getPreferenceLong(context, "lastCheckinTime");
	}
	
	public static void setLastCheckinTime(Context context) {
		// Stores the current time in epoch milliseconds under the key that getLastCheckinTime
		// reads.
		AndroidUtils.setPreferenceLong(context, "lastCheckinTime", System.currentTimeMillis());
	}
}
