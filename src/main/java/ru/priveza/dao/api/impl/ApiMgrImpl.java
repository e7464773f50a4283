/*
 * Implements the blocking API operations on top of ApiSupport's get/post/delete helpers. Each
 * method builds a relative path and a parameter map, sends it, and turns the reply's "data" member
 * into model objects, usually by looping over a JSON array. ApiExceptions raised by the transport
 * layer are rethrown unchanged, so server codes reach the caller. Any other failure while reading
 * the reply, such as a missing key or a wrong type, is wrapped in ApiJsonException together with
 * the raw JSON. The activityParams, postActivity and parsePlaces helpers hold the request building
 * and parsing that several methods share.
 */
package ru.priveza.dao.api.impl;

import android.content.Context;

import ru.priveza.utils.Utils;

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
import ru.priveza.model.Coordinates;
import ru.priveza.model.HistoryItem;
import ru.priveza.model.Place;
import ru.priveza.model.Position;
import ru.priveza.model.UserInfo;
import ru.priveza.utils.billing.Purchase;

public class ApiMgrImpl extends ApiSupport implements ApiMgr {

    public ApiMgrImpl(Context context) {
        // init must run before any request, because it sets the context, user agent and shared
        // HTTP client that every send reads.
        init(context);
    }

    @Override
    public AuthResponse verify(final String msisdn, final String code) throws ApiException {
        // Posts to the same path as sendCode, but adds the code and the stored email. The email is
        // read from Settings at call time.
        return new AuthResponse().parse(post("/auth/" + msisdn, new HashMap<String, String>() {{
            put("code", code);
            put("email", Settings.getInstance().getEmail(context));
        }}));
    }

    @Override
    public void onResult(String action) {
        // Any ApiException from the request is dropped, so a failed report never reaches the
        // caller, and the reply body is discarded.
        try {
            get("/app/result?action=" + action);
        } catch (ApiException e) {
            // ignore
        }
    }

    @Override
    public AuthResponse sendCode(String msisdn) throws ApiException {
        // With no parameters, the request body holds at most the access token that ApiSupport
        // adds.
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
        // Defaults to marking the contact as viewed and loading its history.
        return getContact(id, true, true);
    }

