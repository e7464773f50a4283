/*
 * Shows the first welcome screen and sends the user on to phone entry. On creation it checks for
 * an app update, records the view in analytics and reports "welcome_view" to the API manager on a
 * background thread. The continue button marks the welcome step done, opens EnterPhoneActivity and
 * finishes itself. showConfirmDialog does the same, but may first show a confirmation controlled
 * by a boolean resource. openTerms opens the terms page in WebViewActivity.
 */
package ru.priveza.ui.activity.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.AppUpdateHelper;
import ru.priveza.R;
import ru.priveza.dao.Settings;
import ru.priveza.ui.activity.WebViewActivity;
import ru.priveza.utils.FontUtils;
import ru.priveza.utils.GA;

public class WelcomeActivity extends Activity
{

	protected static final Logger logger = LoggerFactory.getLogger("GS.Welcome");

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		
		final AppUpdateHelper helper = AppUpdateHelper.getInstance(this);
		helper.checkForUpdate();
		
		GA.Unregistered.sendView("Welcome");
		
		// The API manager call runs in doInBackground, off the main thread, and nothing reads its
		// result.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params) 
			{
				App.getApiMgr(getApplicationContext()).onResult("welcome_view");
				return null;
			}
		}.execute((Void[])null);
		
		FontUtils.setupRobotoFont(this);
		FontUtils.setupFont(this, findViewById(R.id.logoLabel), "Hattori");

		findViewById(R.id.continueButton).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) 
			{
				GA.Unregistered.sendEvent("registration", "welcome_next_button_pressed", null);
				Settings.getInstance().setWelcomeCompleted();
				// Finishing right after the launch removes the welcome screen from the back stack,
				// so Back from phone entry does not return here.
				startActivityForResult(new Intent(WelcomeActivity.this, EnterPhoneActivity.class), 0);
				WelcomeActivity.this.finish();
			}
		});
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}

	public void showConfirmDialog()
	{
		// When nospy_confirm_alert is false the dialog is skipped, and the flow matches the
		// continue button exactly, including the event with no label.
		if(!getResources().getBoolean(R.bool.nospy_confirm_alert))
		{
			GA.Unregistered.sendEvent("registration", "welcome_next_button_pressed", null);
			Settings.getInstance().setWelcomeCompleted();
			startActivityForResult(new Intent(this, EnterPhoneActivity.class), 0);
			finish();
		}
		else
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final View view = getLayoutInflater().inflate(R.layout.tip_nospy, null);
			builder.setTitle(R.string.welcome_alert_nospy_title)
			.setView(view)
			.setCancelable(true)
			.setPositiveButton(getString(R.string.welcome_alert_ok_button), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					// Same steps as the continue button, but the analytics event carries the
					// "confirm" label.
					GA.Unregistered.sendEvent("registration", "welcome_next_button_pressed", "confirm");
					dialog.dismiss();
					Settings.getInstance().setWelcomeCompleted();
					startActivityForResult(new Intent(WelcomeActivity.this, EnterPhoneActivity.class), 0);
					WelcomeActivity.this.finish();
				}
			})
			.setNegativeButton(getString(R.string.welcome_alert_cancel_button), new DialogInterface.OnClickListener() 
			{
			    public void onClick(DialogInterface dialog, int id) 
			    {
			    	logger.debug("setNegativeButton");
			        // cancel() rather than dismiss() also fires the OnCancelListener below, so
			        // declining sends the "cancel" event before the FAQ page opens. The welcome
			        // screen stays open underneath.
			        dialog.cancel();
			        final Intent i = new Intent(WelcomeActivity.this, WebViewActivity.class);
			        i.putExtra("url", getString(R.string.welcome_nospy_faq_url));
			        i.putExtra("title", getString(R.string.app_name));
			        startActivity(i);
			    }
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				// Fires both for the negative button and for Back, since the dialog is cancelable.
				// In either case the user stays on the welcome screen.
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					logger.debug("onCancel");
					GA.Unregistered.sendEvent("registration", "welcome_next_button_pressed", "cancel");
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * The View parameter is not read; it gives the signature that a layout onClick attribute
	 * requires.
	 */
	public void openTerms(View v)
	{
		final Intent i = new Intent(this, WebViewActivity.class);
		i.putExtra("url", getString(R.string.terms_url));
		i.putExtra("title", getString(R.string.welcome_terms));
		startActivity(i);
		GA.Unregistered.sendEvent("registration", "welcome_terms_button_pressed", null);
	}
	
	

}
