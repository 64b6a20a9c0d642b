package de.rentavio.plan.standin;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's native bridge: SoLoader loads the bridge's C++ libraries, which
 * cannot load on the JVM. Here it loads nothing.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {
    @Implementation
    protected static void init(final Context context, final boolean nativeExopackage) {
    }

    @Implementation
    protected static boolean loadLibrary(final String shortName) {
        // Reports success without loading anything, so a call into a native method still throws
        // UnsatisfiedLinkError.
        return true;
    }
}
