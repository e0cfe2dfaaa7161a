// Stand-in for the Espressif BLE provisioning library, for the device's Wi-Fi setup over BLE (the device is hardware, not rebuilt): the catalogue device (setting gemini.catalog) answers; written from the app's caller, not the real library.
package com.espressif.provisioning.listeners;

/** Outcome of ESPDevice.provision, called on the main thread. */
public interface ProvisionListener {
    /** The device refused the secure session (wrong proof of possession). */
    void createSessionFailed(Exception e);

    /** The device joined the network. */
    void deviceProvisioningSuccess();

    /** The device could not join the network (unknown network or wrong password). */
    void onProvisioningFailed(Exception e);
}
