/*
 * Base share provider that keeps the settings object it receives at application start and
 * otherwise does nothing, so subclasses override only the hooks they need. Its lifecycle hooks are
 * empty and its int methods all return 0, which ShareManager passes straight back to its callers.
 */
package com.obravan.plugins.share;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;

import org.json.JSONObject;

public class ShareProvider
{
	public static final String TAG = "ENJOY_SHARE";
	/**
	 * Null until onApplicationCreate runs. getConfig returns this same reference, so a subclass
	 * reads the "SHARE" section through it.
	 */
	private JSONObject _config = null;

	public void onApplicationCreate(GameApplication app, JSONObject config)
	{
		_config = config;
	}

	public JSONObject getConfig()
	{
		return _config;
	}

	public void onActivityCreate(GameActivity activity, Bundle savedInstanceState)
	{
	}

	public void onActivityNewIntent(GameActivity activity, Intent intent)
	{
	}

	public void onActivityResume(GameActivity activity)
	{
	}

	public void onActivityDestroy(GameActivity activity)
	{
	}

	public void onActivityPause(GameActivity activity)
	{
	}

	public void onActivityStop(GameActivity activity)
	{
	}

	public void onActivityConfigurationChanged(GameActivity activity, Configuration newConfig)
	{
	}

	public int launchShare(GameActivity activity, String shareMedia, String shareVendor, String shareId, String shareExtra)
	{
		return 0;
	}

	public void onActivityResult(GameActivity activity, int requestCode, int resultCode, Intent data)
	{
	}

	public int isUserBindEnabled(GameActivity activity, String userId)
	{
		return 0;
	}

	public int launchUserBind(GameActivity activity, String userId, String extInfo)
	{
		return 0;
	}

	public int getInstallParams(GameActivity activity, String installParams) {
		return 0;
	}
}
