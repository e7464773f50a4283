/*
 * Shows the account settings screen. Each setup method fills one row from the Settings singleton,
 * the app cache or resources, and wires its click to another screen, a share chooser, the store
 * page, a logout dialog or a reset dialog. onCreate builds the fixed rows once. onResume redraws
 * the name, photo and call-notification rows from cached settings, then starts UpdateSettingsTask.
 * That task fetches the current user off the main thread and, on success, stores it in Settings
 * and redraws the same rows. The layout must be set before any setup method runs, because they all
 * look up views by id.
 */
package ru.priveza.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.asynctask.contact.ResetTask;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.model.ContactInfo;
import ru.priveza.model.UserInfo;
import ru.priveza.utils.AndroidUtils;
import ru.priveza.utils.FormatUtils;
import ru.priveza.utils.GA;

public class SettingsActivity extends Activity {

	protected static final Logger logger = LoggerFactory.getLogger("GS");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the setup calls below, which all call findViewById on this layout.
		setContentView(R.layout.settings);

		GA.Main.sendView("Settings");
		setTitle(R.string.settings);

		setupActionBar();
		setupNumberItem();
		setupPlacesItem();
		setupAppsItem();
		setupSupportItem();
		setupGooglePlayItem();
		setupInviteItem();
		setupTerms();
		setupVersion();
		setupResetItem();
		setupExit();

