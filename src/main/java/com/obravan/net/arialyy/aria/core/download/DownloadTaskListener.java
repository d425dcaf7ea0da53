package com.obravan.net.arialyy.aria.core.download;

import com.obravan.net.arialyy.aria.core.task.DownloadTask;

/**
 * Task events, delivered on the main thread to the registered owner of the task.
 */
public interface DownloadTaskListener {

    /**
     * DownloadReceiver sends no onWait, onTaskStop or onTaskCancel.
     */
    void onWait(DownloadTask task);

    void onPre(DownloadTask task);

    void onTaskPre(DownloadTask task);

    void onTaskResume(DownloadTask task);

    void onTaskStart(DownloadTask task);

    void onTaskStop(DownloadTask task);

    void onTaskCancel(DownloadTask task);

    void onTaskRunning(DownloadTask task);

    /**
     * Sent when a Range request got a full 200 answer. The file is then written from zero.
     */
    void onNoSupportBreakPoint(DownloadTask task);

    void onTaskComplete(DownloadTask task);

    void onTaskFail(DownloadTask task, Exception e);
}
