/*
 * Receives Firebase Cloud Messaging callbacks in a background service and passes two kinds of them
 * to JavaScript through MainApplication.emitDeviceEvent. A token refresh becomes an "onNewToken"
 * event carrying the token. A qualifying data message becomes an "onPushAction" event. Each event
 * body is a single-key map built with Arguments.
 */
package de.rentavio.plan.messaging;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.rentavio.plan.MainApplication;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {
    /**
     * The cast throws ClassCastException unless the running Application is a MainApplication,
     * which both callbacks rely on to reach JavaScript.
     */
    private MainApplication app() {
        return (MainApplication) getApplication();
    }

    @Override
    public void onNewToken(@NonNull final String token) {
        WritableMap map = Arguments.createMap();
        map.putString("token", token);
        app().emitDeviceEvent("onNewToken", map);
    }

    @Override
    public void onMessageReceived(@NonNull final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        // Only data payloads carrying a "rentavio.action" key reach JS, as "onPushAction".
        // Notification-only messages and other data keys emit nothing.
        if (data.size() > 0) {
            String action = data.get("rentavio.action");
            if (action != null) {
                WritableMap map = Arguments.createMap();
                map.putString("action", action);
                app().emitDeviceEvent("onPushAction", map);
            }
        }
    }
}
