/*
 * Stores lists of items in a private SharedPreferences file as one JSON entry per item plus a
 * comma-separated list of their IDs. Keys start with a hash of the item class's toString text,
 * followed by an optional user ID, so several item classes and users can share the file. The
 * context is asked of the provider on each access. Any failure while loading or saving clears the
 * whole file and rethrows as an unchecked exception.
 */
package ru.priveza.data.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtevex.android.ContextProvider;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.data.AbstractItem;

@Deprecated
public class PreferencesCache<T extends AbstractItem> {
    private static final String IDS_KEY = "IDS";
    private static final String DELIM = ",";
    private static final String PREFERENCES_CACHE_FILE_NAME = "preferencesCache";
    private static final Logger logger = LoggerFactory.getLogger("GS");
    private final String classKey;
    private final Class itemClass;

    private ContextProvider contextProvider = null;

    public PreferencesCache(Class type, ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
        this.itemClass = type;
        // String.hashCode is deterministic, so the same class always gets the same prefix.
        this.classKey = "" + this.itemClass.toString().hashCode();
    }

    public synchronized List<T> load(long userID) {
        Gson gson = new Gson();
        List<T> result = new ArrayList<T>();
        try {
            // With user ID 5 and prefix P the key base is "P.5."; a negative ID such as -1 drops
            // that part, giving "P.".
            String key = classKey + "." + (userID > -1 ? (userID + ".") : "");
            // No ID list means nothing was saved under this base, which is reported as null rather
            // than as an empty list.
            if (!contains(key + IDS_KEY)) {
                result = null;
            } else {
                String values = get(key + IDS_KEY);
                String[] ids = values.split(DELIM);
                for (String id : ids) {
                    String json = get(key + id);
                    // Items are rebuilt in the saved ID order, and an entry that parses to null is
                    // skipped.
                    T item = (T)gson.fromJson(json, itemClass);
                    if (item != null) {
                        if (result == null)
                            result = new ArrayList<T>();
                        result.add(item);
                    }
                }
            }
            return result;
        } catch (Throwable e) {
            String errMessage = "Error loading from cache";
            logger.error(errMessage, e);
            // Clearing removes the entries that failed, so the next load returns null instead of
            // failing again.
            clear();
            throw new RuntimeException(errMessage, e);
        }

    }

    public synchronized void save(long userID, List<T> items) {
        Gson gson = new Gson();
        StringBuilder ids = new StringBuilder();
        try {
            String key = classKey + "." + (userID > -1 ? (userID + ".") : "");
            // Each item is written before the ID list, which comes last, so the list names only
            // entries already stored. Entries for IDs left out of a newer list remain in the file,
            // but load no longer reads them.
            for(T item : items) {
                if(ids.length() > 0) {
                    ids.append(DELIM);
                }

                // IDs are joined with commas; for example, 3, 7 and 9 give "3,7,9".
                ids.append(item.getId());
                String json = gson.toJson(item);
                set(key + item.getId(), json);
            }
            set(key + IDS_KEY, ids.toString());

        } catch (Exception e) {
            String errMessage = "Error saving to cache";
            logger.error(errMessage, e);
            clear();
            throw new RuntimeException(errMessage, e);
        }

    }

    /**
     * Removes every key in the file, for all classes and users, not only this cache's prefix.
     */
    public void clear(){
        SharedPreferences ps = getPrefs();
        SharedPreferences.Editor editor = ps.edit();
        Set<String> keys = ps.getAll().keySet();

        for(String key: keys)
            editor.remove(key);

        editor.commit();
    }

    private boolean contains(String key) {
        SharedPreferences ps = getPrefs();
        return ps.contains(key);
    }

    private String get(String key) {
        SharedPreferences ps = getPrefs();
        return ps.getString(key, "");
    }

    private void set(String key, String value) {
        SharedPreferences ps = getPrefs();
        SharedPreferences.Editor editor = ps.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private SharedPreferences getPrefs() {
        // The context is fetched on each access, so the provider must return a live context
        // whenever this runs.
        return contextProvider.getContext().getSharedPreferences(PREFERENCES_CACHE_FILE_NAME, Context.MODE_PRIVATE);
    }
}
