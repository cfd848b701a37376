/*
 * String helpers for a null-safe emptiness test and for adding a query parameter to a URL.
 */
package jalrerex.com.core.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class QLStringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static String addParamToUrl(String url, String name, String value) {
        try {
            value = URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Adds ? for the first parameter and & after it; the name is not encoded. For example,
        // ("a.html?x=1", "y", "a b") gives a.html?x=1&y=a+b.
        return url + (url.indexOf("?") == -1 ? "?" : "&") + name + "=" + value;
    }
}
