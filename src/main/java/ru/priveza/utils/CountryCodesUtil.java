/*
 * Maps countries between ISO codes, phone dialing codes and display names, using a raw resource in
 * which each ISO code tag wraps its phone code. The resource is read once into the static xml
 * string and then searched with regular expressions. init() also parses it into a name-sorted list
 * of CountryItem for getCountries() and getCountry(). The SIM's country ISO drives the default
 * phone code and name. Display names come from the device locales, with a small built-in table as
 * fallback.
 */
package ru.priveza.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import ru.priveza.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.R;

public class CountryCodesUtil {

    protected final static Logger logger = LoggerFactory.getLogger("GS.CountryUtil");

    /**
     * Holds the whole resource as one string. It is null until the first read and empty after a
     * failed read, so a failed read is not retried.
     */
    static String xml;

    private synchronized static void readCodes(Context context) {
        try (InputStream inputStream = context.getResources().openRawResource(R.raw.country_codes);
             BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder total = new StringBuilder();
            // Lines are joined with no separator; none of the tag patterns span lines.
            for (String line; (line = in.readLine()) != null; ) {
                total.append(line);
            }
            xml = total.toString();
        } catch (Exception e) {
            logger.error("", e);
            xml = "";
        }
    }

    private static int findCode(Context context, String country) {
        int code = 0;
        if (country != null) {

            if (xml == null) {
                readCodes(context);
            }

            // The ISO code is upper-cased to match the tags; for "ru" the pattern is
            // <RU>(\d+)</RU>.
            Pattern pattern = Pattern.compile("<" + country.toUpperCase() + ">(\\d+)</" + country.toUpperCase() + ">");
            Matcher matcher = pattern.matcher(xml);
            // The first match is used; with no match the code stays 0.
            if (matcher.find()) {
                code = Utils.toInt(matcher.group(1), 0);
            }
        }
        return code;
    }

    public static String getCountryByCode(Context context, int code) {

        if (xml == null) {
            readCodes(context);
        }

        // Matches only a tag whose whole content is the code, because ">" and "</" bound it. When
        // several countries share one code, the first in the resource wins.
        Pattern pattern = Pattern.compile("<(\\w+)>" + code + "</");
        Matcher matcher = pattern.matcher(xml);
        if (matcher.find()) {
            return getCountryDisplayName(matcher.group(1));
        }
        return null;
    }

    public static String getCountryIsoBySim(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimCountryIso();
    }

    public static String getCountryDisplayName(Context context) {
        return getCountryDisplayName(getCountryIsoBySim(context));
    }

    /**
     * Fallback names for countries missing from the device locales. The keys are upper-case, and
     * the code is upper-cased to match them, as in the case-insensitive locale scan.
     */
    protected final static Map<String, String> EXTENDED_COUNTRY = new HashMap<String, String>() {{
        put("AM", "Armenia");
        put("BY", "Belarus");
        put("UZ", "Uzbekistan");
        put("KG", "Kyrgyzstan");
        put("AZ", "Azerbaijan");
        put("TM", "Turkmenistan");
        put("TJ", "Tajikistan");
        put("MD", "Moldova");
    }};

    public static String getCountryDisplayName(String countryCode) {
        for (Locale loc : Locale.getAvailableLocales()) {
            // The match ignores case, so a lower-case SIM ISO also matches. The first locale with
            // that country gives the name, in the default locale.
            if (loc.getCountry().equalsIgnoreCase(countryCode)) {
                return loc.getDisplayCountry();
            }
        }
        String upperCode = countryCode != null ? countryCode.toUpperCase() : null;
        if (EXTENDED_COUNTRY.containsKey(upperCode)) {
            return EXTENDED_COUNTRY.get(upperCode);
        }
        logger.error("not found country name for: " + countryCode);
        // A null code matches nothing and returns null.
        return countryCode;
    }

    public static int getCountryPhoneCode(Context context) {
        String country = getCountryIsoBySim(context);
        // 0 means there is no SIM country or no matching tag.
        return country != null ? findCode(context, country) : 0;
    }

    /**
     * One country of the raw list: its name in the default locale, phone code and ISO code.
     */
    public static class CountryItem {
        public String displayName;
        public int code;
        public String iso;

        public CountryItem(String displayName, int code, String iso) {
            this.displayName = displayName;
            this.code = code;
            this.iso = iso;
        }
    }

    /**
     * Null until init() runs; getCountries() returns it as is.
     */
    static List<CountryItem> countries;

    /**
     * Builds the country list from the raw resource once, sorted by name.
     */
    public synchronized static void init(Context context) {
        if (countries != null) {
            return;
        }
        if (xml == null) {
            readCodes(context);
        }
        List<CountryItem> list = new ArrayList<CountryItem>();
        // The backreference \1 requires a matching closing tag. Each pair yields an ISO code, a
        // phone code and a resolved name, in resource order.
        Matcher matcher = Pattern.compile("<(\\w+)>(\\d+)</\\1>").matcher(xml);
        while (matcher.find()) {
            list.add(new CountryItem(getCountryDisplayName(matcher.group(1)), Utils.toInt(matcher.group(2), 0), matcher.group(1)));
        }
        // Names are compared ignoring case, so the list is alphabetical by the default locale's
        // names.
        Collections.sort(list, new Comparator<CountryItem>() {
            @Override
            public int compare(CountryItem a, CountryItem b) {
                return a.displayName.compareToIgnoreCase(b.displayName);
            }
        });
        // Set only after sorting; any later init() call returns at once.
        countries = list;
    }

    public static List<CountryItem> getCountries() {
        return countries;
    }

    /**
     * @return the country with this ISO code (any case), or null when it is not in the list
     */
    public static CountryItem getCountry(String iso) {
        // A linear scan; returns null before init() or for a null code.
        if (countries != null && iso != null) {
            for (CountryItem item : countries) {
                if (item.iso.equalsIgnoreCase(iso)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Prints each available locale's country code with its display name in Russian.
     */
    public static void main(String[] arg) {
        for (Locale loc : Locale.getAvailableLocales()) {
            System.out.println(loc.getCountry() + "/ " + loc.getDisplayName(new Locale("ru")));
        }
    }
}
