package com.obravan.net.arialyy.aria.core;

import android.content.Context;

import com.obravan.net.arialyy.aria.core.download.DownloadReceiver;

/**
 * Entry of the project's own HTTP downloader (Aria call shapes).
 */
public class Aria {

    /**
     * Loads the task records kept from earlier runs; called once with the application context.
     */
    public static void init(Context context) {
        DownloadReceiver.init(context);
    }

    /**
     * Download calls made for owner: the tasks it creates or resumes report to it while it is
     * registered (owner implements DownloadTaskListener).
     */
    public static DownloadReceiver download(Object owner) {
        // Each call builds a new receiver. The registered set matches owners by reference, so
        // register and unRegister work from any receiver made for the same owner.
        return new DownloadReceiver(owner);
    }
}
