/*
 * Screen for an auto-reply feature. A switch turns it on for trusted contacts chosen from the
 * cached contact list, and subscription time is bought through a pay dialog and a billing
 * activity. onCreate builds the manager, filters the contacts, draws the state, wires the clicks,
 * then refreshes the current user in the background. Every change (switch tap, contact choice,
 * billing or place result, user refresh) ends in initState, which redraws everything from
 * AutoReplyMgr's state. The progressDialog field is shared by both asynchronous result flows.
 */
package ru.priveza.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.AutoReplyMgr;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.model.ContactInfo;
import ru.priveza.model.Position;
import ru.priveza.model.UserInfo;
import ru.priveza.ui.dialog.ChooseContactDialog;
import ru.priveza.ui.dialog.PayDialog;
import ru.priveza.utils.GA;
import ru.priveza.utils.Utils;

public class AutoReplyActivity extends Activity {
	/**
	 * Request code for starting BillingActivity; the result handler detects a purchase by
	 * resultCode 200 rather than by this code.
	 */
	public static final int PURCHASE_REQUEST = 2;
    public static final int CHOOSE_PLACE_REQ_CODE = 3;
    
	/**
	 * SKU and USD price pairs handed to PayDialog, which returns the chosen SKU.
	 */
	public static final String SKU_1_MONTH = "ru.priveza.autoreply.subs.month.1";
	public static final int USD_PRICE_1_MONTH = 1;
	public static final String SKU_6_MONTH = "ru.priveza.autoreply.subs.month.6";
	public static final int USD_PRICE_6_MONTHS = 5;
	protected static final Logger logger = LoggerFactory.getLogger("GS");
	
	/**
	 * Contacts that can be chosen as trusted and whose names fill the detail line; filled by
	 * initActiveContacts.
	 */
	List<ContactInfo> contacts = new ArrayList<ContactInfo>();
	
