/*
 * Offers the paid activation of the kid feature and remembers once it has been bought. A stored
 * "kid.activated" flag sends the user straight to KidChooseActivity. Otherwise the activate button
 * marks the wizard complete and opens PayDialog, and the SKU chosen there is passed to
 * BillingActivity, which is started for a result. A result code of 200 from any launched activity
 * sets "kid.activated" after a two second delay and opens StartActivity.
 */
package ru.priveza.ui.activity.start;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;
import ru.priveza.dao.Settings;
import ru.priveza.ui.activity.BillingActivity;
import ru.priveza.ui.activity.StartActivity;
import ru.priveza.ui.dialog.PayDialog;
import ru.priveza.utils.FontUtils;
import ru.priveza.utils.GA;
import ru.priveza.utils.Utils;

public class KidActivateActivity extends Activity
{

	protected static final Logger logger = LoggerFactory.getLogger("GS.KidActivateActivity");

	/**
	 * Subscription SKUs shown side by side in PayDialog. The one the user taps comes back
	 * unchanged and is forwarded as the "sku" extra.
	 */
	public static final String SKU_1_MONTH = "ru.priveza.kid.subs.month.1";
	public static final String SKU_6_MONTH = "ru.priveza.kid.subs.month.6";
	
	/**
	 * Whole-number prices passed to PayDialog in the same order as the SKUs above.
	 */
	public static final int USD_PRICE_1_MONTH = 1;
	public static final int USD_PRICE_6_MONTHS = 5;
	
	public static final int PURCHASE_REQUEST = 2;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kid_activate);
		
		// This check runs after setContentView, so the layout is inflated even when the screen
		// forwards and finishes at once.
		if (Settings.getInstance().getBoolean("kid.activated")) 
		{
			startActivity(new Intent(this, KidChooseActivity.class));
			finish();
		}
		else
		{
			GA.Unregistered.sendView("Kid Activation");
			FontUtils.setupRobotoFont(this);
			
			((TextView)findViewById(R.id.footer_label)).setText("Номер родителя: +" + Settings.getInstance().getMsisdn());
			
			findViewById(R.id.activate).setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(final View view) 
				{
					// The wizard is marked complete on the tap itself, before any payment, so
					// dismissing the dialog still leaves it completed.
					Settings.getInstance().completeWizard();
					
					new PayDialog(KidActivateActivity.this, new PayDialog.OnClickListener() {
						@Override
						public void onClick(String sku) 
						{
							final Intent localIntent = new Intent(KidActivateActivity.this, BillingActivity.class);
							localIntent.putExtra("sku", sku);
							// PURCHASE_REQUEST tags the billing launch, but onActivityResult below
							// looks only at the result code.
							startActivityForResult(localIntent, PURCHASE_REQUEST);
						}
					}).show("Активировать функцию автоответчика для ребенка", 
					null,
					SKU_1_MONTH, SKU_6_MONTH, 
					USD_PRICE_1_MONTH, USD_PRICE_6_MONTHS);

					GA.Main.sendEvent("wizard", "goal_pressed", "other");
				}
			});
		}
	}

	//***********************************************************************************
	// Activity Results 
    //***********************************************************************************
    
	@Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) 
	{
		super.onActivityResult(reqCode, resultCode, data);
		logger.debug(reqCode+"/"+resultCode+"/"+data);
		
		// Only the exact result code 200 counts as a success. RESULT_OK, RESULT_CANCELED and every
		// other value are ignored and leave the flag unset.
		if (resultCode == 200)
		{
			// Mark the activation as done after a short delay
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() 
				{
					logger.debug("success activation");
					// The Handler is created on the main thread, so this runs on the UI thread
					// about 2000 ms later. This activity is not finished and stays below
					// StartActivity.
					Settings.getInstance().putBoolean("kid.activated", true);
					Intent intent = new Intent(KidActivateActivity.this, StartActivity.class);	
					startActivity(intent);
				}
			}, 2000);
		}
	}

	/**
	 * Opens the SMS composer with the invite text already filled in. The number is normalised by
	 * Utils.getValidMsisdn and prefixed with "+", and that same string is given both as the
	 * "address" extra and in the smsto: URI.
	 */
	public void sendSmsInvite(String phone)
	{
		//Create the intent.
		final Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		//Set the MIME type for sms.
		smsIntent.setType("vnd.android-dir/mms-sms");
		//Fill in the recipient field and create the address uri.
		final String msisdn = "+" + Utils.getValidMsisdn(phone);
		smsIntent.putExtra("address", msisdn);
		//Set who to send it to and what to send.
		smsIntent.setData(Uri.parse("smsto:" + msisdn));
		smsIntent.putExtra("sms_body", 
				  "Установи приложение ГдеСейчас, ссылка для установки: http://download.example");
		smsIntent.putExtra("compose_mode", true);
		//Start the sms app.
		startActivity(smsIntent);
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}

}
