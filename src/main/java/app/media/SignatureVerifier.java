/*
 * verify returns false for an empty argument, an undecodable signature or a failed check. A key
 * that cannot be decoded or parsed instead surfaces as IOException from generatePublicKey, and a
 * missing algorithm surfaces as RuntimeException.
 */
package app.media;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a Play purchase: the purchase JSON must carry a SHA1withRSA signature made with the
 * private key matching the app's Base64 public key.
 */
public class SignatureVerifier {

    public static boolean verify(String base64PublicKey, String signedData, String signature) throws IOException {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }
        // The key is parsed before the signature is decoded, so a bad key raises IOException even
        // when the signature is also malformed.
        PublicKey key = generatePublicKey(base64PublicKey);
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The check runs over the UTF-8 bytes of the data, so any change to the purchase JSON
            // text makes it fail.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(signatureBytes);
        } catch (NoSuchAlgorithmException e) {
            // SHA1withRSA is a standard platform algorithm, so its absence is treated as a
            // platform failure rather than a bad purchase.
            throw new RuntimeException(e);
        } catch (InvalidKeyException | SignatureException e) {
            return false;
        }
    }

    public static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            // Bad Base64 and a key that is not X.509 both end here, with the cause's text in the
            // message.
            throw new IOException("Invalid key specification: " + e);
        }
    }
}
