package unnamed;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Helpers for the cloud calls. decodeString recovers no text from its numbers: it only derives a
 * stable key string from them (the local server in stubs/parse-server is started with the same two
 * strings).
 */
public class CloudUtils {

    public static String decodeString(long[] numbers) {
        StringBuilder joined = new StringBuilder();
        for (long number : numbers) {
            if (joined.length() > 0) joined.append(',');
            joined.append(number);
        }
        return hash(joined.toString()).substring(0, 32);
    }

    /** Lowercase hex SHA-256. */
    public static String hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user id (dialable number) in the form collectContacts sends it: its hash. */
    public static String formatUserId(String userId) {
        return hash(userId);
    }

    /** A fresh value per call, mixed from the device id and username when both are known. */
    public static String createNonce(Context context) {
        return hash(ParseAccountManager.mixDeviceIdWithUsername(context) + ":" + UUID.randomUUID());
    }

    public static String getNonce(Context context) {
        return createNonce(context);
    }
}
