package com.dortevan.persistencelayer.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns natural key strings into numeric NKeys.
 */
public final class KeyUtils {

    private KeyUtils() {
    }

    /**
     * The first 64 bits of the SHA-256 digest of the UTF-8 text: equal texts give equal keys in
     * every run. A null text gives null.
     */
    public static Long generateNKey(final String key) {
        if (key == null) {
            return null;
        }
        try {
            // A new digest per call: MessageDigest instances are not thread-safe.
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            return ByteBuffer.wrap(digest).getLong();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
