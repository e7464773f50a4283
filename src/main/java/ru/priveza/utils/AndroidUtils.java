/*
 * Static helpers that wrap Android system services for the rest of the app: default shared
 * preferences read and written with commit, package and device queries, sounds, vibration and wake
 * locks, connectivity and location checks, soft keyboard control, and intents that open the
 * browser, maps, the SMS composer or a mail chooser. Two static fields hold state across calls:
 * lastAcraSent throttles silent ACRA reports to one a minute, and DEVICE_UID caches the device
 * identifier after its first computation. Several methods build on each other; getAppDetail
 * combines the WiFi, GPS, network-location and SIM checks, and sendSmsInvite and getProfile report
 * failures through sendACRALog.
 */
package ru.priveza.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.acra.ACRA;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.api.impl.ApiSupport;
import ru.priveza.model.ContactInfo;
import ru.priveza.model.UserInfo;

public class AndroidUtils {
	protected static final Logger logger = LoggerFactory.getLogger("GS.AndroidUtils");

	/**
	 * Resolves through the application context, so an Activity, Service or any other Context
	 * reaches the same default preferences file that every getter and setter below uses.
	 */
	public static SharedPreferences getPreferences(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
	}

	public static String getPreferenceString(Context ctx, String key) {
		// A missing key reads as the empty string.
		return getPreferenceString(ctx, key, "");
	}

	public static String getPreferenceString(Context ctx, String key, String defaultValue) {
		return getPreferences(ctx).getString(key, defaultValue);
	}

	public static long getPreferenceLong(Context ctx, String key) {
		// A missing key reads as 0, so a stored 0 and an absent key look the same;
		// getPreferenceFloat below does the same with 0f.
		return getPreferences(ctx).getLong(key, 0);
	}

	public static float getPreferenceFloat(Context ctx, String key) {
		return getPreferences(ctx).getFloat(key, 0);
	}

	public static void setPreferenceString(Context ctx, String key, String value) {
		SharedPreferences prefs = getPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		// commit writes synchronously before returning, as do the other setters and
		// removePreference, so a following getter sees the new value.
		editor.commit();
	}

