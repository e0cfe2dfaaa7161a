// Stand-in for the Espressif BLE provisioning library, for the device's Wi-Fi setup over BLE (the device is hardware, not rebuilt): the catalogue device (setting gemini.catalog) answers; written from the app's caller, not the real library.
package com.espressif.provisioning;

import android.os.Handler;
import android.os.Looper;

import com.espressif.provisioning.listeners.DeviceConnectionListener;
import com.espressif.provisioning.listeners.ProvisionListener;
import com.espressif.provisioning.listeners.WiFiScanListener;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The device reached over BLE. Its name is the serial number of a device in the catalogue JSON
 * (system property gemini.catalog), whose "pop", "networks" (ssid, rssi, security, password) it
 * uses. The radio work runs on one background thread, in call order; every listener is called on
 * the main thread.
 */
public class ESPDevice {

    /** The parts of the catalogue JSON the device uses. */
    private static class Catalog {
        List<CatalogDevice> devices;
    }

    private static class CatalogDevice {
        @SerializedName("SerialNumber")
        String serialNumber;
        String pop;
        List<Network> networks;
    }

    private static class Network {
        String ssid;
        int rssi;
        int security;
        String password;
    }

    private static final ExecutorService RADIO = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "ble-provisioning");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler mainHandler;
    private String deviceName;
    private String proofOfPossession;
    /** The connected device; null while not connected. Only touched on the radio thread. */
    private CatalogDevice connected;

    ESPDevice(Looper mainLooper) {
        this.mainHandler = new Handler(mainLooper);
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setProofOfPossession(String proofOfPossession) {
        this.proofOfPossession = proofOfPossession;
    }

    /** Connects to the device named by setDeviceName. */
    public void connectToDevice(DeviceConnectionListener listener) {
        final String name = deviceName;
        RADIO.execute(() -> {
            CatalogDevice found = null;
            Exception error = null;
            try {
                found = findDevice(name);
                if (found == null) {
                    error = new IOException("No device named " + name + " found nearby");
                }
            } catch (IOException | RuntimeException e) {
                error = new IOException("Bluetooth connection failed: " + e.getMessage(), e);
            }
            connected = found;
            final Exception failure = error;
            mainHandler.post(() -> {
                if (failure == null) {
                    listener.onDeviceConnected();
                } else {
                    listener.onDeviceConnectionFailed(failure);
                }
            });
        });
    }

    /** Asks the device for the Wi-Fi networks it sees. */
    public void scanNetworks(WiFiScanListener listener) {
        final String pop = proofOfPossession;
        RADIO.execute(() -> {
            Exception failure = sessionError(pop);
            if (failure != null) {
                mainHandler.post(() -> listener.onWiFiScanFailed(failure));
                return;
            }
            ArrayList<WiFiAccessPoint> list = new ArrayList<>();
            if (connected.networks != null) {
                for (Network network : connected.networks) {
                    WiFiAccessPoint accessPoint = new WiFiAccessPoint();
                    accessPoint.setWifiName(network.ssid);
                    accessPoint.setRssi(network.rssi);
                    accessPoint.setSecurity(network.security);
                    list.add(accessPoint);
                }
            }
            mainHandler.post(() -> listener.onWifiListReceived(list));
        });
    }

    /** Sends the credentials; the device joins the network only with its password. */
    public void provision(String ssid, String passphrase, ProvisionListener listener) {
        final String pop = proofOfPossession;
        RADIO.execute(() -> {
            Exception sessionFailure = sessionError(pop);
            if (sessionFailure != null) {
                mainHandler.post(() -> listener.createSessionFailed(sessionFailure));
                return;
            }
            Network network = null;
            if (connected.networks != null) {
                for (Network candidate : connected.networks) {
                    if (candidate.ssid != null && candidate.ssid.equals(ssid)) {
                        network = candidate;
                        break;
                    }
                }
            }
            String expected = network == null || network.password == null ? "" : network.password;
            String given = passphrase == null ? "" : passphrase;
            if (network == null) {
                Exception failure = new Exception("Network " + ssid + " not found by the device");
                mainHandler.post(() -> listener.onProvisioningFailed(failure));
            } else if (!expected.equals(given)) {
                Exception failure = new Exception("Wi-Fi authentication failed for " + ssid);
                mainHandler.post(() -> listener.onProvisioningFailed(failure));
            } else {
                mainHandler.post(listener::deviceProvisioningSuccess);
            }
        });
    }

    public void disconnectDevice() {
        RADIO.execute(() -> connected = null);
    }

    /** Null when a secure session with this proof of possession can be made, else the reason. */
    private Exception sessionError(String pop) {
        if (connected == null) {
            return new IllegalStateException("Not connected to the device");
        }
        if (connected.pop == null || !connected.pop.equals(pop)) {
            return new SecurityException("The device rejected the proof of possession");
        }
        return null;
    }

    private static CatalogDevice findDevice(String serialNumber) throws IOException {
        String path = System.getProperty("gemini.catalog", "stubs/sample-catalog.json");
        Catalog catalog;
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            catalog = new Gson().fromJson(reader, Catalog.class);
        }
        if (catalog != null && catalog.devices != null && serialNumber != null) {
            for (CatalogDevice device : catalog.devices) {
                if (serialNumber.equals(device.serialNumber)) {
                    return device;
                }
            }
        }
        return null;
    }
}
