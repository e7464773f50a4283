package ru.priveza.dao.api.impl;

import android.content.Context;

import com.obtevex.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.priveza.dao.Settings;
import ru.priveza.dao.api.ApiMgr;
import ru.priveza.dao.api.exception.ApiException;
import ru.priveza.dao.api.exception.ApiJsonException;
import ru.priveza.model.AppProperties;
import ru.priveza.model.AuthResponse;
import ru.priveza.model.ContactInfo;
import ru.priveza.model.HistoryItem;
import ru.priveza.model.Position;
import ru.priveza.model.UserInfo;

public class ApiMgrImpl extends ApiSupport implements ApiMgr {

    public ApiMgrImpl(Context context) {
        init(context);
    }

    @Override
    public AuthResponse verify(final String msisdn, final String code) throws ApiException {
        return new AuthResponse().parse(post("/auth/" + msisdn, new HashMap<String, String>() {{
            put("code", code);
            put("email", Settings.getInstance().getEmail(context));
        }}));
    }

    @Override
    public void onResult(String action) {
        try {
            get("/app/result?action=" + action);
        } catch (ApiException e) {
            // ignore
        }
    }

    @Override
    public AuthResponse sendCode(String msisdn) throws ApiException {
        return new AuthResponse().parse(post("/auth/" + msisdn));
    }

    @Override
    public Properties getAppProperties() throws ApiException {
        return new AppProperties().parse(get("/app/android"));
    }

    @Override
    public UserInfo getCurrentUser() throws ApiException {
        return new UserInfo().parse(get("/users/me"));
    }

    @Override
    public UserInfo updateCurrentUser(final String name, final String photoBase64) throws ApiException {
        return new UserInfo().parse(post("/users/me", new HashMap<String, String>() {{
            put("name", name);
            put("picture", photoBase64);
        }}));
    }

    @Override
    public ContactInfo getContact(int id) throws ApiException {
        return getContact(id, true, true);
    }

    @Override
    public ContactInfo getContact(final int id, final boolean setViewed, final boolean withHistory) throws ApiException {
        JSONObject json = null;
        try {
            json = get("/contacts/" + id, new HashMap<String, String>() {{
                if (withHistory) {
                    put("extended", "activity");
                }
                put("setViewed", "" + setViewed);
            }});
            JSONObject data = json.getJSONArray("data").getJSONObject(0);
            ContactInfo info;
            if (withHistory) {
                info = new ContactInfo().parse(data.getJSONObject("contact"));
                List<HistoryItem> history = new ArrayList<HistoryItem>();
                JSONArray array = data.getJSONArray("activity");
                for (int i = 0; i < array.length(); i++) {
                    history.add(new HistoryItem().parse(array.getJSONObject(i)));
                }
                info.setHistory(history);
            } else {
                info = new ContactInfo().parse(data);
            }
            return info;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiJsonException("Error extracting ContactInfo from JSON " + json, e);
        }
    }

    @Override
    public List<ContactInfo> getContacts() throws ApiException {
        return getContactsAndSync(null);
    }

    @Override
    public ContactInfo addContact(final String msisdn, final String name) throws ApiException {
        JSONObject json = null;
        try {
            json = post("/contacts", new HashMap<String, String>() {{
                put("msisdn", msisdn);
                put("name", name);
            }});
            return new ContactInfo().parse(json.getJSONArray("data").getJSONObject(0));
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiJsonException("Error extracting UserInfo from JSON " + json, e);
        }
    }

    @Override
    public void renameContact(final int id, final String name) throws ApiException {
        post("/contacts/" + id, new HashMap<String, String>() {{
            put("name", name);
        }});
    }

    @Override
    public void deleteContact(final int id) throws ApiException {
        delete("/contacts/" + id, null);
    }

    @Override
    public List<HistoryItem> postMessage(final int contactId, final Position position) throws ApiException {
        JSONObject json = null;
        try {
            List<HistoryItem> history = new ArrayList<HistoryItem>();
            json = post("/contacts/" + contactId + "/activity", new HashMap<String, String>() {{
                if (position != null) {
                    put("latitude", "" + position.getLatitude());
                    put("longitude", "" + position.getLongitude());
                    put("radius", "" + position.getRadius());
                    if (!Utils.isEmpty(position.getName())) {
                        put("name", position.getName());
                    }
                    if (position.getId() > 0) {
                        put("placeId", "" + position.getId());
                    }
                }
            }});
            JSONArray array = json.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                history.add(new HistoryItem().parse(array.getJSONObject(i)));
            }
            return history;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiJsonException("Error extracting List<HistoryItem> from JSON " + json, e);
        }
    }

    @Override
    public List<HistoryItem> getHistory(int contactId) throws ApiException {
        return getHistory(contactId, 0, 0);
    }

    @Override
    public List<HistoryItem> getHistory(int contactId, int limit, int offset) throws ApiException {
        JSONObject json = null;
        try {
            List<HistoryItem> history = new ArrayList<HistoryItem>();
            json = get("/contacts/" + contactId + "/activity?limit=" + limit + "&offset=" + offset);
            JSONArray array = json.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                history.add(new HistoryItem().parse(array.getJSONObject(i)));
            }
            return history;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiJsonException("Error extracting List<HistoryItem> from JSON " + json, e);
        }
    }

    @Override
    public List<ContactInfo> getUnviewedContacts() throws ApiException {
        JSONObject json = null;
        try {
            List<ContactInfo> contacts = new ArrayList<ContactInfo>();
            json = get("/contacts?viewed=false");
            JSONArray array = json.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                contacts.add(new ContactInfo().parse(array.getJSONObject(i)));
            }
            return contacts;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiJsonException("Error extracting List<ContactInfo> from JSON " + json, e);
        }
    }

    @Override
    public List<ContactInfo> getContactsAndSync(List<ContactInfo> phoneContacts) throws ApiException {
        JSONObject json = null;
        try {
            List<ContactInfo> contacts = new ArrayList<ContactInfo>();
            if (phoneContacts != null && !phoneContacts.isEmpty()) {
                String csv = "";
                for (ContactInfo contact : phoneContacts) {
                    if (!Utils.isEmpty(contact.getName())) {
                        csv += contact.getMsisdn() + ";" + contact.getName() + "\n";
                    }
                }
                final String finalCsv = csv;
                json = post("/contacts", new HashMap<String, String>() {{
                    put("phoneContacts", finalCsv);
                }});
            } else {
                json = get("/contacts");
            }
            JSONArray array = json.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                contacts.add(new ContactInfo().parse(array.getJSONObject(i)));
            }
            return contacts;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiJsonException("Error extracting List<ContactInfo> from JSON " + json, e);
        }
    }
}
