package com.obravan.app;

import android.app.Application;

/**
 * Base of GameApplication.
 */
public class BaseApplication extends Application {
}