	public static void setPreferenceLong(Context ctx, String key, long value) {
		SharedPreferences prefs = getPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static void setPreferenceFloat(Context ctx, String key, float value) {
		SharedPreferences prefs = getPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(key, value);
		editor.commit();
	}

	public static void removePreference(Context ctx, String key) {
		SharedPreferences prefs = getPreferences(ctx);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		editor.commit();
	}

	public static void cursorToEnd(final EditText input) {
		// Puts the caret after the last character by selecting the empty range at the text length.
		input.setSelection(input.getText().length());
	}

	public static int getAppVersionCode(Context context) {
		PackageInfo pinfo = null;
		try {
			// Flags 0 asks only for the basic PackageInfo; on NameNotFoundException pinfo stays
			// null and the method returns 0.
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return pinfo != null ? pinfo.versionCode : 0;
	}

    public static boolean hasTelephony(Context context) {
        // True only when the device declares the telephony feature; sendSmsInvite and
        // GoogleLinkUtils.sendSMS use it to show an error toast instead of opening the SMS
        // composer.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

	public static String getAppVersionName(Context context) {
		PackageInfo pinfo = null;
		try {
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Returns null rather than 0 when the package info could not be read.
		return pinfo != null ? pinfo.versionName : null;
	}

	public static void playNotificationSound(Context context) {
		// Nothing plays if there is no default notification sound or no Ringtone can be made for
		// it; playback is routed to the notification stream so it follows that volume.
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		if (notification != null) {
			Ringtone r = RingtoneManager.getRingtone(context, notification);
			if (r != null) {
				r.setStreamType(AudioManager.STREAM_NOTIFICATION);
				r.play();
			}
		}
	}

	public static void playControlSound(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The stream volume is an int halved with integer division before widening to float, e.g.
		// 7 gives 3 and then 3.0f.
		float vol = am.getStreamVolume(AudioManager.STREAM_NOTIFICATION) / 2;
		am.playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR, vol);
	}

	public static void vibrate(Context context) {
		// Default pulse of 35 ms.
		vibrate(context, 35);
	}

	public static void vibrate(Context context, long time) {
		// Any exception, such as a missing vibrator service, is swallowed, so a failed vibration
		// does not reach the caller.
		try {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(time);
		} catch (Exception e) {
		}
	}

	public static void openUri(Context context, String uri) {
		// Opens whatever activity handles ACTION_VIEW for the parsed URI; if none exists,
		// startActivity throws and nothing here catches it.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		context.startActivity(browserIntent);
	}

	public static boolean hasMountedSD() {
		// True only for the mounted read-write state; read-only or absent media give false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static void wakeUpScreen(Context context, final long duration) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		@SuppressWarnings("deprecation")
		final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Tag");
		wakeLock.acquire();

		// The background task only sleeps for duration milliseconds; release runs in onPostExecute
		// on the main thread, so the lock is held about that long, and an interrupted sleep
		// releases it sooner.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Thread.sleep(duration);
				} catch (InterruptedException e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				wakeLock.release();
			}
		}.execute((Void[]) null);
	}

	public static boolean isWiFiEnabled(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Reports whether the WiFi radio is switched on, not whether it is connected;
		// isWifiConnected answers that.
		return wifiManager.isWifiEnabled();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return mWifi.isConnected();
	}

	public static boolean hasInternetConnection(Context context) {
		// Starts at true, so a null context counts as online; otherwise an active network must
		// exist and be both connected and available.
		boolean result = true;
		if (context != null) {
			ConnectivityManager cm = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (null == info) {
				result = false;
			} else {
				if (!info.isConnected()) {
					result = false;
				} else if (!info.isAvailable()) {
					result = false;
				} else {
					result = true;
				}
			}
		}
		return result;
	}

	public static String getCurrentSimNumber(Context context) {
		TelephonyManager tMgr = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Gives null when the telephony service or the number is missing or the number is empty.
		if (tMgr != null && tMgr.getLine1Number() != null) {
			String sim = tMgr.getLine1Number();
			if (!TextUtils.isEmpty(sim)) {
				return sim;
			}
		}
		return null;
	}

	static final long ACRA_SEND_MIN_PERIOD = 60 * 1000; //только 1 сообщение раз в минуту

	/**
	 * Time of the last accepted report, shared by all sendACRALog overloads; the initial 0 lets
	 * the first call through.
	 */
	static long lastAcraSent = 0;

	public static void sendACRALog(String message) {
		sendACRALog(message, null);
	}

	public static void sendACRALog(Throwable t) {
		sendACRALog(null, t);
	}

	public static void sendACRALog(String message, Throwable t) {
		// Reports arriving less than a minute after the last accepted one are dropped, not queued;
		// after a report at t=0, a call at 59 s is discarded and one at 60 s is sent.
		if (System.currentTimeMillis() - lastAcraSent >= ACRA_SEND_MIN_PERIOD) {
			lastAcraSent = System.currentTimeMillis();

			// Wraps the input in an Exception whose message starts with CUSTOM: and sends it
			// without a crash dialog; with a throwable a null message falls back to its
			// getMessage(), and without one a null message becomes the text null.
			ACRA.getErrorReporter().handleSilentException(
					t != null ? new Exception("CUSTOM:" + (message == null ? t.getMessage() : message), t)
									: new Exception("CUSTOM:" + message));

		}
	}

	public static boolean isAppRunning(Context context, String appPackage) {
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the top task is inspected, so this is true only when that task's top activity
			// belongs to a package whose name starts with appPackage.
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			if (!taskInfo.isEmpty()) {
				ComponentName componentInfo = taskInfo.get(0).topActivity;
				if (componentInfo.getPackageName().startsWith(appPackage)) {
					return true;
				}
			}
		} catch (Exception e) {
			// Any failure is logged and read as not running.
			logger.error("", e);
		}
		return false;
	}

