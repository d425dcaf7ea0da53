/*
 * Manages game resource packs unpacked under the app's files folder. Each pack goes into a
 * "game_res_<version>" folder, and the active version number is kept as text in a
 * "game_res_version" file. updateGameResource unzips a downloaded pack through App.execute,
 * records its version, deletes the package and tells a ProgressListener the outcome.
 * validateGameResource compares the recorded version with the installed game version; when the
 * resources are older, it calls cleanUpGameResource to drop the version file and every resource
 * folder.
 */
package com.obravan.updater;

import android.text.TextUtils;
import android.util.Log;

import com.obravan.app.App;
import com.obravan.app.GameApplication;
import com.obravan.sdk.common.net.ProgressListener;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.FileUtils;

import java.io.File;

public class UpdateHelper {
    private static final String TAG = "ENJOY_GAME";

    private static String getGameResourcePath(final int resourceVersion) {
        return GameApplication.getInstance().getFilesDir().getAbsolutePath() + File.separatorChar + "game_res_" + resourceVersion;
    }

    private static String getGameResourceVersionFilePath() {
        return GameApplication.getInstance().getFilesDir().getAbsolutePath() + File.separatorChar + "game_res_version";
    }

    /**
     * Returns the recorded version or a negative code: -1 when the file is missing or unreadable,
     * -2 when it is empty, -3 when reading or parsing throws. Callers treat any value of zero or
     * below as no resource pack.
     */
    public static int getGameResourceVersion() {
        try {
            File resourceVersionFile = new File(getGameResourceVersionFilePath());
            if (!resourceVersionFile.exists() || !resourceVersionFile.isFile() || !resourceVersionFile.canRead()) {
                return -1;
            }

            String version = FileUtils.readTextFile(resourceVersionFile);
            if (TextUtils.isEmpty(version)) {
                return -2;
            }

            return Integer.parseInt(version.trim());
        } catch (Exception e) {
            Log.e(TAG, "getGameResourceVersion error => " + e, e);
            return -3;
        }
    }

    private static boolean updateGameResourceVersion(final int resourceVersion) {
        try {
            return FileUtils.writeToFile(getGameResourceVersionFilePath(), String.valueOf(resourceVersion));
        } catch (Exception e) {
            Log.e(TAG, "updateGameResourceVersion error => " + e, e);
            return false;
        }
    }

    public static boolean cleanUpGameResource(boolean removeAllFolders) {
        try {
            // remove version info file
            File versionFile = new File(getGameResourceVersionFilePath());
            if (versionFile.exists()) {
                versionFile.delete();
            }

            // remove all old game resource directory
            if (removeAllFolders) {
                File root = new File(GameApplication.getInstance().getFilesDir().getAbsolutePath());
                File[] files = root.listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        if (App.IS_DEBUG_MODE) {
                            Log.d(TAG, "cleanUpGameResource Scan for GameRes => " + f.getName());
                        }
                        // The isDirectory test keeps the loop away from the "game_res_version"
                        // file, which shares the prefix and is removed separately above.
                        if (f.isDirectory() && f.getName().startsWith("game_res_")) {
                            if (App.IS_DEBUG_MODE) {
                                Log.d(TAG, "cleanUpGameResource Remove GameRes Folder => " + f.getName());
                            }
                            FileUtils.deleteDir(f);
                        }
                    }
                }
            }

            // Reports true once the steps have run, whatever the individual delete calls returned.
            // Returns false only when an exception is thrown.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "cleanUpGameResource error => " + e, e);
        }

        return false;
    }

    static void updateGameResource(final String patchPackFile, final int resVersion, final ProgressListener listener) {

        App.execute(new Runnable() {
            @Override
            public void run() {
                boolean isSuccess = false;
                long tStartUpdate = System.currentTimeMillis();

                String targetPatchPackPath = getGameResourcePath(resVersion);
                // Clearing the target folder first keeps files left from an earlier attempt at the
                // same version from mixing with the new pack.
                FileUtils.deleteDir(new File(targetPatchPackPath));

                // The && order writes the version file only after the unzip succeeded, so a failed
                // unzip leaves the previously recorded version in place.
                if (FileUtils.unzipFile(patchPackFile, targetPatchPackPath) && updateGameResourceVersion(resVersion)) {
                    isSuccess = true;
                    Log.i(TAG, "updateGameResource success => " + patchPackFile + " : " + resVersion + " in " + (System.currentTimeMillis() - tStartUpdate) + "ms >> " + targetPatchPackPath);
                }

                if (App.IS_DEBUG_MODE) {
                    App.showToast((isSuccess ? "资源更新成功： " : "资源更新失败： ") + resVersion, true);
                }

                // The package file is deleted only on success; after a failure it stays on disk.
                if (isSuccess) {
                    // delete the update package
                    FileUtils.deleteFile(patchPackFile);

                    if (listener != null) {
                        listener.onReadyToInstall(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onDownloadFailed();
                    }
                }

                // Reached on both outcomes, so the shared UpdateAgent flag is reset whether the
                // update succeeded or failed.
                UpdateAgent.isResourceUpdating = false;
            }
        });
    }

    public static void validateGameResource() {
        try {
            int resVersion = UpdateHelper.getGameResourceVersion();
            if (resVersion <= 0) {
                // no usable resource version file, ignore
                Log.d(TAG, "GameRes Version File Not found.");
                return;
            }

            int gameVersion = BaseUtils.getCurrentGameVersion(GameApplication.getInstance());
            // Equal versions are kept. Resources 110 with game 110 stay, while resources 105 with
            // game 110 are all removed.
            if (resVersion < gameVersion) {
                // resources are older than the game, remove all resource folders
                Log.w(TAG, "GameRes Outdated : " + resVersion + " < " + gameVersion);
                UpdateHelper.cleanUpGameResource(true);
            }
        } catch (Exception e) {
            Log.e(TAG, "validateGameResource error => " + e, e);
        }
    }
}
