/*
 * Holds one download task's record and converts it to and from the JSON text that DownloadReceiver
 * stores under the task id. The worker thread writes state and size, and listeners read them
 * through the getters.
 */
package com.obravan.net.arialyy.aria.core.download;

import org.json.JSONObject;

import java.io.File;

/**
 * One download task record: its key is the URL.
 * State: 0 fail, 1 complete, 2 stopped, 3 wait, 4 running, 5 pre, 6 post-pre, 7 cancel.
 */
public class DownloadEntity {
    final long id;
    final String url;
    final String filePath;
    /**
     * Volatile because the download worker thread writes these while the main thread reads them
     * through the getters and DownloadTask.
     */
    volatile int state = 5;
    volatile long fileSize = 0;

    DownloadEntity(long id, String url, String filePath) {
        this.id = id;
        this.url = url;
        this.filePath = filePath;
    }

    public String getKey() {
        return url;
    }

    public long getId() {
        return id;
    }

    public int getState() {
        return state;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileName() {
        return new File(filePath).getName();
    }

    String toJson() throws Exception {
        return new JSONObject().put("id", id).put("url", url).put("path", filePath)
                .put("state", state).put("size", fileSize).toString();
    }

    /**
     * Reads the keys that toJson writes; a missing or mistyped id, url, path, state or size
     * throws.
     */
    static DownloadEntity fromJson(String text) throws Exception {
        JSONObject json = new JSONObject(text);
        DownloadEntity entity = new DownloadEntity(json.getLong("id"), json.getString("url"), json.getString("path"));
        entity.state = json.getInt("state");
        entity.fileSize = json.getLong("size");
        return entity;
    }
}
