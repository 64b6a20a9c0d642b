/*
 * React Native module, registered as "DeviceManager", that reports app and device facts as
 * constants and offers three actions: opening a store page, asking for an in-app review through
 * Play Core, and reading a bundled asset as text. Activities are started through a private helper
 * that uses the current activity when there is one and the application context otherwise.
 */
package de.rentavio.plan.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class DeviceManager extends ReactContextBaseJavaModule {

  public DeviceManager(final ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "DeviceManager";
  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();

    final ReactApplicationContext reactContext = getReactApplicationContext();
    final PackageManager packageManager = reactContext.getPackageManager();
    final String packageName = reactContext.getPackageName();

    // Defaults are put first so that every key exists even if the package lookup below fails.
    constants.put("appVersion", "unknown");
    constants.put("buildNumber", 0);
    constants.put("buildType", "unknown");
    constants.put("bundleIdentifier", "unknown");
    constants.put("deviceID", "unknown");
    constants.put("hasCamera", false);

    // Only getPackageInfo declares NameNotFoundException here, so on that failure none of the real
    // values are written and all six defaults are returned.
    try {
      final PackageInfo pInfo = packageManager.getPackageInfo(packageName, 0);
      constants.put("appVersion", pInfo.versionName);
      constants.put("buildNumber", pInfo.versionCode);
      constants.put("buildType", "release");
      constants.put("bundleIdentifier", packageName);
      constants.put("deviceID", getDeviceID(reactContext));
      constants.put("hasCamera", hasCamera(packageManager));
    } catch (final PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    return constants;
  }

  @ReactMethod
  public void openInStore(final String appStoreLocale) {
    // The argument is parsed as a complete URI. The Play Store app is tried first; if it is
    // absent, any app that handles the same URI is used; if there is none, nothing opens.
    final Uri uri = Uri.parse(appStoreLocale);
    try {
      final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.setPackage("com.android.vending");
      startActivity(intent);
    } catch (final ActivityNotFoundException exception) {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
      } catch (final ActivityNotFoundException ignore) {
        // No app on the device handles the URI, so there is nothing to open.
      }
    }
  }

  @ReactMethod
  public void requestReview(final Promise promise) {
    final ReviewManager reviewManager = ReviewManagerFactory.create(getReactApplicationContext());
    // There are two steps: requestReviewFlow obtains a ReviewInfo, then launchReviewFlow shows it
    // on the current activity. A failed request rejects with its exception, and a missing activity
    // rejects with EUNSPECIFIED.
    reviewManager.requestReviewFlow().addOnCompleteListener(request -> {
      if (!request.isSuccessful()) {
        promise.reject(request.getException());
        return;
      }

      final Activity currentActivity = getCurrentActivity();
      if (currentActivity == null) {
        promise.reject("EUNSPECIFIED", "activity is null");
        return;
      }

      final ReviewInfo reviewInfo = request.getResult();
      final Task<Void> review = reviewManager.launchReviewFlow(currentActivity, reviewInfo);
      // Once the flow is launched, the promise is only resolved, with true or false from the task
      // outcome, and never rejected.
      review.addOnCompleteListener(task -> promise.resolve(task.isSuccessful()));
    });
  }

  @ReactMethod
  public void readAsset(final String fileName, final Promise promise) {
    final AssetManager assetManager = getReactApplicationContext().getAssets();
    // try-with-resources closes the asset stream on success and on failure. A missing file or a
    // read error rejects with EUNSPECIFIED and the exception message.
    try (final InputStream input = assetManager.open(fileName)) {
      final ByteArrayOutputStream result = new ByteArrayOutputStream();
      final byte[] buffer = new byte[1024];
      int length;
      // Copies in chunks of up to 1024 bytes until read returns -1. Decoding to text happens only
      // after all bytes are collected, so a multi-byte UTF-8 character split across two chunks
      // stays intact.
      while ((length = input.read(buffer)) != -1) {
          result.write(buffer, 0, length);
      }
      promise.resolve(result.toString("UTF-8"));
    } catch (final IOException exception) {
      promise.reject("EUNSPECIFIED", exception.getMessage());
    }
  }

  private boolean hasCamera(final PackageManager packageManager) {
    return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
  }

  /**
   * Returns the Settings.Secure ANDROID_ID string; the annotation silences the lint warning about
   * hardware identifiers.
   */
  @SuppressLint("HardwareIds")
  private String getDeviceID(final ReactApplicationContext reactContext) {
    return Settings.Secure.getString(reactContext.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  private void startActivity(final Intent intent) {
    final Activity currentActivity = getCurrentActivity();
    if (currentActivity != null) {
      currentActivity.startActivity(intent);
    } else {
      // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK,
      // otherwise Android throws.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getReactApplicationContext().startActivity(intent);
    }
  }
}
