/*
 * Exchanges positions in the Navitel SMS text format. processMessage parses an incoming message
 * body and, when it yields a correct position, sendCheckin finds the sender among the cached
 * contacts and posts a check-in for them on a background thread. sendSMS goes the other way: it
 * builds a message in the same format and opens the system SMS composer with it.
 */
package ru.priveza.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.App;
import ru.priveza.R;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.model.ContactInfo;
import ru.priveza.model.Position;

public class NavitelUtils {

    protected static Logger logger = LoggerFactory.getLogger("GS.Navitel");

    /**
     * Group 1 is the latitude after "N", group 2 the longitude after "E", and group 3 everything
     * after "<N>". find() lets other text come before the tag.
     */
    static final Pattern NAVITEL_PATTERN = Pattern.compile("<NavitelLoc>N([\\d\\.]+)°\\s*E([\\d\\.]+)°<N>(.*)");

    public static void processMessage(Context context, String phoneNumber, String message) {
        Matcher matcher = NAVITEL_PATTERN.matcher(message);
        if (matcher.find()) {
            final Position position = new Position();
            // Coordinates that cannot be parsed, such as "1.2.3", become 0.
            position.setLatitude(Utils.toDouble(matcher.group(1), 0));
            position.setLongitude(Utils.toDouble(matcher.group(2), 0));
            position.setComment(matcher.group(3));
            position.setName("navitel");
            if (position.isCorrect()) {
                logger.debug("on Navitel Position SMS from  " + phoneNumber + ": " + position);
                sendCheckin(context, phoneNumber, position);
            }
        }
    }

    private static void sendCheckin(final Context context, String phoneNumber, final Position position) {
        // The sender number is normalised before the cache lookup. Senders with no matching
        // contact are ignored.
        String msisdn = Utils.getValidMsisdn(phoneNumber);
        final ContactInfo contact = App.getAppCache(context).getContact(msisdn);
        if (contact != null) {
            logger.debug("found navitel contact: " + contact);
            // The API call runs on a new thread instead of the caller's. An ApiException is only
            // logged.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        App.getApiMgr(context).checkin(contact.getId(), position);
                    } catch (ApiException e) {
                        logger.error("", e);
                    }
                }
            });
            thread.start();
        }
    }

    public static void sendSMS(Context context, String msisdn, Position position) {

        // Devices without telephony get a toast, and a null position does nothing at all.
        if (!AndroidUtils.hasTelephony(context)) {
            Toast.makeText(context, R.string.invite_send_sms_error, Toast.LENGTH_LONG).show();
        } else if (position != null) {
            try {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setType("vnd.android-dir/mms-sms");

                // A plus sign goes in front of the normalised digits, e.g. "8 912 345-67-89" with
                // country "ru" becomes "+79123456789".
                String validMsisdn = "+" + Utils.getValidMsisdn(msisdn);
                intent.putExtra("address", validMsisdn);
                intent.setData(Uri.parse("smsto:" + validMsisdn));
                // The body follows NAVITEL_PATTERN, so processMessage on the receiving side can
                // parse it back.
                String body = "<NavitelLoc>N" + position.getShortLatitude() + "° E" + position.getShortLongitude() + "°<N> " + position.generateDisplayMessage();
                intent.putExtra("sms_body", body);
                intent.putExtra("compose_mode", true);

                context.startActivity(intent);
            } catch (Exception e) {
                logger.error("", e);
                Toast.makeText(context, R.string.invite_send_sms_error, Toast.LENGTH_LONG).show();
            }
        }

    }
}
