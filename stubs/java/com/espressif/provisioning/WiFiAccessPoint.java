// Stand-in for the Espressif BLE provisioning library, for the device's Wi-Fi setup over BLE (the device is hardware, not rebuilt): the catalogue device (setting gemini.catalog) answers; written from the app's caller, not the real library.
package com.espressif.provisioning;

/** One Wi-Fi network the device sees: its name, signal in dBm and security (0 = open). */
public class WiFiAccessPoint {
    private String wifiName;
    private int rssi;
    private int security;

    public String getWifiName() {
        return wifiName;
    }

    public void setWifiName(String wifiName) {
        this.wifiName = wifiName;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getSecurity() {
        return security;
    }

    public void setSecurity(int security) {
        this.security = security;
    }
}
