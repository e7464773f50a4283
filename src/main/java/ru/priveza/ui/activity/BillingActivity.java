/*
 * Runs one in-app billing purchase for the SKU and value passed in the launching intent and
 * reports back through setResult. onCreate sets up an IabHelper; its setup callback queries
 * inventory, and the inventory listener starts the purchase flow and also re-confirms any purchase
 * already held for the SKU. The purchase flow first fetches a developer payload from the server in
 * the background, then launches the store flow, whose finished listener either ends the activity
 * or sends the purchase to server confirmation, which consumes it on success. The fields mHelper,
 * sku, purchaseConfirmed and progressDialog carry state between these asynchronous callbacks, and
 * pressing OK on any alert finishes the activity.
 */
package ru.priveza.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.utils.GA;
import ru.priveza.utils.Utils;
import ru.priveza.utils.billing.IabHelper;
import ru.priveza.utils.billing.IabResult;
import ru.priveza.utils.billing.Inventory;
import ru.priveza.utils.billing.Purchase;

public class BillingActivity extends Activity {

	protected final static Logger logger = LoggerFactory.getLogger("GS.Billing");

	// request code for the purchase flow
	static final int RC_REQUEST = 10001;

	/**
	 * Codes returned to the caller; RESULT_SUCCESS is set only by the alert's OK handler after the
	 * server has confirmed a purchase.
	 */
	public static final int RESULT_SUCCESS = 200;
	public static final int RESULT_FAIL = 500;

	public static final String SKU_EXTRA = "sku";
	public static final String VALUE_EXTRA = "value";

	/**
	 * Matched with find(), so a pattern may match anywhere in the SKU; the month count is group 1
	 * of the call pattern but group 2 of the other two.
	 */
	static final Pattern SKU_APP_PATTERN = Pattern.compile("ru\\.gdeseychas\\.app\\.(\\w+)\\.subs\\.month\\.(\\d+)");
	static final Pattern SKU_CALL_PATTERN = Pattern.compile("ru\\.gdeseychas\\.callnotify\\.subs\\.month\\.(\\d+)");
	static final Pattern SKU_AUTO_REPLY_PATTERN = Pattern
			.compile("ru\\.gdeseychas\\.(autoreply|kid)\\.subs\\.month\\.(\\d+)");


	String sku;
	String value;

