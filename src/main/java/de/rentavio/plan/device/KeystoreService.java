/*
 * Encrypts login data with AES-GCM before saving it and decrypts it on reading, so only ciphertext
 * reaches the preferences file. Both directions fetch the key through getKey, which creates it in
 * the Android Keystore on first use and reuses it afterwards. The stored string is Base64 of a
 * length-prefixed IV followed by the ciphertext, and encrypt and decrypt must keep that layout in
 * step.
 */
package de.rentavio.plan.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Stores LoginData as encrypted JSON in the default SharedPreferences under "loginData". The
 * AES-GCM key lives in the Android Keystore under alias "rentavio".
 */
class KeystoreService {
    private static final String alias = "rentavio";
    private final SharedPreferences prefs;

    KeystoreService(final Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    LoginData getLoginData() {
        final String loginDataStr = prefs.getString("loginData", null);
        if (loginDataStr == null) {
            return null;
        }

        try {
            final String loginDataJson = decrypt(loginDataStr);
            return new LoginData(new JSONObject(loginDataJson));
        } catch (final Exception ignore) {
            // Any failure, whether a missing key, altered bytes or JSON that LoginData rejects,
            // deletes the stored entry. Later reads then return null at once instead of failing
            // again.
            prefs.edit().remove("loginData").apply();
            return null;
        }
    }

    boolean setLoginData(final LoginData loginData) {
        if (loginData == null) {
            prefs.edit().remove("loginData").apply();
            return true;
        }

        // Serialization sits outside the try, so an IllegalArgumentException from toJSON reaches
        // the caller instead of turning into false.
        final String loginDataJson = loginData.toJSON().toString();

        try {
            final String encLoginData = encrypt(loginDataJson);
            prefs.edit().putString("loginData", encLoginData).apply();
            return true;
        } catch (final Exception ignore) {
            // If encryption throws, the previously stored value is left in place and false tells
            // the caller that nothing was saved.
            return false;
        }
    }

    private String decrypt(final String rawData)
        throws NoSuchPaddingException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException {
        // The layout read here is a 4-byte big-endian IV length, the IV, then the ciphertext with
        // its GCM tag at the end. For example, a 12-byte IV and 30 bytes of ciphertext give 4 + 12
        // + 30 = 46 bytes before Base64.
        final ByteBuffer byteBuffer = ByteBuffer.wrap(Base64.decode(rawData, Base64.DEFAULT));

        final byte[] iv = new byte[byteBuffer.getInt()];
        byteBuffer.get(iv);
        final byte[] encData = new byte[byteBuffer.remaining()];
        byteBuffer.get(encData);

        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length must match the tag written at encryption. A wrong tag, key or IV
        // makes doFinal throw rather than return bad text.
        final GCMParameterSpec spec = new GCMParameterSpec(128, iv);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), spec);

        final byte[] data = cipher.doFinal(encData);
        return new String(data, StandardCharsets.UTF_8);
    }

    private String encrypt(final String data)
        throws NoSuchPaddingException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException {
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed because the key demands randomized encryption. The keystore picks a
        // fresh IV, which is read back with getIV and stored next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getKey());
        final byte[] iv = cipher.getIV();
        final byte[] encData = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

        final ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.BYTES + iv.length + encData.length);
        byteBuffer.putInt(iv.length);
        byteBuffer.put(iv);
        byteBuffer.put(encData);
        return Base64.encodeToString(byteBuffer.array(), Base64.DEFAULT);
    }

    private Key getKey()
        throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException, NoSuchProviderException, InvalidAlgorithmParameterException {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded before its aliases can be queried; null is
        // passed because it takes no input stream.
        keyStore.load(null);

        if (keyStore.containsAlias(KeystoreService.alias)) {
            return keyStore.getKey(KeystoreService.alias, null);
        }

        // The key is limited to GCM with no padding, matching the "AES/GCM/NoPadding"
        // transformation used by encrypt and decrypt.
        final KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KeystoreService.alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setKeySize(256)
            .build();
        final KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyGenerator.init(spec);
        return keyGenerator.generateKey();
    }
}
