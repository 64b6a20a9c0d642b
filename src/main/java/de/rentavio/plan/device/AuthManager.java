/*
 * React Native module, registered as "AuthManager", that lets JavaScript read, save and clear
 * login data. Each call goes to a KeystoreService built once from the module's context, which
 * keeps the data encrypted, while LoginData converts between the bridge map and the stored form.
 */
package de.rentavio.plan.device;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class AuthManager extends ReactContextBaseJavaModule {
    private final KeystoreService keystoreService;

    public AuthManager(final ReactApplicationContext reactContext) {
        super(reactContext);
        this.keystoreService = new KeystoreService(reactContext);
    }

    @Override
    public String getName() {
        return "AuthManager";
    }

    @ReactMethod
    public void getLoginData(final Promise promise) {
        final LoginData loginData = keystoreService.getLoginData();
        // Resolves null both when nothing is stored and when the stored entry could not be read.
        promise.resolve(loginData == null ? null : loginData.toMap());
    }

    @ReactMethod
    public void setLoginData(final ReadableMap loginData, final Promise promise) {
        // A null map clears the stored entry. Resolves false when the login could not be saved.
        promise.resolve(keystoreService.setLoginData(loginData == null ? null : new LoginData(loginData)));
    }

    @ReactMethod
    public void resetDeviceAuth(final Promise promise) {
        promise.resolve(true);
    }
}
