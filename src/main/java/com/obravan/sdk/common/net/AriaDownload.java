/*
 * Wraps one download through the Aria library for a single URL, target path and optional MD5. The
 * constructor initialises Aria once per process and registers the instance as Aria's listener.
 * start then reuses, resumes or creates a task for the URL. Aria's callbacks forward progress to
 * the IDownloadCallback. Completion or failure runs cleanUp, which saves the task and unregisters,
 * before reporting a checked file path or a numeric failure code.
 */
package com.obravan.sdk.common.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obravan.net.arialyy.aria.core.Aria;
import com.obravan.net.arialyy.aria.core.download.DownloadEntity;
import com.obravan.net.arialyy.aria.core.download.DownloadTaskListener;
import com.obravan.net.arialyy.aria.core.task.DownloadTask;
import com.obravan.sdk.common.utils.DigestUtils;

import java.io.File;
import java.util.List;

/**
 * AriaManager Downloader
 */
public class AriaDownload implements DownloadTaskListener {

    /**
     * -1 means no task chosen yet; start creates a new task only while it is still negative after
     * scanning existing tasks.
     */
    private long mTaskId = -1L;
    /**
     * Set only by start, so nothing goes through logDebug or logInfo before start is called.
     */
    private boolean mIsDebug = false;
    private final String mUrl, mTargetFilePath, mTargetFileMD5;
    private final IDownloadCallback mCallback;

    private static final String TAG = "ENJOY_GAME";

    /**
     * Static, so Aria.init runs once for all instances, using the application context.
     */
    private static boolean isInit = false;

    public AriaDownload(Context context, final String url, final String targetFilePath, final String targetFileMD5,
                        final IDownloadCallback callback) {

        if (!isInit) {
            Aria.init(context.getApplicationContext());
            isInit = true;
        }

        mUrl = url;

        mTargetFilePath = targetFilePath;
        mTargetFileMD5 = targetFileMD5;

        mCallback = callback;

        // Registering here lets the task callbacks below reach this object; cleanUp is the only
        // place that unregisters it.
        Aria.download(this).register();
    }

    public long start(final boolean isDebug) {
        mIsDebug = isDebug;

        // Only existing tasks whose key equals mUrl are examined; all others are skipped.
        List<DownloadEntity> dList = Aria.download(this).getTaskList();
        if (dList != null) {
            for (DownloadEntity entity : dList) {
                if (!mUrl.equals(entity.getKey())) {
                    continue;
                }

                logInfo("AriaDownload Task Already Exists : " + mUrl + " [ " + entity.getId() + " ] >> " + entity.getState());

                // 2 = stopped
                if (entity.getState() == 2) {
                    mTaskId = entity.getId();
                    break;
                }

                // 4 = running
                if (entity.getState() == 4) {
                    logInfo("AriaDownload Task isRunning");
                    mTaskId = entity.getId();
                    return mTaskId;
                }

                // 1 = complete
                if (entity.getState() == 1 && isValidFile(entity.getFilePath())) {
                    logInfo("AriaDownload Task Already Finished => " + entity.getFilePath());
                    mTaskId = entity.getId();
                    // cleanUp runs before the callback, so the listener is already unregistered
                    // when onSuccess fires.
                    cleanUp();
                    mCallback.onSuccess(entity.getFilePath(), entity.getFileSize());
                    return mTaskId;
                }

                // Any other state, or a completed task with a bad file, has its record removed and
                // the scan continues; mTaskId stays -1, so a fresh task is created after the loop.
                Log.e(TAG, "AriaDownload Task Id : " + entity.getId() + " is invalid : " + entity.getState());
                Aria.download(this).load(entity.getId()).removeRecord();
            }
        }

        if (mTaskId < 0L) {
            // A new task clears prior state and skips Aria's path-occupied and permission checks.
            mTaskId = Aria.download(this)
                    .load(mUrl)
                    .setFilePath(mTargetFilePath)
                    .ignoreFilePathOccupy()
                    .ignoreCheckPermissions()
                    .resetState()
                    .create();
            logInfo("AriaDownload Task Created : " + mUrl + " [ " + mTaskId + " ] ");
        } else {
            Aria.download(this).load(mTaskId).ignoreCheckPermissions().resume();
            logInfo("AriaDownload Task Resumed : " + mUrl + " [ " + mTaskId + " ] ");
        }

        return mTaskId;
    }