	boolean mHelperInitialized = false;
	/**
	 * Set only after the server confirms a purchase, and read when an alert is dismissed to choose
	 * the activity result.
	 */
	boolean purchaseConfirmed;
	boolean inventoryInitialized;
	/**
	 * Shown when the purchase flow starts and dismissed on back press, on payload failure and when
	 * the purchase finishes.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.billing_view);
		sku = getIntent().getStringExtra(SKU_EXTRA);
		value = getIntent().getStringExtra(VALUE_EXTRA);

		logger.debug("onCreate (sku=" + sku + ", value=" + value + ")");

		setupIabHelper();

		GA.Main.sendView("Billing");
	}

	private void setupIabHelper() {
		String base64EncodedPublicKey = getString(R.string.rsa_public_key);

		logger.debug("Creating IAB helper. key='" + base64EncodedPublicKey + "'");
		// Each call replaces mHelper with a new helper; it runs from onCreate, onBackPressed and
		// the already-owned path, each time restarting setup and the inventory query.
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				try {
					logger.debug("Setup finished.");

					if (!result.isSuccess()) {
						alert(getString(R.string.billing_not_available));
						logger.error("Problem setting up in-app billing: " + result);
						setResult(RESULT_FAIL);
						finish();
						GA.Main.sendEvent("billing", "setup", "fail", (long) result.getResponse());
						return;
					} else {
						mHelperInitialized = true;
					}
					GA.Main.sendEvent("billing", "setup", "success");
					logger.debug("Setup successful. Querying inventory.");
					// Inventory is queried only after setup succeeded; the failure branch returns
					// before this.
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} catch (Exception e) {
					logger.error("", e);
				}
			}
		});
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			logger.debug("Query inventory finished.");

			// A failed query alerts, and OK finishes; a successful one starts a new purchase
			// regardless of what is already owned.
			if (result.isFailure()) {
				alert(getString(R.string.billing_not_available));
			} else {
				startPurchaseFlow();
			}

			try {
				// An owned but unconsumed purchase of this SKU is confirmed with the server so it
				// is credited and consumed; if the query failed, inventory may be null and the
				// exception is caught here.
				Purchase p = inventory.getPurchase(sku);
				if (p != null) {
					logger.debug("consume old purchase");
					verifyAndConfirmPurchase(p);
				}
			} catch (Exception e) {
				logger.error("", e);
			}

			inventoryInitialized = true;
		}
	};

	@Override
	public void onBackPressed() {
		logger.debug("onBackPressed");
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		setupIabHelper();
		super.onBackPressed();
	}

	private void startPurchaseFlow() {
		progressDialog = ProgressDialog.show(this, "", getString(R.string.billing_progress));

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				// The server creates a purchase record for sku and value and returns the payload;
				// any exception leaves it null.
				String developerPayload = null;
				try {
					developerPayload = App.getApiMgr(getApplicationContext())
							.createPurchase(sku, value);
				} catch (Exception e) {
					logger.error("", e);
					GA.Main.sendException(e);
				}

				return developerPayload;
			}

			@Override
			protected void onPostExecute(String developerPayload) {
				// finish() does not return, so the code below still runs; it launches the flow
				// only when Utils.isEmpty reports the payload non-empty.
				if (developerPayload == null) {
					try {
						if (progressDialog != null) progressDialog.dismiss();
					} catch (Exception e) {
					}
					finish();
				}

				try {
					logger.debug("launchPurchaseFlow by " + sku);
					logger.debug("server payload:" + String.valueOf(developerPayload));
					if (!Utils.isEmpty(developerPayload)) {
						mHelper.launchPurchaseFlow(BillingActivity.this, sku, "inapp",
								RC_REQUEST, mPurchaseFinishedListener, developerPayload);
						// The event value is the price estimate from getSkuPrice rounded to a
						// whole number.
						GA.Main.sendEvent("billing", "launch_purchase", sku, Math.round(getSkuPrice(sku)));
					}
				} catch (Exception e) {
					logger.error("", e);
					GA.Main.sendException(e);
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception ex) {
					}

					finish();
				}
			}

		}.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.debug("onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		super.onActivityResult(requestCode, resultCode, data);
		// mHelper must see the result of the flow started with RC_REQUEST to deliver it to
		// mPurchaseFinishedListener.
		if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
			logger.debug("onActivityResult handled by IABUtil.");
		}
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			logger.debug("Purchase finished: " + result + ", purchase: " + purchase);

			try {
				if (progressDialog != null) progressDialog.dismiss();
			} catch (Exception e) {
			}

			// 7: item already owned, -1005: cancelled by the user
			if (result.getResponse() == 7
					|| result.getResponse() == -1005) {
				// On already-owned, the helper is recreated so its inventory query confirms and
				// consumes the owned purchase; this path sends both the already_owned and the
				// canceled events.
				if (result.getResponse() == 7) {
					alert(getString(R.string.billing_repeat_error));
					logger.debug("setupIabHelper");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setupIabHelper();
						}
					});

					GA.Main.sendEvent("billing", "result", "already_owned", null);
				}

				GA.Main.sendEvent("billing", "result", "canceled", null);

				setResult(RESULT_FAIL);
				finish();

			} else if (result.isFailure()) {
				GA.Main.sendEvent("billing", "result", "fail", null);
				alert(getString(R.string.billing_failure));
				setResult(RESULT_FAIL);
				finish();
			} else {
				// Only a successful store result reaches server confirmation; the activity result
				// is then set when the alert is dismissed.
				verifyAndConfirmPurchase(purchase);
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// The consume result is only logged; the purchase was already credited by the server.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			logger.debug("Consumption finished. Purchase: " + purchase + ", result: " + result);
		}
	};

	void verifyAndConfirmPurchase(Purchase purchase) {

		new AsyncTask<Purchase, Void, Boolean>() {
			Purchase p;

			@Override
			protected Boolean doInBackground(Purchase... purchases) {
				// Kept in a field because onPostExecute needs the purchase's SKU and consumes it.
				p = purchases[0];
				boolean success = false;
				// up to three attempts to confirm the purchase
				try {
					success =
							App.getApiMgr(getApplicationContext()).confirmPurchase(p);
                } catch (ApiException e) {
                    try {
                        success =
                                App.getApiMgr(getApplicationContext()).confirmPurchase(p);
                    } catch (ApiException ea) {
                        try {
                            success =
                                    App.getApiMgr(getApplicationContext()).confirmPurchase(p);
                        } catch (ApiException eb) {
                            // Only ApiException triggers a retry; after the third failure success
                            // stays false.
                            logger.error("", e);
                            GA.Main.sendException(e);
                        }
                    }
				}

				return success;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success) {
					// Set before the alert is queued, so pressing OK returns RESULT_SUCCESS.
					purchaseConfirmed = true;
					String sku = p.getSku();
					if (!Utils.isEmpty(sku)) {
						logger.debug("Purchase successful (" + sku + ")");
						GA.Main.sendEvent("billing", "purchase", sku, Math.round(getSkuPrice(sku)));
						GA.Main.sendEvent("billing", "result", "success", null);
					}

					alert(getString(R.string.billing_success), getString(R.string.billing_success));
					// Consumed only after the server confirmed it, so an unconfirmed purchase
					// stays owned and is retried via the inventory check next time.
					mHelper.consumeAsync(p, mConsumeFinishedListener);
				} else {
					GA.Main.sendEvent("billing", "result", "failed_verification", null);
					// No result is set on this path, so dismissing the alert finishes with the
					// default canceled result.
					alert(getString(R.string.billing_not_verified));
				}
			}

		}.execute(purchase);

	}

	void alert(String message) {
		alert(null, message);
	}

	/**
	 * Marshalled to the UI thread because callers may be billing callbacks. Nothing is shown once
	 * the activity is finishing. Pressing OK finishes; it sets RESULT_SUCCESS only once the server
	 * has confirmed a purchase, so a failure alert keeps the result its path set.
	 */
	void alert(final String title, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (!isFinishing()) {
						AlertDialog.Builder bld = new AlertDialog.Builder(BillingActivity.this);
						bld.setTitle(title);
						bld.setMessage(message);
						bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.dismiss();
								if (purchaseConfirmed) setResult(RESULT_SUCCESS);
								finish();
							}
						});
						logger.debug("Showing alert dialog: " + message);
						bld.create().show();
					}
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Patterns are tried in order call, auto-reply, app, and the first match wins; a non-numeric
	 * group falls back to 1 through Utils.toInt, and an unmatched SKU gives 0. Example: a SKU
	 * ending in "kid.subs.month.6" matches the auto-reply pattern and returns 6.
	 */
	private static int getMonths(String sku) {
		Matcher m = SKU_CALL_PATTERN.matcher(sku);
		if (m.find()) {
			return Utils.toInt(m.group(1), 1);
		}

		m = SKU_AUTO_REPLY_PATTERN.matcher(sku);
		if (m.find()) {
			return Utils.toInt(m.group(2), 1);
		}
		m = SKU_APP_PATTERN.matcher(sku);
		if (m.find()) {
			return Utils.toInt(m.group(2), 1);
		}

		return 0;
	}

	/**
	 * Returns a relative price used only for analytics values. Call SKUs give months divided by 3,
	 * so 12 months gives 4.0; auto-reply gives 1 for 1 month, 5 for 6 months, else the month
	 * count; app SKUs and any exception, such as a null SKU, keep the default 1.
	 */
	private double getSkuPrice(String sku) {
		double price = 1;
		try {
			Matcher m = SKU_CALL_PATTERN.matcher(sku);
			if (m.find()) {
				price = getMonths(sku) / 3.0;
			} else {
				m = SKU_AUTO_REPLY_PATTERN.matcher(sku);
				if (m.find()) {
					if (getMonths(sku) == 1) {
						price = 1;
					} else if (getMonths(sku) == 6) {
						price = 5;
					} else {
						price = getMonths(sku);
					}
				}
			}
		} catch (Exception e) {
		}
		return price;
	}

	IabHelper mHelper;
}
