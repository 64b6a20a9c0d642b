/*
 * Checks the DeviceManager actions that leave the app: opening a store page, asking for a review,
 * and reading bundled assets. Started activities are read from Robolectric shadows: from the
 * runtime's activity while one is in the foreground, and from the application after
 * runtime.context.onHostDestroy. Main-looper tasks are run with idle before a promise that depends
 * on them is checked.
 */
package de.rentavio.plan.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import de.rentavio.plan.MainApplication;
import de.rentavio.plan.RecordedPromise;
import de.rentavio.plan.standin.ReactNativeRuntime;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private static final String STORE_PAGE = "market://details?id=de.rentavio.plan";
    private MainApplication app;
    private ReactNativeRuntime runtime;
    private DeviceManager deviceManager;

    @Before
    public void start() throws ReflectiveOperationException {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        runtime = new ReactNativeRuntime(app);
        deviceManager = runtime.context.getNativeModule(DeviceManager.class);
    }

    @Test
    public void storePageOpensInThePlayStoreFromTheForegroundActivity() {
        deviceManager.openInStore(STORE_PAGE);
        final Intent intent = shadowOf(runtime.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(STORE_PAGE), intent.getData());
        // The intent must name the Play Store package, so only that app can handle it.
        assertEquals("com.android.vending", intent.getPackage());
    }

    @Test
    public void storePageFallsBackToAnyAppWithoutThePlayStore() {
        final ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // checkActivities(true) makes Robolectric refuse an intent that no installed activity
        // resolves. The intent for the Play Store package therefore fails, and the browser
        // registered above is the only app that answers market links.
        shadowOf(app).checkActivities(true);

        deviceManager.openInStore(STORE_PAGE);
        final Intent intent = shadowOf(runtime.activity).getNextStartedActivity();
        assertEquals(Uri.parse(STORE_PAGE), intent.getData());
        // A null package means the link was sent again without a target package, for any app that
        // handles it.
        assertNull(intent.getPackage());
    }

    @Test
    public void storePageOpensFromTheAppInANewTaskWithoutAnActivity() {
        // Ending the host leaves no current activity, so the module must start the store from the
        // application context, which needs FLAG_ACTIVITY_NEW_TASK.
        runtime.context.onHostDestroy();
        deviceManager.openInStore(STORE_PAGE);
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", intent.getPackage());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void reviewResolvesWithAnActivityAndRejectsWithout() throws InterruptedException {
        final RecordedPromise reviewed = new RecordedPromise();
        deviceManager.requestReview(reviewed.promise);
        // Under Robolectric the main looper runs on the test thread, so its tasks are run here,
        // before the promise is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, reviewed.resolved());

        runtime.context.onHostDestroy();
        final RecordedPromise refused = new RecordedPromise();
        deviceManager.requestReview(refused.promise);
        shadowOf(Looper.getMainLooper()).idle();
        // Without an activity the review is rejected, and the code EUNSPECIFIED is the first
        // argument of reject.
        assertEquals("EUNSPECIFIED", refused.rejected());
    }

    @Test
    public void readsABundledAssetWholeAndRejectsAMissingOne() throws Exception {
        // The expected text is read from the test asset file itself, so the module must return the
        // whole file unchanged.
        final String text = new String(Files.readAllBytes(Paths.get("src/test/assets/welcome.txt")), StandardCharsets.UTF_8);
        final RecordedPromise asset = new RecordedPromise();
        deviceManager.readAsset("welcome.txt", asset.promise);
        assertEquals(text, asset.resolved());

        final RecordedPromise missing = new RecordedPromise();
        deviceManager.readAsset("missing.txt", missing.promise);
        assertEquals("EUNSPECIFIED", missing.rejected());
    }
}
