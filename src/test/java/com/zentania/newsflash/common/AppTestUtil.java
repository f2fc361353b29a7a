package com.zentania.newsflash.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * What the host does around the app's jobs in a Robolectric test: runs the main looper while
 * background work finishes, and runs the services the app asked to start.
 */
public final class AppTestUtil {

    private AppTestUtil() {
    }

    /** Runs the main looper until done holds, for up to 60 seconds. */
    public static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app to start a service of that class, then creates and starts it. */
    public static <T extends Service> ServiceController<T> runStartedService(Class<T> serviceClass) {
        AtomicReference<Intent> start = new AtomicReference<>();
        until(() -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (intent.getComponent() != null && serviceClass.getName().equals(intent.getComponent().getClassName())) {
                    start.set(intent);
                    return true;
                }
            }
            return false;
        });
        return Robolectric.buildService(serviceClass, start.get()).create().startCommand(0, 1);
    }
}
