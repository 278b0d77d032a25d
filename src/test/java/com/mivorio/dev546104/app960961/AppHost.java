/*
 * Wires a Robolectric application so screens find real service instances behind their binds and
 * started services actually run. The constructor registers both services' binders. settle and
 * await then pump the main looper and hand each queued start intent to deliver, which calls the
 * service directly. One instance of each service class lives in a map until stop destroys them and
 * clears the app's static state, so every test must end with stop.
 */
package com.mivorio.dev546104.app960961;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as a device would: the screens' binds get the real services,
 * and the intents they start reach them, an IntentService's on the caller's thread. MediaPlayer
 * prepares any source in 100 ms as a 10 s track; the stand-in media server answers the
 * playlists' web addresses on localhost:8930.
 */
final class AppHost {
    /**
     * The one Robolectric application that all screens, services and binds in a test share.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One created instance per service class; binds and delivered intents both reach this same
     * object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private StandInMediaServer server;

    AppHost() {
        // The provider ignores the source, so every path or address, even a missing file, gets the
        // same media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        // Mounted storage lets the screens' storage check pass.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AudioService is bound by component name and the cache service below by its exact intent;
        // both instances are created here, before any screen binds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), new ServiceBinder<>(service(AudioService.class)));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(service(AudioCacheService.class)));
    }

    /**
     * Returns this so a test can write new AppHost().withMediaServer().
     */
    AppHost withMediaServer() throws IOException, InterruptedException {
        server = startMediaServer();
        return this;
    }

    /**
     * The stand-in media server on the playlists' port.
     */
    static StandInMediaServer startMediaServer() throws IOException, InterruptedException {
        // Media files are served from stubs/media, relative to the working directory the tests run
        // in.
        return onPlaylistPort(port -> StandInMediaServer.start(port, new File("stubs/media")));
    }

    /**
     * Lets the bind lambda throw IOException, which the java.util.function types do not allow.
     */
    interface PortServer<T> {
        T bind(int port) throws IOException;
    }

    /**
     * A server bound to the playlists' port, waiting while another build's tests hold that port.
     */
    static <T> T onPlaylistPort(PortServer<T> server) throws IOException, InterruptedException {
        for (int attempt = 0; ; attempt++) {
            try {
                return server.bind(8930);
            } catch (BindException e) {
                // Attempt 0 plus 600 retries, 100 ms apart, waits about a minute before the last
                // BindException is rethrown; any other IOException ends the loop at once.
                if (attempt == 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    void stop() {
        for (Service service : services.values()) {
            // Each service gets onDestroy once; clearing the map makes a later service call create
            // a fresh instance.
            service.onDestroy();
        }
        services.clear();
        stopMediaServer();
        // The app's static state outlives a test in the same JVM: the local broadcasts' receivers
        // (screens that are never destroyed), the running service and the download cache's maps.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
    }

    void stopMediaServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Creates the service lazily through Robolectric's service controller with onCreate called;
     * the cast holds because every entry is stored under its own class.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (T) service;
    }

    /**
     * Taps the launcher's entry for a screen and starts the screen that it opens.
     */
    <T extends Activity> T open(Class<T> screen) {
        // A fresh launcher is built and its click creates the intent, so the screen gets the same
        // extras as from a real tap.
        Activity launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.findViewById(R.id.screen_list);
        String[] classes = app.getResources().getStringArray(R.array.activity_000_screens);
        for (int i = 0; i < classes.length; i++) {
            // Compares fully qualified names; a screen missing from the launcher's array is never
            // clicked, so no intent is started.
            if (classes[i].equals(screen.getName())) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        // Robolectric only records the started intent, so the screen is built here from it and
        // brought to resumed by setup.
        T activity = Robolectric.buildActivity(screen, opened).setup().get();
        settle();
        return activity;
    }

    /**
     * Delivers the intents started so far, and what they start in turn, and lets the main looper
     * and the media players run for a while.
     */
    void settle() {
        for (int round = 0; round < 20; round++) {
            // Idling first lets the work posted by the previous delivery run before the next start
            // intent is taken. Each round moves the clock 200 ms, so one call covers at most 4 s
            // of looper time and 20 delivered intents.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            deliver(started);
        }
    }

    /**
     * Waits for work on the app's worker threads (AsyncTasks) to show on the main thread.
     */
    void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times, 20 ms apart, about 4 s in all; it returns quietly when done
        // never holds, so callers assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            settle();
        }
    }

    private void deliver(Intent intent) {
        // Robolectric lists the binds among the started services. The screens bind the cache with
        // a plain intent and start it only with an action; a bind of AudioService is harmless.
        if (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
            return;
        }
        try {
            // The class comes from the intent's component; a missing class or method surfaces as
            // an AssertionError that fails the test.
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(serviceClass);
            if (service instanceof IntentService) {
                // Calls onHandleIntent directly, so the work runs synchronously on the test thread
                // instead of the IntentService worker.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Every delivery passes flags 0 and start id 1, so a service that tracks start ids
                // sees the same id each time.
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
