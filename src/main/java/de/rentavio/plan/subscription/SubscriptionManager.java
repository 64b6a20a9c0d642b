/*
 * Bridges Google Play Billing subscriptions to JavaScript. Every billing call from JS is wrapped
 * as a Runnable and queued on a PausableThreadPoolExecutor that starts paused.
 * executeServiceRequest connects the billing client lazily, a successful setup resumes the queue,
 * and a disconnect pauses it again. getSubscriptions must run before buySubscription, because it
 * fills the SKU cache that buying and purchase pricing read. Live purchase updates and restored
 * history both go through the private onPurchasesUpdated, which reports to JS as an
 * "onPurchasesUpdated" device event rather than through a promise.
 */
package de.rentavio.plan.subscription;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.time.Period;
import java.time.format.DateTimeParseException;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class SubscriptionManager extends ReactContextBaseJavaModule implements PurchasesUpdatedListener {
    /**
     * Turns an ISO-8601 period into approximate month and day counts, which divide a price into
     * per-month and per-week amounts.
     */
    private static class MonthsDays {
        double months;
        double days;

        MonthsDays(final SkuDetails skuDetails, final String rawPeriod) {
            Period period;
            try {
                period = Period.parse(rawPeriod);
            } catch (final DateTimeParseException cause) {
                // The unchecked exception propagates out of subscriptionsMap, so one bad period
                // stops the whole result map from being built.
                throw new RuntimeException("subscription period could not be parsed: \"" + rawPeriod + "\" for details: " + skuDetails.toString(), cause);
            }
            // Years count as twelve months: "P1Y2M" gives 14 months and 425.88 days, while "P3D"
            // gives 0 months and 3 days.
            months = period.getYears() * 12.0 + period.getMonths();
            // 30.42 is the average number of days per month
            days = months * 30.42 + period.getDays();
        }
    }

    @NonNull
    private final Pattern periodPattern = Pattern.compile("^P(\\d+)([DWMY])");
    /**
     * Built on the first connection attempt and reused for every later reconnect.
     */
    private BillingClient billingClient;
    /**
     * Written only by the connection callbacks; executeServiceRequest reads it to decide whether
     * to start a connection.
     */
    private boolean isServiceConnected;
    @NonNull
    private final PausableThreadPoolExecutor executorService = new PausableThreadPoolExecutor();
    @NonNull
    private final Map<String, SkuDetails> subscriptions;

    public SubscriptionManager(@NonNull final ReactApplicationContext reactContext) {
        super(reactContext);
        // Requests are queued until the billing client has connected
        executorService.pause();
        subscriptions = new HashMap<>();
    }

    @Override
    public void onPurchasesUpdated(@NonNull final BillingResult billingResult, @Nullable final List<Purchase> purchases) {
        onPurchasesUpdated(billingResult, purchases, false);
    }

    /**
     * On an OK response, the emitted map holds a "purchases" array. On any other response code it
     * is emitted empty, so JS tells failure apart by the missing key.
     */
    private void onPurchasesUpdated(@NonNull final BillingResult billingResult, @Nullable final List<Purchase> purchases, final boolean restore) {
        WritableMap map = Arguments.createMap();
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            NumberFormat format = NumberFormat.getCurrencyInstance();
            WritableArray list = Arguments.createArray();
            for (Purchase purchase: purchases) {
                // Pending and other non-purchased states are left out of the list.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                if (purchase.getSkus().isEmpty()) continue;
                // Only the first SKU of a purchase is reported.
                String sku = purchase.getSkus().get(0);
                SkuDetails item = subscriptions.get(sku);
                WritableMap value = Arguments.createMap();
                value.putBoolean("restore", restore);
                value.putString("id", purchase.getOrderId());
                value.putString("sku", sku);
                value.putString("token", purchase.getPurchaseToken());
                // A price is attached only if getSubscriptions has already cached this SKU;
                // otherwise the entry has no "price" key.
                if (item != null) {
                    // Micros are converted to currency units, so 4_990_000 gives 4.99. The
                    // introductory amount is used whenever the SKU has introductory pricing.
                    double price = (hasIntroductoryPricing(item) ? item.getIntroductoryPriceAmountMicros() : item.getPriceAmountMicros()) / 1_000_000.0;
                    String currency = item.getPriceCurrencyCode();
                    // The single formatter gets its currency reset for each purchase, so every
                    // localized string uses that purchase's currency.
                    format.setCurrency(Currency.getInstance(currency));
                    String localized = format.format(price);
                    value.putMap("price", priceMap(price, currency, localized));
                }
                list.pushMap(value);
            }
            map.putArray("purchases", list);
        }
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onPurchasesUpdated", map);
    }

    private void startServiceConnection() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(getReactApplicationContext()).setListener(this).enablePendingPurchases().build();
        }
        // Each call starts a fresh connection attempt on the same client.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull final BillingResult billingResult) {
                // On a non-OK setup, the queue stays paused and the flag stays false, so the next
                // request tries to connect again.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    isServiceConnected = true;
                    executorService.resume();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isServiceConnected = false;
                executorService.pause();
            }
        });
    }

    private void executeServiceRequest(@NonNull final Runnable runnable) {
        // The task is queued before connecting, so it is already waiting when a successful setup
        // resumes the executor.
        executorService.execute(runnable);
        if (!isServiceConnected) {
            startServiceConnection();
        }
    }

    @ReactMethod
    public void buySubscription(@NonNull final String sku, @NonNull final String userID, @Nullable final ReadableMap discount) {
        // An uncached SKU or a missing activity ends the call silently, with no event and no
        // error.
        final SkuDetails details = subscriptions.get(sku);
        if (details == null) return;
        final Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) return;
        // The activity is captured now but used only when the queued task runs after connection.
        executeServiceRequest(() -> {
            BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details).build();
            billingClient.launchBillingFlow(currentActivity, params);
        });
    }

    @ReactMethod
    public void getSubscriptions(final ReadableArray products, @NonNull final Promise promise) {
        List<String> ids = new ArrayList<>();
        // Each entry is read for its "id", and entries whose id is null are skipped.
        for (int i = 0; i < products.size(); i++) {
            ReadableMap item = products.getMap(i);
            String id = item.getString("id");
            if (id != null) {
                ids.add(id);
            }
        }
        executeServiceRequest(() -> {
            SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(ids).setType(BillingClient.SkuType.SUBS).build();
            // The promise is settled only inside this asynchronous callback. A rejection carries
            // the numeric response code as its message.
            billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    promise.reject("EUNSPECIFIED", String.valueOf(billingResult.getResponseCode()));
                    return;
                }
                // A null list is treated as empty. subscriptionsMap also refreshes the SKU cache
                // as a side effect.
                promise.resolve(subscriptionsMap(skuDetailsList == null ? Collections.emptyList() : skuDetailsList));
            });
        });
    }

    @ReactMethod
    public void restoreSubscriptions(@NonNull final String userID) {
        // A null history list returns without emitting anything. Otherwise each record is rebuilt
        // as a Purchase from its JSON and signature, and records whose JSON fails to parse are
        // dropped.
        executeServiceRequest(() -> billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (billingResult, purchaseHistoryRecordList) -> {
            if (purchaseHistoryRecordList == null) return;
            List<Purchase> purchases = new ArrayList<>();
            for (final PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecordList) {
                try {
                    purchases.add(new Purchase(purchaseHistoryRecord.getOriginalJson(), purchaseHistoryRecord.getSignature()));
                } catch (JSONException ignore) {
                }
            }
            onPurchasesUpdated(billingResult, purchases, true);
        }));
    }

    @NonNull
    private WritableMap subscriptionsMap(@NonNull final List<SkuDetails> skuDetailsList) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        WritableArray values = Arguments.createArray();
        double maxPrice = Double.MIN_VALUE;
        double minPrice = Double.MAX_VALUE;
        boolean hasIntroductoryPricing = false;
        for (SkuDetails details : skuDetailsList) {
            MonthsDays regular = new MonthsDays(details, details.getSubscriptionPeriod());
            double price = details.getPriceAmountMicros() / 1_000_000.0;
            String currency = details.getPriceCurrencyCode();
            format.setCurrency(Currency.getInstance(currency));
            // The highest monthly price uses regular prices only.
            maxPrice = Math.max(maxPrice, price / regular.months);
            WritableMap value = pricesMap(format, currency, price, regular.months, regular.days);
            value.putString("sku", details.getSku());
            value.putString("localizedTitle", details.getTitle());
            // Regular periods keep a week unit as "W".
            value.putMap("period", periodMap(details.getSubscriptionPeriod(), false));
            final String freeTrialPeriod = details.getFreeTrialPeriod();
            // An empty trial period string means the SKU has no trial, so no "trial" key is added.
            if (!freeTrialPeriod.isEmpty()) {
                WritableMap trialValue = Arguments.createMap();
                // Trial weeks are reported as days, so "P1W" becomes a value of 7 with unit "D".
                trialValue.putMap("period", periodMap(freeTrialPeriod, true));
                value.putMap("trial", trialValue);
            }
            final boolean hasIntroductory = hasIntroductoryPricing(details);
            if (hasIntroductory) {
                final MonthsDays introductory = new MonthsDays(details, details.getIntroductoryPricePeriod());
                final double introductoryPrice = details.getIntroductoryPriceAmountMicros() / 1_000_000.0;
                minPrice = Math.min(minPrice, introductoryPrice / introductory.months);
                final WritableMap introductoryValue = pricesMap(format, currency, introductoryPrice, introductory.months, introductory.days);
                introductoryValue.putInt("cycles", details.getIntroductoryPriceCycles());
                introductoryValue.putMap("period", periodMap(details.getIntroductoryPricePeriod(), false));
                value.putMap("introductory", introductoryValue);
                hasIntroductoryPricing = true;
            } else {
                minPrice = Math.min(minPrice, price / regular.months);
            }
            // Cached so that buySubscription and purchase reports can find these details later.
            subscriptions.put(details.getSku(), details);
            values.pushMap(value);
        }
        WritableMap map = Arguments.createMap();
        map.putBoolean("isAllowedToBuy", true);
        map.putBoolean("hasIntroductoryPricing", hasIntroductoryPricing);
        map.putDouble("highestMonthPrice", maxPrice);
        map.putDouble("lowestMonthPrice", minPrice);
        map.putArray("subscriptions", values);
        return map;
    }

    @NonNull
    private WritableMap pricesMap(@NonNull final NumberFormat format, @NonNull final String currency, final double price, final double months, final double days) {
        // Week and month prices come from the approximate counts. For 59.99 over "P1Y", 365.04
        // days give about 1.15 a week and 12 months give about 5.00 a month.
        final double weekPrice = price / days * 7.0;
        final double monthPrice = price / months;
        final WritableMap map = Arguments.createMap();
        map.putMap("price", priceMap(price, currency, format.format(price)));
        map.putMap("weekPrice", priceMap(weekPrice, currency, format.format(weekPrice)));
        map.putMap("monthPrice", priceMap(monthPrice, currency, format.format(monthPrice)));
        return map;
    }

    @NonNull
    private WritableMap priceMap(final double value, @NonNull final String currency, @NonNull final String localized) {
        WritableMap map = Arguments.createMap();
        map.putDouble("value", value);
        map.putString("currency", currency);
        map.putString("localized", localized);
        return map;
    }

    private boolean hasIntroductoryPricing(@NonNull final SkuDetails skuDetails) {
        // Both a positive amount and a non-empty period are needed to count as introductory
        // pricing.
        return skuDetails.getIntroductoryPriceAmountMicros() > 0L && !skuDetails.getIntroductoryPricePeriod().isEmpty();
    }

    @Nullable
    private WritableMap periodMap(@NonNull final String period, final boolean weeksToDays) {
        Matcher matcher = periodPattern.matcher(period);
        if (!matcher.find()) {
            return null;
        }
        // Group 1 is not optional in the pattern, so after a successful find it always holds
        // digits.
        int value = Integer.parseInt(Objects.requireNonNull(matcher.group(1)));
        String unit = matcher.group(2);
        if (weeksToDays && Objects.equals(unit, "W")) {
            value *= 7;
            unit = "D";
        }
        WritableMap map = Arguments.createMap();
        map.putInt("value", value);
        map.putString("unit", unit);
        return map;
    }

    @NonNull
    @Override
    public String getName() {
        return "SubscriptionManager";
    }
}