	public static boolean isActivityRunning(Context context, Class activityClass) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);

		if (tasks.isEmpty()) {
			return false;
		}

		ComponentName componentInfo = tasks.get(0).topActivity;
		// Compares the fully qualified class name of the top task's top activity, so the result is
		// false when another activity sits above it.
		if (activityClass.getName().equals(componentInfo.getClassName())) {
			return true;
		}

		return false;
	}

	public static boolean isNoSoundMode(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Vibrate mode counts as no sound too; an unknown ringer mode is treated as sound on.
		switch (am.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
		case AudioManager.RINGER_MODE_VIBRATE:
			return true;
		case AudioManager.RINGER_MODE_NORMAL:
		default:
			return false;
		}
	}

	/**
	 * Cached identifier; once set, including to UNRESOLVED after a failure, getDeviceUID returns
	 * it without recomputing for the rest of the process.
	 */
	private static String DEVICE_UID;

	public static String getDeviceUID(Context ctx) {
		try {
			if (DEVICE_UID != null) {
				return DEVICE_UID;
			}

			final TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

			final String tmDevice, tmSerial, androidId;
			// Concatenating with an empty string turns a null result into the text null, so the
			// hashCode calls below always have a string to work on.
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();

			androidId = "" + android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

			// The ANDROID_ID hash forms the most significant 64 bits, and the device id hash
			// shifted up 32 bits and ORed with the SIM serial hash forms the least significant
			// bits, so the value stays the same while those three inputs do.
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

			DEVICE_UID = deviceUuid.toString();
		} catch (Exception e) {
			DEVICE_UID = "UNRESOLVED";
		}
		return DEVICE_UID;
	}

	public static String getSimSerial(Context context) {
		// unknown is kept only when an exception is thrown; whatever getSimSerialNumber returns,
		// null included, is passed through.
		String s = "unknown";
		try {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			s = tm.getSimSerialNumber();
		} catch (Exception e) {
		}
		return s;
	}
	
	public static void sendSmsInvite(Context context, ContactInfo info) {
        if (!AndroidUtils.hasTelephony(context)) {
            Toast.makeText(context, R.string.invite_send_sms_error, Toast.LENGTH_LONG).show();
        } else if (info != null) {
            try {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setType("vnd.android-dir/mms-sms");

                // The number is normalised by Utils.getValidMsisdn, prefixed with a plus and
                // placed both in the address extra and in the smsto URI.
                String msisdn = "+" + Utils.getValidMsisdn(info.getMsisdn());
                sendIntent.putExtra("address", msisdn);
                sendIntent.setData(Uri.parse("smsto:" + msisdn));

                // The user's own number parsed to a long, 0 if it does not parse, picks one of
                // three invite texts, so a given user always gets the same wording; a negative
                // remainder or a missing name falls to the third text.
                long rnd = Utils.toLong(ru.priveza.dao.Settings.getInstance().getMsisdn(), 0);
                String name = ru.priveza.dao.Settings.getInstance().getCurrentUser() != null ? ru.priveza.dao.Settings.getInstance().getCurrentUser().getName() : null;

                String text;
                if (rnd % 3 == 0 && name != null) {
                    text = context.getString(R.string.invite_sms_text1, name);
                } else if (rnd % 3 == 1 && name != null) {
                    text = context.getString(R.string.invite_sms_text2, name);
                } else {
                    text = context.getString(R.string.invite_sms_text3, name);
                }
                sendIntent.putExtra("sms_body", text);
                sendIntent.putExtra("compose_mode", true);

                context.startActivity(sendIntent);

                // Marks the contact with invite time -1 only after the composer started; if
                // startActivity throws, the catch below skips this mark and the analytics event.
                App.getAppCache(context).setContactInviteTime(info.getId(), -1);
                GA.Main.sendEvent("contacts", "invite_open_sms_dialog", null);
            } catch (Exception e) {
                logger.error("", e);
                // The failure is logged, sent as a throttled ACRA report naming the contact
                // number, and shown as the same toast used when telephony is missing.
                sendACRALog("error send invite SMS to " + info.getMsisdn(), e);
                Toast.makeText(context, R.string.invite_send_sms_error, Toast.LENGTH_LONG).show();
            }
        }
    }
	
	public static void openGoogleNavigation(Context context, double lat, double lng, double myLat, double myLng) {
        // Locale.ENGLISH keeps a dot as decimal separator whatever the device locale; %f prints
        // six decimals, e.g. 55.75 becomes 55.750000.
        String mapsUrl = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f", lat, lng);
        // A zero in either own coordinate counts as unknown, so the saddr start point is left out
        // of the link.
        if (myLat != 0 && myLng != 0) {
            mapsUrl += String.format(Locale.ENGLISH, "&saddr=%f,%f", myLat, myLng);
        }
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapsUrl));
        context.startActivity(mapIntent);
    }
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static UserInfo getProfile(Context context) {
        Cursor c = null;
        UserInfo user = null;
        // The profile query runs only from API 14; on older versions the method returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Uri profileUri = Uri.parse("content://com.android.contacts/profile");
                c = context.getContentResolver().query(profileUri, null, null, null, null);
                int count = c.getCount();
                c.moveToFirst();
                int position = c.getPosition();
                // Anything but exactly one profile row gives null, including an empty cursor,
                // where moveToFirst leaves the position at -1.
                if (count != 1 || position != 0) {
                    return null;
                }
                String displayName = c.getString(c.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
                if (displayName == null) {
                    return null;
                }

                user = new UserInfo();
                logger.debug("profile name " + displayName);
                user.setName(displayName);

                // The thumbnail URI is read only when its column index is above zero; a missing
                // column gives -1 and no picture is set.
                if (c.getColumnIndex(ContactsContract.Profile.PHOTO_THUMBNAIL_URI) > 0) {
                    String photoUri = c.getString(c.getColumnIndex(ContactsContract.Profile.PHOTO_THUMBNAIL_URI));
                    logger.debug("photo Uri" + photoUri);

                    if (photoUri != null) {
                        logger.debug("profile photoUri " + photoUri + "");
                        user.setPicture(photoUri);
                    }
                }
            } catch (Exception e) {
                // On failure the method returns what was built so far: null, or a user holding
                // only the name.
                logger.error("", e);
                AndroidUtils.sendACRALog(e);
            } finally {
                // The finally also closes the cursor on the early null returns above.
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return user;
    }
	
	/**
	 * Gives a custom notification layout the text colours of the system's own notifications, so
	 * it stays readable on light and dark status bars.
	 */
	public static void adjustNotificationColors(Context context, android.widget.RemoteViews views, int titleId, int textId, int timeId) {
		// Reads textColor from the system status bar text styles; 0 means no colour was resolved,
		// and that view keeps its current colour.
		int title = getTextColor(context, android.R.style.TextAppearance_StatusBar_EventContent_Title);
		int text = getTextColor(context, android.R.style.TextAppearance_StatusBar_EventContent);
		if (title != 0) views.setTextColor(titleId, title);
		if (text != 0) {
			views.setTextColor(textId, text);
			// The time view takes the body text colour.
			views.setTextColor(timeId, text);
		}
	}

	private static int getTextColor(Context context, int style) {
		android.content.res.TypedArray a = context.obtainStyledAttributes(style, new int[]{android.R.attr.textColor});
		try {
			return a.getColor(0, 0);
		} finally {
			// recycle sits in finally so the TypedArray is released even if getColor throws.
			a.recycle();
		}
	}
	
	public static boolean isGPSEnabled(Context context) {
		LocationManager locationManager = ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
		// True when the GPS provider is enabled in settings; it says nothing about having a
		// position fix.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	public static boolean isNetworkLocationEnabled(Context context) {
		LocationManager locationManager = ((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
	
	public static String getAppDetail(Context context) {
        long ms = System.currentTimeMillis();

        // Builds one comma-separated key:value line, e.g.
        // gcmTime:0,wifiOn:1,gpsOn:0,netlocOn:1,sim:unknown,map: followed by the lowercased map
        // type, with flags as 1 or 0.
        String info = "gcmTime:" + ru.priveza.dao.Settings.getInstance().getLong("lastPush", 0) + ","
                + "wifiOn:" + (AndroidUtils.isWiFiEnabled(context) ? 1 : 0) + ","
                + "gpsOn:" + (AndroidUtils.isGPSEnabled(context) ? 1 : 0) + ","
                + "netlocOn:" + (AndroidUtils.isNetworkLocationEnabled(context) ? 1 : 0) + ","
                + "sim:" + AndroidUtils.getSimSerial(context) + ","
                + "map:" + ru.priveza.dao.Settings.getInstance().getMapType().toString().toLowerCase();

        // Logs how many milliseconds the lookups above took.
        logger.debug("getAppDetail: " + (System.currentTimeMillis() - ms));
        return info;
    }

    public static void sendSupportEmail(Context context, String title) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email)});
        // The body carries the candidate number, country name with its phone code, and the app
        // user agent so a reply can be matched to the user and build.
        sendIntent.putExtra(Intent.EXTRA_TEXT, "…"
                + "\n\nMsisdn: " + ru.priveza.dao.Settings.getInstance().getCandidateMsisdn()
                + " \nCountry: " + CountryCodesUtil.getCountryDisplayName(context) + " (+" + CountryCodesUtil.getCountryPhoneCode(context) + ")"
                + " \nVersion: " + ru.priveza.App.createUserAgent(context)
                + " \n");
        // message/rfc822 offers the mail composers as targets; the chooser gets no title.
        sendIntent.setType("message/rfc822");
        context.startActivity(Intent.createChooser(sendIntent, null));
    }

    public static void showSoftInput(TextView edit) {
        edit.requestFocus();

        InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both calls ask for a forced show, first through the view's window token and then as a
        // toggle through the application window token, so the toggle's effect depends on whether
        // the keyboard is already up.
        imm.showSoftInputFromInputMethod(edit.getWindowToken(), InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInputFromWindow(edit.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    public static void hideSoftInput(TextView edit) {
        InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hides the keyboard whether it was shown implicitly or forced.
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }
}
