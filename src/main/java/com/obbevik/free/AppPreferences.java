/*
 * Wraps the default shared preferences with getters and setters for a few app settings; each
 * getter returns a built-in default until its setter has stored a value. It also holds an AES/GCM
 * scheme backed by the Android keystore. encrypt and decrypt both fetch the same key through
 * getKey, which creates that key on first use. decrypt expects exactly the "IV:ciphertext" string
 * that encrypt returns.
 */
package com.obbevik.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

class AppPreferences {

    private SharedPreferences mPreferences;

    public AppPreferences(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getFbPath() {
        return mPreferences.getString("fbPath", "https://www.facebook.com/SampleStreamsPage");
    }

    public void setFbPath(String fbPath) {
        mPreferences.edit().putString("fbPath", fbPath).apply();
    }

    public String getPremiumIptv() {
        return mPreferences.getString("premiumIptv", "http://portal.example/register//form.php?id=2");
    }

    public void setPremiumIptv(String premiumIptv) {
        mPreferences.edit().putString("premiumIptv", premiumIptv).apply();
    }

    public String getPlayStoreLink() {
        return "https://play.google.com/store/apps/details?id=com.obbevik.free";
    }

    public void setAppDescription(String description) {
        mPreferences.edit().putString("appDescription", description).apply();
    }

    static String banner = "";

    /**
     * The message always ends with the result of getPlayStoreLink, after a line break.
     */
    public String getShareMessage() {
        return "Hi. I am using \"ExYu Tv Free\" to watch Live TV Channels anywhere any time. You should try it too\n" + getPlayStoreLink();
    }

    public void setHost(String host) {
        mPreferences.edit().putString("host", host).apply();
    }

    static String interstitial = "";

    /**
     * The %s is filled, as is, with whatever setAppDescription last stored; before any such call
     * the fixed fallback text is used.
     */
    public String getAboutHtml() {
        return String.format("<body style='background-color:#FFFFFF'><h3 style='text-align:center'>About App</h3><p style='text-align:justify'>%s</p></body>",
                mPreferences.getString("appDescription", "Xtream Codes Streaming Application"));
    }

    public void setSignupPath(String signupPath) {
        mPreferences.edit().putString("signupPath", signupPath).apply();
    }

    public String getHost() {
        return mPreferences.getString("host", "http://203.0.113.10:8080");
    }

    public String getSignupPath() {
        return mPreferences.getString("signupPath", "http://portal.example/register//form.php?id=1");
    }

    // the remembered password and the stored login answer are kept encrypted with an AES key of the Android keystore
    private static Key getKey() throws Exception {
        // Loading with null is required before the AndroidKeyStore can be queried. An existing
        // "login" key is returned unchanged, so values encrypted earlier stay readable.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias("login")) {
            return keyStore.getKey("login", null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is bound to GCM without padding, matching the AES/GCM/NoPadding transformation
        // used in encrypt and decrypt.
        generator.init(new KeyGenParameterSpec.Builder("login", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher makes a fresh one on each call, which is read back
            // below with getIV.
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Both parts are Base64 without line breaks, and ':' never occurs in Base64, so the
            // separator is unambiguous. For "abc" the ciphertext is 3 bytes plus a 16-byte tag, 19
            // bytes, giving 28 Base64 characters after the colon.
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, from key creation to encoding, yields an empty string instead of an
            // exception.
            return "";
        }
    }

    // an empty or unreadable value reads as ""
    static String decrypt(String text) {
        try {
            String[] parts = text.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the tag encrypt produces. A string without a colon
            // makes parts[1] out of range. A changed ciphertext or IV fails the tag check in
            // doFinal. Both cases end in the catch.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

}
