/*
 * Routes the game's share and user-bind calls to one ShareProvider chosen at startup from the app
 * config. onApplicationCreate reads the "SHARE" section, builds the class named in its "CLASS" key
 * by reflection and hands it that section. The manager becomes active only if all of that
 * succeeds. Every other method checks the active flag and then forwards, so before setup, or after
 * a failed setup, lifecycle calls do nothing and query calls return a fixed fallback without
 * reaching the provider.
 */
package com.obravan.plugins.share;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;

import org.json.JSONObject;

public class ShareManager
{
	private static final String TAG = "ENJOY_GAME";

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and all callers
	 * share one provider and one flag.
	 */
	private static final ShareManager _instance = new ShareManager();

	/**
	 * True only after a provider was built and its onApplicationCreate returned without throwing;
	 * every forwarding method checks it first.
	 */
	private boolean _isActive = false;
	private ShareProvider _provider = null;

	public static ShareManager getInstance()
	{
		return _instance;
	}

	public void onApplicationCreate(GameApplication app)
	{
		try
		{
			JSONObject configObject = ConfigManager.getConfig(app);
			// A config without "SHARE" is an expected case: it logs a warning and leaves the
			// manager inactive.
			if (!configObject.has("SHARE"))
			{
				Log.w(TAG, "No Share Provider Defined.");
				return;
			}

			JSONObject shareSettings = configObject.getJSONObject("SHARE");
			String providerClass = shareSettings.getString("CLASS");

			// The named class needs an accessible no-argument constructor and must extend
			// ShareProvider. Otherwise construction or the cast throws, the catch below logs it,
			// and _isActive stays false because it is set only as the last step.
			_provider = (ShareProvider)Class.forName(providerClass).newInstance();
			_provider.onApplicationCreate(app, shareSettings);

			Log.d(TAG, "Share Provider Initialized => " + providerClass);

			_isActive = true;
		}
		catch (Exception ex)
		{
			Log.e(TAG, "Share Config Error => " + ex, ex);
		}
	}

	public void onActivityCreate(GameActivity activity, Bundle savedInstanceState)
	{
		if (!_isActive)
			return;

		_provider.onActivityCreate(activity, savedInstanceState);
	}

	public void onActivityResume(GameActivity activity)
	{
		if (!_isActive)
			return;

		_provider.onActivityResume(activity);
	}

	public void onActivityPause(GameActivity activity)
	{
		if (!_isActive)
			return;

		_provider.onActivityPause(activity);
	}

	public void onActivityStop(GameActivity activity)
	{
		if (!_isActive)
			return;

		_provider.onActivityStop(activity);
	}

	public void onActivityDestroy(GameActivity activity)
	{
		if (!_isActive)
		{
			return;
		}

		_provider.onActivityDestroy(activity);
	}

	public int launchShare(GameActivity activity, String shareMedia, String shareVendor, String shareId, String shareExtra)
	{
		if (!_isActive)
		{
			// -1 means "no active provider", which sets it apart from the 0 and positive values
			// that providers return.
			return -1;
		}

		return _provider.launchShare(activity, shareMedia, shareVendor, shareId, shareExtra);
	}

	public int isUserBindEnabled(GameActivity activity, String userId)
	{
		if (!_isActive)
		{
			return -1;
		}

		return _provider.isUserBindEnabled(activity, userId);
	}

	public int launchUserBind(GameActivity activity, String userId, String extInfo)
	{
		if (!_isActive)
		{
			return -1;
		}

		return _provider.launchUserBind(activity, userId, extInfo);
	}

	public boolean isEnabled()
	{
		Log.d(TAG, "Share Provider Enabled => " + _isActive);
		return _isActive;
	}

	public void onActivityConfigurationChanged(GameActivity activity, Configuration newConfig)
	{
		if (!_isActive)
		{
			return;
		}
		_provider.onActivityConfigurationChanged(activity, newConfig);
	}

	public void onActivityResult(GameActivity activity, int requestCode, int resultCode, Intent data)
	{
		if (!_isActive)
		{
			return;
		}
		_provider.onActivityResult(activity, requestCode, resultCode, data);
	}

	public void onNewIntent(GameActivity activity, Intent intent)
	{
		if (!_isActive)
		{
			return;
		}
		// The manager's onNewIntent maps to the provider hook named onActivityNewIntent.
		_provider.onActivityNewIntent(activity, intent);
	}

	public int getInstallParams(GameActivity activity, String installParams)
	{
		if (!_isActive)
		{
			// Returns 0 here, not -1. That is the same value the base ShareProvider returns, so a
			// caller cannot tell an inactive manager from a provider that returned 0.
			return 0;
		}
		return _provider.getInstallParams(activity, installParams);
	}
}
