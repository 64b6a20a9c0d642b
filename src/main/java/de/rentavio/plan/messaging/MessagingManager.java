/*
 * Exposes the Firebase Cloud Messaging token to JavaScript as a React Native module. The token
 * call settles its promise later, from the Firebase task's completion listener. The two
 * authorization calls resolve at once with fixed values, so JS always sees messaging as permitted.
 */
package de.rentavio.plan.messaging;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.firebase.messaging.FirebaseMessaging;

public class MessagingManager extends ReactContextBaseJavaModule {
    public MessagingManager(@NonNull final ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getMessagingToken(@NonNull final Promise promise) {
        // Each outcome settles the promise exactly once. A failed task rejects with its own
        // exception, a null result rejects with "EUNSPECIFIED", and otherwise the token string is
        // resolved.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                promise.reject(task.getException());
                return;
            }
            String result = task.getResult();
            if (result == null) {
                promise.reject("EUNSPECIFIED", "result was null");
                return;
            }
            promise.resolve(result);
        });
    }

    @ReactMethod
    public void getMessagingAuthorization(@NonNull final Promise promise) {
        promise.resolve("authorized");
    }

    @ReactMethod
    public void authorizeMessaging(@NonNull final Promise promise) {
        promise.resolve(true);
    }

    @NonNull
    @Override
    public String getName() {
        return "MessagingManager";
    }
}
