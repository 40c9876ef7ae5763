/*
 * Stands in for the system's service handling under Robolectric. The constructor creates one
 * AudioService and one AudioCacheService and registers them with the shadow application. After
 * that, bindService calls with their actions get those instances' binders. run() polls the intents
 * that code under test passed to startService and hands each to the matching running service, or
 * to a fresh IntentService instance. It also idles the main looper between polls. stop() destroys
 * the created services and belongs at the end of a test.
 */
package com.mivorio.dev28487.app291093;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The system's part under Robolectric, which only records bindService and startService: one
 * running AudioService and AudioCacheService that binding hands out, and every started intent
 * delivered to its service (intent services run it through onHandleIntent).
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    final AudioCacheService cache;
    /**
     * Controllers of the services created here, kept so stop() can destroy each one.
     */
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();

    Host() {
        player = start(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        // A single null action registers a bind intent with no action. run() relies on that to
        // tell the cache's bind intents apart from real start commands.
        cache = start(AudioCacheService.class, (String) null);
    }

    /** A running service that binding with any of these actions reaches. */
    private <T extends Service> T start(Class<T> type, String... bindActions) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        running.add(controller);
        for (String action : bindActions) {
            Intent intent = new Intent(action, null, app, type);
            // Each action gets its own intent, because the shadow matches a bindService call by
            // the whole intent, action included. The binder comes from calling onBind directly on
            // the created service.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), controller.get().onBind(intent));
        }
        return controller.get();
    }

    /** Delivers what was started, lets the main thread and background tasks run, until all is quiet. */
    void run() throws Exception {
        // The loop ends only after three polls in a row find nothing started, with 30 ms of sleep
        // between them. Background work therefore has about 90 ms to start another service before
        // run() returns. Any delivered intent resets the count to zero.
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                quiet++;
                Thread.sleep(30);
                continue;
            }
            quiet = 0;
            // The target service class is resolved from the intent's component name, so intents
            // without an explicit component are not supported here.
            Class<?> type = Class.forName(started.getComponent().getClassName());
            if (type == AudioService.class) {
                // Start commands go to the same running instance that binding returned, always
                // with flags 0 and start id 1.
                player.onStartCommand(started, 0, 1);
            } else if (type == AudioCacheService.class) {
                // Robolectric records a bindService intent among the started ones too.
                if (started.getAction() != null) {
                    cache.onStartCommand(started, 0, 1);
                }
            } else {
                // Any other target is taken to be an IntentService. It is built with the intent,
                // runs onHandleIntent once and is destroyed, so no state survives between
                // deliveries.
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().handleIntent().destroy();
            }
        }
    }

    /**
     * Destroys every service created by the constructor.
     */
    void stop() {
        for (ServiceController<? extends Service> controller : running) {
            controller.destroy();
        }
    }
}
