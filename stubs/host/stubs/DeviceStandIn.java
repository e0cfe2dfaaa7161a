// Stand-in for the laser device (hardware, not rebuilt): a Paho mqttv3 client that publishes the
// device's status as models.Payload JSON on "<serial>/out" and answers the app's firmware-update
// command "@@@fw_update,<uid>)" on "<serial>" with progress payloads. Not the real device.
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class DeviceStandIn {

    /** Progress values reported after an update command, one every UPDATE_STEP_MS. */
    private static final int[] UPDATE_STEPS = {10, 35, 60, 85, 100};
    private static final long UPDATE_STEP_MS = 500;

    public final String serial;
    public final String uid;
    public final String batch;
    public final String fwUp;
    private final long periodMs;
    private volatile String fwVer;
    private volatile boolean updating;

    // Status values the device reports (battery in mV and mA; calibration below zero is a fault).
    public volatile int wifi = 1;
    public volatile int ble = 0;
    public volatile int voltage = 4120;
    public volatile int current = 350;
    public volatile int life810 = 9500;
    public volatile int life980 = 8700;
    public volatile int cal810 = 12;
    public volatile int cal980 = -3;

    private MqttClient client;
    private ScheduledExecutorService timer;

    /** A device that publishes its status every periodMs milliseconds once started. */
    public DeviceStandIn(String serial, String uid, String batch, String fwVer, String fwUp, long periodMs) {
        this.serial = serial;
        this.uid = uid;
        this.batch = batch;
        this.fwVer = fwVer;
        this.fwUp = fwUp;
        this.periodMs = periodMs;
    }

    /** The catalogue device with this serial (keys SerialNumber, UID, Batch, fw_ver, fw_up). */
    public static DeviceStandIn fromCatalog(Path catalog, String serial, long periodMs) throws IOException {
        try (Reader reader = Files.newBufferedReader(catalog, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (JsonElement element : root.getAsJsonArray("devices")) {
                JsonObject d = element.getAsJsonObject();
                if (serial.equals(text(d, "SerialNumber"))) {
                    return new DeviceStandIn(serial, text(d, "UID"), text(d, "Batch"), text(d, "fw_ver"),
                            text(d, "fw_up"), periodMs);
                }
            }
        }
        throw new IllegalArgumentException("No device " + serial + " in " + catalog);
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Connects to the broker, listens on "<serial>" and starts publishing its status on "<serial>/out". */
    public synchronized void start(String brokerUrl) throws MqttException {
        if (client != null) return;
        MqttClient c = new MqttClient(brokerUrl, "g2_" + serial + "_device", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        c.connect(options);
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "device-" + serial);
            t.setDaemon(true);
            return t;
        });
        c.subscribe(serial, 1, (topic, message) -> onCommand(new String(message.getPayload(), StandardCharsets.UTF_8)));
        client = c;
        timer.scheduleAtFixedRate(() -> publish(statusJson(null)), 0, periodMs, TimeUnit.MILLISECONDS);
    }

    /** Stops publishing and disconnects; start may be called again. */
    public synchronized void stop() {
        if (client == null) return;
        timer.shutdownNow();
        try {
            timer.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            client.disconnect();
            client.close();
        } catch (MqttException e) {
            System.err.println("Device " + serial + ": disconnect failed: " + e);
        }
        client = null;
        updating = false;
    }

    /** The status payload as the device sends it; progress is the "updating" value or null. */
    public String statusJson(Integer progress) {
        JsonObject p = new JsonObject();
        p.addProperty("serial_num", serial);
        p.addProperty("batch", batch);
        p.addProperty("wifi", wifi);
        p.addProperty("ble", ble);
        p.addProperty("V", voltage);
        p.addProperty("I", current);
        p.addProperty("life810", life810);
        p.addProperty("life980", life980);
        p.addProperty("cal810", cal810);
        p.addProperty("cal980", cal980);
        p.addProperty("fw_ver", fwVer);
        p.addProperty("fw_up", fwUp);
        if (progress != null) p.addProperty("updating", progress);
        return p.toString();
    }

    private void onCommand(String command) {
        String text = command.trim();
        if (!text.equals("@@@fw_update," + uid + ")") || updating) return;
        updating = true;
        ScheduledExecutorService t = timer;
        try {
            for (int i = 0; i < UPDATE_STEPS.length; i++) {
                int step = UPDATE_STEPS[i];
                t.schedule(() -> {
                    if (step == 100) {
                        fwVer = fwUp;
                        updating = false;
                    }
                    publish(statusJson(step));
                }, (i + 1) * UPDATE_STEP_MS, TimeUnit.MILLISECONDS);
            }
        } catch (RejectedExecutionException stopped) {
            updating = false;
        }
    }

    private void publish(String json) {
        MqttClient c = client;
        if (c == null || !c.isConnected()) return;
        try {
            MqttMessage message = new MqttMessage(json.getBytes(StandardCharsets.UTF_8));
            message.setQos(1);
            c.publish(serial + "/out", message);
        } catch (MqttException e) {
            System.err.println("Device " + serial + ": publish failed: " + e);
        }
    }
}
