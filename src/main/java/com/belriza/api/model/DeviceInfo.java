/*
 * Gathers the manufacturer, model and OS release from Build for the init request, and reads the
 * screen orientation from the context's current configuration.
 */
package com.belriza.api.model;

import android.content.Context;
import android.os.Build;

/**
 * What init tells the backend about the device.
 */
public class DeviceInfo {
    private String manufacturer;
    private String model;
    private String osVersion;

    public static DeviceInfo getCurrentDevice(Context context) {
        DeviceInfo device = new DeviceInfo();
        device.manufacturer = Build.MANUFACTURER;
        device.model = Build.MODEL;
        device.osVersion = Build.VERSION.RELEASE;
        return device;
    }

    public static int getCurrentOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
