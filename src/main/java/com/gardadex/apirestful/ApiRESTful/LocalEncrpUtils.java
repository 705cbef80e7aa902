/*
 * Wraps one encrypting and one decrypting javax.crypto Cipher built from the same key, set up by
 * init as either triple DES in CBC mode or AES in ECB mode, both with PKCS5 padding. An init
 * method must run before encrypt or decrypt, since both cipher fields start null. The string
 * helpers turn UTF-8 text into ciphertext and then Base64, and reverse that path. getHex renders
 * any byte array as uppercase hex.
 */
package com.gardadex.apirestful.ApiRESTful;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LocalEncrpUtils {
    private static final String TAG = LocalEncrpUtils.class.getSimpleName();

    /**
     * Both stay null until an init method succeeds; init failures are only printed, not thrown, so
     * a caller first sees them when encrypt or decrypt is called.
     */
    private Cipher cipher = null;
    private Cipher decipher = null;
    /**
     * init checks only for 0; any other value, not just ALGORIGHM_AES, selects AES.
     */
    public static final int ALGORIGHM_DES = 0;
    public static final int ALGORIGHM_AES = 1;
    // 256-bit AES key
    private byte[] keyBytes = new byte[32];

    // 192-bit DESede key
    private byte[] keyBytesDESede = new byte[24];

    /**
     * Index 0 to 15 maps a nibble to its hex digit for getHex.
     */
    static final String HEXES = "0123456789ABCDEF";

    public void init(int algorithm) {
        if (algorithm == LocalEncrpUtils.ALGORIGHM_DES) {
            this.initDES();
        } else {
            this.initAES();
        }
    }

    public void initDES() {
        try {
            SecretKeySpec keySpec = new SecretKeySpec(this.keyBytesDESede, "DESede");
            // The 8-byte IV matches the 64-bit DESede block size; the same spec goes to both
            // ciphers so decryption reverses encryption.
            IvParameterSpec paramSpec = new IvParameterSpec(new byte[8]);

            // PKCS5 pads to a multiple of 8 bytes, so a 5-byte input gives 8 bytes of ciphertext
            // and an 8-byte input gives 16.
            cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, paramSpec);

            decipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            decipher.init(Cipher.DECRYPT_MODE, keySpec, paramSpec);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void initAES() {
        try {
            // ECB takes no IV; with 16-byte AES blocks a 20-byte input pads to 32 bytes.
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);

            decipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            decipher.init(Cipher.DECRYPT_MODE, key);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String encryptBase64String(String str) throws Exception {
        byte[] enc = this.encrypt(str);

        // Base64.DEFAULT wraps long output and ends it with a newline; trim removes only that
        // trailing break, not inner ones.
        return new String(Base64.encode(enc, Base64.DEFAULT)).trim();
    }

    public String decryptBase64String(String str) throws Exception {
        byte[] dec = Base64.decode(str, Base64.DEFAULT);

        byte[] utf8 = this.decrypt(dec);

        // trim also strips leading and trailing whitespace of the plaintext itself, so " a " comes
        // back as "a".
        return new String(utf8, "UTF-8").trim();
    }

    public byte[] encrypt(String str) throws Exception {
        byte[] utf8 = str.getBytes("UTF-8");

        // doFinal resets the cipher after each call, so one instance can encrypt many independent
        // strings in turn.
        return cipher.doFinal(utf8);
    }

    public byte[] encrypt(byte[] str) throws Exception {
        return cipher.doFinal(str);
    }

    public byte[] decrypt(byte[] str) throws Exception {
        return decipher.doFinal(str);
    }

    public static String getHex(byte[] raw) {
        if (raw == null) {
            return null;
        }
        // Two hex characters per byte, so the capacity is exact.
        final StringBuilder hex = new StringBuilder(2 * raw.length);
        for (final byte b : raw) {
            // Masking first avoids sign extension: byte 0xA7 is -89, but -89 & 0xF0 is 0xA0,
            // shifted to 10 gives 'A', and 0xA7 & 0x0F gives '7', so "A7".
            hex.append(HEXES.charAt((b & 0xF0) >> 4))
                    .append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }
}