		// The listener is attached even when the row is hidden below; a false autoreply_enabled
		// resource only makes the row GONE.
		findViewById(R.id.autoreply).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, AutoReplyActivity.class));
			}
		});
		if (!getResources().getBoolean(R.bool.autoreply_enabled)) {
			findViewById(R.id.autoreply).setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// These two rows can change in other screens, so they are redrawn on every resume, first
		// from cached settings and again once UpdateSettingsTask returns.
		setupNameAndPhoto();
		setupCallNotifyItem();
		new UpdateSettingsTask().execute();
	}

	/**
	 * An empty name shows the hint text instead, and the photo is loaded only when a picture is
	 * stored, so a null picture leaves the image view as it was.
	 */
	private void setupNameAndPhoto() {
		((TextView) findViewById(R.id.name)).setText(Settings.getInstance().getCurrentUser().isEmptyName() ? getString(R.string.user_info_hint_name) : Settings.getInstance().getCurrentUser().getName());
		if (Settings.getInstance().getUserPicture() != null) {
			ImageLoader.getInstance().displayImage(Settings.getInstance().getUserPicture(), (ImageView) findViewById(R.id.photo));
		}
		findViewById(R.id.profile).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, ProfileActivity.class));
			}
		});
	}

	/**
	 * Appends the confirmed label in parentheses only for a verified number, so an unverified
	 * number shows the formatted digits alone.
	 */
	private void setupNumberItem() {
		((TextView) findViewById(R.id.number))
				.setText(FormatUtils.getFormattedPhoneNumber(Settings.getInstance().getMsisdn())
						+ (Settings.getInstance().getCurrentUser().isMsisdnVerified() ? " (" + getString(R.string.settings_number_confirmed) + ")" : ""));
	}

	private void setupCallNotifyItem() {
		// The row and its divider share one visibility, so both disappear together when there are
		// no active contacts.
		int callNotifyVisibility = App.getAppCache(this).hasActiveContacts() ? View.VISIBLE : View.GONE;
		findViewById(R.id.callNotify).setVisibility(callNotifyVisibility);
		findViewById(R.id.callNotifyDivider).setVisibility(callNotifyVisibility);
		findViewById(R.id.callNotify).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsActivity.this, CallNotificationActivity.class);
				startActivity(i);
			}
		});
		((ImageView) findViewById(R.id.callNotifySwitch)).setImageResource(Settings.getInstance().isCallNotifyEnabled() ? R.drawable.selector_on : R.drawable.selector_off);
		// The warning is reset to GONE first because this method runs on every resume and after
		// each server refresh. It is shown again, with the warning switch icon, only when
		// notifications are both locked and enabled.
		findViewById(R.id.callNotifyWarn).setVisibility(View.GONE);
		if (Settings.getInstance().isCallNotifyLocked() && Settings.getInstance().isCallNotifyEnabled()) {
			findViewById(R.id.callNotifyWarn).setVisibility(View.VISIBLE);
			((ImageView) findViewById(R.id.callNotifySwitch)).setImageResource(R.drawable.selector_on_warn);
		}
	}

	private void setupPlacesItem() {
		findViewById(R.id.places).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, MyPlacemarksActivity.class));
			}
		});
	}

	private void setupAppsItem() {
		findViewById(R.id.apps).setVisibility(getResources().getBoolean(R.bool.apps_enabled) ? View.VISIBLE : View.GONE);
		findViewById(R.id.apps).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsActivity.this, WebViewActivity.class);
				// The stored access token is passed to the web page as an accessToken query
				// parameter on the apps URI.
				i.putExtra("url", getString(R.string.apps_uri) + "?accessToken=" + Settings.getInstance().getAccessToken());
				i.putExtra("title", getString(R.string.settings_apps));
				startActivity(i);
				GA.Main.sendView("App List");
			}
		});
		List<ContactInfo> contacts = App.getAppCache(this).getContacts();
		Set<String> appNames = new HashSet<String>();
		if (contacts != null) {
			for (ContactInfo c : contacts) {
				if (c.isApp()) {
					String name = Character.toString(c.getAppName().charAt(0)).toUpperCase() + c.getAppName().substring(1);
					appNames.add(name);
				}
			}
		}
	}

	private void setupSupportItem() {
		findViewById(R.id.support).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				App.openSupport(SettingsActivity.this, "settings");
			}
		});
	}

	private void setupTerms() {
		findViewById(R.id.terms).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SettingsActivity.this, WebViewActivity.class);
				i.putExtra("url", getString(R.string.terms_url));
				i.putExtra("title", getString(R.string.welcome_terms));
				startActivity(i);
			}
		});
	}

	private void setupInviteItem() {
		findViewById(R.id.invite).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_message_public));
				sendIntent.setType("text/plain");
				Intent i = Intent.createChooser(sendIntent, getResources().getText(R.string.settings_invite_via));
				startActivity(i);
			}
		});
	}
	
	private void setupGooglePlayItem() {
		View item = findViewById(R.id.play);
		// Hidden for new users and for anyone with fewer than 5 check-ins. For example, an
		// existing user with 4 check-ins does not see it, while one with 5 does. The click
		// listener is set either way.
		if (Settings.getInstance().isNewUser() || Settings.getInstance().getCheckinTimes() < 5) {
			item.setVisibility(View.GONE);
		}
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starting a market: URI fails when no app handles that scheme, so the failure is
				// caught and logged rather than crashing the screen.
				try {
		            startActivity(new Intent(Intent.ACTION_VIEW, 
		            		Uri.parse("market://details?id=ru.priveza")));
		        } catch(Exception e) {
		            logger.error("no market installed " + e.getMessage());
		        }
			}
		});
	}

	private void setupExit() {
		findViewById(R.id.exit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setCancelable(true).setTitle(getString(R.string.settings_logout_dialog_title))
						.setMessage(getString(R.string.settings_logout_dialog_message))
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
							}
						}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Logs out, then finishes this screen before starting
								// StartActivity, so pressing back does not return to settings.
								Settings.getInstance().logout();
								dialog.dismiss();
								finish();
								startActivity(new Intent(SettingsActivity.this, StartActivity.class));
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	private void setupVersion() {
		((TextView) findViewById(R.id.version)).setText(AndroidUtils.getAppVersionName(this));
	}

	private void setupResetItem() {
		findViewById(R.id.reset).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final View dialogView = SettingsActivity.this.getLayoutInflater().inflate(R.layout.reset_dialog, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setCancelable(true).setTitle(getString(R.string.settings_reset)).setView(dialogView)
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								// Each unchecked box leaves a null slot, so the array always has
								// five entries in a fixed order: profile, places, contacts,
								// outcoming, incoming.
								String[] datas = new String[] {
										((CheckBox) dialogView.findViewById(R.id.profile)).isChecked() ? "profile" : null,
										((CheckBox) dialogView.findViewById(R.id.places)).isChecked() ? "places" : null,
										((CheckBox) dialogView.findViewById(R.id.contacts)).isChecked() ? "contacts" : null,
										((CheckBox) dialogView.findViewById(R.id.outcoming)).isChecked() ? "outcoming" : null,
										((CheckBox) dialogView.findViewById(R.id.incoming)).isChecked() ? "incoming" : null,
								};
								// The loop only decides whether to start the task: it runs once,
								// with the whole array including null slots, if at least one box
								// is checked, and does nothing if none are.
								for (String s : datas) {
									if (s != null) {
										new ResetTask(SettingsActivity.this).execute(datas);
										break;
									}
								}
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setupActionBar() {
		// The action bar calls run only on Ice Cream Sandwich or later. Any exception, such as a
		// null action bar when the theme has none, is swallowed so the screen still opens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				getActionBar().setIcon(R.drawable.settings_ico);
				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setHomeButtonEnabled(true);
			} catch (Exception e) {
				// ignore
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home (up) button simply closes this screen; other items are reported as not
			// handled.
			case android.R.id.home:
				finish();
				return true;
			default:
				return false;
		}
	}

	/**
	 * Refreshes the current user from the server. The result is either a UserInfo or the
	 * ApiException that was thrown, so onPostExecute can tell success from failure through a
	 * single return type.
	 */
	private class UpdateSettingsTask extends AsyncTask<Void, Void, Object> {

		@Override
		protected Object doInBackground(Void... vars) {
			Object currentUser = null;
			try {
				currentUser = App.getApiMgr(SettingsActivity.this).getCurrentUser();
			} catch (ApiException e) {
				logger.error(e.getMessage());
				// Returning the exception instead of null still yields a value that is not a
				// UserInfo, so onPostExecute ignores it and the cached user stays.
				currentUser = e;
			}
			return currentUser;
		}

		@Override
		protected void onPostExecute(Object response) {
			// Skips the update if the activity is finishing or the task was cancelled, so views of
			// a closing screen are not touched. A null or exception result is ignored as well.
			if (!isFinishing() && !isCancelled() && response instanceof UserInfo) {
				UserInfo user = (UserInfo) response;
				Settings.getInstance().setCurrentUser(user);
				setupNameAndPhoto();
				setupCallNotifyItem();
			}
		}
	}
}
