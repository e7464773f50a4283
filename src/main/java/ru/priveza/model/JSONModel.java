/*
 * Base for models read from JSON. Each subclass fills itself in parse and returns a value typed by
 * T, and all share parseDate for ISO date strings.
 */
package ru.priveza.model;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

import ru.priveza.dao.api.exception.ApiJsonException;
import ru.priveza.utils.CalendarUtil;

public abstract class JSONModel<T> implements Serializable {
    
    public abstract T parse(JSONObject json) throws ApiJsonException;
    
    protected static Date parseDate(JSONObject data, String key) throws ApiJsonException {
        Date result = null;
        // An absent key gives null. A present value that cannot be read as a string or parsed
        // fails with ApiJsonException naming that text.
        if (data.has(key)) {
            String dateString = null;
            try {
                dateString = data.getString(key);
                result = CalendarUtil.parseFromISO(dateString);
            } catch(Exception e) {
                throw new ApiJsonException("Error parsing date from JSON: " + dateString, e);
            }
        }
        return result;
    }
    
}
