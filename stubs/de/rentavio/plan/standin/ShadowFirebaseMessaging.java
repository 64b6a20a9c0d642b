package de.rentavio.plan.standin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for Firebase Cloud Messaging, which needs a Firebase project and Play services. It
 * issues this installation's registration token itself.
 */
@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    /**
     * Fresh for each JVM run, while FCM keeps an installation's token across app restarts.
     */
    private static final String token = UUID.randomUUID().toString();

    @Implementation
    protected static FirebaseMessaging getInstance() {
        return Shadow.newInstanceOf(FirebaseMessaging.class);
    }

    @Implementation
    protected Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
