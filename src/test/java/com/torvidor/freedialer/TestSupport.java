package com.torvidor.freedialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.torvidor.freedialer.service.RequestsHandlingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import stubs.server.StandIns;

/** Shared test helpers: waiting on Volley answers and clearing singletons between tests. */
public final class TestSupport {

    /** Singletons that keep the previous test's context or state unless cleared. */
    private static final String[] SINGLETONS = {
            "com.torvidor.freedialer.utils.PreferencesManager",
            "com.torvidor.freedialer.server.RequestManager",
            "com.torvidor.freedialer.service.SinchService",
            "raltetia.minimob.com.util.RalteTiaConfig",
            "raltetia.minimob.com.util.RalteTiaPreferences",
            "raltetia.minimob.com.util.RalteTiaCampaignSettings",
            "raltetia.minimob.com.util.DBPreferences",
            "raltetia.minimob.com.server.RequestManager",
            "org.greenrobot.eventbus.EventBus",
    };

    private TestSupport() {
    }

    /** Does the system's part of bindService: creates RequestsHandlingService and hands on its binder. */
    public static RequestsHandlingService bindRequestsService(Application app) {
        Intent bind = new Intent(app, RequestsHandlingService.class);
        RequestsHandlingService service = Robolectric.buildService(RequestsHandlingService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        return service;
    }

    /**
     * Runs the main looper, at least once so that what the last tap posted runs, until done says
     * so; Volley posts its answers there.
     */
    public static void idleMainLooperUntil(BooleanSupplier done, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts the stand-in servers once (setting the server settings to them) and forgets their
     * state; nulls the static object fields (not strings) of the singletons, then lets the new app
     * configure the fresh ones at its start again. So each test starts from a new app.
     */
    public static void resetSingletons() {
        StandIns.start().resetAll();
        for (String name : SINGLETONS) {
            try {
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()
                            && f.getType() != String.class) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        RuntimeEnvironment.getApplication().onCreate();
    }
}
