package uk.co.daldazo.myvw.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Authenticated encryption of strings: AES-128 in CBC mode with PKCS5 padding, followed by an
 * HMAC-SHA256 over iv || ciphertext (encrypt-then-MAC). Both keys are derived from a password
 * and a salt with PBKDF2WithHmacSHA1.
 */
public class AesCbcWithIntegrity {

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String CIPHER = "AES";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final String PBE_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int PBE_ITERATION_COUNT = 10000;
    private static final int AES_KEY_LENGTH_BYTES = 16;
    private static final int HMAC_KEY_LENGTH_BYTES = 32;
    private static final int SALT_LENGTH_BYTES = 16;
    private static final int IV_LENGTH_BYTES = 16;
    private static final int BASE64_FLAGS = Base64.NO_WRAP;
    private static final String SEPARATOR = ":";
    private static final String CHARSET = "UTF-8";

    private static final SecureRandom RANDOM = new SecureRandom();

    private AesCbcWithIntegrity() {
    }

    /**
     * Generates a random salt for the key derivation.
     */
    public static byte[] generateSalt() throws GeneralSecurityException {
        return randomBytes(SALT_LENGTH_BYTES);
    }

    /**
     * Encodes a salt as Base64 so that it can be stored.
     */
    public static String saltString(byte[] salt) {
        return Base64.encodeToString(salt, BASE64_FLAGS);
    }

    /**
     * Derives the encryption key and the integrity key from a password and a Base64 encoded salt.
     */
    public static SecretKeys generateKeyFromPassword(String password, String base64Salt)
            throws GeneralSecurityException {
        byte[] salt = Base64.decode(base64Salt, BASE64_FLAGS);
        PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, PBE_ITERATION_COUNT,
                (AES_KEY_LENGTH_BYTES + HMAC_KEY_LENGTH_BYTES) * 8);
        byte[] keyBytes = SecretKeyFactory.getInstance(PBE_ALGORITHM).generateSecret(keySpec).getEncoded();
        keySpec.clearPassword();

        SecretKey confidentialityKey = new SecretKeySpec(
                Arrays.copyOfRange(keyBytes, 0, AES_KEY_LENGTH_BYTES), CIPHER);
        SecretKey integrityKey = new SecretKeySpec(
                Arrays.copyOfRange(keyBytes, AES_KEY_LENGTH_BYTES, keyBytes.length), HMAC_ALGORITHM);
        return new SecretKeys(confidentialityKey, integrityKey);
    }

    /**
     * Encrypts a UTF-8 string with a fresh random IV and authenticates iv || ciphertext.
     */
    public static CipherTextIvMac encrypt(String plaintext, SecretKeys keys)
            throws UnsupportedEncodingException, GeneralSecurityException {
        byte[] iv = randomBytes(IV_LENGTH_BYTES);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keys.getConfidentialityKey(), new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plaintext.getBytes(CHARSET));
        byte[] mac = computeMac(iv, cipherText, keys.getIntegrityKey());
        return new CipherTextIvMac(cipherText, iv, mac);
    }

    /**
     * Verifies the MAC (in constant time) and then decrypts to a UTF-8 string.
     *
     * @throws GeneralSecurityException if the MAC does not match or decryption fails.
     */
    public static String decryptString(CipherTextIvMac civ, SecretKeys keys)
            throws UnsupportedEncodingException, GeneralSecurityException {
        byte[] expectedMac = computeMac(civ.getIv(), civ.getCipherText(), keys.getIntegrityKey());
        if (!constantTimeEquals(expectedMac, civ.getMac())) {
            throw new GeneralSecurityException("MAC check failed");
        }
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keys.getConfidentialityKey(), new IvParameterSpec(civ.getIv()));
        return new String(cipher.doFinal(civ.getCipherText()), CHARSET);
    }

    private static byte[] computeMac(byte[] iv, byte[] cipherText, SecretKey integrityKey)
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(integrityKey);
        mac.update(iv);
        return mac.doFinal(cipherText);
    }

    private static boolean constantTimeEquals(byte[] a, byte[] b) {
        if (a.length != b.length) {
            return false;
        }
        int result = 0;
        for (int i = 0; i < a.length; i++) {
            result |= a[i] ^ b[i];
        }
        return result == 0;
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /**
     * The two derived keys: AES for confidentiality, HMAC-SHA256 for integrity.
     */
    public static class SecretKeys {
        private final SecretKey mConfidentialityKey;
        private final SecretKey mIntegrityKey;

        public SecretKeys(SecretKey confidentialityKey, SecretKey integrityKey) {
            mConfidentialityKey = confidentialityKey;
            mIntegrityKey = integrityKey;
        }

        public SecretKey getConfidentialityKey() {
            return mConfidentialityKey;
        }

        public SecretKey getIntegrityKey() {
            return mIntegrityKey;
        }
    }

    /**
     * Ciphertext with its IV and MAC; stored as the Base64 string "iv:mac:ciphertext".
     */
    public static class CipherTextIvMac {
        private final byte[] mCipherText;
        private final byte[] mIv;
        private final byte[] mMac;

        public CipherTextIvMac(byte[] cipherText, byte[] iv, byte[] mac) {
            mCipherText = cipherText;
            mIv = iv;
            mMac = mac;
        }

        /**
         * Parses the "iv:mac:ciphertext" form produced by {@link #toString()}.
         */
        public CipherTextIvMac(String base64IvAndCiphertext) {
            String[] parts = base64IvAndCiphertext.split(SEPARATOR);
            if (parts.length != 3) {
                throw new IllegalArgumentException("Cannot parse iv:mac:ciphertext");
            }
            mIv = Base64.decode(parts[0], BASE64_FLAGS);
            mMac = Base64.decode(parts[1], BASE64_FLAGS);
            mCipherText = Base64.decode(parts[2], BASE64_FLAGS);
        }

        public byte[] getCipherText() {
            return mCipherText;
        }

        public byte[] getIv() {
            return mIv;
        }

        public byte[] getMac() {
            return mMac;
        }

        @Override
        public String toString() {
            return Base64.encodeToString(mIv, BASE64_FLAGS) + SEPARATOR
                    + Base64.encodeToString(mMac, BASE64_FLAGS) + SEPARATOR
                    + Base64.encodeToString(mCipherText, BASE64_FLAGS);
        }
    }
}
