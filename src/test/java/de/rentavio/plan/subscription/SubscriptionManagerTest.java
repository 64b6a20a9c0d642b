/*
 * Checks SubscriptionManager against BillingClientImpl. Before each test, three subscriptions are
 * offered to it as SkuDetails JSON, and the catalogue helper asks the module for two of them. The
 * tests look at the priced answer, the purchase events sent to JavaScript, and the restore of
 * purchase history. The last test drives PausableThreadPoolExecutor alone.
 */
package de.rentavio.plan.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClientImpl;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import de.rentavio.plan.MainApplication;
import de.rentavio.plan.RecordedPromise;
import de.rentavio.plan.standin.ReactNativeRuntime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionManagerTest {
    private ReactNativeRuntime runtime;
    private SubscriptionManager subscriptionManager;

    @Before
    public void start() throws Exception {
        runtime = new ReactNativeRuntime((MainApplication) RuntimeEnvironment.getApplication());
        subscriptionManager = runtime.context.getNativeModule(SubscriptionManager.class);
        // offer replaces the earlier list, so each test starts from these three products whatever
        // an earlier test offered.
        BillingClientImpl.offer(
            "{\"productId\":\"plan.yearly\",\"type\":\"subs\",\"title\":\"Plan yearly\",\"price_amount_micros\":59990000,"
                + "\"price_currency_code\":\"EUR\",\"subscriptionPeriod\":\"P1Y\",\"freeTrialPeriod\":\"P1W\"}",
            "{\"productId\":\"plan.monthly\",\"type\":\"subs\",\"title\":\"Plan monthly\",\"price_amount_micros\":9990000,"
                + "\"price_currency_code\":\"EUR\",\"subscriptionPeriod\":\"P1M\",\"introductoryPriceAmountMicros\":4990000,"
                + "\"introductoryPricePeriod\":\"P1M\",\"introductoryPriceCycles\":2}",
            "{\"productId\":\"plan.weekly\",\"type\":\"subs\",\"title\":\"Plan weekly\",\"price_amount_micros\":2990000,"
                + "\"price_currency_code\":\"EUR\",\"subscriptionPeriod\":\"P1W\"}");
    }

    private ReadableMap catalogue() throws InterruptedException {
        final RecordedPromise answer = new RecordedPromise();
        // Asks for yearly and monthly plus an entry without an id. Two subscriptions are expected
        // back, so the entry without an id is skipped, and weekly, though offered, is never asked
        // for.
        subscriptionManager.getSubscriptions(JavaOnlyArray.of(JavaOnlyMap.of("id", "plan.yearly"),
            JavaOnlyMap.of("id", "plan.monthly"), JavaOnlyMap.of("name", "no id")), answer.promise);
        return (ReadableMap) answer.resolved();
    }

    private static void assertPrice(final double value, final String localized, final ReadableMap price) {
        assertEquals(value, price.getDouble("value"), 1e-9);
        assertEquals("EUR", price.getString("currency"));
        assertEquals(localized, price.getString("localized"));
    }

    private static void assertPeriod(final int value, final String unit, final ReadableMap period) {
        assertEquals(value, period.getInt("value"));
        assertEquals(unit, period.getString("unit"));
    }

    @Test
    public void catalogueIsPricedPerSkuWithTrialAndIntroductoryOffer() throws InterruptedException {
        final ReadableMap catalogue = catalogue();
        final ReadableArray subscriptions = catalogue.getArray("subscriptions");
        assertEquals(2, subscriptions.size());

        final ReadableMap yearly = subscriptions.getMap(0);
        assertEquals("plan.yearly", yearly.getString("sku"));
        assertEquals("Plan yearly", yearly.getString("localizedTitle"));
        assertPrice(59.99, "€59.99", yearly.getMap("price"));
        // The week price spreads the yearly price over 365.04 days and takes seven of them: 59.99
        // / 365.04 * 7 is about 1.1504, shown as €1.15.
        assertPrice(59.99 / 365.04 * 7, "€1.15", yearly.getMap("weekPrice"));
        // The month price is a twelfth of the yearly one: 59.99 / 12 is 4.9992, shown as €5.00.
        assertPrice(59.99 / 12, "€5.00", yearly.getMap("monthPrice"));
        assertPeriod(1, "Y", yearly.getMap("period"));
        // The trial period P1W is expected as 7 days, not 1 week, while the subscription period
        // P1Y keeps its year unit.
        assertPeriod(7, "D", yearly.getMap("trial").getMap("period"));
        assertFalse(yearly.hasKey("introductory"));

        final ReadableMap monthly = subscriptions.getMap(1);
        assertPeriod(1, "M", monthly.getMap("period"));
        assertFalse(monthly.hasKey("trial"));
        final ReadableMap introductory = monthly.getMap("introductory");
        assertPrice(4.99, "€4.99", introductory.getMap("price"));
        // introductoryPriceAmountMicros 4990000 is 4.99 euros, and over a one-month period the
        // month price equals that price.
        assertPrice(4.99, "€4.99", introductory.getMap("monthPrice"));
        assertEquals(2, introductory.getInt("cycles"));
        assertPeriod(1, "M", introductory.getMap("period"));

        assertTrue(catalogue.getBoolean("hasIntroductoryPricing"));
        // The lowest month price, 4.99, is the monthly plan's introductory price, below yearly's
        // 4.9992 and monthly's regular 9.99; that regular 9.99 is the highest.
        assertEquals(4.99, catalogue.getDouble("lowestMonthPrice"), 1e-9);
        assertEquals(9.99, catalogue.getDouble("highestMonthPrice"), 1e-9);
    }

    @Test
    public void buyingAnswersUnpaidAndOnlyForAKnownSku() throws InterruptedException {
        catalogue();
        // Weekly was not in the catalogue that was asked for, so buying it must send no event;
        // only the monthly buy reaches the billing client.
        subscriptionManager.buySubscription("plan.weekly", "user-7", null);
        subscriptionManager.buySubscription("plan.monthly", "user-7", null);
        // poll waits up to five seconds, since the answer need not be sent before buySubscription
        // returns.
        final ReactNativeRuntime.Event event = runtime.events.poll(5, TimeUnit.SECONDS);
        assertEquals("onPurchasesUpdated", event.name);
        // BillingClientImpl ends every flow unpaid with a null purchase list, and the event is
        // expected to carry no purchases key at all.
        assertFalse(((ReadableMap) event.payload).hasKey("purchases"));
        // A second event within 200 ms would mean the weekly request went out too.
        assertNull(runtime.events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void restoreSendsPurchasedHistoryWithTheCachedPrice() throws Exception {
        catalogue();
        // Of the two records added, only the one with purchaseState 1 is expected in the event.
        BillingClientImpl.addPurchaseHistory("{\"orderId\":\"GPA.1\",\"productId\":\"plan.yearly\",\"purchaseToken\":\"token-1\",\"purchaseState\":1}", "signature-1");
        BillingClientImpl.addPurchaseHistory("{\"orderId\":\"GPA.2\",\"productId\":\"plan.monthly\",\"purchaseToken\":\"token-2\",\"purchaseState\":4}", "signature-2");
        subscriptionManager.restoreSubscriptions("user-7");
        final ReactNativeRuntime.Event event = runtime.events.poll(5, TimeUnit.SECONDS);
        assertEquals("onPurchasesUpdated", event.name);
        final ReadableArray purchases = ((ReadableMap) event.payload).getArray("purchases");
        assertEquals(1, purchases.size());
        final ReadableMap purchase = purchases.getMap(0);
        assertTrue(purchase.getBoolean("restore"));
        assertEquals("GPA.1", purchase.getString("id"));
        assertEquals("plan.yearly", purchase.getString("sku"));
        assertEquals("token-1", purchase.getString("token"));
        // The history record carries no price, so this price must come from the catalogue fetched
        // above.
        assertPrice(59.99, "€59.99", purchase.getMap("price"));
    }

    @Test
    public void pausedExecutorHoldsRequestsAndRunsThemInOrderOnceResumed() throws InterruptedException {
        final PausableThreadPoolExecutor executor = new PausableThreadPoolExecutor();
        executor.pause();
        final List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch done = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            final int request = i;
            executor.execute(() -> {
                ran.add(request);
                done.countDown();
            });
        }
        // No task may finish within 200 ms while paused; this shows the queue is held, but not for
        // how long.
        assertFalse(done.await(200, TimeUnit.MILLISECONDS));
        assertTrue(ran.isEmpty());
        executor.resume();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The synchronized list records the run order, and the single worker must keep the
        // submission order 0, 1, 2.
        assertEquals(Arrays.asList(0, 1, 2), ran);
        executor.shutdown();
    }
}
