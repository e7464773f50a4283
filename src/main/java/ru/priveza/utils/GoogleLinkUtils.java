/*
 * Reads Google Maps location links from incoming message text and composes outgoing SMS that carry
 * such links. processMessage matches MAP_LINK_PATTERN, turns the hemisphere letters and numbers
 * into a signed Position and, when the position passes isCorrect and the sender belongs to a
 * cached contact, posts a check-in for that contact on a new thread. sendSMS works the other way,
 * opening the SMS composer with a position text and a link in the same ?q=lat,lng form the pattern
 * reads.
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

public class GoogleLinkUtils {
    protected static Logger logger = LoggerFactory.getLogger("GS.GoogleMap");

    /**
     * Matches links like maps.google.com/?q=lat,lng or /maps?q=lat,lng. A value is signed, or
     * follows a hemisphere letter (groups 1 and 3) that makes it negative for S and W.
     */
    final static Pattern MAP_LINK_PATTERN = Pattern.compile(".*maps\\.google\\.\\w+/?[maps]{0,4}\\?q=([NS]?)(-?[\\d\\.]+),([EW]?)(-?[\\d\\.]+).*");

    /**
     * Runs the pattern on a sample body and prints the latitude group, 59.12312 here; the E before
     * the longitude lands in group 3.
     */
    public static void main(String[] args) {
        String body = "w wd w http://maps.google.com/?q=59.12312,E30.123 &fewfwe";
        Matcher match = GoogleLinkUtils.MAP_LINK_PATTERN.matcher(body);
        if (match.find()) {
            System.out.println(match.group(2));
        }
    }

    public static void processMessage(Context context, String phoneNumber, String body) {
        Matcher match = MAP_LINK_PATTERN.matcher(body);
        if (match.find()) {
            Position pos = new Position();
            // The hemisphere letter flips the sign and an unparsable number becomes 0, e.g.
            // q=S33.9,W18.4 gives latitude -33.9 and longitude -18.4.
            pos.setLatitude(("S".equals(match.group(1)) ? -1 : 1) * Utils.toDouble(match.group(2), 0));
            pos.setLongitude(("W".equals(match.group(3)) ? -1 : 1) * Utils.toDouble(match.group(4), 0));
            pos.setName("GoogleMap");

            // Only positions passing isCorrect lead to a check-in and an analytics event.
            if (pos.isCorrect()) {
                logger.debug("on GoogleMap Position SMS from  " + phoneNumber + ": " + pos);
                sendCheckin(context, phoneNumber, pos);

                GA.Main.sendEvent("internal", "google_map_link_sms", null, null);
            }
        }
    }

    private static void sendCheckin(final Context context, final String phoneNumber, final Position position) {
        // The sender number is normalised before the cache lookup, and messages from numbers not
        // in the cache are ignored.
        final ContactInfo contact = App.getAppCache(context).getContact(Utils.getValidMsisdn(phoneNumber));
        if (contact != null) {
            logger.debug("found contact: " + contact);
            // The API call runs on its own thread, off the caller's; an ApiException is logged and
            // that check-in is dropped.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        App.getApiMgr(context).checkin(contact.getId(), position);
                    } catch (ApiException e) {
                        logger.error("", e);
                    }
                }
            }).start();
        }
    }

    public static void sendSMS(Context context, String msisdn, Position position) {
        if (!AndroidUtils.hasTelephony(context)) {
            Toast.makeText(context, R.string.invite_send_sms_error, Toast.LENGTH_LONG).show();
        } else if (position != null) {
            try {
                // The analytics event is sent before the composer opens, so it is counted even if
                // startActivity then fails.
                GA.Main.sendEvent("activity", "sms_checkin", null, null);
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setType("vnd.android-dir/mms-sms");

                String phoneNumber = "+" + Utils.getValidMsisdn(msisdn);
                sendIntent.putExtra("address", phoneNumber);
                sendIntent.setData(Uri.parse("smsto:" + phoneNumber));

                // Joins the position's display message, a maps link with the short coordinates and
                // a localised suffix, separated by newlines.
                String sms = position.generateDisplayMessage() + " \nhttp://maps.google.com/?q=" + position.getShortLatitude() + "," + position.getShortLongitude() + "\n" + context.getString(R.string.maplink_sms_postfix);
                sendIntent.putExtra("sms_body", sms);
                sendIntent.putExtra("compose_mode", true);

                context.startActivity(sendIntent);
            } catch (Exception e) {
                // Any failure, including no app able to take the intent, is logged and shown as
                // the same toast used when telephony is missing.
                logger.error("", e);
                Toast.makeText(context, R.string.invite_send_sms_error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
