package com.obravan.permission.lib;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permission requests. The request runs in a headless Fragment added to the Activity, which
 * receives the system's answer, so the Activity needs no code of its own.
 */
public final class XXPermissions {
    private static final String TAG = "ENJOY_GAME";
    /** Request code of the settings page; the Activity's onActivityResult checks it. */
    public static final int SETTINGS_REQUEST_CODE = 1025;

    private final Context context;
    /**
     * Accumulates across permission() calls; duplicates are kept.
     */
    private final List<String> permissions = new ArrayList<>();

    private XXPermissions(Context context) {
        this.context = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
        return this;
    }

    /**
     * Nothing missing: onGranted(all, true) at once. Otherwise the context must be an Activity; the
     * missing ones are asked for and the callback gets the answer.
     */
    public void request(OnPermissionCallback callback) {
        String[] asked = permissions.toArray(new String[0]);
        if (getDenied(context, asked).isEmpty()) {
            // Answered synchronously on the caller's thread, with no fragment added.
            callback.onGranted(new ArrayList<>(permissions), true);
            return;
        }
        // The context must be an Activity here. The request is made in the fragment's onCreate,
        // after the commit runs.
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = asked;
        fragment.callback = callback;
        ((Activity) context).getFragmentManager().beginTransaction().add(fragment, "XXPermissions").commitAllowingStateLoss();
    }

    public static List<String> getDenied(Context context, String... permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                denied.add(permission);
            }
        }
        return denied;
    }

    public static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            // The install permission is an app-op: granted on the "unknown sources" page, not at run time.
            boolean granted = Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(permission)
                    ? context.getPackageManager().canRequestPackageInstalls()
                    : context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the settings page where the permissions are granted by hand (the "unknown sources" page
     * for the install permission, else the app details page); the result comes back with 1025.
     */
    public static void startPermissionActivity(Activity activity, String... permissions) {
        // A null array opens the app details page.
        boolean install = permissions != null && Arrays.asList(permissions).contains(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        Intent intent = new Intent(install ? Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES : Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, SETTINGS_REQUEST_CODE);
    }

    /**
     * Headless fragment: asks once it is created, reports the grant state once the answer arrives,
     * then removes itself. Recreated by the system without a callback, it only removes itself.
     */
    public static final class RequestFragment extends Fragment {
        /**
         * Only answers carrying this code are handled.
         */
        private static final int REQUEST_CODE = 1024;
        String[] permissions;
        OnPermissionCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // With no callback there is nothing to report to, so no request is made.
            if (callback == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] asked, int[] results) {
            OnPermissionCallback cb = callback;
            if (requestCode != REQUEST_CODE || cb == null) {
                return;
            }
            // Cleared first, so any later answer is ignored.
            callback = null;
            // Taken before the removal is committed.
            Activity activity = getActivity();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();

            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean never = false;
            for (String permission : permissions) {
                // Grant state is read from the system again, not from results, so the install
                // permission's app-op state counts too.
                if (isGranted(activity, permission)) {
                    granted.add(permission);
                } else {
                    denied.add(permission);
                    // A denied permission with no rationale is taken as "don't ask again"; one
                    // such permission sets never.
                    never |= !activity.shouldShowRequestPermissionRationale(permission);
                }
            }
            Log.d(TAG, "XXPermissions result => granted " + granted + ", denied " + denied);
            // On a partial grant both callbacks run, onGranted first.
            if (!granted.isEmpty()) {
                cb.onGranted(granted, denied.isEmpty());
            }
            if (!denied.isEmpty()) {
                cb.onDenied(denied, never);
            }
        }
    }
}
