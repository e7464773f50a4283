// Billing stand-in: the in-app billing service (the app store) is not rebuilt. This helper
// answers unpaid: setup succeeds, nothing is owned, and every purchase flow ends cancelled by
// the user (-1005), so nothing is bought. Only a test's own call, setTestPurchase(true), makes
// the next flows report a purchase (which the server must still confirm).
// Listeners are called back on the main thread, as the store's answers would arrive.
package ru.priveza.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static boolean testPurchase;
    private static int orders;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Both arguments are ignored; the real helper keeps the key to verify purchase signatures, so
     * nothing is verified here.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Test hook only: true makes the following purchase flows end with a purchase. */
    public static void setTestPurchase(boolean purchase) {
        testPurchase = purchase;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                        new Inventory());
            }
        });
    }

    /**
     * There is no check that setup is done or that no other flow runs, where the real helper
     * throws IllegalStateException; activity, itemType and requestCode go unused.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, String itemType, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String developerPayload) {
        post(new Runnable() {
            public void run() {
                if (!testPurchase) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
                    return;
                }
                String orderId = "test." + (++orders);
                String json = "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku
                        + "\",\"developerPayload\":\"" + developerPayload + "\"}";
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                        new Purchase(sku, orderId, "token." + orderId, developerPayload, json, ""));
            }
        });
    }

    /** No store screen is ever opened, so no result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Any purchase is reported consumed, subscriptions too, which the real helper refuses.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    private void post(Runnable r) {
        handler.post(r);
    }
}
