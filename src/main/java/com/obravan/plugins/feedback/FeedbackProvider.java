package com.obravan.plugins.feedback;

import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

import org.json.JSONObject;

/**
 * Base feedback provider (FEEDBACK.CLASS): every hook does nothing; launchFeedback answers -1 (no
 * feedback page) and the unread count 0. Subclasses override what they support.
 */
public class FeedbackProvider {

    public void onApplicationCreate(GameApplication app, JSONObject config) {
    }

    public void onActivityCreate(GameActivity activity, Bundle savedInstanceState) {
    }

    public void onActivityResume(GameActivity activity) {
    }

    public void onActivityPause(GameActivity activity) {
    }

    public void onActivityStop(GameActivity activity) {
    }

    public void onActivityDestroy(GameActivity activity) {
    }

    /**
     * -1 is the base "no feedback page" answer. An override that does open a page must return some
     * other value to be told apart from it.
     */
    public int launchFeedback(GameActivity activity, String customId, String extra, String font, String size) {
        return -1;
    }

    /**
     * Base answer: no unread messages for a provider that tracks none.
     */
    public int getUnreadMessageCount(GameActivity activity) {
        return 0;
    }
}
