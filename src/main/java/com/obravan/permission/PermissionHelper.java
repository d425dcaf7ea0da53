/*
 * Decides which runtime permissions the game needs, asks for the ones still denied through
 * XXPermissions, and passes the outcome to the caller's granted or denied actions. The permission
 * level from GameActivity selects a fixed list, and checkPermissions trims it to the denied ones.
 * Remote config can switch these requests off or cap them per app version. On first use a
 * PermissionDialog may precede the system request, and first-launch events record each stage. APK
 * installs may detour through the settings screen, parking the install in the static PENDING_TASK
 * until onActivityResult resumes it.
 */
package com.obravan.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;

import com.obravan.app.App;
import com.obravan.app.BaseGame;
import com.obravan.app.GameActivity;
import com.obravan.app.GameApplication;
import com.obravan.config.ConfigManager;
import com.obravan.gamesdk.R;
import com.obravan.permission.lib.OnPermissionCallback;
import com.obravan.permission.lib.XXPermissions;
import com.obravan.report.Reporter;
import com.obravan.sdk.common.utils.BaseUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

public class PermissionHelper {

  public static final String TAG = "ENJOY_GAME";

  /**
   * Cached target SDK, where 0 means not read yet. The first needRequestPermission call fills it
   * in.
   */
  private static int TARGET_SDK_VERSION = 0;

  /**
   * Shared static state written by the settings dialog and read and cleared by onActivityResult.
   */
  public static PermissionTask PENDING_TASK;

  public static boolean autoRequestNecessaryPermission() {
    // Mode 1 is also what a missing config key yields, so auto-request is on by default.
    return getNecessaryPermissionMode() == 1;
  }

  public static int getNecessaryPermissionMode() {
    return ConfigManager.getConfig().optInt("NECESSARY_PERMISSION_MODE", 1);
  }

  public static int getNecessaryPermissionDesc() {
    return ConfigManager.getConfig().optInt("NECESSARY_PERMISSION_DESC", 0);
  }

  public static boolean needRequestPermission(Context context) {
    if (TARGET_SDK_VERSION <= 0) {
      TARGET_SDK_VERSION = BaseUtils.getTargetSdkVersion(context);
      Log.i(TAG, ">>> CURRENT_OS_VERSION => " + Build.VERSION.SDK_INT);
      Log.i(TAG, ">>> TARGET_SDK_VERSION => " + TARGET_SDK_VERSION);
    }

    // Runtime permissions apply only when both the app's target SDK and the device's SDK are 23 or
    // higher.
    boolean need = TARGET_SDK_VERSION >= 23 && Build.VERSION.SDK_INT >= 23;
    Log.d(TAG, ">>> needRequestPermission => " + need);
    return need;
  }

  /**
   * Level 0 or below gives null, 2 drops fine location, 3 gives storage and phone, 4 storage only,
   * 5 phone only, and 6 or 7 an empty list. Level 1 and every other value give all five.
   * checkPermissions turns null and empty into the same "nothing to ask" result, so levels 0, 6
   * and 7 call granted at once.
   */
  private static String[] getNecessaryPermission(int permissionLevel) {
    if (permissionLevel <= 0) {
      return null;
    }

    String[] allPermissions = new String[] {
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.READ_PHONE_STATE",
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.ACCESS_FINE_LOCATION"
    };
    String[] noFineLocation = new String[] {
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.READ_PHONE_STATE",
        "android.permission.ACCESS_COARSE_LOCATION"
    };
    String[] storageAndPhone = new String[] {
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.READ_PHONE_STATE"
    };
    String[] storageOnly = new String[] {
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE",
    };
    String[] phoneOnly = new String[] {
        "android.permission.READ_PHONE_STATE"
    };
    String[] noPermission = new String[] {};

    if (permissionLevel == 2) {
      return noFineLocation;
    } else if (permissionLevel == 3) {
      return storageAndPhone;
    } else if (permissionLevel == 4) {
      return storageOnly;
    } else if (permissionLevel == 5) {
      return phoneOnly;
    } else if (permissionLevel == 6) {
      return noPermission;
    } else if (permissionLevel == 7) {
      return noPermission;
    }

    return allPermissions;
  }

