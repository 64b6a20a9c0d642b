/*
 * Play Billing's client talks to the Play Store. This class instead answers every call at once, on
 * the caller's thread, from static lists that all instances share, and its constructor keeps only
 * the purchase listener.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

/**
 * Stand-in for Play billing's client, which needs the Play Store. BillingClient.Builder.build()
 * creates this class, which comes before the library on the test class path. It connects at once,
 * serves the catalogue (SkuDetails JSON) that its caller hands it, answers every purchase unpaid,
 * and lists in the purchase history only what a test's own call added. What the app does not call
 * is not served.
 */
public class BillingClientImpl extends BillingClient {
    private static final List<SkuDetails> catalogue = new CopyOnWriteArrayList<>();
    private static final List<PurchaseHistoryRecord> history = new CopyOnWriteArrayList<>();
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    BillingClientImpl(final String versionOverride, final boolean enablePendingPurchases, final Context context, final PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    /** Hands the stand-in the products it offers, as SkuDetails JSON, in place of the earlier ones. */
    public static void offer(final String... skuDetailsJson) throws JSONException {
        catalogue.clear();
        for (final String json : skuDetailsJson) {
            catalogue.add(new SkuDetails(json));
        }
    }

    /** Adds a record to the purchase history, as a purchase made earlier would be. */
    public static void addPurchaseHistory(final String purchaseJson, final String signature) throws JSONException {
        history.add(new PurchaseHistoryRecord(purchaseJson, signature));
    }

    private static BillingResult result(final int responseCode, final String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    @Override
    public void startConnection(final BillingClientStateListener listener) {
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    @Override
    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (final SkuDetails details : catalogue) {
            if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                found.add(details);
            }
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    @Override
    public BillingResult launchBillingFlow(final Activity activity, final BillingFlowParams params) {
        // No payment can be taken here: the flow ends unpaid, as Play reports a failed flow.
        final BillingResult unpaid = result(BillingResponseCode.BILLING_UNAVAILABLE, "the billing stand-in takes no payment");
        purchasesUpdatedListener.onPurchasesUpdated(unpaid, null);
        return unpaid;
    }

    @Override
    public void queryPurchaseHistoryAsync(final String skuType, final PurchaseHistoryResponseListener listener) {
        // The sku type is ignored here, whereas Play returns only the records of the type asked
        // for.
        listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), new ArrayList<>(history));
    }

    @Override
    public int getConnectionState() {
        // This method and those below throw, where Play's client answers or runs them.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isReady() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void endConnection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult isFeatureSupported(final String feature) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(final String skuType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchasesAsync(final String skuType, final PurchasesResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void launchPriceChangeConfirmationFlow(final Activity activity, final PriceChangeFlowParams params, final PriceChangeConfirmationListener listener) {
        throw new UnsupportedOperationException();
    }
}
