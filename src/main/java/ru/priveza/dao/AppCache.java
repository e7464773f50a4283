package ru.priveza.dao;

import java.util.List;

import ru.priveza.model.ContactInfo;
import ru.priveza.model.HistoryItem;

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
}