  /**
   * The description dialog appears only on the first call for this app's preferences, and later
   * calls go to requestNecessaryPermissions. The dialog path skips the config request limits.
   */
  public static void requestNecessaryPermissionsWithDescDialog(Activity activity, Action<List<String>> granted, Action<List<String>> denied) {
    int permissionLevel = 1;
    boolean hadShown = false;
    try {
      permissionLevel = GameActivity.getPermissionLevel();

      // The flag is saved before anything is shown, so the dialog appears at most once even if the
      // user never confirms. If something here throws, hadShown stays false and the dialog path
      // runs, with level 1 if the level itself could not be read.
      SharedPreferences preferences = activity.getSharedPreferences("permission_desc", Context.MODE_PRIVATE);
      hadShown = preferences.getBoolean("hadshown", false);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putBoolean("hadshown", true);
      editor.apply();
    } catch (Exception e) {
      Log.e(TAG, "requestNecessaryPermissionsWithDescDialog Error => " + e, e);
    }
    if (hadShown) {
      requestNecessaryPermissions(activity, granted, denied);
    } else {
      String[] needPermissions = checkPermissions(getNecessaryPermission(permissionLevel));
      if (needPermissions == null || needPermissions.length < 1) {
        Log.d(TAG, "PermissionHelper.requestNecessaryPermissionsWithDescDialog => All Permissions is granted.");

        if (granted != null) {
          granted.onAction(null);
        }

        return;
      }

      // Lists only the still-denied permissions. On confirm it requests them with reporting on and
      // sends event 2, after event 1 was sent when the dialog appeared.
      PermissionDialog dialog = new PermissionDialog(activity, needPermissions,
          view -> {
            requestPermissions(activity, needPermissions, granted, denied, true);
            reportPermissionRequestEvent(2, null, false);
          });
      dialog.show();

      reportPermissionRequestEvent(1, null, false);
    }
  }

  public static void requestNecessaryPermissions(Activity activity, Action<List<String>> granted, Action<List<String>> denied) {
    try {
      int permissionLevel = GameActivity.getPermissionLevel();
      String[] needPermissions = checkPermissions(getNecessaryPermission(permissionLevel));
      if (needPermissions == null || needPermissions.length < 1) {
        Log.d(TAG, "PermissionHelper.requestNecessaryPermissions => All Permissions is granted.");

        if (granted != null) {
          granted.onAction(null);
        }

        return;
      }

      // A missing key gives -1, which means no limit. 0 means never prompt, and a positive value
      // caps how many requests this app version makes.
      int reqLimit = ConfigManager.getConfig().optInt("NECESSARY_PERMISSION_REQ_LIMIT", -1);
      Log.d(TAG, "Necessary Permission Config => " + permissionLevel + " : " + reqLimit);
      // The granted action runs, or denied only when granted is null, always with a null list.
      if (reqLimit == 0) {
        if (granted != null) {
          granted.onAction(null);
        } else if (denied != null) {
          denied.onAction(null);
        }
        return;
      }

      // With a limit of 2, the first two calls store counts 1 and 2 and request. The third sees 2
      // >= 2 and skips the request.
      if (reqLimit > 0) {
        SharedPreferences preferences = activity.getSharedPreferences("necessary_permission_" + BaseUtils.getVersionCode(activity), Context.MODE_PRIVATE);
        int reqCount = preferences.getInt("req_count", 0);
        if (reqCount >= reqLimit) {
          Log.w(TAG, "Necessary Permission Request count out of limit : " + reqCount + " >= " + reqLimit);

          if (granted != null) {
            granted.onAction(null);
          } else if (denied != null) {
            denied.onAction(null);
          }
          return;
        }

        // The count rises before the request, so an attempt counts even if the user never answers.
        // The version code in the preferences name resets the count for each new app version.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("req_count", reqCount + 1);
        editor.apply();
      }

      requestPermissions(activity, needPermissions, granted, denied, true);
    } catch (Exception e) {
      // On an exception here neither action runs.
      Log.e(TAG, "requestNecessaryPermissions Exception => " + e, e);
    }
  }

  public static void requestPermissions(Activity activity, String[] permissions, Action<List<String>> granted, Action<List<String>> denied) {
    // The public form never sends request events. Only the necessary-permission flows do.
    requestPermissions(activity, permissions, granted, denied, false);
  }

