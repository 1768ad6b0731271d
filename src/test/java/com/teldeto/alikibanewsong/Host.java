/*
 * Connects the screens' bindService and startService calls to real service instances. bindable
 * builds a service, registers its binder on the shadow application for each intent form a screen
 * binds with, and stores the instance in a map. runStartedServices and runNext take intents from
 * Robolectric's started-service queue and pass them to run. run sends an IntentService intent to a
 * fresh instance and sends any other intent to the stored instance. The constructor replaces the
 * LocalBroadcastManager singleton, so a Host must exist before any receiver that a test wants to
 * hear from registers.
 */
package com.teldeto.alikibanewsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part, done as the system would: it builds the services the app binds, hands their
 * binders to bindService, and runs the intents the app starts services with. A plain service
 * keeps one instance; each intent for an IntentService runs in a new instance on its own worker
 * thread until the service stops itself.
 */
final class Host {
    /**
     * Wall-clock limit on one IntentService intent, checked between 5 ms sleeps.
     */
    private static final long TIMEOUT_MILLIS = 10000;
    /**
     * Robolectric lists bindService intents among the started ones. The screens bind with an
     * intent of no action, or with this one, and start services with other actions.
     */
    private static final String BIND_ACTION = "com.teldeto.alikibanewsong.audio.action.START";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One built instance per class, shared by bindable, run and service, so a started intent
     * reaches the same object a screen is bound to.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();

    /** Starts as a new process would, with a LocalBroadcastManager of its own. */
    Host() {
        freshBroadcasts();
    }

    /**
     * Gives the process a new LocalBroadcastManager: receivers that screens and services of
     * earlier tests left registered do not hear this test's broadcasts.
     */
    static void freshBroadcasts() {
        try {
            // Clearing the static singleton makes the next getInstance build a new manager. If the
            // field is absent, the test fails with an AssertionError.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Builds the service, and has the bindService calls for it get the service's binder. */
    <T extends Service> T bindable(Class<T> serviceClass, String... actions) {
        // create() runs onCreate before onBind is asked for the binder.
        T service = Robolectric.buildService(serviceClass).create().get();
        services.put(serviceClass, service);
        ComponentName name = new ComponentName(app, serviceClass);
        IBinder binder = service.onBind(new Intent(app, serviceClass));
        // Registers one binder for each intent form a screen binds with: first the bare component
        // intent with no action, then one registration per action given.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass), name, binder);
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, serviceClass), name, binder);
        }
        return service;
    }

    /** Builds the services the screens bind to. */
    Host withScreenServices() {
        // AudioService is bound both with BIND_ACTION and with ACTION_PLAY, so both intent forms
        // get its binder.
        bindable(AudioService.class, BIND_ACTION, AudioService.ACTION_PLAY);
        bindable(AudioCacheService.class);
        return this;
    }

    /** Runs every started intent, and those they start in turn, then idles the main looper. */
    void runStartedServices() throws Exception {
        // Idling first lets posted work start services before the queue is read.
        idle();
        // Idles after each intent so that its posts and broadcasts run. Intents it starts are
        // appended to the queue and run by the same loop, which ends once the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            run(intent);
        }
    }

    /** Runs the next started intent for the service class; other started intents wait. */
    Intent runNext(Class<? extends Service> serviceClass) throws Exception {
        idle();
        Intent intent = shadowOf(app).peekNextStartedService();
        while (intent != null && !intent.getComponent().getClassName().equals(serviceClass.getName())) {
            shadowOf(app).getNextStartedService();
            intent = shadowOf(app).peekNextStartedService();
        }
        if (intent == null) {
            throw new AssertionError("No intent was started for " + serviceClass.getSimpleName());
        }
        run(shadowOf(app).getNextStartedService());
        // Idles after running so the service's posts and broadcasts reach their receivers before
        // the intent is returned.
        idle();
        return intent;
    }

    @SuppressWarnings("unchecked")
    void run(Intent intent) throws Exception {
        // The class is taken from the intent's component, so every intent passed here must be
        // explicit.
        Class<? extends Service> serviceClass =
                (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            // A new instance for each intent. startCommand hands the intent to onStartCommand, and
            // an IntentService does its onHandleIntent work on a worker thread.
            ServiceController<? extends Service> controller =
                    Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
            long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
            // Idling between polls runs whatever the worker posts to the main thread. The loop
            // ends when the service calls stopSelf, which an IntentService does once its queue is
            // empty.
            while (!shadowOf(controller.get()).isStoppedBySelf()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError(serviceClass.getSimpleName() + " did not finish " + intent);
                }
                Thread.sleep(5);
                idle();
            }
            controller.destroy();
        } else if (intent.getAction() != null && !intent.getAction().equals(BIND_ACTION)) {
            Service service = services.get(serviceClass);
            if (service == null) {
                // A plain service that no screen bound yet is built and stored now, so later
                // intents reach the same instance.
                service = bindable(serviceClass);
            }
            // Called directly on the stored instance; no controller is involved, so onCreate has
            // already run in bindable.
            service.onStartCommand(intent, 0, 1);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service the host built for the class, or null. */
    <T extends Service> T service(Class<T> serviceClass) {
        // Class.cast passes a null through, so an unbuilt class gives null.
        return serviceClass.cast(services.get(serviceClass));
    }
}
