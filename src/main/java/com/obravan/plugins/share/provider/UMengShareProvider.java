/*
 * Share and account-bind provider built on the UMeng social SDK. At startup it reads Weixin
 * credentials from "CONFIG" and registers them with PlatformConfig. launchShare turns a JSON extra
 * into a web link card and opens a share panel on the UI thread; this object is the panel's
 * listener and reports outcomes to the game through "shareCallback". launchUserBind fetches the
 * Weixin profile, posts it on a background queue to the bind URL, and passes the enriched reply to
 * "userBindCallback". A successful reply is also saved where loadUserBindInfo reads it back.
 * mShareAction is shared by launchShare, its UI runnable and onActivityConfigurationChanged.
 */
package com.obravan.plugins.share.provider;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.obravan.account.provider.MZCAccountProvider;
import com.obravan.app.App;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.net.Hosts;
import com.obravan.plugins.share.ShareProvider;
import com.obravan.sdk.common.net.HttpUtils;
import com.obravan.sdk.common.utils.BaseUtils;
import com.obravan.sdk.common.utils.FileUtils;
import com.obravan.sdk.common.utils.StrUtils;
import com.obravan.sdk.common.utils.Utils;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UMengShareProvider extends ShareProvider implements UMShareListener {
	/**
	 * Static, so loadUserBindInfo's class and every instance see one value. It is null until
	 * onApplicationCreate runs and is sent as "appId" in each bind request.
	 */
	public static String WX_APP_ID;
	/**
	 * The most recently built share action. Each launchShare replaces it and a configuration
	 * change sets it to null.
	 */
	private ShareAction mShareAction = null;
	/**
	 * Defaults to true; the WX_USER_BIND_ENABLED config key can override it.
	 */
	private boolean mUserBindEnabled = true;
	/**
	 * The same name is used for the local config entry and for the copy in the SD card data
	 * directory.
	 */
	private static final String GAME_USER_BIND_INFO_FILE = "game_user_bind_info";

	@Override
	public void onApplicationCreate(GameApplication app, JSONObject config) {
		super.onApplicationCreate(app, config);

		try {
			// getJSONObject throws if "CONFIG" is missing. The catch logs it and PlatformConfig is
			// left unset, while super has already stored the whole section.
			JSONObject appInfo = config.getJSONObject("CONFIG");

			// optString returns "" for a missing key, so PlatformConfig gets empty values instead
			// of failing.
			WX_APP_ID = appInfo.optString("WX_APP_ID");
			String appSecret = appInfo.optString("WX_APP_SECRET");

			mUserBindEnabled =
					appInfo.optBoolean("WX_USER_BIND_ENABLED", true);

			PlatformConfig.setWeixin(WX_APP_ID, appSecret);
			// The authority is the package name plus ".umsharefileprovider"; for package "a.b" it
			// is "a.b.umsharefileprovider".
			PlatformConfig.setWXFileProvider(
					BaseUtils.getPackageName(app) + ".umsharefileprovider");
			Log.d(TAG, "UMShare Init => " + WX_APP_ID);
		} catch (Exception ex) {
			Log.e(TAG, "UMShare Init Fail => " + ex, ex);
		}
	}

	@Override
	public void onActivityCreate(GameActivity activity, Bundle savedState) {
		super.onActivityCreate(activity, savedState);
	}

	@Override
	public void onActivityNewIntent(GameActivity activity, Intent intent) {
		super.onActivityNewIntent(activity, intent);
	}

	@Override
	public void onActivityResult(GameActivity activity,
								 int requestCode, int resultCode, Intent data) {
		// While MZCAccountProvider.initialized is true, results skip both super and UMShareAPI.
		if (MZCAccountProvider.initialized)
			return;
		super.onActivityResult(activity, requestCode, resultCode, data);

		Log.d(TAG, "UMShare onActivityResult => " + requestCode);
		UMShareAPI.get(activity).onActivityResult(
				requestCode, resultCode, data);
	}

	@Override
	public void onActivityDestroy(GameActivity activity) {
		super.onActivityDestroy(activity);

		Log.d(TAG, "UMShare onActivityDestroy.");
		// Frees the UMShareAPI state held for this activity once the activity is destroyed.
		UMShareAPI.get(activity).release();
	}

	@Override
	public int launchShare(final GameActivity activity, String shareMedia,
						   String shareVendor, String shareId,
						   String shareExtra) {
		Log.d(TAG, "UMShare LaunchShare => " + shareMedia + " & " +
				shareVendor + " & " + shareId + " & " + shareExtra);
		try {
			// shareExtra must be JSON object text. Null or malformed text throws, and the catch
			// returns 0. For example {"title":"T","url":"u"} gives a card titled "T" with an empty
			// description and no thumbnail.
			JSONObject params = new JSONObject(shareExtra);
			String title = params.optString("title", "");
			String content = params.optString("text", "");
			String url = params.optString("url", "");

			String imgUrl = params.optString("img");

			UMImage thumb = null;
			if (StrUtils.isNotEmpty(imgUrl)) {
				// The check trims and lowercases only a copy, so "  HTTP…" counts as remote but
				// the untrimmed string is passed on. Any other value is treated as a file path,
				// and a path that does not exist leaves the card without a thumbnail and raises no
				// error.
				if (imgUrl.trim().toLowerCase().startsWith("http")) {
					thumb = new UMImage(activity, imgUrl);
				} else {
					File file = new File(imgUrl);
					if (file.exists()) {
						thumb = new UMImage(activity, file);
					}
				}
			}

			UMWeb web = new UMWeb(url);
			web.setTitle(title);
			web.setDescription(content);

			if (thumb != null) {
				web.setThumb(thumb);
			}

			// The panel offers only WEIXIN and WEIXIN_CIRCLE, and setCallback(this) sends the
			// outcome to onResult, onError or onCancel below.
			mShareAction = new ShareAction(activity)
					.withSubject(title)
					.withText(content)
					.withMedia(web)
					.setDisplayList(SHARE_MEDIA.WEIXIN,
							SHARE_MEDIA.WEIXIN_CIRCLE)
					.setCallback(this);

			// Opening is posted to the UI thread and the method returns 1 at once. So 1 means the
			// panel was queued, not that anything was shared.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "UMShare Open.");
					// A configuration change in the meantime has closed and dropped the panel.
					if (mShareAction != null) {
						mShareAction.open();
					}
				}
			});

			return 1;
		} catch (Exception ex) {
			Log.e(TAG, "UMShare launchShare Fail => " + ex, ex);
			return 0;
		}
	}

	@Override
	public int isUserBindEnabled(GameActivity activity, String userId) {
		// 1 means enabled and 2 means disabled; ShareManager returns -1 instead when no provider
		// is active.
		return mUserBindEnabled ? 1 : 2;
	}

	@Override
	public int launchUserBind(final GameActivity activity, final String userId,
							  final String extInfo) {
		// When disabled it returns 0 without starting authorization or sending any
		// userBindCallback.
		if (!mUserBindEnabled)
			return 0;

		final SHARE_MEDIA shareMedia = SHARE_MEDIA.WEIXIN;
		UMShareAPI umShareAPI = UMShareAPI.get(activity);
		// getPlatformInfo completes asynchronously and this method returns 1 as soon as it has
		// started. The game learns the outcome through userBindCallback: -1 for no openid, -4 for
		// an error, -5 for a cancel, or else the server reply.
		umShareAPI.getPlatformInfo(activity, shareMedia, new UMAuthListener()
		{
			@Override
			public void onStart(SHARE_MEDIA share_media) {
				Log.d(TAG, "UMShare User Bind onStart : " + share_media);
			}

			@Override
			public void onComplete(SHARE_MEDIA share_media, int action,
								   Map<String, String> map) {
				Log.d(TAG, "UMShare User Bind onComplete : " +
						share_media + " => " + action);

				if (App.IS_DEBUG_MODE) {
					for (String key : map.keySet()) {
						// token values are masked so they never reach the log
						String value = key != null && key.toLowerCase().contains("token") ?
								"***" : map.get(key);
						Log.i(TAG, "UMShare User Bind onComplete Result : " +
								key + " = " + value);
					}
				}

				// The openid is required. Without it the game gets code -1 plus a toast, and no
				// request is made.
				final String openId = map.get("openid");
				if (StrUtils.isEmpty(openId)) {
					userBindErrorCallback(-1);
					App.showToast("绑定失败: " + userId + " / " + openId,
							true);
					return;
				}

				// Missing fields become "", so the always-sent keys unionId, nick, gender and icon
				// are never null.
				final String unionid = map.get("unionid") == null ?
						"" : map.get("unionid");
				final String nickName = map.get("name") == null ?
						"" : map.get("name");
				final String gender = map.get("gender") == null ?
						"" : map.get("gender");
				final String iconUrl = map.get("iconurl") == null ?
						"" : map.get("iconurl");

				final String city =
						map.get("city") == null ? "" : map.get("city");
				final String province =
						map.get("province") == null ? "" :
								map.get("province");
				final String country =
						map.get("country") == null ? "" :
								map.get("country");

				final String accessToken =
						map.get("accesstoken") == null ? "" :
								map.get("accesstoken");
				final String refreshToken =
						map.get("refreshtoken") == null ? "" :
								map.get("refreshtoken");
				final String expiration =
						map.get("expiration") == null ? "" :
								map.get("expiration");

				try {
					String channelId = BaseUtils.getCPID(activity);

					final JSONObject json = new JSONObject();
					json.put("media", share_media);
					json.put("mid", userId);
					json.put("channelId", channelId);
					json.put("appId", WX_APP_ID);
					json.put("openId", openId);
					json.put("unionId", unionid);
					json.put("nick", nickName);
					json.put("gender", gender);
					json.put("icon", iconUrl);

					// The location fields and the token fields are added only when they are
					// non-empty, so absent values leave their keys out of the request.
					if (StrUtils.isNotEmpty(city)) {
						json.put("city", city);
					}
					if (StrUtils.isNotEmpty(province)) {
						json.put("province", province);
					}
					if (StrUtils.isNotEmpty(country)) {
						json.put("country", country);
					}

					if (StrUtils.isNotEmpty(accessToken)) {
						json.put("accesstoken", accessToken);
					}
					if (StrUtils.isNotEmpty(refreshToken)) {
						json.put("refreshtoken", refreshToken);
					}
					if (StrUtils.isNotEmpty(expiration)) {
						json.put("expiration", expiration);
					}

					// Malformed extInfo is printed and dropped, and the request is still sent
					// without "ext".
					if (StrUtils.isNotEmpty(extInfo)) {
						try {
							JSONObject extJson = new JSONObject(extInfo);
							json.put("ext", extJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					// The HTTP post runs on App.executeInQueue, outside this listener callback. It
					// reads the captured json and profile values there.
					App.executeInQueue(new Runnable() {
						@Override
						public void run() {
							String requestUrl = Hosts.getUserBindUrl();

							if (App.IS_DEBUG_MODE) {
								// the request body carries tokens, so only the url is logged
								Log.d(TAG, "UMShare User Bind Request => " +
										requestUrl);
							}

							// Both timeout arguments are 3000 ms.
							String resultText = HttpUtils.doPost(
									requestUrl, 3000,
									3000, json);

							if (App.IS_DEBUG_MODE) {
								Log.d(TAG,
										"UMShare User Bind Response => " + resultText);
							}

							try {
								// A reply that is not JSON object text, including a null one,
								// lands in the catch and sends code -2 instead of the reply.
								JSONObject result = new JSONObject(resultText);
								result.put("sdkuid", openId);
								result.put("sdkunick", nickName);
								result.put("sdkuavatar", iconUrl);
								// The sex code defaults to "0"; the two gender strings checked
								// below map to "1" and "2".
								String sex = "0";
								if ("男".equals(gender)) {
									sex = "1";
								} else if ("女".equals(gender)) {
									sex = "2";
								}
								result.put("sdkusex", sex);
								result.put("user_platform", "102");
								result.put("platform", 1);

								String resultData = result.toString();
								// The whole reply reaches the game whatever its code; the code
								// only decides persistence and cleanup.
								GameActivity.callGameFunction(
										"userBindCallback", resultData, 500);

								int code = result.optInt("code");
								// Codes 1 to 3 are saved and the authorization is kept. For
								// example, code 2 saves the reply and returns. Any other code,
								// including 0 when "code" is absent, deletes the SDK's stored
								// WEIXIN authorization; code -4 also shows a toast first.
								if (code >= 1 && code <= 3) {
									saveUserBindInfo(resultData);
									return;
								}

								if (code == -4) {
									App.showToast("此微信号已绑定其他账号", true);
								}
								clearAuth(activity, shareMedia);
							} catch (Exception ex) {
								Log.e(TAG, "UMShare User Bind Response " +
										"Data Parsing Error => " + ex, ex);
								userBindErrorCallback(-2);
							}
						}
					});
				} catch (Exception ex) {
					// A failure while building the request is only logged, so the game gets no
					// userBindCallback in this case.
					Log.e(TAG, "UMShare getPlatformInfo Error => " + ex, ex);
				}
			}

			@Override
			public void onError(SHARE_MEDIA share_media, int action,
								Throwable throwable) {
				Log.e(TAG, "UMShare User Bind Login onError : " +
						share_media + " => " + action + " : " + throwable);
				userBindErrorCallback(-4);
			}

			@Override
			public void onCancel(SHARE_MEDIA share_media, int action) {
				Log.w(TAG, "UMShare User Bind Login onCancel : " +
						share_media + " => " + action);
				userBindErrorCallback(-5);
			}
		});

		return 1;
	}

	/**
	 * Deletes the SDK authorization asynchronously. Each listener callback only logs, and nothing
	 * is reported to the game.
	 */
	private void clearAuth(final GameActivity activity,
						   SHARE_MEDIA shareMedia) {
		UMShareAPI umShareAPI = UMShareAPI.get(activity);
		umShareAPI.deleteOauth(activity, shareMedia, new UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA share_media) {
				Log.d(TAG, "UMShare ClearAuth onStart => " + share_media);
			}

			@Override
			public void onComplete(SHARE_MEDIA share_media, int action,
								   Map<String, String> map) {
				Log.d(TAG, "UMShare ClearAuth onComplete => " +
						share_media + " : " + action);
			}

			@Override
			public void onError(SHARE_MEDIA share_media, int action,
								Throwable throwable) {
				Log.e(TAG, "UMShare ClearAuth onError => " +
						share_media + " : " + action, throwable);
			}

			@Override
			public void onCancel(SHARE_MEDIA share_media, int action) {
				Log.d(TAG, "UMShare ClearAuth onCancel => " +
						share_media + " : " + action);
			}
		});
	}

	/**
	 * Writes the reply to local config and, when an SD card data path is available, to a file with
	 * the same name in that directory.
	 */
	private void saveUserBindInfo(String info) {
		Utils.saveLocalConfig(GAME_USER_BIND_INFO_FILE, info);

		String sdCardDataPath = FileUtils.getSDCardGameDataPath();
		if (StrUtils.isNotEmpty(sdCardDataPath)) {
			FileUtils.writeToFile(sdCardDataPath + File.separatorChar +
					GAME_USER_BIND_INFO_FILE, info);
		}
	}

	/**
	 * Tries local config first and falls back to the SD copy when the local copy is empty or fails
	 * to parse. It returns null when neither copy gives non-empty, parseable JSON.
	 */
	public static JSONObject loadUserBindInfo() {
		try {
			String configData = Utils.loadLocalConfig(GAME_USER_BIND_INFO_FILE);
			if (StrUtils.isNotEmpty(configData)) {
				return new JSONObject(configData);
			}
		} catch (Exception ex) {
			Log.e(TAG, "UMShare loadUserBindInfo Error => " + ex, ex);
		}

		try {
			String sdCardDataPath = FileUtils.getSDCardGameDataPath();
			if (StrUtils.isNotEmpty(sdCardDataPath)) {
				String configData =
						FileUtils.readTextFile(sdCardDataPath +
								File.separatorChar +
								GAME_USER_BIND_INFO_FILE);
				if (StrUtils.isNotEmpty(configData)) {
					return new JSONObject(configData);
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "UMShare loadUserBindInfo Error => " + ex, ex);
		}

		return null;
	}

	/**
	 * Sends only {"code": errorCode} to userBindCallback, with no reply fields.
	 */
	private void userBindErrorCallback(int errorCode) {
		try {
			JSONObject errJson = new JSONObject();
			errJson.put("code", errorCode);
			GameActivity.callGameFunction(
					"userBindCallback", errJson.toString(), 500);
		} catch (Exception ex) {
			Log.e(TAG, "UMShare userBindErrorCallback Error => " + ex, ex);
		}
	}

	@Override
	public void onActivityConfigurationChanged(GameActivity activity,
											   Configuration newConfig) {
		// Closes any open panel and clears the field, so the runnable queued by launchShare skips
		// opening and a new share needs another launchShare call.
		if(null != mShareAction){
			mShareAction.close();

			mShareAction = null;
		}
	}

	@Override
	public void onStart(SHARE_MEDIA share_media) {
		Log.d(TAG, "UMShare onStart => " + share_media.getName());
	}

	/**
	 * Share outcomes reach the game as shareCallback {"code": n}: 1 here, 2 in onError and 3 in
	 * onCancel, while onStart only logs.
	 */
	@Override
	public void onResult(SHARE_MEDIA share_media) {
		Log.d(TAG, "UMShare onResult => " + share_media.getName());
		try {
			JSONObject json = new JSONObject();
			json.put("code", 1);
			GameActivity.callGameFunction(
					"shareCallback", json.toString(), 500);
		} catch (Exception ex) {
			Log.e(TAG, "UMShare onResult Error => " + ex, ex);
		}
	}

	@Override
	public void onError(SHARE_MEDIA share_media, final Throwable throwable) {
		Log.e(TAG, "UMShare onError => " + share_media.getName() +
				" : " + throwable);
		try {
			JSONObject json = new JSONObject();
			json.put("code", 2);
			GameActivity.callGameFunction(
					"shareCallback", json.toString(), 500);
		} catch (Exception ex) {
			Log.e(TAG, "UMShare onError Exception => " + ex, ex);
		}
	}

	@Override
	public void onCancel(SHARE_MEDIA share_media) {
		Log.d(TAG, "UMShare onCancel => " + share_media.getName());
		try {
			JSONObject json = new JSONObject();
			json.put("code", 3);
			GameActivity.callGameFunction(
					"shareCallback", json.toString(), 500);
		} catch (Exception ex) {
			Log.e(TAG, "UMShare onCancel Exception => " + ex, ex);
		}
	}

	@Override
	public int getInstallParams(GameActivity activity, String installParams) {
		// Returns 1 without using its arguments. ShareManager returns 0 instead when no provider
		// is active.
		return 1;
	}
}
