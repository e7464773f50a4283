/*
 * Fills the Properties from the JSON "data" object and returns itself, so parse can be chained
 * after new. A missing data object leaves the Properties unchanged, and any exception comes out as
 * ApiJsonException.
 */
package ru.priveza.model;

import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

import ru.priveza.dao.api.exception.ApiJsonException;

/**
 * The application's server settings (GET /app/android, {"data":{"versionCode":int,
 * "apkLink":str,"time":epoch ms}}) as name-value pairs; every value is kept as its string.
 */
public class AppProperties extends Properties {

    public AppProperties parse(JSONObject json) throws ApiJsonException {
        try {
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // JSON nulls are skipped, so a null value and an absent key both leave the
                    // property unset.
                    if (!data.isNull(key)) {
                        // Every value goes through toString, so versionCode 42 is stored as "42".
                        setProperty(key, data.get(key).toString());
                    }
                }
            }
            return this;
        } catch (Exception e) {
            throw new ApiJsonException("Error extracting AppProperties from JSON " + json, e);
        }
    }
}
