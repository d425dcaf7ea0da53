/*
 * Encrypts and decrypts text with DES in CBC mode with PKCS5 padding and carries the bytes as
 * Base64 text. Each call builds a new Cipher from the same fixed bytes, which serve as both key
 * and IV, so text encrypted by one instance or install can be decrypted by another.
 */
package com.obravan.sdk.common.utils;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * DES/CBC + Base64 for the saved account file. Fixed local key, so files written by one install
 * can be read by the next.
 */
public class DESUtil {
    private static final String TAG = "ENJOY_GAME";
    private static final byte[] KEY = "ObrvnSdk".getBytes(StandardCharsets.UTF_8);
    private static final String TRANSFORMATION = "DES/CBC/PKCS5Padding";

    public static DESUtil newInstance() {
        return new DESUtil();
    }

    /**
     * 加密并 Base64 编码；失败返回 null
     */
    public String getEncAndBase64String(String text) {
        try {
            // Text is encoded as UTF-8 before encryption; NO_WRAP keeps the Base64 output on one
            // line.
            byte[] data = getCipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "DESUtil encrypt Error => " + e, e);
            return null;
        }
    }

    /**
     * Base64 解码并解密；失败返回 null
     */
    public String getDesAndBase64String(String text) {
        try {
            // Decoding must also use NO_WRAP; a wrong key, corrupt Base64 or broken padding throws
            // and ends in null.
            byte[] data = getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "DESUtil decrypt Error => " + e, e);
            return null;
        }
    }

    private Cipher getCipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Cipher objects keep state, so a new one is built for each call rather than shared
        // between calls or threads.
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)), new IvParameterSpec(KEY));
        return cipher;
    }
}
