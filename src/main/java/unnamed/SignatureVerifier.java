/*
 * Checks a base64 signature over a string against a base64, X.509-encoded RSA public key.
 * verifyPurchase rejects empty inputs, parses the key and hands off to verifySignature.
 * verifySignature answers false for an undecodable signature or any verification error.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public abstract class SignatureVerifier {
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // TextUtils.isEmpty treats null and empty alike, so any null or empty argument returns
        // false before the key is parsed.
        if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(base64PublicKey)) {
            if (!TextUtils.isEmpty(signature)) {
                return verifySignature(parsePublicKey(base64PublicKey), signedData, signature);
            }
        }
        return false;
    }

    /**
     * Key problems surface as exceptions, not false. An invalid key spec becomes
     * IllegalArgumentException, and bad base64 throws IllegalArgumentException from Base64.decode,
     * so verifyPurchase can throw for a malformed key.
     */
    public static PublicKey parsePublicKey(String base64PublicKey) {
        PublicKey generatePublic;
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, 0);
            generatePublic = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        }
        return generatePublic;
    }

    public static boolean verifySignature(PublicKey localPublicKey, String readData, String signature) {
        byte[] decodedSignature;
        try {
            decodedSignature = Base64.decode(signature, 0);
        } catch (IllegalArgumentException e) {
            return false;
        }
        try {
            Signature signatureHolder = Signature.getInstance("");
            signatureHolder.initVerify(localPublicKey);
            // getBytes uses the platform default charset, so the data must have been signed over
            // that same byte encoding.
            byte[] bytes = readData.getBytes();
            signatureHolder.update(bytes);
            return signatureHolder.verify(decodedSignature);
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            return false;
        }
    }
}
