package security;

import java.security.SecureRandom;

/**
 * Random nonces for sign-in requests: the Google ID option sends one with each credential request,
 * so a token can be tied to the request it answers.
 */
public final class NonceGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    private NonceGenerator() {
    }

    /**
     * A fresh nonce made of byteCount random bytes, as lowercase hex (twice as many characters).
     */
    public static String generate(int byteCount) {
        byte[] bytes = new byte[byteCount];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(byteCount * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
