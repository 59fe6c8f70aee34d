/*
 * Keeps one pairing token encrypted at rest, using an AES key that lives only inside the Android
 * Keystore and never in app storage. The key is fetched or created lazily each time it is needed.
 * save stores the ciphertext together with the IV that the cipher picked, read uses both to
 * decrypt, and clear deletes them. The Keystore key outlives clear and is reused by the next save.
 */
package eu.galvivo.creator.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Stores the pairing token with an Android-Keystore backed AES-GCM key. */
public final class SecretStore {
    private static final String ALIAS = "hive.creator.mobile.device";

    private final Context context;

    public SecretStore(Context context) {
        // Holding the application context means a store kept in a long-lived field does not keep
        // an Activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the existing key under ALIAS, or else generates a 256-bit AES key restricted to GCM
     * without padding, so the key and the cipher transformation used below must match.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return generator.generateKey();
    }

    public void save(String token) throws Exception {
        // The token must be exactly 43 characters from the URL-safe Base64 alphabet, and it is
        // rejected before any key is created.
        if (!token.matches("[A-Za-z0-9_-]{43}")) throw new IllegalArgumentException("Ongeldige apparaatkoppeling");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        // commit writes synchronously and reports failure, which lets a failed write surface as an
        // IOException instead of being lost.
        if (!context.getSharedPreferences("hive-secrets", Context.MODE_PRIVATE).edit()
                .putString("token", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)).commit()) {
            throw new IOException("Apparaatkoppeling kon niet worden opgeslagen");
        }
    }

    public String read() throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("hive-secrets", Context.MODE_PRIVATE);
        String encrypted = preferences.getString("token", null);
        // With no token saved, an empty string comes back rather than null.
        if (encrypted == null) return "";
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // GCM uses a 128-bit tag, so a changed ciphertext, a changed IV or a replaced key makes
        // doFinal throw instead of returning wrong text.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                Base64.decode(preferences.getString("iv", ""), Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    public void clear() {
        context.getSharedPreferences("hive-secrets", Context.MODE_PRIVATE).edit().clear().commit();
    }
}
