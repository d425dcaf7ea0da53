/*
 * Parses the server's reply to an update check into one object and answers whether a full package
 * update or a resource pack update applies. The constructor is private, so parseInfo is the only
 * way to build an instance from outside. parseInfo reads the "ret" code and fills either the full
 * package fields or the resource pack fields. needUpdate and getStatus compare the full package
 * version with a client version. getResourceUpdateMode compares the resource pack version with the
 * installed game and the recorded resources.
 */
package com.obravan.updater;

import android.util.Log;

import com.obravan.app.GameApplication;
import com.obravan.sdk.common.utils.BaseUtils;

import org.json.JSONObject;

/*
    版本更新的相关内容。
 */
public class UpdateInfo {
    private static final String TAG = "ENJOY_GAME";

    private int latestVersionCode = 0; // 最新的版本号
    /**
     * These defaults stay in place whenever parseInfo does not set a field; for example, all full
     * package fields keep them on a resource pack reply.
     */
    private int updateMode = 2;
    private int hintMode = 1;
    private int downloadMode = 2;
    private boolean ignorable = true;
    private String fullpackUrl = "";
    private long fullpackSize = 0;
    private String fullpackMd5 = "";
    private String updateDesc = "";
    private int updateStatus = 0; // 0 for not update needed, 1 for not found update info, 2 for update, 3 for game resource update
    private int ignorePackageMode = 1;
    private String ignorePackageName;
    private int agentVersion = 2;
    private String url;
    private int closeFlag = 1;
    private String floatIconUrl = null;
    private int resVersionCode = 0;
    private String resPackUrl = null;
    private String resPackMd5 = null;
    private long resPackSize = 0L;

    private UpdateInfo() {
    }

    public int getLatestVersionCode() {
        return latestVersionCode;
    }

    public void setLatestVersionCode(int latestVersionCode) {
        this.latestVersionCode = latestVersionCode;
    }

    public int getUpdateMode() {
        return updateMode;
    }

    public void setUpdateMode(int updateMode) {
        this.updateMode = updateMode;
    }

    public int getDownloadMode() {
        return downloadMode;
    }

    public void setDownloadMode(int downloadMode) {
        this.downloadMode = downloadMode;
    }

    public int getHintMode() {
        return hintMode;
    }

    public void setHintMode(int hintMode) {
        this.hintMode = hintMode;
    }

    public boolean isIgnorable() {
        return ignorable;
    }

    public void setIgnorable(boolean ignorable) {
        this.ignorable = ignorable;
    }

    public String getFullpackUrl() {
        return fullpackUrl;
    }

    public void setFullpackUrl(String fullpackUrl) {
        this.fullpackUrl = fullpackUrl;
    }

    public long getFullpackSize() {
        return fullpackSize;
    }

    public void setFullpackSize(long fullpackSize) {
        this.fullpackSize = fullpackSize;
    }

    public String getFullpackMd5() {
        return fullpackMd5;
    }

    public void setFullpackMd5(String fullpackMd5) {
        this.fullpackMd5 = fullpackMd5;
    }

    public String getUpdateDesc() {
        return updateDesc;
    }

    public void setUpdateDesc(String updateDesc) {
        this.updateDesc = updateDesc;
    }

    public int getIgnorePackageMode() {
        return ignorePackageMode;
    }

    public void setIgnorePackageMode(int ignorePackageMode) {
        this.ignorePackageMode = ignorePackageMode;
    }

    public String getIgnorePackageName() {
        return ignorePackageName;
    }

    public void setIgnorePackageName(String ignorePackageName) {
        this.ignorePackageName = ignorePackageName;
    }

    public void setAgentVersion(int agentVersion) {
        this.agentVersion = agentVersion;
    }

    public int getAgentVersion() {
        return agentVersion;
    }

    public int getCloseFlag() {
        return closeFlag;
    }

    public void setCloseFlag(int closeFlag) {
        this.closeFlag = closeFlag;
    }

    public String getFloatIconUrl() {
        return floatIconUrl;
    }

    public void setFloatIconUrl(String floatIconUrl) {
        this.floatIconUrl = floatIconUrl;
    }

    public int getResVersionCode() {
        return resVersionCode;
    }

    public void setResVersionCode(int resVersionCode) {
        this.resVersionCode = resVersionCode;
    }

    public String getResPackUrl() {
        return resPackUrl;
    }

    public void setResPackUrl(String resPackUrl) {
        this.resPackUrl = resPackUrl;
    }

    public String getResPackMd5() {
        return resPackMd5;
    }

    public void setResPackMd5(String resPackMd5) {
        this.resPackMd5 = resPackMd5;
    }

    public long getResPackSize() {
        return resPackSize;
    }

