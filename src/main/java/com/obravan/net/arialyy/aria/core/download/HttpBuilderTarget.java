package com.obravan.net.arialyy.aria.core.download;

/**
 * Builder of a new task for one URL.
 */
public class HttpBuilderTarget {
    private final DownloadReceiver mReceiver;
    private final String mUrl;
    private String mFilePath;
    private boolean mIgnoreOccupy = false;
    private boolean mReset = false;

    HttpBuilderTarget(DownloadReceiver receiver, String url) {
        mReceiver = receiver;
        mUrl = url;
    }

    public HttpBuilderTarget setFilePath(String filePath) {
        mFilePath = filePath;
        return this;
    }

    /**
     * Another task recorded on the same file is removed instead of refusing this one.
     */
    public HttpBuilderTarget ignoreFilePathOccupy() {
        // Every task recorded on the same path is removed, not just the first.
        mIgnoreOccupy = true;
        return this;
    }

    /**
     * This downloader makes no storage permission check, so there is nothing to skip.
     */
    public HttpBuilderTarget ignoreCheckPermissions() {
        return this;
    }

    /**
     * Bytes already in the file are dropped and the download starts from zero; without it the
     * file is continued with a Range request.
     */
    public HttpBuilderTarget resetState() {
        // The file is deleted before the worker starts.
        mReset = true;
        return this;
    }

    /**
     * Records the task and starts its worker; returns the task id, -1 when the file is taken.
     */
    public long create() {
        // The task starts at once. Occupancy compares exact path strings, so two spellings of one
        // file are not caught.
        return mReceiver.create(mUrl, mFilePath, mIgnoreOccupy, mReset);
    }
}
