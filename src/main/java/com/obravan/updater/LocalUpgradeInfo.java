/*
 * Holds the record of a downloaded full upgrade package (version code, file path, MD5,
 * description, ignored flag) and persists it in the private "upgrade_info" preferences.
 * saveUpgradeInfo and loadLatestUpgradeInfo write and read the same five keys, and
 * clearUpgradeInfo overwrites them with blanks. isReady decides whether the stored package still
 * matches the server's UpdateInfo. The same preferences also keep a single "patch_failed_version"
 * entry, read by isPatchFailed and written by savePatchFailedVersion.
 */
package com.obravan.updater;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/*
    版本更新的公共文件。保存版本更新信息，用于各种升级模块的通用接口。
 */
public class LocalUpgradeInfo {
    private static final String TAG = "ENJOY_GAME";

    private int versionCode = 0;
    private String fileName = null;
    private String md5 = null;
    private String desc = null;
    private boolean isIngored = false;

    public LocalUpgradeInfo() {

    }

    public LocalUpgradeInfo(int versionCode, String fileName, String md5, String desc, boolean isIngored) {
        this.versionCode = versionCode;
        this.fileName = fileName;
        this.md5 = md5;
        this.desc = desc;
        this.isIngored = isIngored;
    }

    public boolean isIngored() {
        return isIngored;
    }

    public void setIngored(boolean ingored) {
        isIngored = ingored;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    @Override
    public String toString() {
        return "VersionCode = " + versionCode + " / FileName = " + fileName + " / MD5 = " + md5 + " / ignored = " + isIngored;
    }

    /**
     * A record is usable only with a positive version and a non-empty file name and MD5. Both the
     * blank record written by clearUpgradeInfo and the defaults from an empty store fail here.
     */
    private boolean isValid() {
        return versionCode > 0 && !TextUtils.isEmpty(fileName) && !TextUtils.isEmpty(md5);
    }

    /**
     * Checks run from cheapest to costliest and stop at the first miss: record validity, exact
     * match with the server's latest version, file presence, then size and MD5. The file's bytes
     * are checked only by length. The MD5 check compares the recorded MD5 text with the server's,
     * ignoring case.
     */
    public boolean isReady(UpdateInfo updateInfo) {
        if (!isValid()) {
            Log.d(TAG, "Local Update Info is invalid.");
            return false;
        }

        if (getVersionCode() != updateInfo.getLatestVersionCode()) {
            Log.d(TAG, "Local Update Version is out of date");
            return false;
        }

        File localFile = new File(getFileName());
        if (!localFile.exists()) {
            Log.d(TAG, "Local Update File is not Found");
            return false;
        }

        // valid the file
        boolean isSizeValid = false;
        boolean isMD5Valid = false;
        long fileSize = localFile.length();

        Log.d(TAG, "Check for Local Update Package...");
        isSizeValid = fileSize == updateInfo.getFullpackSize();
        isMD5Valid = getMd5().equalsIgnoreCase(updateInfo.getFullpackMd5());
        Log.d(TAG, "File Size Validation : " + isSizeValid + " => " + fileSize + " / " + updateInfo.getFullpackSize());
        Log.d(TAG, "File MD5  Validation : " + isMD5Valid + " => " + getMd5() + " / " + updateInfo.getFullpackMd5());

        if (isSizeValid && isMD5Valid) {
            Log.d(TAG, "Local Patch is Ready for service");
            return true;
        }

        Log.d(TAG, "File Validation Fail");
        return false;
    }

    public static void clearUpgradeInfo(final Context context) {
        // Writes a blank record instead of removing the keys, so later loads read 0 and empty
        // strings rather than the null defaults.
        LocalUpgradeInfo blankUpgradeInfo = new LocalUpgradeInfo(0, "", "", "", false);
        saveUpgradeInfo(context, blankUpgradeInfo);
    }

    public static void saveUpgradeInfo(final Context context, final LocalUpgradeInfo upgradeInfo) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("upgrade_info", Context.MODE_PRIVATE).edit();
            editor.putInt("version_code", upgradeInfo.getVersionCode());
            editor.putString("file_name", upgradeInfo.getFileName());
            editor.putString("file_md5", upgradeInfo.getMd5());
            editor.putString("desc", upgradeInfo.getDesc());
            editor.putBoolean("ignored", upgradeInfo.isIngored());
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a load right after this sees the new values.
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "saveUpgradeInfo Error : " + e, e);
        }
    }

    /**
     * Missing keys fall back to 0, null and false. Returns null only if reading the preferences
     * throws.
     */
    public static LocalUpgradeInfo loadLatestUpgradeInfo(final Context context) {
        try {
            LocalUpgradeInfo upgradeInfo = new LocalUpgradeInfo();
            SharedPreferences history = context.getSharedPreferences("upgrade_info",
                    Context.MODE_PRIVATE);

            upgradeInfo.setVersionCode(history.getInt("version_code", 0));
            upgradeInfo.setFileName(history.getString("file_name", null));
            upgradeInfo.setMd5(history.getString("file_md5", null));
            upgradeInfo.setDesc(history.getString("desc", null));
            upgradeInfo.setIngored(history.getBoolean("ignored", false));

            Log.d(TAG, "Local Upgrade Info : " + upgradeInfo.toString());

            return upgradeInfo;
        } catch (Exception e) {
            Log.e(TAG, "loadLatestUpgradeInfo Error : " + e, e);
            return null;
        }
    }

    public static boolean isPatchFailed(final Context context, int versionCode) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("upgrade_info",
                    Context.MODE_PRIVATE);
            // Only one failed version is remembered, and each save replaces it. With nothing saved
            // the stored value defaults to 0, so asking about version 0 returns true.
            return preferences.getInt("patch_failed_version", 0) == versionCode;
        } catch (Exception e) {
            Log.e(TAG, "Load Download Info Error : " + e, e);
            return false;
        }
    }

    public static void savePatchFailedVersion(final Context context, int versionCode) {
        try {
            SharedPreferences.Editor editor = context.getSharedPreferences("upgrade_info", Context.MODE_PRIVATE).edit();
            editor.putInt("patch_failed_version", versionCode);
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "savePatchFailedVersion Error : " + e, e);
        }
    }
}
