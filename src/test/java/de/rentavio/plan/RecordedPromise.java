/*
 * Gives tests a Promise whose every call goes through a dynamic proxy, which records the method
 * and its arguments and opens a latch. resolved and rejected wait up to five seconds for that
 * call, check which method it was, and return its first argument.
 */
package de.rentavio.plan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Promise;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A Promise as JS holds it: it records how a module settled it. */
public final class RecordedPromise {
    private final CountDownLatch settled = new CountDownLatch(1);
    private volatile String method;
    private volatile Object[] args;

    /**
     * Any Promise method counts as settling. The latch opens on the first call, but a later call
     * overwrites the recorded name and arguments.
     */
    public final Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class}, (proxy, method, args) -> {
        this.method = method.getName();
        this.args = args;
        settled.countDown();
        return null;
    });

    private Object[] await(final String expected) throws InterruptedException {
        assertTrue("the promise was not settled", settled.await(5, TimeUnit.SECONDS));
        assertEquals(expected, method);
        return args;
    }

    public Object resolved() throws InterruptedException {
        return await("resolve")[0];
    }

    /** The code that the promise was rejected with. */
    public Object rejected() throws InterruptedException {
        return await("reject")[0];
    }
}
