/*
 * Keeps the context and EPConfig for the whole process in one instance, which DeviceInfo and
 * NetworkSetup read back. init must run before either getter is used; until then both return null.
 */
package app.device.identity;

import android.content.Context;

import com.b.w.ep.EPConfig;

/**
 * Holds the application context and the EP settings given to BWEP.initialize.
 */
public class AppContextHolder {
    public static final AppContextHolder instance = new AppContextHolder();

    private Context context;
    private EPConfig config;

    public static AppContextHolder getInstance() {
        return instance;
    }

    public static void init(Context context, EPConfig config) {
        // The application context is kept when there is one; otherwise the given context is
        // stored.
        instance.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        instance.config = config;
    }

    public Context getContext() {
        return context;
    }

    public EPConfig getConfig() {
        return config;
    }
}
