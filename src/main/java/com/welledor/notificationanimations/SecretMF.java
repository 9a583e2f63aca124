/*
 * Encrypts and decrypts text with AES in CBC mode, using a key and IV built from the class's
 * constant strings. The cipher is created once and re-initialized on every call, so one instance
 * can switch between directions. Because NoPadding is requested, encrypt first space-pads the text
 * to whole 16-byte blocks. decrypt takes its input as hex and returns the bytes with those spaces
 * still on the end.
 */
package com.welledor.notificationanimations;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecretMF {
    private static final String sIV = "RjoLHO<qMPbvWpTM";
    private static final String sKey = "UsNmF5cz0a^8QoYA";
    private Cipher cipher;

    private IvParameterSpec ivspec;
    private SecretKeySpec keyspec;

    public SecretMF() {
        this.ivspec = new IvParameterSpec(sIV.getBytes());

        this.keyspec = new SecretKeySpec(sKey.getBytes(), "AES");

        try {
            this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns raw cipher bytes; bytesToHex gives the hex form that decrypt expects. Any failure is
     * rethrown with an [encrypt] prefix.
     */
    public byte[] encrypt(String text) throws Exception {
        if (text == null || text.length() == 0)
            throw new Exception("Empty string");

        byte[] encrypted = null;

        try {
            this.cipher.init(Cipher.ENCRYPT_MODE, this.keyspec, this.ivspec);

            encrypted = this.cipher.doFinal(padString(text).getBytes());
        } catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }

        return encrypted;
    }

    public byte[] decrypt(String code) throws Exception {
        if (code == null || code.length() == 0)
            throw new Exception("Empty string");

        byte[] decrypted = null;

        try {
            this.cipher.init(Cipher.DECRYPT_MODE, this.keyspec, this.ivspec);

            decrypted = this.cipher.doFinal(hexToBytes(code));
        } catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }

        return decrypted;
    }

    /**
     * Reads two hex digits per byte, e.g. 0aff gives 0x0A and 0xFF. An odd final digit is dropped,
     * and fewer than two characters gives null.
     */
    public static byte[] hexToBytes(String str) {
        if (str == null) {
            return null;
        } else if (str.length() < 2) {
            return null;
        } else {
            int len = str.length() / 2;
            byte[] buffer = new byte[len];
            for (int i = 0; i < len; i++) {
                buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
            }
            return buffer;
        }
    }

    public static String bytesToHex(byte[] data) {
        if (data == null) {
            return null;
        } else {
            int len = data.length;
            String str = "";
            for (int i = 0; i < len; i++) {
                // Bytes under 16 get a leading zero so that every byte takes two digits, e.g. 0x0A
                // becomes 0a.
                if ((data[i] & 0xFF) < 16) {
                    str = str + "0" + Integer.toHexString(data[i] & 0xFF);
                } else {
                    str = str + Integer.toHexString(data[i] & 0xFF);
                }
            }
            return str;
        }
    }

    /**
     * Always adds 1 to 16 spaces: 20 characters get 12 more to reach 32, and exactly 16 characters
     * get a full extra block.
     */
    private static String padString(String source) {
        char paddingChar = ' ';
        int size = 16;
        int x = source.length() % size;
        int padLength = size - x;

        for (int i = 0; i < padLength; i++) {
            source += paddingChar;
        }

        return source;
    }
}
