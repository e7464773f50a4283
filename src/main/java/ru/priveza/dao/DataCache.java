package ru.priveza.dao;

import java.lang.reflect.Type;

/**
 * Generic object store keyed by string id; the two-argument get lets the caller name the type to
 * read back.
 */
public interface DataCache {

    public Object get(String id);


    public Object get(String id, Type type);


    public void put(String id, Object obj);

    public void remove(String id);


    public void clear();

}
