/*
 * Static helpers shared by the whole game: a per-process session id, the debug flag, toast and
 * alert helpers, main-thread posting, and process exit. Three executors are created lazily on
 * first use: a pool sized from the CPU count, a single-thread queue and a two-thread scheduler.
 * The creating methods are synchronized, so concurrent first callers share one instance.
 * runOnUiThread runs inline when already on the main thread with no delay; otherwise it posts to a
 * shared main-looper Handler.
 */
package com.obravan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obravan.gamesdk.R;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.UUIDUtils;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class App {
    private static final String TAG = "ENJOY_GAME";
    /**
     * Stays false until init sets it; it gates debug logs and debugToast.
     */
    public static boolean IS_DEBUG_MODE = false;

    private static ScheduledExecutorService _scheduleExecutor;
    private static ExecutorService _singleExecutor;
    private static ThreadPoolExecutor _fixedExecutor;

    private static Handler _handler;
    private static String _sessionId;

    /**
     * 会话唯一标识
     */
    public static String getSessionId() {
        // A null or empty id is replaced by a random UUID, and later calls return that same value
        // for the rest of the process.
        if (TextUtils.isEmpty(_sessionId)) {
            _sessionId = UUIDUtils.getRandomUUID();
        }

        return _sessionId;
    }

    /**
     * 初始化应用
     */
    static void init(boolean isDebugMode) {
        IS_DEBUG_MODE = isDebugMode;

        if (IS_DEBUG_MODE) {
            Log.w(TAG, ">>>>>>>>> DEBUG MODE ENABLED <<<<<<<<<");
        }
    }

    /**
     * 处理线程池
     */
    public static synchronized void execute(Runnable rn) {
        if (null == rn) {
            return;
        }

        if (null == _fixedExecutor) {
            // Example: 4 available processors give a pool of 8 threads.
            int maxThreadCount = Runtime.getRuntime().availableProcessors() * 2;
            if (IS_DEBUG_MODE) {
                Log.i(TAG, "MAX Thread Count => " + maxThreadCount);
            }

            _fixedExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(maxThreadCount);
            // Core threads time out after 9 idle seconds, so an unused pool shrinks to no threads
            // and restarts them on demand.
            _fixedExecutor.setKeepAliveTime(9, TimeUnit.SECONDS);
            _fixedExecutor.allowCoreThreadTimeOut(true);
        }

        _fixedExecutor.execute(rn);
    }

    /**
     * 单线程队列
     */
    public static synchronized void executeInQueue(Runnable rn) {
        if (null == rn) {
            return;
        }

        if (null == _singleExecutor) {
            // One worker runs queued tasks one at a time, in the order they were submitted.
            _singleExecutor = Executors.newSingleThreadExecutor();
        }

        _singleExecutor.execute(rn);
    }


    /**
     * 延时处理线程池
     */
    public static void schedule(Runnable rn, long initialDelay) {
        // A period of 0 makes the task run once.
        schedule(rn, initialDelay, 0);
    }

    public static synchronized void schedule(Runnable rn, long initialDelay, long period) {
        if (null == rn) {
            return;
        }

        if (null == _scheduleExecutor) {
            _scheduleExecutor = Executors.newScheduledThreadPool(2);
        }

        // Times are in milliseconds; a period of 0 or less means one run after initialDelay, a
        // positive period repeats at a fixed rate. Scheduled tasks share 2 threads.
        if (period <= 0) {
            _scheduleExecutor.schedule(rn, initialDelay, TimeUnit.MILLISECONDS);
        } else {
            _scheduleExecutor.scheduleAtFixedRate(rn, initialDelay, period, TimeUnit.MILLISECONDS);
        }
    }

    public static void debugToast(String text) {
        debugToast(text, true);
    }

    public static void debugToast(String text, boolean longDuration) {
        // Outside debug mode the text is dropped.
        if (!IS_DEBUG_MODE) {
            return;
        }

        showToast(text, longDuration);
    }

    public static void showToast(String text, boolean longDuration) {
        // Null or empty text shows nothing.
        if (TextUtils.isEmpty(text)) {
            return;
        }

        App.runOnUiThread(() -> {
            try {
                // Uses the application context, so no activity is needed; any exception from the
                // toast is ignored.
                Toast.makeText(GameApplication.getInstance(), text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
            }
        });
    }

    public static void showAlert(Activity activity, String title, String content,
                                 String okText, DialogInterface.OnClickListener onClickListener) {
        // The activity must be valid and hold window focus, otherwise the dialog is skipped and an
        // error is logged.
        if (!BaseUtils.isValidActivity(activity) || !activity.hasWindowFocus()) {
            Log.e(TAG, "App.showAlert error, activity is invalid or not focused.");
            return;
        }

        activity.runOnUiThread(() -> {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    activity, AlertDialog.THEME_HOLO_LIGHT);
            alertDialogBuilder.setTitle(title);
            alertDialogBuilder.setMessage(content);
            alertDialogBuilder.setPositiveButton(okText, onClickListener);
            alertDialogBuilder.show();
        });
    }

    public static void showAlertInText(Activity activity, String title, String content,
                                       String okText, DialogInterface.OnClickListener onClickListener) {
        if (!BaseUtils.isValidActivity(activity) || !activity.hasWindowFocus()) {
            Log.e(TAG, "App.showAlertInText error, activity is invalid or not focused.");
            return;
        }

        activity.runOnUiThread(() -> {
            try {
                // The content goes into an EditText from the enjoy_alert_text layout, and the
                // dialog cannot be cancelled, so only the OK button closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);

                // 自定义Dialog的布局文件
                View layout = activity.getLayoutInflater().inflate(R.layout.enjoy_alert_text, null);
                EditText editText = layout.findViewById(R.id.alert_text_content);
                editText.setText(content);

                builder.setView(layout);
                builder.setCancelable(false);
                builder.setTitle(title);
                // 确定按钮
                builder.setPositiveButton(okText, onClickListener);
                builder.show();
            } catch (Exception ex) {
                Log.e(TAG, "App.showAlertInText error.", ex);
            }
        });
    }

    /**
     * 在主线程执行
     */
    public static void runOnUiThread(Runnable runnable) {
        runOnUiThread(runnable, 0);
    }

    public static synchronized void runOnUiThread(Runnable runnable, long delayMillis) {
        if (null == runnable) {
            return;
        }

        // One Handler on the main looper is created on first use and reused afterwards.
        if (null == _handler) {
            _handler = new Handler(Looper.getMainLooper());
        }

        // A positive delay always posts, even on the main thread. With no delay, code already on
        // the main thread runs the task before returning, and other threads post it.
        if (delayMillis > 0) {
            _handler.postDelayed(runnable, delayMillis);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            _handler.post(runnable);
        }
    }

    /**
     * 上报游戏退出事件
     */
    public static void reportAndExit() {
        // Runs on a new thread so the caller is not blocked; the process is killed only after
        // reportExitEvent returns.
        new Thread(() -> {
            if (IS_DEBUG_MODE) {
                Log.d(TAG, "Report Exiting Event => " + new Date());
            }

            Reporter.reportExitEvent();
            exitProcess();
        }).start();
    }

    public static void exitProcess() {
        int pid = Process.myPid();
        if (IS_DEBUG_MODE) {
            Log.i(TAG, "Process Exiting => " + new Date() + " : " + pid);
        }

        // Killing the process ends it at once, so no code after this call runs.
        Process.killProcess(pid);
    }
}
