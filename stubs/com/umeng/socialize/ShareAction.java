package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

/**
 * Small replacement for UMeng share's ShareAction (not the real SDK; no WeChat SDK here): open()
 * hands subject, text and web link to Android's share chooser and reports to the listener.
 */
public class ShareAction {
    private static final String TAG = "ENJOY_GAME";

    private final Activity mActivity;
    private String mSubject;
    private String mText;
    private UMWeb mWeb;
    private SHARE_MEDIA[] mDisplayList = new SHARE_MEDIA[0];
    private UMShareListener mListener;

    public ShareAction(Activity activity) {
        mActivity = activity;
    }

    public ShareAction withSubject(String subject) {
        mSubject = subject;
        return this;
    }

    public ShareAction withText(String text) {
        mText = text;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        mWeb = web;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        mDisplayList = list;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * onStart, then an ACTION_SEND chooser (subject; text and web link) started from the activity
     * and onResult, or onError when no app handles the share. The listener is told the first
     * platform of the display list.
     */
    public void open() {
        SHARE_MEDIA platform = mDisplayList.length > 0 ? mDisplayList[0] : SHARE_MEDIA.WEIXIN;
        UMShareListener listener = mListener;
        if (listener != null) listener.onStart(platform);

        String link = mWeb != null ? mWeb.toUrl() : null;
        String text = TextUtils.isEmpty(mText) ? link
                : (TextUtils.isEmpty(link) ? mText : mText + "\n" + link);

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        send.putExtra(Intent.EXTRA_TEXT, text);

        try {
            if (send.resolveActivity(mActivity.getPackageManager()) == null) {
                throw new IllegalStateException("no app handles the share");
            }
            mActivity.startActivity(Intent.createChooser(send, mSubject));
        } catch (Exception e) {
            Log.e(TAG, "ShareAction open => " + e);
            if (listener != null) listener.onError(platform, e);
            return;
        }
        // Reported once the chooser starts, not when a share succeeds as in UMeng; onCancel is
        // never called here.
        if (listener != null) listener.onResult(platform);
    }

    /**
     * The chooser is the system's own screen; closing detaches the listener so nothing more is
     * reported.
     */
    public void close() {
        mListener = null;
    }
}
