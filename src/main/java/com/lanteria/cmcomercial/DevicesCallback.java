/*
 * Receives DeviceIdentifier's result: onSuccess for a verified device, otherwise onError.
 */
package com.lanteria.cmcomercial;

public interface DevicesCallback {
    public void onSuccess();
    public void onError();
}
