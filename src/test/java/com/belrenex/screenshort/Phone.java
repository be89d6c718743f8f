package com.belrenex.screenshort;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the phone does for the app and Robolectric leaves to the tests and the start command. */
public class Phone {

    /** Creates and starts each service the app started since the last call, as Android does, into services. */
    public static void startServices(Application app, List<ServiceController<? extends Service>> services) throws Exception {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            services.add(Robolectric.buildService(serviceClass, started).create().startCommand(0, services.size() + 1));
        }
    }

    /** The result of a granted screen capture: the system puts its projection token in it. */
    public static Intent captureGranted() {
        Binder projection = new Binder();
        projection.attachInterface(new IMediaProjection.Default(), IMediaProjection.Stub.DESCRIPTOR);
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection);
    }

    /** Runs the main looper until done holds, 15 s at most: the app's threads post to it. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The share receiver (WifiP2pUtils.acceptOpenAlertWindow, port 9393) has no stop: a reset
     * connection ends its loop. Resets until the port is free; true when one was listening.
     */
    public static boolean stopShareReceiver() throws Exception {
        boolean listening = false;
        while (true) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress("127.0.0.1", 9393), 500);
            } catch (IOException e) {
                return listening;
            }
            listening = true;
            socket.setSoLinger(true, 0);
            socket.close();
            Thread.sleep(100);
        }
    }
}
