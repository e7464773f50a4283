/*
 * Handles incoming SMS and phone-state broadcasts. SMS parts are joined into one body from a
 * single sender. Before login, an authentication code from an allowed sender is forwarded as a
 * local AUTH_SMS broadcast and, if the code-entry screen is not running, verified in the
 * background and used to log in. After login, each message goes to NavitelUtils and
 * GoogleLinkUtils. Phone-state broadcasts only attach a call-state logging listener.
 */
package ru.priveza.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import ru.priveza.utils.Utils;
import ru.priveza.utils.AndroidUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.dao.Settings;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.model.AuthResponse;
import ru.priveza.ui.activity.EnterCodeActivity;
import ru.priveza.utils.GoogleLinkUtils;
import ru.priveza.utils.NavitelUtils;

public class SMSReceiver extends BroadcastReceiver {

    /**
     * Key under which the SMS broadcast carries its raw PDUs, one per message part.
     */
    public static final String PDUS_EXTRA = "pdus";
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private static final String PHONE_STATE = "android.intent.action.PHONE_STATE";
    protected static Logger logger = LoggerFactory.getLogger("GS");

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(PHONE_STATE)) {
            PhoneCallListener phoneCallListener = new PhoneCallListener();
            TelephonyManager telephony = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            // A new listener is registered on each phone-state broadcast.
            telephony.listen(phoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        if (intent.getAction().equals(SMS_RECEIVED)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Each PDU is one part of a possibly multipart message, and the parts are appended
                // in the order given.
                Object[] smsExtra = (Object[]) extras.get(PDUS_EXTRA);
                StringBuilder body = new StringBuilder();
                String address = null;
                if (smsExtra != null) {
                    for (Object pdu : smsExtra) {
                        SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdu);
                        // A part from a different sender stops the loop, keeping the text gathered
                        // so far from the first sender; addresses are compared ignoring case.
                        if (address != null && !address.equalsIgnoreCase(smsMessage.getOriginatingAddress())) {
                            logger.error("Sms parts have various addresses!");
                            break;
                        }
                        body.append(smsMessage.getMessageBody());
                        address = smsMessage.getOriginatingAddress();
                    }
                    // An empty sender or body, as with an empty PDU array, ends handling here.
                    if (Utils.isEmpty(address) || Utils.isEmpty(body)) {
                        logger.debug("empty address or body");
                        return;
                    }
                    String smsBody = body.toString().trim();
                    logger.debug("Received sms from '" + address + ", message text: " + smsBody + ", parts: " + smsExtra.length);
                    if (!Settings.getInstance().isAuthenticated()) {
                        // getAuthCodeFromSMS returns null when the text holds no code. The sender
                        // check then accepts a code only from an allowed sender ID.
                        String code = Settings.getInstance().getAuthCodeFromSMS(smsBody);
                        if (code != null) {
                            if (Settings.getInstance().isAllowedSenderId(address)) {
                                logger.debug("Received registration code:" + code);
                                Intent i = new Intent();
                                i.putExtra("code", code);
                                i.setAction("ru.priveza.intent.action.AUTH_SMS");
                                i.setPackage(context.getPackageName());
                                // A local broadcast reaches only receivers registered in this
                                // process.
                                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                                // Stops lower-priority receivers from getting this ordered SMS
                                // broadcast.
                                abortBroadcast();
                                // If the code-entry screen is running, it handles the broadcast;
                                // otherwise the code is verified here, so login happens without
                                // that screen.
                                if (!AndroidUtils.isActivityRunning(context, EnterCodeActivity.class)) {
                                    logger.debug("EnterCodeActivity not running, perform internal authorization");
                                    internalAuthorization(context, code);
                                }
                            } else {
                                // The sender alone is reported: the text may be another service's private message.
                                AndroidUtils.sendACRALog("SenderId not allowed: " + address);
                            }
                        } else {
                            if (Settings.getInstance().isAllowedSenderId(address)) {
                                // The full text is logged only for an allowed sender, whose
                                // messages are expected to carry a code.
                                AndroidUtils.sendACRALog("Unknown SMS format with registration code: '" + smsBody + "'");
                            }
                        }
                    } else {
                        // A position sent from a contact's navigator or as a map link: check it in.
                        NavitelUtils.processMessage(context, address, smsBody);
                        GoogleLinkUtils.processMessage(context, address, smsBody);
                    }
                }
            }
        }
    }

    /**
     * Verifies the code for the candidate number on a background thread and logs in only when the
     * response carries a token. An ApiException is logged and nothing else happens.
     */
    private void internalAuthorization(Context context, final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AuthResponse response = App.getApiMgr(context).verify(Settings.getInstance().getCandidateMsisdn(), code);
                    if (response.getAccessToken() != null) {
                        logger.debug("success verify code(" + code + ")");
                        Settings.getInstance().login(response);
                    }
                } catch (ApiException e) {
                    logger.error("", e);
                }
            }
        }).start();
    }
}
