/*
 * Has one method, which BaseSdk.getDeviceId calls at once with the stored or newly made id.
 */
package com.obvivex.analyticssdk;

/**
 * Receives the device id that BaseSdk.getDeviceId finds or makes.
 */
public interface ObtainDeviceidCallback {
    void onReceived(String deviceId);
}
