/*
 * Checks an Android update before it is accepted. signature verifies a SHA256withRSA signature
 * over the UTF-8 bytes of a message, using a public key given as Base64 DER or as a PEM block.
 * identity checks the manifest fields against the fixed package name and signer, the installed
 * version, the hash format, the size bounds and an expiry window. Both methods report failure only
 * by throwing, so a caller treats a normal return as acceptance.
 */
package eu.galvivo.creator.mobile;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Verificatie voor Android-updates.
 */
public final class UpdatePolicy {
    public static final String APP = "eu.galvivo.creator.mobile";
    public static final String SIGNER =
            "8c3f66a358e0ed582700b89ebe221cb0fd5dac5016ef3558be895afceb24af0e";

    private UpdatePolicy() {
    }

    /**
     * Both size limits are checked before any decoding, so an oversized message or signature is
     * rejected without parsing the key.
     */
    public static void signature(String data, String signatureBase64,
            String signerDerBase64) throws Exception {
        if (data.length() > 65536 || signatureBase64.length() > 8192) {
            throw new SecurityException("Updatebericht te groot");
        }
        // The PEM header and footer and all whitespace are removed, so a bare Base64 key and a PEM
        // block decode to the same DER bytes.
        String der = signerDerBase64.replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(der)));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(data.getBytes(StandardCharsets.UTF_8));
        // A signature that decodes but does not match the data throws SecurityException; malformed
        // Base64 or key bytes fail earlier with the library's own exceptions.
        if (!verifier.verify(Base64.getDecoder().decode(signatureBase64))) {
            throw new SecurityException("Updatehandtekening ongeldig");
        }
    }

    public static void identity(String application, long newVersion, long installedVersion,
            String signer, String sha256, long bytes, long expiresAtMilliseconds,
            long nowMilliseconds) {
        // Delegates with a fixed application limit of 16777216 bytes.
        identity(application, newVersion, installedVersion, signer, sha256, bytes,
                expiresAtMilliseconds, nowMilliseconds, 16777216L);
    }

    /**
     * The size bounds are checked first, then all field rules together, and any failure throws.
     * Example of the expiry rule: with now at 1000, an expiry of 1000 fails, 691201000 passes and
     * 691201001 fails.
     */
    public static void identity(String application, long newVersion, long installedVersion,
            String signer, String sha256, long bytes, long expiresAtMilliseconds,
            long nowMilliseconds, long applicationLimit) {
        // The hash must be exactly 64 lowercase hex characters, and the signer must equal SIGNER
        // exactly, case included.
        UpdateFile.bounds(bytes, applicationLimit);
        // Versie moet nieuwer zijn en het manifest mag hooguit acht dagen vooruit geldig zijn.
        if (!APP.equals(application) || !SIGNER.equals(signer) ||
                newVersion <= installedVersion || newVersion > 2100000000L ||
                sha256 == null || !sha256.matches("[a-f0-9]{64}") ||
                expiresAtMilliseconds <= nowMilliseconds ||
                expiresAtMilliseconds > nowMilliseconds + 691200000L) {
            throw new SecurityException("Update-identiteit of geldigheid klopt niet");
        }
    }
}