  /**
   * Re-checks which permissions are denied, then shows the system request on the UI thread.
   * Granted actions get null, not a list, when nothing needed asking, so actions must accept a
   * null list.
   */
  private static void requestPermissions(Activity activity, String[] permissions, Action<List<String>> granted, Action<List<String>> denied, boolean reportEvent) {
    String[] needPermissions = checkPermissions(permissions);
    if (needPermissions == null || needPermissions.length < 1) {
      Log.d(TAG, "PermissionHelper.requestPermissions => All Permissions is granted.");

      if (granted != null) {
        granted.onAction(null);
      }

      return;
    }
    for (String p : needPermissions) {
      Log.d(TAG, "Request Permissions => " + p);
    }

    // The request is posted to the activity's UI thread, so callers may start it from any thread.
    activity.runOnUiThread(() -> {
      try {
        Log.d(TAG, "Start Request Permissions.");

        XXPermissions.with(activity).permission(needPermissions).request(new OnPermissionCallback() {
          @Override
          public void onGranted(List<String> grantedList, boolean allGranted) {
            if (App.IS_DEBUG_MODE) {
              Log.d(TAG, "Permission All Granted : " + allGranted);
              for (String permission : grantedList) {
                Log.d(TAG, "Permission Granted : " + permission);
              }
            }

            if (granted != null) {
              Log.d(TAG, "Execute Permission Granted Action.");
              granted.onAction(grantedList);
            }

            // Event 3 carries the granted list and the all-granted flag.
            if (reportEvent) {
              reportPermissionRequestEvent(3, grantedList, allGranted);
            }
          }

          @Override
          public void onDenied(List<String> deniedList, boolean allDenied) {
            if (App.IS_DEBUG_MODE) {
              Log.d(TAG, "Permission All Denied : " + allDenied);
              for (String permission : deniedList) {
                Log.w(TAG, "Permission Denied : " + permission);
              }
            }

            if (denied != null) {
              Log.d(TAG, "Execute Permission Denied Action.");
              denied.onAction(deniedList);
            }

            if (reportEvent) {
              // Event 4 passes allDenied through the allGranted parameter.
              reportPermissionRequestEvent(4, deniedList, allDenied);
            }
          }
        });
      } catch (Exception e) {
        Log.e(TAG, "requestPermissions Exception => " + e, e);
        // If starting the request throws, the user sees a toast and denied gets a null list.
        App.showToast("权限申请失败.", true);

        if (denied != null) {
          denied.onAction(null);
        }
      }
    });
  }

  /**
   * Reports typeCode 1 for dialog shown, 2 for confirm tapped, 3 for granted and 4 for denied.
   */
  private static void reportPermissionRequestEvent(int typeCode, List<String> permissions, boolean allGranted) {
    // Events are sent only while the launch count is at most 1.
    if (BaseUtils.getLaunchCount() > 1) {
      return;
    }

    if (permissions != null && permissions.size() > 0) {
      Set<String> permissionSet = new HashSet<>();
      for (String permission : permissions) {
        // Strips the prefix and maps storage to S, location to L and phone state to P, keeping
        // other short names. The set removes duplicates, so READ and WRITE external storage become
        // a single S.
        permission = permission.replace("android.permission.", "").toUpperCase(Locale.ROOT);
        if (permission.contains("EXTERNAL_STORAGE")) {
          permission = "S";
        } else if (permission.endsWith("_LOCATION")) {
          permission = "L";
        } else if (permission.endsWith("PHONE_STATE")) {
          permission = "P";
        }
        permissionSet.add(permission);
      }

      // The event value is typeCode, the 1 or 0 flag, then the distinct codes. Without a list it
      // is typeCode alone.
      JSONArray eventValue = new JSONArray();
      eventValue.put(typeCode);
      eventValue.put(allGranted ? 1 : 0);
      for (String permission : permissionSet) {
        eventValue.put(permission);
      }
      Reporter.reportNow(3, eventValue);
    } else {
      JSONArray eventValue = new JSONArray();
      eventValue.put(typeCode);
      Reporter.reportNow(3, eventValue);
    }
  }

  /**
   * Returns null for null or empty input, otherwise the denied subset, which is empty when
   * everything is granted.
   */
  private static String[] checkPermissions(String[] permissions) {
    if (permissions == null || permissions.length < 1) {
      return null;
    }

    // Uses the application context, so no activity is needed, but the GameApplication instance
    // must already exist.
    Context context = GameApplication.getInstance().getApplicationContext();
    List<String> needPermissions = XXPermissions.getDenied(context, permissions);
    return needPermissions.toArray(new String[needPermissions.size()]);
  }

  public static boolean isGranted(String[] permissions) {
    Context context = GameApplication.getInstance().getApplicationContext();
    return XXPermissions.isGranted(context, permissions);
  }

  public static Uri getFileUri(Context context, File file) {
    // From API 24 a content URI is built for the authority made of the package name plus the
    // suffix. FileProvider throws if no provider is declared for that authority. Older versions
    // use a plain file URI.
    if (Build.VERSION.SDK_INT >= 24) {
      return FileProvider.getUriForFile(context, context.getPackageName() + ".file.path.share", file);
    } else {
      return Uri.fromFile(file);
    }
  }

