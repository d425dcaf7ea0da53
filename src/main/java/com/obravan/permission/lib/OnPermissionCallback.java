package com.obravan.permission.lib;

import java.util.List;

/**
 * Result of XXPermissions.request: onGranted with the granted ones (all = every one asked for),
 * then onDenied with the rest (never = at least one may not be asked for again).
 */
public interface OnPermissionCallback {
    /**
     * Not called when nothing was granted.
     */
    void onGranted(List<String> permissions, boolean all);

    /**
     * The default does nothing, so a caller that only needs grants overrides onGranted alone.
     */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
