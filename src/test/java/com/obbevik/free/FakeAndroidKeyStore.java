/*
 * Provides a test-only JCA provider registered under the name AndroidKeyStore, so code that asks
 * for that key store and an AES key generator can run under Robolectric. The generator and the
 * store share one static key. Generating a key replaces it, and the store hands it back for any
 * alias and reports one entry once it exists. The store ignores writes, deletes, loads and saves.
 * install has to run before the code under test looks up the provider.
 */
package com.obbevik.free;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** The device's "AndroidKeyStore", which Robolectric lacks: one AES key, made on demand and kept for the test run. */
public class FakeAndroidKeyStore extends Provider {

    /**
     * Static, so it outlives the provider and SPI instances and stays for the whole JVM. It is
     * null until the first key is generated.
     */
    private static SecretKey key;

    /**
     * Private, so registration goes through install. The security framework creates the mapped SPI
     * classes by name, which is why they are public static classes with no-argument constructors.
     */
    private FakeAndroidKeyStore() {
        super("AndroidKeyStore", "1", "the test run's keys");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    static void install() {
        // The check turns repeated calls from every test into no-ops instead of adding a second
        // provider.
        if (Security.getProvider("AndroidKeyStore") == null)
            Security.addProvider(new FakeAndroidKeyStore());
    }

    public static class Generator extends KeyGeneratorSpi {
        /**
         * Init calls are accepted and ignored, so the key is always 16 random bytes (AES-128)
         * whatever size or spec is asked for.
         */
        protected void engineInit(SecureRandom random) {}
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {}
        protected void engineInit(int keySize, SecureRandom random) {}

        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            // The key is stored before it is returned, so the store sees it; each generation
            // replaces the previous key for every alias.
            key = new SecretKeySpec(bytes, "AES");
            return key;
        }
    }

    public static class Store extends KeyStoreSpi {
        /**
         * Alias and password are ignored: every alias maps to the one key, or to null before any
         * key is made.
         */
        public Key engineGetKey(String alias, char[] password) { return key; }
        public boolean engineContainsAlias(String alias) { return key != null; }
        public boolean engineIsKeyEntry(String alias) { return key != null; }
        public int engineSize() { return key == null ? 0 : 1; }
        public Enumeration<String> engineAliases() { return Collections.emptyEnumeration(); }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Entries cannot be set or deleted here; the generator is the only way to change the key.
         */
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {}
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
        public void engineSetCertificateEntry(String alias, Certificate cert) {}
        public void engineDeleteEntry(String alias) {}
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        public void engineStore(OutputStream stream, char[] password) {}
        /**
         * Loading does nothing, so a load call with a null stream succeeds and the store is ready
         * straight away.
         */
        public void engineLoad(InputStream stream, char[] password) {}
    }
}
