/*
 * Context extensions that read the network type and the app version code.
 */
package com.b.w.ep.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** 0 = none, 1 = wifi, 2 = cellular, 3 = other. */
fun Context.getNetworkType(): Int {
    // A missing service or no active network both give 0.
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return 0
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return 0
    return when {
        // Wi-Fi is checked first, so a network with both transports counts as 1.
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 1
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 2
        else -> 3
    }
}

@Suppress("DEPRECATION")
fun Context.getVersionCode(): Int = packageManager.getPackageInfo(packageName, 0).versionCode
