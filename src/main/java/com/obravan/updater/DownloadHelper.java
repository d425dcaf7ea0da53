/*
 * Downloads one file into a private "enjoy_down" folder and reports the result through a simple
 * event listener. downloadFile resolves the target path with getLocalFilePath, which uses the SD
 * card game data folder or else the app cache folder. It then starts an AriaDownload with the
 * expected MD5 and turns its callbacks into listener events: 1 with the saved path, or a code of
 * zero or below.
 */
package com.obravan.updater;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.ISimpleEventListener;
import com.obravan.app.App;
import com.obravan.app.GameApplication;
import com.obravan.sdk.common.net.AriaDownload;
import com.obravan.sdk.common.net.IDownloadCallback;
import com.obravan.sdk.common.utils.FileUtils;

import java.io.File;

/*
    游戏的下载接口以及相关功能实现，对外提供统一的接口简单下载某个文件。
 */
public class DownloadHelper {
    private static final String TAG = "ENJOY_GAME";

    /**
     * Returns null instead of throwing when the folder can't be created or the name would land
     * outside it. Callers treat an empty result as a failure.
     */
    private static String getLocalFilePath(Context context, String name) {
        String localSaveFoldPath = FileUtils.getSDCardGameDataPath();
        try {
            if (TextUtils.isEmpty(localSaveFoldPath)) {
                localSaveFoldPath = context.getCacheDir().getAbsolutePath();
            }
            localSaveFoldPath = localSaveFoldPath + File.separator + "enjoy_down";
            File localSaveFold = new File(localSaveFoldPath);
            if (!localSaveFold.exists()) {
                if (!localSaveFold.mkdirs()) {
                    // cannot create save path
                    Log.e(TAG, "Local FilePath Create Error => " + localSaveFoldPath);
                    return null;
                }
            }

            String localFilePath = localSaveFoldPath + File.separator + name;
            String baseCanonicalPath = localSaveFold.getCanonicalPath();
            String fileCanonicalPath = new File(localFilePath).getCanonicalPath();
            // The canonical check rejects a name such as "../x.apk", which resolves to the
            // folder's parent. It also rejects an empty name, whose path equals the folder itself
            // with no trailing separator.
            if (!fileCanonicalPath.startsWith(baseCanonicalPath + File.separator)) {
                Log.e(TAG, "Local FilePath outside of save folder => " + name);
                return null;
            }
            return localFilePath;
        } catch (Exception e) {
            Log.e(TAG, "Create local cache fold failed => " + localSaveFoldPath + " : " + e, e);
            return null;
        }
    }

    /**
     * Returns -2 when no target path could be found and 1 once the download has been started. The
     * download result arrives only through the listener.
     */
    public static int downloadFile(Activity activity, String url, String localName, String md5, final ISimpleEventListener listener) {

        final String localFilePath = getLocalFilePath(activity, localName);
        if (TextUtils.isEmpty(localFilePath)) {
            return -2;
        }

        Log.d(TAG, "DownloadHelper.DownloadFile => " + url + " => " + localFilePath + " : " + md5);

        final AriaDownload ariaDownload =  new AriaDownload(GameApplication.getInstance(), url, localFilePath, md5, new IDownloadCallback() {

            @Override
            public void onSuccess(String absolutePath, long length) {
                Log.i(TAG, "DownloadHelper.DownloadFile onSuccess => " + url + " >> " + absolutePath + " : " + length);

                if (listener != null) {
                    listener.onEvent(1, absolutePath);
                }
            }

            @Override
            public void onFail(int code) {
                Log.e(TAG, "DownloadHelper.DownloadFile onFail => " + code + " : " + url + " => " + localFilePath);

                if (listener != null) {
                    // Failure codes are made non-positive so they never match the success event 1.
                    // Code 3 becomes -3, while -5 and 0 pass unchanged.
                    listener.onEvent((code > 0 ? -code : code), null);
                }
            }

            @Override
            public void onProgress(long loaded, long total, long speed, String absolutePath, int status, String errorInfo) {
            }
        });
        ariaDownload.start(App.IS_DEBUG_MODE);

        return 1;
    }
}
