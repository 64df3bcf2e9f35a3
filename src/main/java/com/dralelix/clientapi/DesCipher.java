/*
 * Encrypts and decrypts byte arrays and streams with triple-DES in CBC mode and no padding. Every
 * call builds a fresh cipher, key and IV from ProtocolUtils strings. The public methods share the
 * static cipher fields and are synchronized on the class, so one call's init cannot replace
 * another call's cipher while it is in use. Errors are printed, not thrown: they give a null
 * result, or end decryptStream early.
 */
package com.dralelix.clientapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class DesCipher {

    private static Cipher cipher;
    private static SecretKey key;
    private static IvParameterSpec iv;

    static synchronized byte[] encrypt(byte[] message) {
        initCipher();
        // Zero-pad to the 8-byte block size since the cipher uses no padding.
        byte[] messPadded;
        // For example, a 13-byte message becomes 16 bytes: 13 % 8 is 5, so 3 zero bytes are added.
        // decrypt does not strip these bytes again.
        if (message.length % 8 != 0) {
            messPadded = new byte[message.length + (8 - message.length % 8)];
            for (int i = 0; i < messPadded.length; i = i + 1) {
                if (i < message.length) {
                    messPadded[i] = message[i];
                } else {
                    messPadded[i] = 0;
                }
            }
        } else {
            messPadded = new byte[message.length];
            System.arraycopy(message, 0, messPadded, 0, message.length);
        }
        byte[] ciphertext = null;
        try {
            // init must run on each call because initCipher has just replaced the cipher object.
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            ciphertext = cipher.doFinal(messPadded);
        } catch (Exception e) {
            ciphertext = null;
            e.printStackTrace();
        }
        return ciphertext;
    }

    static synchronized byte[] decrypt(byte[] encrypted) {
        initCipher();
        byte[] mess = null;
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // With NoPadding, the input length must be a multiple of 8; otherwise doFinal throws
            // and null is returned.
            mess = cipher.doFinal(encrypted);
        } catch (Exception e) {
            mess = null;
            e.printStackTrace();
        }
        return mess;
    }
    static synchronized void decryptStream(InputStream is, OutputStream os) {
        initCipher();
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // copyStream closes the CipherOutputStream, which finishes the decryption and closes
            // os, and then closes is. If an exception comes before that, neither stream is closed
            // here.
            CipherOutputStream cos = new CipherOutputStream(os, cipher);
            copyStream(is, cos);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] arr = new byte[64];
        int i;
        while ((i = is.read(arr)) != -1) {
            os.write(arr, 0, i);
        }
        os.flush();
        os.close();
        is.close();
    }
    /**
     * If a step fails, the fields set before it are already replaced and the ones after it keep
     * their earlier values, which are null on the very first call.
     */
    private static void initCipher() {
        try {
            cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            key = new SecretKeySpec(ProtocolUtils.secretKey.getBytes("UTF8"), "DESede");
            iv = new IvParameterSpec(ProtocolUtils.secret.getBytes("UTF8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
