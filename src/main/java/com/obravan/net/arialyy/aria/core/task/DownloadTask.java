/*
 * Captures one event's view of a task and turns its byte counts into display strings. The size is
 * copied from the record when the event is built, while progress and speed come from the worker.
 */
package com.obravan.net.arialyy.aria.core.task;

import com.obravan.net.arialyy.aria.core.download.DownloadEntity;

import java.util.Locale;

/**
 * What one event tells about a task: its record plus the progress and speed at that moment.
 */
public class DownloadTask {
    private final DownloadEntity mEntity;
    private final long mFileSize, mCurrentProgress, mSpeed;

    public DownloadTask(DownloadEntity entity, long currentProgress, long speed) {
        mEntity = entity;
        // Copied now because the worker can still change the record's size before the main thread
        // handles the event.
        mFileSize = entity.getFileSize();
        mCurrentProgress = currentProgress;
        mSpeed = speed;
    }

    public DownloadEntity getDownloadEntity() {
        return mEntity;
    }

    public String getFilePath() {
        return mEntity.getFilePath();
    }

    public long getFileSize() {
        return mFileSize;
    }

    public long getCurrentProgress() {
        return mCurrentProgress;
    }

    /**
     * Bytes per second over the last report interval.
     */
    public long getSpeed() {
        return mSpeed;
    }

    /**
     * Seconds left at the current speed; 0 when unknown.
     */
    public int getTimeLeft() {
        // Whole seconds by integer division: 10000000 bytes in total, 4000000 done, at 200000 B/s
        // gives 30.
        return mSpeed > 0 && mFileSize > mCurrentProgress ? (int) ((mFileSize - mCurrentProgress) / mSpeed) : 0;
    }

    public String getConvertFileSize() {
        return formatSize(mFileSize);
    }

    public String getConvertCurrentProgress() {
        return formatSize(mCurrentProgress);
    }

    public String getConvertSpeed() {
        return formatSize(mSpeed) + "/s";
    }

    public String getConvertTimeLeft() {
        int t = getTimeLeft();
        // 3725 seconds gives 01:02:05; hours keep growing past 99 because %02d only sets a minimum
        // width.
        return String.format(Locale.US, "%02d:%02d:%02d", t / 3600, t / 60 % 60, t % 60);
    }

    private static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        // Divides by 1024 until the value is under 1024 or reaches GB: 1536 gives 1.50KB, 5242880
        // gives 5.00MB, and larger sizes stay in GB.
        String[] units = {"KB", "MB", "GB"};
        double size = bytes / 1024.0;
        int i = 0;
        while (size >= 1024 && i < units.length - 1) {
            size /= 1024;
            i++;
        }
        return String.format(Locale.US, "%.2f%s", size, units[i]);
    }
}
