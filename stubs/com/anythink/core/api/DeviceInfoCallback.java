package com.anythink.core.api;

/**
 * Stand-in for the TopOn SDK's DeviceInfoCallback: not the real SDK.
 */
public interface DeviceInfoCallback {
    void deviceInfo(String deviceInfo);
}
