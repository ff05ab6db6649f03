/*
 * Stand-in for the security library's password protection (oracle.spatial.security.ChecksumHelper).
 * encAsc turns a clear password into a one-way, printable form (hex of its SHA-256 digest); nothing in the
 * project reads it back.
 */
package oracle.spatial.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ChecksumHelper {

    public static String encAsc(String clear) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(clear.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
