/*
 * Checks the three MessagingManager calls that JavaScript uses for push messaging: the token, the
 * authorization state, and a request to authorize. Each answer arrives through a RecordedPromise.
 */
package de.rentavio.plan.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import de.rentavio.plan.MainApplication;
import de.rentavio.plan.RecordedPromise;
import de.rentavio.plan.standin.ReactNativeRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagingManagerTest {
    @Test
    public void answersTheTokenAndTheAuthorization() throws Exception {
        final ReactNativeRuntime runtime = new ReactNativeRuntime((MainApplication) RuntimeEnvironment.getApplication());
        final MessagingManager messagingManager = runtime.context.getNativeModule(MessagingManager.class);

        final RecordedPromise token = new RecordedPromise();
        messagingManager.getMessagingToken(token.promise);
        // Runs the tasks posted to the main looper, which runs on the test thread, so that the
        // token answer can arrive before the promise is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        // The expected token is read from FirebaseMessaging in the test, so the module must pass
        // that value on unchanged.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), token.resolved());

        final RecordedPromise authorization = new RecordedPromise();
        messagingManager.getMessagingAuthorization(authorization.promise);
        assertEquals("authorized", authorization.resolved());

        final RecordedPromise authorized = new RecordedPromise();
        messagingManager.authorizeMessaging(authorized.promise);
        assertEquals(true, authorized.resolved());
    }
}
