/*
 * In the Android Keystore, a key's bytes cannot be read. Here keys are plain in-memory
 * SecretKeySpec objects whose bytes can be read. The purposes, block modes and other settings in a
 * KeyGenParameterSpec are ignored; only the alias and the key size are used.
 */
package de.rentavio.plan.standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with a KeyStore and an AES KeyGenerator that takes the alias and key size from
 * the KeyGenParameterSpec. Keys stay in memory; the standard AES/GCM cipher does the encryption.
 * What the app does not call is not served.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final String NAME = "AndroidKeyStore";
    private static final Map<String, Key> keys = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "in-memory stand-in for the Android Keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Installs the provider, in place of one that an earlier sandbox's classes installed. */
    static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(final AlgorithmParameterSpec params, final SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            }
            spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override
        protected void engineInit(final SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(final int keySize, final SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            final byte[] bytes = new byte[spec.getKeySize() / 8];
            random.nextBytes(bytes);
            final SecretKey key = new SecretKeySpec(bytes, "AES");
            keys.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(final InputStream stream, final char[] password) {
        }

        @Override
        public Key engineGetKey(final String alias, final char[] password) {
            return keys.get(alias);
        }

        @Override
        public boolean engineContainsAlias(final String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(final String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(final String alias) {
            // Deleting throws here, whereas the Android Keystore removes the entry.
            throw new UnsupportedOperationException();
        }

        @Override
        public Enumeration<String> engineAliases() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate[] engineGetCertificateChain(final String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Certificate engineGetCertificate(final String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(final String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(final String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(final Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyGenerator");
        }

        @Override
        public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyGenerator");
        }

        @Override
        public void engineSetCertificateEntry(final String alias, final Certificate cert) {
            throw new UnsupportedOperationException("no certificates");
        }

        @Override
        public void engineStore(final OutputStream stream, final char[] password) {
            throw new UnsupportedOperationException("keys stay in memory");
        }
    }
}
