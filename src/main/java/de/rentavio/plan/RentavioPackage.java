/*
 * Builds the native modules that JavaScript can call. React passes the application context to
 * createNativeModules, and each module is made with that same context; no native views are
 * offered.
 */
package de.rentavio.plan;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import de.rentavio.plan.device.AuthManager;
import de.rentavio.plan.device.DeviceManager;
import de.rentavio.plan.messaging.MessagingManager;
import de.rentavio.plan.subscription.SubscriptionManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The app's own native modules, as JavaScript finds them by name. */
public class RentavioPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(final ReactApplicationContext reactContext) {
        // Every call makes a new instance of each module, so no module object is shared between
        // two contexts built from this package.
        return Arrays.asList(
            new AuthManager(reactContext),
            new DeviceManager(reactContext),
            new MessagingManager(reactContext),
            new SubscriptionManager(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(final ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
