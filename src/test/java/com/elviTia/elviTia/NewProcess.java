package com.elviTia.elviTia;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Android starts each app in a new process; Robolectric makes a new Application for every test in
 * the same JVM. Before each one this drops what Parse.initialize kept in statics, as a new process
 * has none (registered in META-INF/services).
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            Class<?> parse = Class.forName("com.parse.Parse");
            // Its command cache holds no listener to drop: Robolectric grants no network permission.
            Field queue = parse.getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            queue.set(null, null);
            Method destroy = parse.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
