/*
 * Encrypts and decrypts strings through AesCbcWithIntegrity with one key held by a singleton.
 * initCipherUtils must run first: it derives the key from ANDROID_ID and a salt kept in shared
 * preferences. Both operations return null for null or empty input, and they also return null
 * after printing the stack trace of a caught exception.
 */
package uk.co.daldazo.myvw.crypto;

import android.provider.Settings;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import uk.co.daldazo.myvw.VolkswagenApp;
import uk.co.daldazo.myvw.config.AppConfig;
import uk.co.daldazo.myvw.crypto.AesCbcWithIntegrity.CipherTextIvMac;
import uk.co.daldazo.myvw.crypto.AesCbcWithIntegrity.SecretKeys;
import uk.co.daldazo.myvw.db.VWSharedPreference;
import uk.co.daldazo.myvw.util.Utils;

public class CipherUtils {
    private static CipherUtils INSTANCE;
    /**
     * Null until initCipherUtils derives it; if derivation throws, the field keeps its previous
     * value.
     */
    private SecretKeys key;

    private CipherUtils() {
    }

    public static CipherUtils getInstance() {

        if (INSTANCE == null) {
            synchronized (AppConfig.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (INSTANCE == null) {
                    INSTANCE = new CipherUtils();
                }
            }
        }

        return INSTANCE;
    }

    public void initCipherUtils() {
        String androidID = Settings.Secure.getString(VolkswagenApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);

        // The key is derived from the device id and a salt that is generated once and persisted
        try {
            String encodedSalt = VWSharedPreference.getPreference("cipher_salt", null);
            // A salt is generated and saved only when none is stored, so later launches on the
            // same device derive the same key; a cleared preference gives a new salt and key, and
            // earlier ciphertext no longer decrypts.
            if (TextUtils.isEmpty(encodedSalt)) {
                byte salt[] = AesCbcWithIntegrity.generateSalt();
                encodedSalt = AesCbcWithIntegrity.saltString(salt);
                VWSharedPreference.savePreference("cipher_salt", encodedSalt);
            }

            key = AesCbcWithIntegrity.generateKeyFromPassword(androidID, encodedSalt);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    public String encrypt(String plainText) {
        String encryptedText = null;

        if (Utils.isNullOrEmpty(plainText)) {
            return encryptedText;
        }

        try {
            CipherTextIvMac cipherTextIVMac = AesCbcWithIntegrity.encrypt(plainText, key);
            // toString yields the text form that the CipherTextIvMac string constructor in decrypt
            // parses back.
            encryptedText = cipherTextIVMac.toString();
        } catch (UnsupportedEncodingException | GeneralSecurityException e) {
            e.printStackTrace();
        }

        return encryptedText;
    }

    public String decrypt(String cipherText) {
        String rawText = null;

        if (Utils.isNullOrEmpty(cipherText)) {
            return rawText;
        }

        try {
            CipherTextIvMac cipherTextIvMac = new CipherTextIvMac(cipherText);
            rawText = AesCbcWithIntegrity.decryptString(cipherTextIvMac, key);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return rawText;
    }
}
