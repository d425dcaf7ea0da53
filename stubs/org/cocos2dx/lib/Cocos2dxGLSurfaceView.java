/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxGLSurfaceView: not the real engine; a plain focusable
 * View that renders nothing. getInstance() gives the last one made (one on the app context if none).
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

import com.obravan.app.GameApplication;

public class Cocos2dxGLSurfaceView extends View {
    private static Cocos2dxGLSurfaceView sInstance;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        sInstance = this;
    }

    public static synchronized Cocos2dxGLSurfaceView getInstance() {
        // Makes one when none exists, unlike the engine's getInstance, which gives null before a
        // view is made.
        if (sInstance == null) {
            new Cocos2dxGLSurfaceView(GameApplication.getInstance());
        }
        return sInstance;
    }
}
