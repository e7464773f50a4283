package ru.priveza.dao;

import java.lang.reflect.Type;

/**
 * Generic object store keyed by string id; the two-argument get lets the caller name the type to
 * read back.
 */
public interface DataCache {

    public <T> T get(String id);


    public <T> T get(String id, Type type);


    public void put(String id, Object obj);

    /**
     * Stores the object for ttl milliseconds; after that get returns null.
     */
    public void put(String id, Object obj, long ttl);

    public void remove(String id);


    public void clear();

}
