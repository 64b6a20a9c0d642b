package de.rentavio.plan.standin;

import android.app.Activity;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.TurboReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import de.rentavio.plan.MainApplication;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.Robolectric;

/**
 * Stand-in for React Native's JavaScript runtime, which cannot run on the JVM. It does what React
 * Native does when the bundle starts: builds MainApplication's ReactInstanceManager, creates a
 * ReactApplicationContext over a CatalystInstance of its own, creates the native modules of the
 * packages that the app lists, makes that context the manager's current one and resumes a
 * foreground activity. Each device event that reaches JS is recorded by name and payload.
 */
public final class ReactNativeRuntime {
    /** A device event as JS receives it. */
    public static final class Event {
        public final String name;
        public final Object payload;

        Event(final String name, final Object payload) {
            this.name = name;
            this.payload = payload;
        }
    }

    public final BlockingQueue<Event> events = new LinkedBlockingQueue<>();
    public final ReactApplicationContext context;
    public final Activity activity;
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();

    public ReactNativeRuntime(final MainApplication application) throws ReflectiveOperationException {
        AndroidKeyStoreProvider.install();
        final ReactInstanceManager manager = application.getReactNativeHost().getReactInstanceManager();
        context = new ReactApplicationContext(application);
        context.initializeWithInstance(proxy(CatalystInstance.class));
        for (final ReactPackage reactPackage : manager.getPackages()) {
            // React Native's own packages make their modules lazily, when JS first asks by name.
            if (reactPackage instanceof TurboReactPackage) {
                continue;
            }
            for (final NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
        final Field currentContext = ReactInstanceManager.class.getDeclaredField("mCurrentReactContext");
        currentContext.setAccessible(true);
        currentContext.set(manager, context);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager.onHostResume(activity, null);
    }

    /** The registered native modules, by the names JS knows them by. */
    public Map<String, NativeModule> modules() {
        return modules;
    }

    private <T> T proxy(final Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> answer(method, args)));
    }

    private Object answer(final Method method, final Object[] args) {
        switch (method.getName()) {
            case "emit":
                // React Native passes emit on to JavaScript; here the name and payload are only
                // queued in events, which grows until the caller takes them.
                events.add(new Event((String) args[0], args[1]));
                return null;
            case "getJSModule":
                return proxy((Class<?>) args[0]);
            case "getNativeModule":
                // Only modules created above are searched, so asking for a module of a
                // TurboReactPackage gives null here.
                return modules.values().stream().filter(((Class<?>) args[0])::isInstance).findFirst().orElse(null);
            default:
                // The queue configuration and its threads are interfaces too; the rest does nothing.
                final Class<?> type = method.getReturnType();
                if (type.isInterface()) {
                    return proxy(type);
                }
                // Array.get on a new one-element array gives the primitive's default, so every
                // other bridge call reports 0 or false.
                return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
        }
    }
}
