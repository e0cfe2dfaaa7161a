// Stand-in for the Espressif BLE provisioning library, for the device's Wi-Fi setup over BLE (the device is hardware, not rebuilt): the catalogue device (setting gemini.catalog) answers; written from the app's caller, not the real library.
package com.espressif.provisioning.listeners;

import com.espressif.provisioning.WiFiAccessPoint;

import java.util.ArrayList;

/** Outcome of ESPDevice.scanNetworks, called on the main thread. */
public interface WiFiScanListener {
    void onWifiListReceived(ArrayList<WiFiAccessPoint> wifiList);

    void onWiFiScanFailed(Exception e);
}
