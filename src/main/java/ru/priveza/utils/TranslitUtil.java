/*
 * Letter-by-letter transliteration through two parallel tables.
 */
package ru.priveza.utils;

/**
 * Cyrillic to Latin letters, for devices that show only Latin text (Pebble).
 */
public class TranslitUtil {

    private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";

    /**
     * One entry per letter of CYRILLIC, in the same order; the hard and soft signs map to empty
     * strings and vanish.
     */
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m",
            "n", "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya"};

    /**
     * "Привет, Ёж" gives "Privet, Ezh"; other characters stay as they are.
     */
    public static String translit(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Looking up the lowercase form lets capitals share the table.
            int index = CYRILLIC.indexOf(Character.toLowerCase(c));
            if (index < 0) {
                result.append(c);
            } else {
                String latin = LATIN[index];
                if (Character.isUpperCase(c) && latin.length() > 0) {
                    // Only the first Latin letter is raised: "Щ" gives "Shch" and "Ж" gives "Zh".
                    latin = Character.toUpperCase(latin.charAt(0)) + latin.substring(1);
                }
                result.append(latin);
            }
        }
        return result.toString();
    }
}
