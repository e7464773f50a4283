/*
 * Exposes dialog, purchase, dial and SMS actions to JavaScript running in a WebView, through
 * @JavascriptInterface methods. Everything uses the WebView's context: purchases start
 * BillingActivity for result with PURCHASE_REQUEST when that context is an Activity, and
 * chooseDialog sends the user's pick back to the page as a javascript: URL. Phone numbers pass
 * through getMsisdn, which falls back to the last contact when the page passes null.
 */
package ru.priveza.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.Settings;
import ru.priveza.model.ContactInfo;
import ru.priveza.ui.dialog.PayDialog;
import ru.priveza.utils.AndroidUtils;
import ru.priveza.utils.Utils;

public class JavaScriptSupport {

	protected static final Logger logger = LoggerFactory.getLogger("GS.JS");
	/**
	 * Request code for BillingActivity results, delivered to the hosting activity's
	 * onActivityResult.
	 */
	public static final int PURCHASE_REQUEST = 2;

	Context context;
	WebView webView;

	public JavaScriptSupport(WebView webView) {
		context = webView.getContext();
		this.webView = webView;
	}

	@JavascriptInterface
	public void alert(String message) {
		// A null title gives a dialog without a title.
		alert(null, message);
	}

	@JavascriptInterface
	public void alert(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@JavascriptInterface
	public void chooseDialog(String title, String[] items, final String[] onclick) {
		logger.debug("chooseDialog");
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);

		builderSingle.setTitle(title);
		builderSingle.setCancelable(true);
		builderSingle.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				logger.debug("choose(" + which + "): call " + onclick[which]);
				dialog.dismiss();
				webView.loadUrl("javascript:" + onclick[which]);
			}
		});

		AlertDialog dialog = builderSingle.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@JavascriptInterface
	public void openPayDialog(String title, String sku1, String sku2, String usdPrice1, String usdPrice2) {
		logger.debug("openPayDialog: " + sku1 + ", " + sku2);
		try {
			new PayDialog((Activity) context, new PayDialog.OnClickListener() {

				@Override
				public void onClick(String sku) {
					Intent localIntent = new Intent(context, BillingActivity.class);
					localIntent.putExtra("sku", sku);
					((Activity) context).startActivityForResult(localIntent, PURCHASE_REQUEST);
				}
			}).show(title, null, sku1, sku2, Utils.toDouble(usdPrice1, 0.0), Utils.toDouble(usdPrice2, 0.0));
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	@JavascriptInterface
	public void purchase(String sku) {
		logger.debug("start purchase '" + sku + "'");
		Intent localIntent = new Intent(context, BillingActivity.class);
		localIntent.putExtra("sku", sku);

		// startActivityForResult needs an Activity; any other context starts billing without
		// returning a result.
		if (context instanceof Activity)
			((Activity) context).startActivityForResult(localIntent, PURCHASE_REQUEST);
		else
			context.startActivity(localIntent);
	}

	@JavascriptInterface
	public void call(String msisdn) {
		msisdn = getMsisdn(msisdn);
		// Opens the dialer with the number filled in but places no call; it silently does nothing
		// without a valid number or telephony.
		if (msisdn != null && AndroidUtils.hasTelephony(context)) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + msisdn));
			context.startActivity(intent);
		}
	}

	@JavascriptInterface
	public void sendSms(String msisdn, String message) {
		msisdn = getMsisdn(msisdn);

		if (msisdn != null) {
			try {
				logger.debug("send SMS to " + msisdn + ": '" + message + "'");

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setType("vnd.android-dir/mms-sms");
				// The validated number gets a leading '+' before it goes into both the address
				// extra and the smsto URI.
				String address = "+" + msisdn;
				intent.putExtra("address", address);
				intent.setData(Uri.parse("smsto:" + address));
				intent.putExtra("sms_body", message);
				intent.putExtra("compose_mode", true);

				context.startActivity(intent);
				return;
			} catch (Exception e) {
				logger.error("", e);
			}

		}

		// Reached when there is no valid number or when starting the SMS activity threw.
		Toast.makeText(context, R.string.invite_send_sms_error, Toast.LENGTH_LONG).show();
	}

	private String getMsisdn(String msisdn) {
		if (msisdn == null) {
			// A null number falls back to the contact whose id was stored last in Settings; either
			// way Utils.getValidMsisdn decides, and its null result stops both call and sendSms.
			ContactInfo contact = App.getAppCache(context).getContact(Settings.getInstance().getLastContactId());
			if (contact != null)
				msisdn = contact.getMsisdn();
		}
		return Utils.getValidMsisdn(msisdn);
	}

}
