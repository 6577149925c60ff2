/*
 * Keeps one instance per service class, created on first use and shared by starts, binds and the
 * tests' own lookups. The constructor resets LocalBroadcastManager and registers binders before
 * any screen binds. idle loops through the main looper, pending starts and each IntentService's
 * worker looper until a round finds nothing new, and gives up after 100 rounds. destroy and
 * restart drop an instance, so the next use creates a new one.
 */
package com.zalvolor.refaatmohmdmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's part that Robolectric leaves out, shared by the tests and the start example: it
 * creates each service that the app starts or binds, hands a bind connection the real service's
 * binder, runs started intents through onStartCommand, and idles the main and worker loopers.
 * Everything else comes from the app's own classes.
 */
public final class ServiceHost {

    /**
     * The services that the app binds, with the actions of the intents it binds them with.
     */
    private static final Map<Class<? extends Service>, String[]> BIND_ACTIONS = Map.of(
            AudioService.class, new String[]{"com.zalvolor.refaatmohmdmp3.audio.action.START",
                    "com.zalvolor.refaatmohmdmp3.audio.action.PLAY"},
            AudioCacheService.class, new String[]{"com.zalvolor.refaatmohmdmp3.AudioCache.action.START"});

    /**
     * The application is needed because its shadow records started services and answers binds.
     */
    private final Application app;
    /**
     * Insertion order is creation order, so idle visits services in the order they were first
     * used.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * Increases across all services and is never reset, so each start gets a new id starting at 1.
     */
    private int startId;

    public ServiceHost(Context context) {
        app = (Application) context.getApplicationContext();
        // A new process has a new LocalBroadcastManager: receivers that earlier tests left
        // registered (services and screens never destroyed) must not get this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // AudioService binds AudioCacheService in onCreate, so the cache's binder goes first.
        bindable(AudioCacheService.class);
        bindable(AudioService.class);
    }

    /**
     * The running instance of a service, created on first use.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // create runs onCreate once; a start or bind comes only through startPending or
            // bindable.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Destroys a service and creates it anew, as after the process was restarted.
     */
    public <T extends Service> T restart(Class<T> serviceClass) {
        destroy(serviceClass);
        // The old bind registration still points at the destroyed instance's binder, so it is
        // replaced; bindable also creates the new instance that the next line returns.
        bindable(serviceClass);
        return service(serviceClass);
    }

    public void destroy(Class<? extends Service> serviceClass) {
        // Removed before onDestroy, so anything the destroy starts gets a new instance.
        Service service = services.remove(serviceClass);
        if (service != null) {
            service.onDestroy();
        }
    }

    /**
     * Hands each started intent to its service's onStartCommand without waiting for the work it
     * queues.
     */
    public void startPending() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        // Taking an intent removes it from the queue, and intents started by onStartCommand itself
        // are picked up by the same loop. Each intent must name its component.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                service(serviceClass).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs until nothing is left: the main looper's due messages, started intents, and the work of
     * each IntentService. An IntentService that stopped itself is destroyed, as the system does.
     */
    public void idle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked before startPending drains the queue, so a round that handled starts still
            // counts as work.
            boolean started = shadowOf(app).peekNextStartedService() != null;
            startPending();
            boolean worked = false;
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    // The worker looper is private to IntentService; idling it runs the queued
                    // onHandleIntent calls on the test thread.
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(looper).idle();
                    if (shadowOf(service).isStoppedBySelf()) {
                        destroy(service.getClass());
                        // Destroying may post messages or start services, so the round counts as
                        // work and another round follows.
                        worked = true;
                    }
                }
            }
            // Delivers broadcasts the workers posted to the main looper during this round.
            shadowOf(Looper.getMainLooper()).idle();
            // Stops only after a round with no starts before or during it and no destroyed
            // service.
            if (!started && !worked && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
        throw new IllegalStateException("services kept starting each other");
    }

    private void bindable(Class<? extends Service> serviceClass) {
        String[] actions = BIND_ACTIONS.get(serviceClass);
        if (actions == null) {
            return;
        }
        // The binder from one onBind is registered for every listed action, so any bindService
        // with those actions gets the same instance.
        IBinder binder = service(serviceClass).onBind(new Intent(app, serviceClass));
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        }
    }
}
