/*
 * Null-safe string helpers: blank checks that count whitespace-only text as blank, and a parser
 * that turns a delimited key-value list into a map that keeps entry order.
 */
package com.melnelor.bdf.util.base;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class StringUtil {

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    /**
     * "code:auth_code,state:st" split on "," and ":" gives {code=auth_code, state=st}; null gives
     * null, and an entry without the key-value separator is skipped.
     */
    public static Map<String, String> splitMapsString2map(String text, String entrySeparator, String keyValueSeparator) {
        if (text == null) {
            return null;
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (String entry : text.split(Pattern.quote(entrySeparator))) {
            // Limit 2 keeps later separators in the value, so "a:b:c" gives a=b:c; quoting makes
            // separators such as "." or "|" literal rather than regex.
            String[] pair = entry.split(Pattern.quote(keyValueSeparator), 2);
            if (pair.length == 2) {
                // A repeated key keeps its last value.
                map.put(pair[0].trim(), pair[1].trim());
            }
        }
        return map;
    }
}
