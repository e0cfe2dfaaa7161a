// Stand-in for the Espressif BLE provisioning library, for the device's Wi-Fi setup over BLE (the device is hardware, not rebuilt): the catalogue device (setting gemini.catalog) answers; written from the app's caller, not the real library.
package com.espressif.provisioning;

import android.content.Context;

/** Entry point: creates the device object that the app connects to and provisions. */
public class ESPProvisionManager {
    private static ESPProvisionManager instance;

    private final Context context;

    private ESPProvisionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ESPProvisionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ESPProvisionManager(context);
        }
        return instance;
    }

    public ESPDevice createESPDevice() {
        return new ESPDevice(context.getMainLooper());
    }
}