    public void setResPackSize(long resPackSize) {
        this.resPackSize = resPackSize;
    }

    public int getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(int updateStatus) {
        this.updateStatus = updateStatus;
    }

    /**
     * True only for a full package reply whose version is strictly newer. Latest 12 against client
     * 10 is an update; 12 against 12 is not.
     */
    public boolean needUpdate(int versionCode) {
        return updateStatus == 2 && latestVersionCode > versionCode;
    }

    /**
     * Returns 0 unless this is a resource pack reply (status 3) newer than both the installed game
     * and the recorded resources; otherwise it returns updateMode. With game 100 and resources
     * 102, pack 103 goes ahead but pack 102 gives 0. With no resource version file the recorded
     * version is negative, so only the game version matters.
     */
    public int getResourceUpdateMode() {
        if (updateStatus != 3) {
            return 0;
        }

        int gameVersion = BaseUtils.getCurrentGameVersion(GameApplication.getInstance());
        int resVersion = UpdateHelper.getGameResourceVersion();
        if (resVersionCode <= resVersion || resVersionCode <= gameVersion) {
            Log.w(TAG, "GameRes Update Outdated : [ " + gameVersion + ", " + resVersion + " ] => " + resVersionCode);
            return 0;
        }

        Log.i(TAG, "GameRes Update ( " + updateMode + " ) : [ " + gameVersion + ", " + resVersion + " ] => " + resVersionCode);
        // Mode 8 needs a resource pack that is already unpacked. Without one (recorded version
        // below 1) it gives 0 instead of 8.
        if (updateMode == 8) {
            if (resVersion < 1) {
                // 在没有找到用户资源包的情况下, 不执行使用gameRes的更新逻辑
                return 0;
            }

            // 最终把updateMode传出去供外部判断
            return updateMode;
        }

        return updateMode;
    }

    /**
     * Returns 0 when no update applies, 1 when updateMode is 1, and 2 for any other mode. With
     * latest 12 and client 10, mode 1 gives 1 and mode 3 gives 2.
     */
    public int getStatus(int currentClientVersion) {
        if (needUpdate(currentClientVersion)) {
            return (getUpdateMode() == 1 ? 1 : 2);
        } else {
            return 0;
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Keys read with get are required, and a missing or wrongly typed one makes the whole parse
     * return null. Keys read with opt fall back to the listed defaults.
     */
    public static UpdateInfo parseInfo(JSONObject jsonObject) {
        try {
            UpdateInfo info = new UpdateInfo();
            int retcode = jsonObject.getInt("ret");

            // Status mapping: 404 gives 1, 200 gives 2 with the full package fields, 300 gives 3
            // with the resource pack fields, and any other code gives 0.
            if (retcode == 404) {
                info.setUpdateStatus(1);
            } else if (retcode == 200) {
                info.setUpdateStatus(2);
                info.setUpdateMode(jsonObject.getInt("um"));
                info.setDownloadMode(jsonObject.getInt("dm"));
                info.setHintMode(jsonObject.getInt("hm"));
                info.setIgnorable(jsonObject.getBoolean("ig"));
                info.setIgnorePackageMode(jsonObject.optInt("ig_pm", 1));
                // The package name is trimmed, so a value made only of spaces becomes empty.
                info.setIgnorePackageName(jsonObject.optString("ig_pn", "").trim());
                info.setAgentVersion(jsonObject.optInt("av", 2));
                info.setCloseFlag(jsonObject.optInt("cf", 1));
                info.setFloatIconUrl(jsonObject.optString("fi", null));
                info.setUrl(jsonObject.optString("url", ""));
                info.setUpdateDesc(jsonObject.optString("ud", ""));
                JSONObject fullpack = jsonObject.getJSONObject("fullpack");

                // The full package's version becomes latestVersionCode, the value needUpdate
                // compares against.
                info.setLatestVersionCode(fullpack.getInt("ver"));

                info.setFullpackUrl(fullpack.getString("url"));
                info.setFullpackSize(fullpack.getLong("size"));
                info.setFullpackMd5(fullpack.getString("md5"));
            } else if (retcode == 300) {
                info.setUpdateStatus(3);
                info.setUpdateMode(jsonObject.getInt("um"));
                JSONObject respack = jsonObject.getJSONObject("respack");

                info.setResVersionCode(respack.getInt("ver"));
                info.setResPackUrl(respack.getString("url"));
                info.setResPackSize(respack.getLong("size"));
                info.setResPackMd5(respack.getString("md5"));
            } else {
                // An unknown code still returns an object, not null, with status 0.
                info.setUpdateStatus(0);
            }

            return info;
        } catch (Exception e) {
            Log.e(TAG, "Parsing UpdateInfo Error => " + e, e);
            return null;
        }
    }
}
