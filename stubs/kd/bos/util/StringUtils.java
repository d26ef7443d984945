// Stand-in for the host platform's string helper (not the platform's code).
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
