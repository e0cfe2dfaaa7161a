/*
 * Host harness for the README's start command (stubs/start): it does what a phone would do for the
 * app and nothing more. It starts the back-end replacement, the MQTT broker and the device
 * stand-in on localhost, points the app at the back end (gemini.api.url), binds Paho's MqttService
 * (Robolectric binds no service by itself), launches SplashActivity under Robolectric, runs its
 * looper, prints the screen shown and saves a PNG of it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.dordemex.gemini.ui.main.SplashActivity;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.eclipse.paho.android.service.MqttService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartHarness {

    @Test
    public void start() throws Exception {
        Path catalog = Paths.get(System.getProperty("gemini.catalog", "stubs/sample-catalog.json"));
        System.setProperty("gemini.catalog", catalog.toString());
        BrokerLauncher broker = BrokerLauncher.start();
        BackendServer backend = BackendServer.start(0, catalog, broker.url());
        DeviceStandIn device = DeviceStandIn.fromCatalog(catalog, System.getProperty("gemini.device", "GEM1001"), 3000);
        device.start(broker.url());
        System.setProperty("gemini.api.url", backend.url());
        System.out.println("Back end: " + backend.url());
        System.out.println("MQTT broker: " + broker.url());
        System.out.println("Device stand-in: " + device.serial);

        android.app.Application app = RuntimeEnvironment.getApplication();
        MqttService service = Robolectric.buildService(MqttService.class).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), service.onBind(new Intent()));

        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        long end = System.currentTimeMillis() + Long.getLong("gemini.run.ms", 3000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen shown by " + activity.getClass().getSimpleName() + ":");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        Path png = Paths.get("target", "start-screen.png").toAbsolutePath();
        try (FileOutputStream out = new FileOutputStream(png.toFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);

        device.stop();
        backend.stop();
        broker.stop();
    }

    /** Prints the text of every visible TextView (buttons included), in layout order. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
