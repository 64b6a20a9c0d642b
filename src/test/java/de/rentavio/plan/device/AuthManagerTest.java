/*
 * Checks that AuthManager keeps login data encrypted in the default shared preferences and gives
 * it back. Answers arrive through promises recorded by RecordedPromise. Each test gets a fresh
 * ReactNativeRuntime and the module it registered, then compares the raw loginData entry with what
 * setLoginData and getLoginData answer.
 */
package de.rentavio.plan.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import de.rentavio.plan.MainApplication;
import de.rentavio.plan.RecordedPromise;
import de.rentavio.plan.standin.ReactNativeRuntime;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    private ReactNativeRuntime runtime;
    private AuthManager authManager;
    private SharedPreferences prefs;

    @Before
    public void start() throws ReflectiveOperationException {
        final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        runtime = new ReactNativeRuntime(app);
        authManager = runtime.context.getNativeModule(AuthManager.class);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * The sample login has roles as an array and tasks as an explicit null, and it leaves out
     * refreshToken, so reading it back shows how each case is kept.
     */
    private static JavaOnlyMap login() {
        return JavaOnlyMap.of("provider", "rentavio", "accessToken", "access-1", "userID", "user-7",
            "roles", JavaOnlyArray.of("admin", "planner"), "tasks", null);
    }

    private static Object set(final AuthManager authManager, final ReadableMap loginData) throws InterruptedException {
        final RecordedPromise answer = new RecordedPromise();
        authManager.setLoginData(loginData, answer.promise);
        return answer.resolved();
    }

    private static ReadableMap get(final AuthManager authManager) throws InterruptedException {
        final RecordedPromise answer = new RecordedPromise();
        authManager.getLoginData(answer.promise);
        return (ReadableMap) answer.resolved();
    }

    @Test
    public void keepsTheLoginEncryptedAndReadsItBackWhole() throws InterruptedException {
        assertEquals(true, set(authManager, login()));
        // The default is the token itself, so a missing entry also fails: the entry must exist and
        // must not show the token in plain text.
        assertFalse(prefs.getString("loginData", "access-1").contains("access-1"));

        // A second AuthManager on the same context does the reading, so the data must come from
        // storage and not from the first instance's fields.
        final ReadableMap loginData = get(new AuthManager(runtime.context));
        assertEquals("rentavio", loginData.getString("provider"));
        assertEquals("access-1", loginData.getString("accessToken"));
        assertEquals("user-7", loginData.getString("userID"));
        // refreshToken was never given, yet it is expected as a key that is present with a null
        // value; tasks keeps its explicit null.
        assertTrue(loginData.hasKey("refreshToken") && loginData.isNull("refreshToken"));
        assertTrue(loginData.hasKey("tasks") && loginData.isNull("tasks"));
        assertEquals(Arrays.asList("admin", "planner"), loginData.getArray("roles").toArrayList());
    }

    @Test
    public void nullClearsTheLogin() throws InterruptedException {
        set(authManager, login());
        set(authManager, null);
        // Setting null must remove the entry, not store an empty value.
        assertFalse(prefs.contains("loginData"));
        assertNull(get(authManager));
    }

    @Test
    public void anEntryThatCannotBeDecryptedReadsAsNullAndIsRemoved() throws InterruptedException {
        // A value that is not an encrypted login is written straight into the preferences; reading
        // it must give null and must also delete it.
        prefs.edit().putString("loginData", "AAAADHNldmVuIGJ5dGVzIG9mIG5vIHVzZQ==").commit();
        assertNull(get(authManager));
        assertFalse(prefs.contains("loginData"));
    }

    @Test
    public void aLoginWithoutAccessTokenIsRefused() {
        final JavaOnlyMap missing = JavaOnlyMap.of("provider", "rentavio", "userID", "user-7");
        final JavaOnlyMap nullToken = login();
        nullToken.putNull("accessToken");
        for (final JavaOnlyMap loginData : Arrays.asList(missing, nullToken)) {
            // The IllegalArgumentException must come from setLoginData itself, since resolved
            // would fail with an AssertionError instead; this holds whether the token key is
            // absent or null.
            assertThrows(IllegalArgumentException.class, () -> set(authManager, loginData));
        }
        // Neither refused login may leave an entry behind.
        assertFalse(prefs.contains("loginData"));
    }

    @Test
    public void resetDeviceAuthResolvesTrue() throws InterruptedException {
        final RecordedPromise answer = new RecordedPromise();
        authManager.resetDeviceAuth(answer.promise);
        assertEquals(true, answer.resolved());
    }
}
