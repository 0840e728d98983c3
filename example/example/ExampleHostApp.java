/*
 * A short example host app for the SDK, run under Robolectric, which plays the Android device:
 *   mvn -q test -Dtest=ExampleHostApp -Dsurefire.failIfNoSpecifiedTests=false
 * It prints the device id, the default properties and each batch the collector stand-in decodes.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import collector.CollectorServer;

import com.pingan.pad.skyeye.data.core.ActivityTracker;
import com.pingan.pad.skyeye.data.core.HrxConstants;
import com.pingan.pad.skyeye.data.core.SkyEyeContentProvider;
import com.pingan.pad.skyeye.data.core.StringConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHostApp.App.class)
public class ExampleHostApp {

    /** The host's Application: what an install and the manifest give it, then the SDK's start. */
    public static class App extends Application {
        static CollectorServer collector;

        @Override
        public void onCreate() {
            super.onCreate();
            shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
            // No advertising-id service on this device.
            shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
            Robolectric.setupContentProvider(SkyEyeContentProvider.class, HrxConstants.getContentProviderAuthority(this));
            try {
                collector = new CollectorServer(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            collector.trustInThisJvm();
            StringConfig.defaultKeys[0] = StringConfig.defaultKeys[1] = "localhost:" + collector.getPort();
            StringConfig.fallbackKeys[0] = StringConfig.fallbackKeys[1] = "127.0.0.1";
            ActivityTracker tracker = ActivityTracker.getInstance();
            tracker.setCrashReportEnabled(true);
            tracker.init(this, "demo-20261218", "example");
        }
    }

    /** The host's Activity: what its user does. */
    public static class MainActivity extends Activity {
        void buy() {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("item", "book");
            params.put("price", 25);
            ActivityTracker.getInstance().trackEventWithLabel(this, "buy", "checkout", params);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        ActivityTracker tracker = ActivityTracker.getInstance();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        tracker.setGlobalProperty("plan", "gold");
        activity.get().buy();
        tracker.setLocation(121.47, 31.23);
        tracker.setContextProperty(activity.get(), "city", "Shanghai");
        tracker.reportError(activity.get(), new IllegalStateException("example error"));
        pass(3000);
        activity.pause();
        pass(2000);
        activity.resume();
        pass(2000);

        System.out.println("device id: " + tracker.getDeviceId(activity.get()));
        System.out.println("default properties: " + tracker.getDefaultProperties(activity.get()));

        // A pause longer than the SDK's 30 s ends the session, which is then uploaded.
        activity.pause();
        for (int i = 0; i < 600 && !sessionEnded(); i++) {
            pass(100);
        }
        System.out.println("the collector took " + App.collector.batches.size() + " batches; session ended: " + sessionEnded());
        App.collector.close();
    }

    private static boolean sessionEnded() {
        synchronized (App.collector.batches) {
            for (Map<String, Object> batch : App.collector.batches) {
                for (Object item : (List<Object>) batch.get("items")) {
                    Map<String, Object> session = (Map<String, Object>) ((Map<String, Object>) item).get("session");
                    if (session != null && Long.valueOf(3).equals(session.get("status"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Lets time pass on the device and on the wall clock, with the SDK's threads running. */
    private static void pass(long millis) throws InterruptedException {
        for (long passed = 0; passed < millis; passed += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }
}
