/*
 * Stores the app's contact data in the shared-preferences cache it extends, under dotted keys
 * built from a few fixed names. The contact list is kept under "contacts", a detailed record for
 * each contact under "contacts.<id>", and each contact's history, invite time, viewed time and
 * new-message count under "contacts.<id>.<name>". Readers of lists pass a Gson type token so the
 * generic list is rebuilt from JSON, while single records rely on the class name the parent stores
 * next to each value. Several lookups scan the cached contact list, and setViewed edits that
 * cached list in place before storing it back.
 */
package ru.priveza.dao.impl;

import android.content.Context;

import ru.priveza.utils.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import ru.priveza.dao.AppCache;
import ru.priveza.model.ContactInfo;
import ru.priveza.model.HistoryItem;
import ru.priveza.model.Place;

public class AppCacheImpl extends SharedPreferencesDataCacheImpl implements AppCache {
    public static final String INVITE_TIME = "invitetime";
    public static final String HISTORY = "history";
    public static final String CONTACTS = "contacts";
    public static final String VIEWED_TIME = "viewedtime";
    public static final String NEW_MESSAGES = "newmessages";
    public static final String MY_PLACES = "myplaces";


    public AppCacheImpl(Context context) {
        super( context);
    }


    @Override
    public List<ContactInfo> getContacts() {
        Type type = new TypeToken<List<ContactInfo>>() {}.getType();
        return get(CONTACTS, type);
    }

    @Override
    public List<HistoryItem> getHistory(int contactID) {
        Type type = new TypeToken<List<HistoryItem>>() {}.getType();
        // For contact 42 the key is "contacts.42.history"; the same pattern builds the other
        // per-contact keys below.
        return get(CONTACTS + "." + contactID + "." + HISTORY, type);
    }

    @Override
    public void putHistory(int contactID, List<HistoryItem> historyItems) {
        put(CONTACTS + "." + contactID + "." + HISTORY, historyItems);
    }

    @Override
    public void putContacts(List<ContactInfo> contacts) {
        // The update stamp is written before the list, so getContactsUpdateTime reports the time
        // of the latest putContacts call.
        put("contactListUpdate", System.currentTimeMillis());
        put(CONTACTS, contacts);
    }

    @Override
    public long getContactsUpdateTime() {
        return Utils.toLong(get("contactListUpdate"), 0L);
    }

    @Override
    public long getContactInviteTime(int contactID) {
        // Returns 0 when no invite time has been stored for this contact; -1 marks an invite just
        // sent, which the contact page stamps with its time.
        return Utils.toLong(get(CONTACTS + "." + contactID + "." + INVITE_TIME), 0L);
    }

    @Override
    public void setContactInviteTime(int contactID, long invitetime) {
        put(CONTACTS + "." + contactID + "." + INVITE_TIME, invitetime);
    }

    @Override
    public ContactInfo getContact(int contactID) {
        // No type is passed, so the value is rebuilt from the class name stored by putContact;
        // this is the detailed record, not the list entry that getBaseContactInfo returns.
        return get(CONTACTS + "." + contactID);
    }

    @Override
    public int getUnviewed() {
        // Counts list entries whose viewed flag is unset; a missing or empty list gives 0.
        int res = 0;
        List<ContactInfo> contacts = getContacts();
        if(contacts != null && ! contacts.isEmpty())
            for(ContactInfo ci : contacts)
                if(!ci.isViewed()) res++;

        return res;
    }

    @Override
    public ContactInfo getBaseContactInfo(int contactID) {
        List<ContactInfo> contacts = getContacts();
        if(contacts != null && ! contacts.isEmpty())
            for(ContactInfo ci : contacts)
                if(ci.getId() == contactID) return ci;
        return null;
    }

    @Override
    public void putContact( ContactInfo contact) {
        put(CONTACTS + "." + contact.getId(), contact);
    }


    @Override
    public void setViewed(ContactInfo ci) {
        // The caller's object is marked first; the list entry is changed only when a contact with
        // that ID is in the cached list.
        ci.setViewed(true);
        // The list held by the cache is changed and stored again, so the flag outlives a restart.
        ContactInfo baseContact = getBaseContactInfo(ci.getId());
        if(ci != null && baseContact != null) {
            // baseContact is the very object held in the memory cache, so getContacts below
            // returns the list already carrying the flag.
            baseContact.setViewed(true);
            put(CONTACTS, getContacts());
        }
    }

    @Override
    public ContactInfo getContact(String msisdn) {
        // Both sides are normalised with Utils.getValidMsisdn before comparing, so numbers written
        // differently can still match; if the given number yields null there, no contact is found.
        String valid = Utils.getValidMsisdn(msisdn);
        List<ContactInfo> contacts = getContacts();
        if (valid != null && contacts != null) {
            for (ContactInfo ci : contacts) {
                if (ci.getMsisdn() != null && valid.equals(Utils.getValidMsisdn(ci.getMsisdn()))) {
                    ContactInfo detail = getContact(ci.getId());
                    // The detailed record under "contacts.<id>" is preferred, and the list entry
                    // is the fallback when none was stored.
                    return detail != null ? detail : ci;
                }
            }
        }
        return null;
    }

    @Override
    public boolean hasActiveContacts() {
        List<ContactInfo> contacts = getContacts();
        if (contacts != null) {
            for (ContactInfo ci : contacts) {
                // Only a contact that is active and neither an app nor a robot counts.
                if (ci.isActive() && !ci.isApp() && !ci.isRobot()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public long getContactViewedTime(int contactID) {
        return Utils.toLong(get(CONTACTS + "." + contactID + "." + VIEWED_TIME), 0L);
    }

    @Override
    public void setContactViewedTime(int contactID) {
        // Marking the contact viewed also resets its new-message counter, so the next
        // getNewMessages call starts again from 1.
        put(CONTACTS + "." + contactID + "." + VIEWED_TIME, System.currentTimeMillis());
        remove(CONTACTS + "." + contactID + "." + NEW_MESSAGES);
    }

    @Override
    public synchronized int getNewMessages(int contactID) {
        // Each call adds one to the stored counter and returns the new value: none stored gives 1,
        // a stored 2 gives 3. Being synchronized, two calls cannot both read the same count.
        int count = Utils.toInt(get(CONTACTS + "." + contactID + "." + NEW_MESSAGES), 0) + 1;
        put(CONTACTS + "." + contactID + "." + NEW_MESSAGES, count);
        return count;
    }

    @Override
    public List<Place> getMyPlaces() {
        Type type = new TypeToken<List<Place>>() {}.getType();
        return get(MY_PLACES, type);
    }

    @Override
    public void putMyPlaces(List<Place> places) {
        put(MY_PLACES, places);
    }
}
