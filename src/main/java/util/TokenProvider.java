package util;

import java.util.UUID;

/**
 * This app's client token for the SDK server: made once, at random, and kept while the app runs.
 */
public final class TokenProvider {
    private static String token;

    public static synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
