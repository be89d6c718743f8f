package com.belrenex.screenshort;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrenex.screenshort.host.HostStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric from a launcher entry, as the phone would (not a test; the
 * plain test run skips it). The application is created by Robolectric, the launcher activity is started
 * with the MAIN/LAUNCHER intent and resumed, the services it starts are created and started, and the
 * stand-ins of the host are up. The main looper then runs for -Dlaunch.seconds (default 5); the screen's
 * title, rows and visible buttons are printed and a PNG of it is saved under target/.
 *   mvn -B test -Dtest=AppLauncher                        (the launcher screen)
 *   mvn -B test -Dtest=AppLauncher -Dlaunch.entry=WelcomeNettyActivity  (the mirror entry screen)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String entry = System.getProperty("launch.entry", "MediaProjectionActivity");
        long seconds = Long.parseLong(System.getProperty("launch.seconds", "5"));

        // the host's side: the app's data dir made at install, discovery on loopback, the stand-ins up
        new File("/data/data/com.belrenex.screenshort").mkdirs();
        app.getSharedPreferences("netty_config", 0).edit().putString("broadcast_address", "127.0.0.1").commit();
        HostStandIns.start();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Class<? extends Activity> activityClass = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.toLowerCase().contains(entry.toLowerCase())) {
                activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                launcher.setClassName(app, info.activityInfo.name);
            }
        }
        if (activityClass == null) {
            throw new IllegalArgumentException("no launcher entry named " + entry);
        }
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        List<ServiceController<? extends Service>> services = new ArrayList<>();
        try {
            for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
                Phone.startServices(app, services);
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }

            View root = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getClass().getSimpleName() + " ==");
            print(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/launch-" + activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen saved to " + png.getAbsolutePath());
        } finally {
            for (ServiceController<? extends Service> service : services) {
                service.destroy();
            }
            HostStandIns.stop();
        }
    }

    /** Prints each shown text of the screen (title, list rows, buttons) in the order of the view tree. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
