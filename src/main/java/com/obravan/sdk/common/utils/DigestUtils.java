/*
 * Checks a downloaded file against an expected MD5 by hashing the file in 8 KB chunks. A missing
 * expected value is treated as a pass, and any read error is treated as a mismatch.
 */
package com.obravan.sdk.common.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class DigestUtils {
    private static final String TAG = "ENJOY_GAME";

    /**
     * 校验文件 MD5（不区分大小写）
     *
     * @return true - 一致或未给出 MD5；false - 不一致或读取失败
     */
    public static boolean checkMd5(File file, String md5) {
        // A null or empty md5 means no check was requested, so the file is accepted without being
        // read.
        if (TextUtils.isEmpty(md5)) {
            return true;
        }
        FileInputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                digest.update(buf, 0, len);
            }
            String fileMd5 = BaseUtils.bytesToHex(digest.digest());
            Utils.debugLog(TAG, "checkMd5 => " + file + " : " + fileMd5 + " / " + md5);
            // The comparison ignores case and surrounding spaces, so " ABC…" matches a lowercase
            // hex digest of the same digits.
            return fileMd5.equalsIgnoreCase(md5.trim());
        } catch (Exception e) {
            Log.e(TAG, "checkMd5 Error => " + e, e);
            return false;
        } finally {
            IOUtils.close(in);
        }
    }
}
