/*
 * Starts the React Native runtime for the app. The host built here hands React the stock package
 * and the app's own native modules, and turns developer support off. React gets the host through
 * getReactNativeHost. emitDeviceEvent reaches JavaScript through that same host, so it works only
 * once the host's instance manager has a current React context.
 */
package de.rentavio.plan;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // False keeps the bundled JavaScript in use instead of loading it from a development
            // server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new MainReactPackage(), new RentavioPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    /**
     * Sends the event to JS as SubscriptionManager does. Without a running React context there is
     * no JS to receive it, and the event is dropped.
     */
    public void emitDeviceEvent(final String eventName, final WritableMap params) {
        final ReactContext reactContext = reactNativeHost.getReactInstanceManager().getCurrentReactContext();
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        }
    }
}