    /**
     * Returns true only for an existing, readable regular file; when an expected MD5 was given it
     * must also match, and an empty MD5 skips the hash check.
     */
    private boolean isValidFile(final String filePath) {
        boolean isValid = false;

        File file = new File(filePath);
        if (file.exists() && file.isFile() && file.canRead()) {
            isValid = true;
        }

        if (!isValid) {
            Log.e(TAG, "AriaDownload Task Finished, but local file is not accessible => " + filePath);
            return false;
        } else if (!TextUtils.isEmpty(mTargetFileMD5)) {
            isValid = DigestUtils.checkMd5(file, mTargetFileMD5);
            if (!isValid) {
                Log.e(TAG, "AriaDownload Task Finished, but local file is corrupted => " + filePath);
            }
        }

        return isValid;
    }

    @Override
    public void onWait(DownloadTask task) {
        logDebug("AriaDownload onWait : " + mTaskId + " => " + mUrl);
    }

    @Override
    public void onPre(DownloadTask task) {
        logDebug("AriaDownload onPre : " + mTaskId + " => " + mUrl);
    }

    @Override
    public void onTaskPre(DownloadTask task) {
        logDebug("AriaDownload onTaskPre : " + mTaskId + " => " + mUrl);
    }

    @Override
    public void onTaskResume(DownloadTask task) {
        logDebug("AriaDownload onTaskResume : " + mTaskId + " => " + mUrl);
    }

    @Override
    public void onTaskStart(DownloadTask task) {
        logDebug("AriaDownload onTaskStart : " + mTaskId + " => " + mUrl);
    }

    @Override
    public void onTaskStop(DownloadTask task) {
        logDebug("AriaDownload onTaskStop : " + mTaskId + " => " + mUrl);
    }

    @Override
    public void onTaskCancel(DownloadTask task) {
        logDebug("AriaDownload onTaskCancel : " + mTaskId + " => " + mUrl);
    }

    @Override
    public void onTaskRunning(DownloadTask task) {
        logDebug("AriaDownload onTaskRunning : " + mTaskId + " => " + mUrl + " : "
                + task.getConvertCurrentProgress() + " / " + task.getConvertFileSize() + " | "
                + task.getConvertSpeed() + " | " + task.getConvertTimeLeft());

        // Only this callback reports progress; it passes both raw numbers and Aria's formatted
        // speed and time-left strings.
        mCallback.onProgress(task.getFileSize(), task.getCurrentProgress(), task.getSpeed(),
                task.getConvertSpeed(), task.getTimeLeft(), task.getConvertTimeLeft());
    }

    @Override
    public void onNoSupportBreakPoint(DownloadTask task) {
        Log.w(TAG, "AriaDownload onNoSupportBreakPoint : " + mTaskId + " => " + mUrl);
    }

    @Override
    public void onTaskFail(DownloadTask task, Exception e) {
        Log.e(TAG, "AriaDownload onTaskFail ==> " + mUrl + " : " + e, e);
        // Transfer errors report code 1; onTaskComplete reports 2 when the finished file fails
        // isValidFile.
        cleanUp();
        mCallback.onFail(1);
    }

    @Override
    public void onTaskComplete(DownloadTask task) {
        logInfo("AriaDownload onTaskComplete ==> " + task.getDownloadEntity().getFileName());
        // Cleanup happens before validation, so the listener is unregistered whichever result is
        // reported.
        cleanUp();
        if (isValidFile(task.getFilePath())) {
            mCallback.onSuccess(task.getFilePath(), task.getFileSize());
        } else {
            mCallback.onFail(2);
        }
    }

    /**
     * Each step has its own try, so a failed save still lets the unregister run.
     */
    private void cleanUp() {
        try {
            Aria.download(this).load(mTaskId).save();
        } catch (Exception e) {
            Log.e(TAG, "AriaDownload Save Fail ==> " + e, e);
        }

        try {
            Aria.download(this).unRegister();
        } catch (Exception e) {
            Log.e(TAG, "AriaDownload unRegister Fail ==> " + e, e);
        }
    }

    /**
     * Debug and info output appears only after start(true); warnings and errors are logged
     * regardless.
     */
    private void logDebug(final String message) {
        if (!mIsDebug) {
            return;
        }

        Log.d(TAG, message);
    }

    private void logInfo(final String message) {
        if (!mIsDebug) {
            return;
        }

        Log.i(TAG, message);
    }

}
