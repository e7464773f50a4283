package ru.priveza.dao;

import java.util.List;

import ru.priveza.model.ContactInfo;
import ru.priveza.model.HistoryItem;
import ru.priveza.model.Place;

/**
 * Extends the id-keyed DataCache with contact, viewed-state, invite-time and history operations.
 */
public interface AppCache extends DataCache {


    public List<ContactInfo> getContacts();

    public void putContacts(List<ContactInfo> list);


    public long getContactsUpdateTime();



    public void putContact(ContactInfo ci);

    public ContactInfo getContact(int id);

    public ContactInfo getBaseContactInfo(int id);

    public void setViewed(ContactInfo contactInfo);

    public int getUnviewed();



    public long getContactInviteTime(int id);

    public void setContactInviteTime(int id, long time);


    public List<HistoryItem> getHistory(int id);

    public void putHistory(int id, List<HistoryItem> list);


    /**
     * The contact with this phone number (any form Utils.getValidMsisdn accepts), or null.
     */
    public ContactInfo getContact(String msisdn);

    /**
     * True when some contact has the app on the other side (no robot, no partner app).
     */
    public boolean hasActiveContacts();

    public long getContactViewedTime(int id);

    /**
     * Records that the contact was viewed now; its new-message count starts again from zero.
     */
    public void setContactViewedTime(int id);

    /**
     * Counts one more message from the contact since it was last viewed and returns the count.
     */
    public int getNewMessages(int id);


    public List<Place> getMyPlaces();

    public void putMyPlaces(List<Place> places);
}
