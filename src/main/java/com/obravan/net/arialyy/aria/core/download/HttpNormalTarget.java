package com.obravan.net.arialyy.aria.core.download;

/**
 * Calls on a recorded task, by id.
 */
public class HttpNormalTarget {
    private final DownloadReceiver mReceiver;
    private final long mTaskId;

    HttpNormalTarget(DownloadReceiver receiver, long taskId) {
        mReceiver = receiver;
        mTaskId = taskId;
    }

    /**
     * This downloader makes no storage permission check, so there is nothing to skip.
     */
    public HttpNormalTarget ignoreCheckPermissions() {
        return this;
    }

    /**
     * Continues a stopped or failed task from the bytes already in its file.
     */
    public void resume() {
        // A missing id, or a task that is not stopped or failed, is only logged.
        mReceiver.resume(mTaskId);
    }

    /**
     * Drops the record (a running worker stops); the file stays.
     */
    public void removeRecord() {
        // A running worker notices at its next state write, at most a second later, and ends
        // without events.
        DownloadReceiver.removeRecord(mTaskId);
    }

    /**
     * Writes the record to the preferences.
     */
    public void save() {
        // Does nothing when the id is not recorded.
        DownloadReceiver.save(mTaskId);
    }
}
