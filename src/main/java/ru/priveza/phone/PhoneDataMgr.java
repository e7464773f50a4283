/*
 * Reads the device's contacts, the owner's profile name and incoming SMS through the content
 * resolver of one shared instance. getInstance creates that instance once and on every call
 * repoints it at the caller's application context, which every query then uses. Each query opens a
 * cursor and reads columns by their position in its projection. Any exception is logged and
 * swallowed, and the cursor is closed in finally, so callers get an empty list or null instead of
 * an error. Contact rows become ContactInfo objects through createContact, with numbers normalised
 * by Utils.getValidMsisdn.
 */
package ru.priveza.phone;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.dao.Settings;
import ru.priveza.model.ContactInfo;
import ru.priveza.model.UserInfo;
import ru.priveza.utils.AndroidUtils;
import ru.priveza.utils.Utils;

/**
 * Reads the phone's own data: the phone book (Contacts provider), the owner's profile and the SMS
 * inbox.
 */
public class PhoneDataMgr {
    protected static final Logger logger = LoggerFactory.getLogger("GS.PhoneDataMgr");

    private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

    /**
     * Shared instance; it is created and updated only inside the synchronized getInstance.
     */
    private static PhoneDataMgr instance;

    /**
     * Always the application context, never the caller's, so the long-lived instance holds no
     * activity.
     */
    private Context context;

    private PhoneDataMgr(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PhoneDataMgr getInstance(Context context) {
        if (instance == null) {
            instance = new PhoneDataMgr(context);
        }
        // Follows the current application (a new one after a restart in the same process).
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Every phone-book number that is a valid msisdn, with its contact's name. Empty when the book
     * cannot be read.
     */
    public List<ContactInfo> getContacts() {
        List<ContactInfo> contacts = new ArrayList<ContactInfo>();
        Cursor c = null;
        try {
            // The projection order fixes the column indices used below: 0 is the contact id, 1 the
            // display name, 2 the number.
            c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            // A contact with several valid numbers gives one entry per number; the null check
            // covers a resolver that returns no cursor.
            while (c != null && c.moveToNext()) {
                String msisdn = Utils.getValidMsisdn(c.getString(2));
                if (msisdn != null) {
                    contacts.add(createContact(c.getInt(0), c.getString(1), msisdn));
                }
            }
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            if (c != null) c.close();
        }
        return contacts;
    }

    /**
     * Reads one phone row picked from the phone book (a Phone.CONTENT_URI item).
     *
     * @return the contact with its number, or null when the row has no number
     */
    public ContactInfo getPhoneContactByUri(Uri uri) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            // A row with an empty number gives null, as does a missing row.
            if (c != null && c.moveToFirst() && !Utils.isEmpty(c.getString(2))) {
                String msisdn = Utils.getValidMsisdn(c.getString(2));
                // A number that is not a valid msisdn is kept with only its digits, so any
                // non-empty picked number yields a contact.
                return createContact(c.getInt(0), c.getString(1), msisdn != null ? msisdn : Utils.removeNonDigits(c.getString(2)));
            }
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    /**
     * Looks a number up in the phone book.
     *
     * @return the phone-book contact (its id is the Contacts provider's id), or null
     */
    public ContactInfo findContact(String number) {
        Cursor c = null;
        try {
            // Uri.encode stops characters such as '+' and '#' from breaking the path segment the
            // lookup filters on.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            c = context.getContentResolver().query(uri,
                    new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (c != null && c.moveToFirst()) {
                // The stored msisdn is the normalised form of the searched number, null when it is
                // not valid; it is not the number as written in the book.
                return createContact(c.getInt(0), c.getString(1), Utils.getValidMsisdn(number));
            }
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    /**
     * @return the name of the phone owner's profile, or null
     */
    public String getProfileName() {
        UserInfo profile = AndroidUtils.getProfile(context);
        return profile != null ? profile.getName() : null;
    }

    /**
     * @return the text of the newest inbox SMS from an allowed sender received after since, or null
     */
    public String getLastRegistrationMessage(Date since) {
        Cursor c = null;
        try {
            // Only messages dated after since (in milliseconds) are read, newest first, so the
            // first allowed sender found is the latest; other senders are skipped. A null since
            // fails inside the try and gives null.
            c = context.getContentResolver().query(SMS_INBOX, new String[]{"address", "body"},
                    "date > ?", new String[]{String.valueOf(since.getTime())}, "date DESC");
            while (c != null && c.moveToNext()) {
                if (Settings.getInstance().isAllowedSenderId(c.getString(0))) {
                    return c.getString(1);
                }
            }
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            if (c != null) c.close();
        }
        return null;
    }

    /**
     * Builds the model object every lookup returns; id, name and msisdn are set as given, nulls
     * included.
     */
    private static ContactInfo createContact(int id, String name, String msisdn) {
        ContactInfo contact = new ContactInfo();
        contact.setId(id);
        contact.setName(name);
        contact.setMsisdn(msisdn);
        return contact;
    }
}
