/*
 * Checks the app as it starts under Robolectric. Each test takes the application that Robolectric
 * created and wraps it in a ReactNativeRuntime. The tests then look at the registered modules, the
 * constants DeviceManager reports, and the events that MessagingService sends to JavaScript
 * through runtime.events.
 */
package de.rentavio.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.messaging.RemoteMessage;

import de.rentavio.plan.device.DeviceManager;
import de.rentavio.plan.messaging.MessagingService;
import de.rentavio.plan.standin.ReactNativeRuntime;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private MainApplication app;
    private ReactNativeRuntime runtime;

    @Before
    public void start() throws ReflectiveOperationException {
        // The cast throws ClassCastException unless the application Robolectric created is a
        // MainApplication.
        app = (MainApplication) RuntimeEnvironment.getApplication();
        runtime = new ReactNativeRuntime(app);
    }

    @Test
    public void registersTheFourModulesByName() {
        // The names are compared as an ordered list, so a change of order fails the test, as does
        // a missing or extra module.
        assertEquals(Arrays.asList("AuthManager", "DeviceManager", "MessagingManager", "SubscriptionManager"),
            Arrays.asList(runtime.modules().keySet().toArray()));
    }

    @Test
    public void deviceConstantsComeFromTheManifestAndSettings() {
        // The ID is written into the secure settings before the constants are read, so deviceID
        // must be taken from there.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        final Map<String, Object> constants = runtime.context.getNativeModule(DeviceManager.class).getConstants();
        assertEquals("1.0", constants.get("appVersion"));
        assertEquals(1, constants.get("buildNumber"));
        assertEquals("release", constants.get("buildType"));
        assertEquals("de.rentavio.plan", constants.get("bundleIdentifier"));
        assertEquals("a1b2c3d4e5f60718", constants.get("deviceID"));
        assertEquals(false, constants.get("hasCamera"));
    }

    @Test
    public void newTokenReachesJs() {
        final MessagingService service = Robolectric.setupService(MessagingService.class);
        // poll without a timeout expects the event to be queued already when onNewToken returns;
        // otherwise event is null and the next line throws.
        service.onNewToken("token-1");
        final ReactNativeRuntime.Event event = runtime.events.poll();
        assertEquals("onNewToken", event.name);
        assertEquals("token-1", ((ReadableMap) event.payload).getString("token"));
    }

    @Test
    public void onlyARentavioActionReachesJs() {
        final MessagingService service = Robolectric.setupService(MessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("other", "x").build());
        // Data without the rentavio.action key must produce no event at all.
        assertTrue(runtime.events.isEmpty());
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("rentavio.action", "openTasks").build());
        final ReactNativeRuntime.Event event = runtime.events.poll();
        assertEquals("onPushAction", event.name);
        assertEquals("openTasks", ((ReadableMap) event.payload).getString("action"));
        // The null from this poll shows that the matching message sent exactly one event.
        assertNull(runtime.events.poll());
    }
}