	/**
	 * Each result flow dismisses any earlier dialog before replacing it, so at most one stays on
	 * screen.
	 */
	ProgressDialog progressDialog;	
	AutoReplyMgr autoReplyMgr;	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.autoreply);
		GA.Main.sendView("Auto Reply");
		setTitle("Автоответчик");		
		setupActionBar();
		autoReplyMgr = new AutoReplyMgr(this);
		initActiveContacts();
		initState();
		setListeners();
		// Fetches the current user off the main thread; initState runs again when the user
		// arrives.
		new UpdateSettingsTask().execute();
	}
	
	private void initActiveContacts() {
		// Clearing first lets this run again without duplicating entries; only active contacts
		// that are neither app nor robot entries are kept.
		contacts.clear();
		for(ContactInfo c : App.getAppCache(this).getContacts()) {
			if(!c.isApp() && c.isActive() && !c.isRobot()) {
				contacts.add(c);
			}
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void setListeners() {
		findViewById(R.id.subs).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openPayDialog("Продлить использование автоматического ответа");
			}
		});
		findViewById(R.id.locationSwitchPanel).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Активация
				if(!autoReplyMgr.isLocationEnabled() && autoReplyMgr.needSubsActivationConfirm()) {
					GA.Main.sendEvent("autoreply", "activate_click", null);
					getLayoutInflater().inflate(R.layout.autoreplay_confirm_dialog, null);
					openPayDialog("Активировать функцию автоответа для вашего аккаунта");
				} else {
					// With no trusted contacts the switch is not flipped here; chooseContacts
					// turns it on only if at least one contact is picked.
					if(autoReplyMgr.getTrustedContacts().isEmpty()) {
						chooseContacts();
					} else {
						autoReplyMgr.setLocationEnabled(!autoReplyMgr.isLocationEnabled());
					}
					initState();
				}
			}
		});
		findViewById(R.id.contacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseContacts();
			}
		});
	}
	
	
	private void chooseContacts() {
		new ChooseContactDialog(AutoReplyActivity.this, 
				new ru.priveza.ui.dialog.ChooseContactDialog.OnChooseListener() {
					@Override
					public void onChoose(List<Integer> selectedIds) {
						logger.debug("trusted contacts: " + selectedIds);
						autoReplyMgr.setTrustedContacts(selectedIds);
						// An empty selection turns the feature off, so it is never left on with no
						// trusted contacts.
						autoReplyMgr.setLocationEnabled(!selectedIds.isEmpty());
						initState();
					}
		}).show("Выберите контакты", contacts, autoReplyMgr.getTrustedContacts());
	}

	/**
	 * The switch shows off, on, or the disabled image when enabled with isStaticEnabled; the
	 * contacts and subscription rows are visible only while enabled.
	 */
	private void initState() {
		((ImageView)findViewById(R.id.locationSwitch))
			.setImageResource(autoReplyMgr.isLocationEnabled() 
			? (autoReplyMgr.isStaticEnabled() ? R.drawable.selector_disabled : R.drawable.selector_on) 
			: R.drawable.selector_off);
		findViewById(R.id.contacts).setVisibility(autoReplyMgr.isLocationEnabled() ? View.VISIBLE : View.GONE);
		findViewById(R.id.subs).setVisibility(!autoReplyMgr.isLocationEnabled() ? View.GONE : View.VISIBLE);
		((TextView)findViewById(R.id.contactsDetail)).setText(getTrustedContactsStr());
		((TextView)findViewById(R.id.subsDetail)).setText(getSubsActivePeriodText());
	}
	
	private String getSubsActivePeriodText() {
		// Integer division truncates and one is added: 36 hours left gives 1 + 1 = 2 days, three
		// days expired gives -3 + 1 = -2, which is clamped to zero.
		int days = (int)((autoReplyMgr.getSubsActiveTo() - System.currentTimeMillis()) / (24 * 3600 * 1000)) + 1;
		if(days < 0) days = 0;
		// Months use 30.5 days: 100 days gives round(3.28) = 3, and 20 days would give 1 month,
		// but counts under 25 are shown as days instead.
		int months = (int)Math.round(days / 30.5);
		
		// The getPlural result, 0, 1 or anything else, picks among the three plural string
		// resources.
		String text = months + " " + getString(
				Utils.getPlural(months) == 0 ? R.string.months_0 
				: Utils.getPlural(months) == 1 ? R.string.months_1
				: R.string.months_2);
		
		if(days < 25) {
			text = days + " " + getString(
					Utils.getPlural(days) == 0 ? R.string.days_0 
					: Utils.getPlural(days) == 1 ? R.string.days_1
					: R.string.days_2);
		}
		
		return text;
	}
	
	final private void openPayDialog(String message) {
		new PayDialog(AutoReplyActivity.this, new PayDialog.OnClickListener() {
			@Override
			public void onClick(String sku) {
				// The SKU picked in the dialog reaches BillingActivity as the sku extra.
				Intent intent = new Intent(AutoReplyActivity.this, BillingActivity.class);
				intent.putExtra("sku", sku);
				startActivityForResult(intent, PURCHASE_REQUEST);
			}
		}).show(message, null, SKU_1_MONTH, SKU_6_MONTH, USD_PRICE_1_MONTH, USD_PRICE_6_MONTHS);
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult (requestCode, resultCode, data);
		logger.debug(requestCode + "/" + resultCode + "/" + data);

		// billing finished successfully
		if (resultCode == 200) {
			logger.debug("success billing");
			autoReplyMgr.setLocationEnabled(true);
			new UpdateSettingsTask().execute();

			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = ProgressDialog.show(AutoReplyActivity.this, 
					getString(R.string.sending), 
					getString(R.string.sending));
			autoReplyMgr.startSubsActivation(new Runnable() {						
				@Override
				public void run() {
					initState();
					progressDialog.dismiss();
					if(autoReplyMgr.getTrustedContacts().isEmpty()) {
						chooseContacts();
					}
				}
			});
		}
		
		if (resultCode == Activity.RESULT_OK && requestCode == CHOOSE_PLACE_REQ_CODE) {
		    // The position arrives as JSON in the position extra; a missing name falls back to the
		    // address before enabling.
		    String json = data.getStringExtra("position");
		    Position position = new Gson().fromJson(json, Position.class);
		    if(position.getName() == null) {
		    	position.setName(position.getAddress());
		    }

			if(progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = ProgressDialog.show(AutoReplyActivity.this, 
					"Обновление позиции", 
					"Обновление позиции");
			autoReplyMgr.enable(position, 
				new AutoReplyMgr.EnablingCompleteListener() {						
				@Override
				public void onComplete(boolean success) {
					// The dialog is dismissed and the screen redrawn whether or not enabling
					// succeeded.
					progressDialog.dismiss();
					initState();
				}				
			});
		}
	}
	
	/**
	 * Joins short names in contacts-list order, separated by commas. Trusted IDs missing from the
	 * filtered list are left out, and with none the result is an empty string.
	 */
	private String getTrustedContactsStr() {
		String text = "";
		List<Integer> selectedIds = autoReplyMgr.getTrustedContacts();

		boolean first = true;
		for(ContactInfo c : contacts) {
			if(selectedIds.contains(c.getId())) {
				text = text + (first ? "" : ", ") + c.getShortName();
				first = false;
			}
		}		
		return text;
	}
	
	// [UTILS]
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setupActionBar() {
		// The up button is set only on ICE_CREAM_SANDWICH or later, the level the annotation
		// declares.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setHomeButtonEnabled(true);
			} catch (Exception e) {
				// ignore, the action bar may be missing
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button enabled in setupActionBar closes this screen.
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}	
	
	private class UpdateSettingsTask extends AsyncTask<Void, Void, Object> {

		@Override
		protected Object doInBackground(Void... arg0) {
			Object response = null;
			try {
				response = App.getApiMgr(AutoReplyActivity.this).getCurrentUser();
			} catch (ApiException e) {
				response = e;
			}

			return response;
		}
		
		@Override
        protected void onPostExecute(Object response) {
			// Ignores results that arrive while the activity is finishing or after the task was
			// cancelled, and API failures, which come back as the ApiException object.
			if(isFinishing() 
					|| isCancelled()
					|| !(response instanceof UserInfo)) {
				return;
			}
			
			UserInfo user = (UserInfo)response;
			// Stores the fresh user in the shared Settings, then redraws the screen.
			Settings.getInstance().setCurrentUser(user);
			initState();
		}
		
	}
	
}
