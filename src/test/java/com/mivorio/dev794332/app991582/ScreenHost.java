package com.mivorio.dev794332.app991582;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Runs a screen in Robolectric as Android would: started from its launcher entry in the manifest,
 * its bindService answered by the real AudioService, started services given their intents, the
 * worker threads and the main thread run until all is done. serve() starts the machine's server
 * (127.0.0.1:18069) that the screens' remote items name.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final ActivityController<? extends Activity> controller;
    final Activity screen;
    private int startId;

    ScreenHost(String name) throws Exception {
        // Every media source plays for 2 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class.getName(), player);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.get().onBind(new Intent()));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.endsWith("." + name)) {
                launcher.setClassName(app, info.activityInfo.name);
            }
        }
        controller = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        screen = controller.get();
        settle();
    }

    /**
     * Chooses a row's context menu entry (group 6 track info, 1-3 ringtone, notification, alarm) by
     * its title, waits for the track-info task the screen keeps and settles. Dialog 2 is removed
     * first: Robolectric prepares a dialog only when it creates it.
     */
    void choose(int group, String title, Supplier<MetadataTask<?>> task) throws Exception {
        ask(group, title);
        if (task.get() != null) {
            task.get().get();
        }
        settle();
    }

    /** Chooses the entry and returns while the screen's task runs. */
    void ask(int group, String title) {
        PlaylistAdapter rows = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        int row = 0;
        while (!title.equals(rows.getItem(row).title)) {
            row++;
        }
        screen.removeDialog(2);
        screen.onContextItemSelected(new RoboMenu(screen).add(group, row, 0, title));
    }

    static TextView shown(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    AudioService player() {
        return (AudioService) services.get(AudioService.class.getName()).get();
    }

    /** Delivers started services and runs all loopers until nothing is left to do. */
    void settle() throws Exception {
        boolean busy = true;
        while (busy) {
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                    services.put(name, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Serves each *.m3u as a list of a remote file and a live stream, /7.html as the stream's status page, anything else as audio. */
    static HttpServer serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18069), 0);
        server.createContext("/", exchange -> {
            boolean list = exchange.getRequestURI().getPath().endsWith(".m3u");
            byte[] body = list ? "#EXTM3U\n#EXTINF:2,Chime\nchime.wav\n#EXTINF:-1,Local Radio\n/live\n".getBytes(StandardCharsets.UTF_8)
                    : "/7.html".equals(exchange.getRequestURI().getPath())
                    ? "<html><body>12,1,40,100,9,128,Morning Show</body></html>".getBytes(StandardCharsets.UTF_8) : new byte[4000];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
