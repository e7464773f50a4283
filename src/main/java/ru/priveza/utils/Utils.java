/*
 * Holds static helpers: lenient number parsing with defaults, great-circle distance, reading
 * streams into strings or bytes, phone-number normalisation, MD5 hex digests, and the choice of a
 * plural form. getValidMsisdn is the one place phone numbers are normalised, and isValidMsisdn
 * reuses it.
 */
package ru.priveza.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import ru.priveza.App;

public class Utils {


    private static final int MAX_PHONE_LENGTH = 14;
    private static final int MIN_PHONE_LENGTH = 11;

    public static boolean isEmpty(Object string) {
        // Uses toString, so any object whose text is empty counts as empty.
        return string == null || string.toString().length() == 0;
    }

    public static void main(String[] args) {
        // A 13-digit number falls within the 11 to 14 digit range, so this prints true.
        System.out.println(Utils.isValidMsisdn("4912345678900"));
    }

    public static int toInt(Object o, int def) {
        try {
            def = Integer.parseInt("" + o);
        } catch (Exception e) {}

        return def;
    }

    public static double toDouble(Object o, double def) {
        try {
            def = Double.parseDouble("" + o);
        } catch (Exception e) {}
        return def;
    }

    public static long toLong(Object o, long def) {
        try {
            def = Long.parseLong("" + o);
        } catch (Exception e) {}

        return def;
    }

    //calculate distance
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        // Spherical law of cosines: the cosine of the central angle between the two points.
        double dist = Math.sin(deg2rad(lat1))
                * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1))
                * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // Rounding can push the cosine slightly above 1, where acos would give NaN.
        dist = Math.acos(Math.min(dist, 1));
        dist = rad2deg(dist);
        // Converts degrees of arc to kilometres: 1 degree is 60 nautical miles × 1.1515 statute
        // miles × 1.609344 km, about 111.19 km.
        dist = dist * 60 * 1.1515 * 1.609344;
        return (dist);
    }

    private static double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    public static String readInputStream(InputStream is) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int count;
            // Reading stops when read returns 0 or -1. The bytes are decoded with the platform
            // default charset.
            while ((count = is.read(buffer)) > 0) {
                bos.write(buffer, 0, count);
            }
        } finally {
            is.close();
            bos.close();
        }
        return new String(bos.toByteArray());
    }

    public static byte[] toBytes(InputStream io) throws IOException {
        // A null stream gives null, and the stream is not closed here.
        if (io != null) {

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[16384];
            int nRead;
            while ((nRead = io.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            return buffer.toByteArray();
        } else {
            return null;
        }
    }

    public static String getValidMsisdn(String number) {
        String out = null;
        if (number != null && number.length() != 0) {
            out = removeNonDigits(number);
            // Keeps 11 to 14 digits. Under country "ru" a leading 8 becomes 7, e.g. "8 (912)
            // 345-67-89" gives "89123456789" and then "79123456789". Lengths outside that range
            // give null, as does null or empty input.
            if (!(out.length() > MAX_PHONE_LENGTH || out.length() < MIN_PHONE_LENGTH)) {
                if (out.startsWith("8") && "ru".equalsIgnoreCase(App.COUNTRY_ISO)) {
                    out = out.replaceFirst("8", "7");
                }
            } else {
                out = null;
            }
        }
        return out;
    }

    public static boolean isValidMsisdn(String phoneNumber) {
        return getValidMsisdn(phoneNumber) != null;
    }

    public static String removeNonDigits(String text) {
        int length = text.length();
        StringBuffer sb = new StringBuffer(length);

        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (Character.isDigit(ch)) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static String md5(String src) {
        String s = null;
        if (src != null) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(src.getBytes());
                byte[] buf = md.digest();
                StringBuilder hash = new StringBuilder(2 * buf.length);
                for (byte bt: buf) {
                    // Each byte is masked to 0 to 255 and padded to two digits, e.g. 10 becomes
                    // "0a", giving 32 lowercase hex characters. Null input, or a platform without
                    // MD5, gives null.
                    int c = bt & 255;
                    if (c < 16) {
                        hash.append('0');
                    }
                    hash.append(Integer.toHexString(c));
                }

                s = hash.toString();
            } catch (NoSuchAlgorithmException e) {
            }
        }

        return s;
    }

    /**
     * Returns an index into plural forms. For Russian, 21 gives 0, 22 gives 1, and both 11 and 12
     * give 2 because 11 to 19 always take the third form. In other languages only 1 gives 0, so 0
     * gives 1.
     */
    public static int getPlural(int number) {
        int res = 0; // от 0 до 2
        if (Locale.getDefault().getLanguage().equals("ru")) { // рус.
            if (number % 10 == 1 && number % 100 != 11) { // 1 год назад, 21 год назад
                res = 0;
            } else if ((number % 10) >= 2 && (number % 10) <= 4 && ((number % 100) < 10 || (number % 100) >= 20)) { // 2 года назад, 22 года назад
                res = 1;
            } else { // 5 лет назад, 10 лет назад, 11 лет назад
                res = 2;
            }
        } else {
            if (number == 1) {
                res = 0;
            } else {
                res = 1;
            }
        }
        return res;
    }

}
