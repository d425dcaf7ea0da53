/*
 * Creates, resumes and removes download tasks and runs each task's HTTP transfer. Records sit in a
 * static id-ordered map mirrored into preferences. create and resume mark a record pre and start a
 * worker thread, which moves it to running, complete or failed through setState and sends events
 * through post. setState refuses once a record is gone or replaced, and that is how removeRecord
 * stops a worker. init must run first, since the records and sPrefs are only loaded there.
 */
package com.obravan.net.arialyy.aria.core.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obravan.net.arialyy.aria.core.task.DownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Download calls for one owner. Task records live in the "aria_download_tasks" preferences, each
 * running task has its own worker thread (HTTP GET, Range to continue a file), and events go on
 * the main thread only to the owner that created or resumed the task, while it is registered.
 */
public class DownloadReceiver {
    private static final String TAG = "ENJOY_GAME";

    private static SharedPreferences sPrefs;
    /**
     * Keyed by task id so lastKey gives the highest id for the next task; this map's monitor also
     * guards sRegistered and every record change.
     */
    private static final TreeMap<Long, DownloadEntity> sTasks = new TreeMap<>();
    /**
     * Owners are matched by identity, not equals, so two equal-looking owners register separately.
     */
    private static final Set<Object> sRegistered = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final Object mOwner;

    public DownloadReceiver(Object owner) {
        mOwner = owner;
    }

    public static void init(Context context) {
        synchronized (sTasks) {
            sPrefs = context.getSharedPreferences("aria_download_tasks", Context.MODE_PRIVATE);
            for (Object value : sPrefs.getAll().values()) {
                try {
                    DownloadEntity entity = DownloadEntity.fromJson(String.valueOf(value));
                    // no worker survives a restart: a task left waiting or running is stopped
                    if (entity.state >= 3 && entity.state <= 6) {
                        // Only the in-memory state changes here; the stored record keeps its old
                        // state until that task is next persisted.
                        entity.state = 2;
                    }
                    sTasks.put(entity.id, entity);
                } catch (Exception e) {
                    Log.e(TAG, "Aria load record error => " + value, e);
                }
            }
        }
    }

    public void register() {
        synchronized (sTasks) {
            sRegistered.add(mOwner);
        }
    }

    public void unRegister() {
        synchronized (sTasks) {
            sRegistered.remove(mOwner);
        }
    }

    public List<DownloadEntity> getTaskList() {
        synchronized (sTasks) {
            return new ArrayList<>(sTasks.values());
        }
    }

    public HttpBuilderTarget load(String url) {
        return new HttpBuilderTarget(this, url);
    }

    public HttpNormalTarget load(long taskId) {
        return new HttpNormalTarget(this, taskId);
    }

    /**
     * A record on the same file path blocks the new task unless ignoreOccupy is set, in which case
     * each such record is dropped first. With reset, the existing file is deleted so the worker
     * starts from zero instead of sending a Range.
     */
    long create(String url, String filePath, boolean ignoreOccupy, boolean reset) {
        DownloadEntity entity;
        synchronized (sTasks) {
            // Iterates a copy because removeRecord removes from sTasks inside this loop; the lock
            // is reentrant, so that nested synchronized call does not block.
            for (DownloadEntity other : new ArrayList<>(sTasks.values())) {
                if (!other.filePath.equals(filePath)) {
                    continue;
                }
                if (!ignoreOccupy) {
                    Log.e(TAG, "Aria file path taken by task " + other.id + " => " + filePath);
                    return -1;
                }
                removeRecord(other.id);
            }
            // The id is taken after removals, so a freed highest id can come back: with tasks 1, 2
            // and 3, where 3 uses the same path, 3 is removed and the new task is 3 again.
            // setState's identity check keeps the old worker from touching it.
            entity = new DownloadEntity(sTasks.isEmpty() ? 1 : sTasks.lastKey() + 1, url, filePath);
            sTasks.put(entity.id, entity);
            persist(entity);
        }
        if (reset) {
            new File(filePath).delete();
        }
        start(entity, false);
        return entity.id;
    }

    void resume(long taskId) {
        DownloadEntity entity;
        synchronized (sTasks) {
            entity = sTasks.get(taskId);
        }
        // only a stopped or failed task is continued
        if (entity == null || (entity.state != 2 && entity.state != 0)) {
            Log.w(TAG, "Aria resume ignored => " + taskId);
            return;
        }
        start(entity, true);
    }

    /**
     * The entry is removed from the preferences only when the in-memory map held it, so an id
     * unknown here leaves any stored entry untouched.
     */
    static void removeRecord(long taskId) {
        synchronized (sTasks) {
            if (sTasks.remove(taskId) != null) {
                sPrefs.edit().remove(String.valueOf(taskId)).apply();
            }
        }
    }

