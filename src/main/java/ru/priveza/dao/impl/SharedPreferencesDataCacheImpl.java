/*
 * Keeps values in two layers: a concurrent in-memory map and a private SharedPreferences file. In
 * the file each value is stored as JSON, with its class name beside it under "<key>.class" and,
 * when it has a time to live, an expiry stamp under "<key>.expire". Reads check expiry, then
 * memory, then the file, and put whatever they rebuild into memory so later reads return the same
 * object. Writes go to both layers at once and commit each change synchronously, and the public
 * methods that touch both layers are synchronized on the instance.
 */
package ru.priveza.dao.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.dao.DataCache;

public class SharedPreferencesDataCacheImpl implements DataCache {
    private static final Logger logger = LoggerFactory.getLogger("GS.DataCache");

    private  final static String PREFERENCES_CACHE_FILE_NAME = "dataCache";
    /**
     * Next to a value stored with a time to live: the epoch ms after which it is gone.
     */
    private final static String EXPIRE_SUFFIX = ".expire";
    /**
     * In-memory copies by key; a hit here skips JSON parsing, and a caller that changes a returned
     * object changes what later reads return.
     */
    Map<String, Object> cache = new ConcurrentHashMap<String, Object>();
    private SharedPreferences store;
    private Context context;
    private Gson gson;

    public SharedPreferencesDataCacheImpl(Context context) {
        this.context = context;
        store = getDataStore();

        gson = new Gson();
    }

    /**
     * A cache of its own, in the preferences file of the given name.
     */
    public SharedPreferencesDataCacheImpl(Context context, String fileName) {
        this.context = context;
        store = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);

        gson = new Gson();
    }

    @Override
    public synchronized void clear(){
        // Empties memory and removes every key in this cache's file, including the .class and
        // .expire entries.
        cache.clear();
        SharedPreferences.Editor ps = store.edit();
        Set<String> keys = store.getAll().keySet();

        for(String key: keys)
            ps.remove(key);

        ps.commit();
    }

    @Override
    public <T> T get(String key){
        // Without a type, the stored class name decides what class Gson builds.
        return get(key, null);
    }

    @Override
    public synchronized <T> T get(String key, Type type){
        // Expiry is checked before memory, so an expired value is dropped from both layers even if
        // it is still in the map.
        if (isExpired(key)) {
            remove(key);
            return null;
        }
        Object result = cache.get(key);
        try{
            // A value already in memory is returned as is, whatever type is passed.
            if(result == null){
               String json = store.getString(key, null);

               if(json != null) {
                if(type != null){
                    result = gson.fromJson(json, type);
                } else {
                    // without a type, the class name stored next to the value is used
                    String className = store.getString(key + ".class",null);
                    if(className != null) {
                        // A class name that cannot be loaded throws here; the catch below logs it
                        // and the method returns null.
                        Class cls = Class.forName(className);
                        result = gson.fromJson(json, cls);
                    }
                }
               }


            }
        } catch (Exception e) {
            logger.error("", e);

        } finally{
            // Only a non-null result is kept in memory, so a miss is looked up in the file again
            // next time.
            if(result != null) {
                cache.put(key, result) ;
            }
        }
        return (T) result;
    }


    @Override
    public synchronized void put(String key, Object object){
        try{
            if(object == null){
                // Storing null is the same as removing the key.
                remove(key) ; // removes it from cache and store as well

            } else{
                String json = gson.toJson(object);
                cache.put(key, object) ;
                putToStore( key, json);
                putToStore( key+".class", "" + object.getClass().getName());
                // A plain put clears any earlier expiry, so the value no longer times out.
                removeFromStore(key + EXPIRE_SUFFIX);

            }
        } catch (Exception e) {
            logger.error("", e);
        }
    }


    @Override
    public synchronized void put(String key, Object object, long ttl) {
        put(key, object);
        if (object != null) {
            // The stamp is written after put, which would otherwise clear it. For example, a ttl
            // of 60000 at time 1000 stores 61000, and a get after that removes the value.
            putToStore(key + EXPIRE_SUFFIX, "" + (System.currentTimeMillis() + ttl));
        }
    }

    @Override
    public synchronized void remove(String key) {
        cache.remove(key) ;
        removeFromStore( key);
    }

    private boolean isExpired(String key) {
        String expire = store.getString(key + EXPIRE_SUFFIX, null);
        // A value counts as expired only strictly after its stamp; with no stamp it never expires.
        return expire != null && System.currentTimeMillis() > Long.parseLong(expire);
    }




    //--- private stuff ---------------------------------------------------------------------------



    private void removeFromStore(String key) {
        SharedPreferences.Editor ps = store.edit();
        ps.remove(key);
        // The expiry stamp is removed together with the value.
        ps.remove(key + EXPIRE_SUFFIX);
        ps.commit();
    }

    private void putToStore(String key, String json) {
        SharedPreferences.Editor ps = store.edit();
        ps.putString(key, json);
        // commit writes synchronously, so the value is on disk when the caller's put returns.
        ps.commit();
    }

    private SharedPreferences getDataStore() {
        return context.getSharedPreferences(PREFERENCES_CACHE_FILE_NAME, Context.MODE_PRIVATE);
    }
}
