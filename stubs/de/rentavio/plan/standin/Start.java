package de.rentavio.plan.standin;

import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.NativeModule;

import de.rentavio.plan.MainApplication;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays React Native's part and no more. Android (Robolectric) starts the app from the
 * manifest, the JavaScript runtime's stand-in loads the packages that the app lists, and each
 * registered module's name and constants are printed as JavaScript sees them at start.
 * Run: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(final String[] args) {
        final Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws ReflectiveOperationException {
        final ReactNativeRuntime runtime = new ReactNativeRuntime((MainApplication) RuntimeEnvironment.getApplication());
        for (final NativeModule module : runtime.modules().values()) {
            // Every module is read at once here, and one that is not a BaseJavaModule fails the
            // test with a ClassCastException.
            System.out.println(module.getName() + " " + ((BaseJavaModule) module).getConstants());
        }
    }
}