    @Override
    public ContactInfo getContact(final int id, final boolean setViewed, final Boolean withHistoryOrNull) throws ApiException {
        // A null flag counts as false. For example, Boolean.TRUE turns history on, while null or
        // Boolean.FALSE turns it off.
        final boolean withHistory = withHistoryOrNull != null && withHistoryOrNull;
        JSONObject json = null;
        try {
            // "extended=activity" is sent only when history is wanted. setViewed is always sent,
            // as the text "true" or "false".
            json = get("/contacts/" + id, new HashMap<String, String>() {{
                if (withHistory) {
                    put("extended", "activity");
                }
                put("setViewed", "" + setViewed);
            }});
            // Only the first element of "data" is read. With history it nests "contact" and
            // "activity"; without history the element is the contact itself.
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
        // A null list makes getContactsAndSync send a plain GET instead of uploading anything.
        return getContactsAndSync(null);
    }

    @Override
    public ContactInfo addContact(final String msisdn, final String name) throws ApiException {
        JSONObject json = null;
        try {
            // The reply's "data" array is expected to hold the created contact as its first
            // element.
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
        // The reply is ignored; server errors still surface as exceptions from sendRequest.
        post("/contacts/" + id, new HashMap<String, String>() {{
            put("name", name);
        }});
    }

    @Override
    public void deleteContact(final int id) throws ApiException {
        // No parameters are passed, so the query string carries only the access token, when one is
        // stored.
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
                    // Only a positive id marks a saved place; for an id of 0 or less no placeId is
                    // sent.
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
        // Sends 0 for both limit and offset.
        return getHistory(contactId, 0, 0);
    }

    @Override
    public List<HistoryItem> getHistory(int contactId, int limit, int offset) throws ApiException {
        JSONObject json = null;
        try {
            List<HistoryItem> history = new ArrayList<HistoryItem>();
            // Paging is written straight into the path, so ApiSupport appends the token with "&".
            // For example, contactId 5, limit 20 and offset 40 give
            // "/contacts/5/activity?limit=20&offset=40&accessToken=...".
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
            // The filter is already in the path, so only the token is added by the transport
            // layer.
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
            // A null or empty list falls through to a plain GET. Otherwise the whole phone book is
            // posted as one CSV text, and the server's merged list comes back.
            if (phoneContacts != null && !phoneContacts.isEmpty()) {
                String csv = "";
                for (ContactInfo contact : phoneContacts) {
                    // Contacts with an empty name are left out. For example, ("111","Ann") and
                    // ("222","") give the text "111;Ann\n". If every name is empty, the empty
                    // string is still posted.
                    if (!Utils.isEmpty(contact.getName())) {
                        csv += contact.getMsisdn() + ";" + contact.getName() + "\n";
                    }
                }
                // The anonymous HashMap subclass can capture only a final local, so the built
                // string is copied into one.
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

    @Override
    public List<HistoryItem> checkin(int contactId, Position position) throws ApiException {
        // A checkin without a type sends no "type" parameter.
        return checkin(contactId, position, null);
    }

    @Override
    public List<HistoryItem> checkin(int contactId, Position position, String type) throws ApiException {
        // Sends the full set of position fields with no message, and returns the history from the
        // reply.
        return postActivity(contactId, activityParams(position, null, type));
    }

    @Override
    public List<HistoryItem> request(int contactId) throws ApiException {
        // Null parameters become an empty map in ApiSupport, so the server receives the activity
        // POST with nothing but the token.
        return postActivity(contactId, null);
    }

    @Override
    public void push(int contactId, Position position, String message) throws ApiException {
        // Uses the same endpoint as checkin, but with a message and no type, and the reply is not
        // parsed.
        post("/contacts/" + contactId + "/activity", activityParams(position, message, null));
    }

    @Override
    public void deleteMessage(int contactId, int itemId) throws ApiException {
        // The item is addressed through its contact's activity path; the reply is ignored.
        delete("/contacts/" + contactId + "/activity/" + itemId, null);
    }

    @Override
    public void cancelLive(int contactId) throws ApiException {
        delete("/contacts/" + contactId + "/live", null);
    }

    @Override
    public void reset(String... what) throws ApiException {
        // Non-null parts are joined with commas. For example, ("outcoming", null, "places") gives
        // "outcoming,places"; if every part is null, "data" is sent as an empty string.
        String data = "";
        for (String item : what) {
            // SettingsActivity leaves null in the slot of each part not asked for.
            if (item != null) {
                data += (data.length() > 0 ? "," : "") + item;
            }
        }
        // Copied into a final local so that the anonymous map can capture it.
        final String finalData = data;
        post("/users/me/reset", new HashMap<String, String>() {{
            put("data", finalData);
        }});
    }

    @Override
    public List<Place> getMyPlaces() throws ApiException {
        // The reply's "data" array is turned into Place objects by parsePlaces.
        return parsePlaces(get("/places"));
    }

    @Override
    public void putPlace(final String name, final double latitude, final double longitude) throws ApiException {
        // Coordinates are sent in Java's default double text form, so 55.75 becomes "55.75". The
        // reply is ignored.
        post("/places", new HashMap<String, String>() {{
            put("name", name);
            put("latitude", "" + latitude);
            put("longitude", "" + longitude);
        }});
    }

    @Override
    public void deletePlace(int id) throws ApiException {
        delete("/places/" + id, null);
    }

    @Override
    public List<Place> getNearPlaces(final Coordinates location, final String query, final boolean more) throws ApiException {
        // location is read without a null check, so the caller must supply it. The search text is
        // sent only when non-empty, and "more" only when true, never as "false".
        return parsePlaces(get("/places/near", new HashMap<String, String>() {{
            put("latitude", "" + location.getLatitude());
            put("longitude", "" + location.getLongitude());
            put("radius", "" + location.getRadius());
            if (!Utils.isEmpty(query)) {
                put("query", query);
            }
            if (more) {
                put("more", "true");
            }
        }}));
    }

    @Override
    public UserInfo setCallNotify(final boolean enabled) throws ApiException {
        // The updated profile is parsed from the reply, so the caller receives the server's state
        // after the change.
        return new UserInfo().parse(post("/users/me/callnotify", new HashMap<String, String>() {{
            put("enabled", "" + enabled);
        }}));
    }

    @Override
    public void testCall() throws ApiException {
        // The reply is ignored; only errors reach the caller.
        post("/users/me/testcall");
    }

    @Override
    public String createPurchase(final String sku, final String value) throws ApiException {
        // value is sent only when non-null. This post sits outside the try, so its ApiException
        // reaches the caller unwrapped.
        JSONObject json = post("/purchases", new HashMap<String, String>() {{
            put("sku", sku);
            if (value != null) {
                put("value", value);
            }
        }});
        try {
            // Here "data" is a single object, not an array; its "payload" string is returned for
            // the store.
            return json.getJSONObject("data").getString("payload");
        } catch (Exception e) {
            throw new ApiJsonException("Error extracting payload from JSON " + json, e);
        }
    }

    @Override
    public boolean confirmPurchase(final Purchase purchase) throws ApiException {
        // Forwards the store's purchase fields unchanged, with the original receipt JSON under the
        // "data" key and its signature beside it.
        JSONObject json = post("/purchases/confirm", new HashMap<String, String>() {{
            put("sku", purchase.getSku());
            put("orderId", purchase.getOrderId());
            put("token", purchase.getToken());
            put("payload", purchase.getDeveloperPayload());
            put("data", purchase.getOriginalJson());
            put("signature", purchase.getSignature());
        }});
        try {
            // Returns the server's "confirmed" flag; a missing flag raises ApiJsonException, never
            // false.
            return json.getJSONObject("data").getBoolean("confirmed");
        } catch (Exception e) {
            throw new ApiJsonException("Error extracting confirmation from JSON " + json, e);
        }
    }

    /**
     * Parameters of POST /contacts/{id}/activity: none is a request; a position adds the point,
     * place, comment, photo (base64) and the live end (epoch ms); type and message mark the kind.
     */
    private static HashMap<String, String> activityParams(Position position, String message, String type) {
        // With every argument null the map stays empty, which the server takes as a location
        // request. For example, a position with id 0, no name, comment or picture, and not live
        // yields just latitude, longitude and radius.
        HashMap<String, String> params = new HashMap<String, String>();
        if (position != null) {
            params.put("latitude", "" + position.getLatitude());
            params.put("longitude", "" + position.getLongitude());
            params.put("radius", "" + position.getRadius());
            if (!Utils.isEmpty(position.getName())) {
                params.put("name", position.getName());
            }
            if (position.getId() > 0) {
                params.put("placeId", "" + position.getId());
            }
            if (!Utils.isEmpty(position.getComment())) {
                params.put("comment", position.getComment());
            }
            if (!Utils.isEmpty(position.getPicture())) {
                params.put("photo", position.getPicture());
            }
            if (position.isLive()) {
                // getLive() is read only after isLive() is true, so non-live positions never touch
                // it.
                params.put("liveTo", "" + position.getLive().getEnd().getTime());
            }
        }
        if (message != null) {
            params.put("message", message);
        }
        if (type != null) {
            params.put("type", type);
        }
        return params;
    }

    /**
     * Shared by both checkin overloads and by request; params may be null, and ApiSupport then
     * replaces it with an empty map.
     */
    private List<HistoryItem> postActivity(int contactId, HashMap<String, String> params) throws ApiException {
        JSONObject json = null;
        try {
            List<HistoryItem> history = new ArrayList<HistoryItem>();
            json = post("/contacts/" + contactId + "/activity", params);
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

    /**
     * The json argument is never null here, because get either returns an object or throws.
     */
    private static List<Place> parsePlaces(JSONObject json) throws ApiException {
        try {
            List<Place> places = new ArrayList<Place>();
            JSONArray array = json.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                places.add(new Place().parse(array.getJSONObject(i)));
            }
            return places;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiJsonException("Error extracting List<Place> from JSON " + json, e);
        }
    }
}