  private static void launchInstallIntent(Activity context, File pkgFile) {
    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
    // NEW_TASK lets the installer start as its own task. The grant flags give it access to the
    // content URI.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Uri fileUri = PermissionHelper.getFileUri(context, pkgFile);
    if (App.IS_DEBUG_MODE) {
      Log.i(TAG, "Install Uri => " + fileUri);
    }
    intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    context.startActivity(intent);
  }

  public static void installApk(Activity context, File pkgFile) {
    boolean shouldShowRationale = false;
    // Below API 23 there is no rationale check, so the installer launches directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      shouldShowRationale = context.shouldShowRequestPermissionRationale(Manifest.permission.REQUEST_INSTALL_PACKAGES);
    }
    Log.d(TAG, "PermissionHelper installApk shouldShowRationale => " + shouldShowRationale);
    // Only when a rationale is due is the user sent to settings, with the install parked as a type
    // 1 task.
    if (shouldShowRationale) {
      showPermissionSettingActivity(context, "请授予应用安装权限，以进行版本更新。", new PermissionTask(1, pkgFile, Manifest.permission.REQUEST_INSTALL_PACKAGES));
    } else {
      launchInstallIntent(context, pkgFile);
    }
  }

  private static void showPermissionSettingActivity(Activity activity, String tip, PermissionTask task) {
    // Returns without doing anything when any argument is missing or the tip is empty.
    if (activity == null || TextUtils.isEmpty(tip) || task == null) {
      return;
    }
    activity.runOnUiThread(() -> {
      String[] items = new String[] { "确定" };
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
      alertDialogBuilder.setTitle(tip);
      alertDialogBuilder.setCancelable(true);
      // The single item stores the task, for types above 0 only, before opening the settings
      // screen. Backing out of the cancelable dialog leaves PENDING_TASK unchanged.
      alertDialogBuilder.setItems(items, (dialog, which) -> {
        if (task.type > 0) {
          PENDING_TASK = task;
        }
        XXPermissions.startPermissionActivity(activity, task.permissions);
      });
      alertDialogBuilder.create().show();
    });
  }

  public static void onActivityResult(final Activity activity) {
    // The task is read and cleared before any work, so it runs at most once even if later checks
    // fail.
    PermissionTask task = PENDING_TASK;
    if (task == null) {
      Log.d(TAG, "PermissionHelper onActivityResult : no pending request");
      return;
    }
    PENDING_TASK = null;

    try {
      // A task with no permissions skips the check. A task whose permissions are still denied is
      // dropped, not kept for another try.
      if (task.permissions != null && task.permissions.length > 0 && !XXPermissions.isGranted(activity.getApplicationContext(), task.permissions)) {
        Log.e(TAG, "PermissionHelper onActivityResult Permissions still denied => " + Arrays.toString(task.permissions));
        return;
      }

      // Type 1 means install, and it proceeds only if the file still exists, is a regular file and
      // is readable.
      if (task.type == 1 && task.param instanceof File) {
        File file = (File) task.param;
        if (file.exists() && file.isFile() && file.canRead()) {
          Log.d(TAG, "PermissionHelper onActivityResult, process pending install request");
          launchInstallIntent(activity, file);
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "PermissionHelper onActivityResult Error => " + e, e);
    }
  }

  public static void showPermissionToast(GameActivity activity, String[] permissions) {
    String text = "";

    String[] permissionNames = activity.getResources().getStringArray(R.array.permission_name);
    int[] permissionIcons = activity.getResources().getIntArray(R.array.permission_icon);
    String[] permissionTitles = activity.getResources().getStringArray(R.array.permission_title);
    String[] permissionInfos = activity.getResources().getStringArray(R.array.permission_info);

    // Uses the same parallel-array, substring-match and first-match rules as the dialog.
    for (int i = 0; i < permissionIcons.length; i++) {
      String permissionName = permissionNames[i];
      String permissionTitle = permissionTitles[i];
      String permissionInfo = permissionInfos[i];

      for (String reqPermission : permissions) {
        if (!reqPermission.contains(permissionName)) {
          continue;
        }

        // Each matching entry adds a bold title and its description as one HTML line.
        text += "<b>" + permissionTitle + " : </b>" + permissionInfo + "<br/>";
        break;
      }
    }

    // Shown even when no entry matched and the text is empty.
    BaseGame.showHtmlToast(text, Gravity.TOP, 0, 0);
  }
}