    static void save(long taskId) {
        synchronized (sTasks) {
            DownloadEntity entity = sTasks.get(taskId);
            if (entity != null) {
                persist(entity);
            }
        }
    }

    private static void persist(DownloadEntity entity) {
        try {
            sPrefs.edit().putString(String.valueOf(entity.id), entity.toJson()).apply();
        } catch (Exception e) {
            Log.e(TAG, "Aria save record error => " + entity.id, e);
        }
    }

    /**
     * Sets the state and writes the record when it changes; false once the record was removed.
     */
    private static boolean setState(DownloadEntity entity, int state) {
        synchronized (sTasks) {
            // Compared by identity: a record that was removed, or replaced by a new task reusing
            // its id, no longer matches this entity, and the worker treats false as a signal to
            // stop.
            if (sTasks.get(entity.id) != entity) {
                return false;
            }
            if (entity.state != state) {
                entity.state = state;
                persist(entity);
            }
            return true;
        }
    }

    private void start(final DownloadEntity entity, final boolean resumed) {
        final Object owner = mOwner;
        // Pre is set on the calling thread before the worker exists, so a resume call made right
        // after sees 5 and is ignored.
        setState(entity, 5);
        new Thread(() -> download(entity, owner, resumed), "aria-task-" + entity.id).start();
    }

    private static void download(DownloadEntity entity, Object owner, boolean resumed) {
        post(owner, l -> l.onPre(new DownloadTask(entity, 0, 0)));
        HttpURLConnection connection = null;
        try {
            File file = new File(entity.filePath);
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            // A file already present is continued from its length; after a reset or on the first
            // start it is absent and the offset is 0.
            long offset = file.isFile() ? file.length() : 0;

            connection = (HttpURLConnection) new URL(entity.url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK && offset > 0) {
                // the server ignored the Range: start the file again
                offset = 0;
                post(owner, l -> l.onNoSupportBreakPoint(new DownloadTask(entity, 0, 0)));
            } else if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                // Any other status, such as 404, ends in the catch below as a failure.
                throw new IOException("HTTP " + code + " => " + entity.url);
            }
            long length = connection.getContentLengthLong();
            // Content-Length covers only the requested range, so the total is offset plus length:
            // resuming at 4000 bytes with a length of 6000 gives 10000. An unknown length (-1)
            // leaves the size at 0.
            entity.fileSize = length < 0 ? 0 : offset + length;
            // False means the record was removed while connecting; the finally block still
            // disconnects.
            if (!setState(entity, 4)) {
                return;
            }
            final long startAt = offset;
            post(owner, l -> l.onTaskPre(new DownloadTask(entity, startAt, 0)));
            post(owner, l -> {
                if (resumed) {
                    l.onTaskResume(new DownloadTask(entity, startAt, 0));
                } else {
                    l.onTaskStart(new DownloadTask(entity, startAt, 0));
                }
            });

            long done = offset, mark = offset, markTime = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file, offset > 0)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Reports at most once per second. Speed is the bytes since the last report
                    // divided by the elapsed milliseconds, times 1000: 250000 bytes in 1250 ms
                    // gives 200000 B/s.
                    if (now - markTime >= 1000) {
                        // the record was removed: drop the task quietly
                        if (!setState(entity, 4)) {
                            return;
                        }
                        final DownloadTask task = new DownloadTask(entity, done, (done - mark) * 1000 / (now - markTime));
                        post(owner, l -> l.onTaskRunning(task));
                        mark = done;
                        markTime = now;
                    }
                }
            }
            // Checked only when the length was known; for an unknown length, the bytes received
            // become the size below.
            if (length >= 0 && done != entity.fileSize) {
                throw new IOException("Incomplete download " + done + " / " + entity.fileSize);
            }
            entity.fileSize = done;
            if (setState(entity, 1)) {
                final DownloadTask task = new DownloadTask(entity, done, 0);
                post(owner, l -> l.onTaskComplete(task));
            }
        } catch (Exception e) {
            Log.e(TAG, "Aria download error => " + entity.url + " : " + e);
            // Nothing is reported when the record is gone, so removing a task mid-transfer stays
            // silent.
            if (setState(entity, 0)) {
                final DownloadTask task = new DownloadTask(entity, 0, 0);
                post(owner, l -> l.onTaskFail(task, e));
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Registration is checked on the main thread when the message runs, not when it is posted, so
     * an owner that unregisters before then gets nothing. An owner that does not implement
     * DownloadTaskListener never gets events. Messages run in posting order on the main looper.
     */
    private static void post(final Object owner, final Consumer<DownloadTaskListener> event) {
        sMainHandler.post(() -> {
            boolean registered;
            synchronized (sTasks) {
                registered = sRegistered.contains(owner);
            }
            if (registered && owner instanceof DownloadTaskListener) {
                event.accept((DownloadTaskListener) owner);
            }
        });
    }
}
