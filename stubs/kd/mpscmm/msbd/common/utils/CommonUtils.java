// Stand-in for the shared library's common helpers (not the library's code).
package kd.mpscmm.msbd.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;

public class CommonUtils {

    /** The Base64 text of the SHA-256 digest of the text's UTF-8 bytes. */
    public static String getSHA256Base64Str(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the value is null or an empty map, collection or text. */
    public static boolean isNull(Object value) {
        return value == null
                || value instanceof Map && ((Map<?, ?>) value).isEmpty()
                || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof String && ((String) value).isEmpty();
    }
}
