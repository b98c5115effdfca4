/*
 * Hashes a password with SHA-256 and returns 64 lower-case hex characters built by
 * StringUtils.toHex; a null password throws NullPointerException at getBytes.
 */
package eu.prideno.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordUtils {

    /** SHA-256 of the password, as lower-case hex. */
    public static String getPasswordHash(String password) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            return StringUtils.toHex(hash);
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform must provide SHA-256, so this is not expected to fire.
            throw new IllegalStateException(ex);
        }
    }
}
